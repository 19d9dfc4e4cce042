package com.elvelor.nwm.data

import com.elvelor.nwm.BuildConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds NwmApi on BuildConfig.API_BASE_URL, or on the base URL that the system property
 * nwm.api.url names. Each request carries the session's token and organisation.
 */
class ApiProvider(private val session: SessionStore) {
    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
            session.token?.let { request.header("Authorization", "Bearer $it") }
            session.organizationSlug.takeIf { it.isNotBlank() }?.let { request.header("X-Organization", it) }
            chain.proceed(request.build())
        }
        .build()

    val api: NwmApi = Retrofit.Builder()
        .baseUrl(System.getProperty("nwm.api.url") ?: BuildConfig.API_BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(NwmApi::class.java)
}
