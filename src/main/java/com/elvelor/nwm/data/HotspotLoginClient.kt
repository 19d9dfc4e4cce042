/*
 * Logs the device into the site router's hotspot by posting URL-encoded credentials to the
 * router's login page over a Wi-Fi network. The result is true only for a 2xx or 3xx reply; blank
 * credentials, no Wi-Fi network or any exception give false. All of the work runs on the IO
 * dispatcher.
 */
package com.elvelor.nwm.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object HotspotLoginClient {
    // The site router's address; the system property nwm.hotspot.url points it elsewhere.
    private val ROUTER_URL get() = System.getProperty("nwm.hotspot.url") ?: "http://192.168.6.1"
    /**
     * The getter rebuilds this on each access, so a change to the system property applies from the
     * next call.
     */
    private val LOGIN_URL get() = "$ROUTER_URL/login"

    suspend fun authenticate(
        context: Context,
        username: String,
        password: String,
    ): Boolean = withContext(Dispatchers.IO) {
        // Blank credentials return early, without looking for a network.
        if (username.isBlank() || password.isBlank()) return@withContext false

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Takes the first network that has Wi-Fi transport and opens the connection on it, so the
        // request goes to the router even when another network is the default.
        val wifiNetwork = cm.allNetworks.firstOrNull { network ->
            cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        } ?: return@withContext false

        // Build the form body
        val params = listOf(
            "username" to username,
            "password" to password,
            "dst" to "$ROUTER_URL/status",
            "popup" to "false",
        ).joinToString("&") { (k, v) ->
            "${java.net.URLEncoder.encode(k, "UTF-8")}=${java.net.URLEncoder.encode(v, "UTF-8")}"
        }

        // Any exception, such as a timeout or an I/O error, becomes false.
        runCatching {
            val conn = wifiNetwork.openConnection(URL(LOGIN_URL)) as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                // Redirects are not followed, so a 3xx reply from the router is judged as it is.
                conn.instanceFollowRedirects = false
                conn.connectTimeout = 7_000
                conn.readTimeout = 8_000
                conn.doOutput = true
                conn.setRequestProperty(
                    "Content-Type",
                    "application/x-www-form-urlencoded",
                )
                conn.outputStream.use { it.write(params.toByteArray(Charsets.UTF_8)) }
                // Treat any 2xx/3xx as success
                conn.responseCode in 200..399
            } finally {
                // Runs even if writing the body or reading the response code throws.
                conn.disconnect()
            }
        }.getOrElse { false }
    }
}
