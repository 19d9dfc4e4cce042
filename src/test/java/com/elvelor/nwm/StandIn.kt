package com.elvelor.nwm

import android.net.Network
import android.os.Looper
import com.elvelor.nwm.stub.NwmStubServer
import java.net.URL
import java.net.URLConnection
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

/**
 * Starts the stand-in server and points the app at it (nwm.api.url, nwm.hotspot.url) for one test.
 * Make the view model inside the test, after the rule has started.
 */
class StandInRule : ExternalResource() {
    lateinit var server: NwmStubServer
        private set

    override fun before() {
        server = NwmStubServer().start()
        System.setProperty("nwm.api.url", server.baseUrl)
        System.setProperty("nwm.hotspot.url", server.hotspotUrl)
    }

    override fun after() {
        server.stop()
        System.clearProperty("nwm.api.url")
        System.clearProperty("nwm.hotspot.url")
    }

    /** A call from outside the app (the stand-in's test calls, another phone): status code and body. */
    fun http(path: String, json: String? = null, token: String? = null): Pair<Int, String> {
        val request = Request.Builder().url(if (path.startsWith("http")) path else server.baseUrl.removeSuffix("api/") + path)
            .header("X-Organization", "site-demo")
        token?.let { request.header("Authorization", "Bearer $it") }
        json?.let { request.post(it.toRequestBody("application/json".toMediaType())) }
        return OkHttpClient().newCall(request.build()).execute().use { it.code to it.body!!.string() }
    }
}

/**
 * Runs the main looper (the view model's coroutines) while the HTTP calls run on OkHttp's threads,
 * until [condition] holds on the state; fails with the last state after [timeoutMs]. The looper's
 * clock moves with the real one, so delayed work (the coffre polling) runs too.
 */
fun NwmViewModel.awaitState(timeoutMs: Long = 10_000, condition: (NwmState) -> Boolean): NwmState {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        val current = state.value
        if (condition(current)) return current
        if (System.currentTimeMillis() > end) throw AssertionError("State not reached in $timeoutMs ms: $current")
        Thread.sleep(20)
    }
}

/**
 * The Android host's part that Robolectric lacks (registered in robolectric.properties): a
 * connection bound to a network, as HotspotLoginClient opens on the Wi-Fi, is opened as a plain one.
 */
@Implements(Network::class)
class ShadowBoundNetwork : ShadowNetwork() {
    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection()
}
