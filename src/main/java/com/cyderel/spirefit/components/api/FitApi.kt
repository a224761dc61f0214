/*
 * Builds the Retrofit SpireFitService used for API calls, on an OkHttp client with a disk cache,
 * body-level logging, a bearer-token interceptor and a cache-header rewrite for dashboard
 * responses. The service is built at construction and again on each rebuildService call, which
 * re-reads ROOT_URL so a changed base URL takes effect; code holding the old service object keeps
 * using it. getImageUrl is a separate string helper for image paths.
 */
package com.cyderel.spirefit.components.api

import android.content.Context
import com.cyderel.spirefit.components.utilities.BackedString
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import timber.log.Timber

class FitApi(val appContext: Context, val getToken: () -> String?) {
    lateinit var service: SpireFitService

    var ROOT_URL: BackedString = BackedString("rootUrl", appContext)
    val VALID_ENVIRONMENTS = arrayOf("staging", "l")

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes of HTTP cache under the app's cache directory.
     */
    private val CACHE_SIZE = (5 * 1024 * 1024).toLong()
    private val MAX_AGE: Long = 60 * 60 * 24 * 7 // read from cache for a week

    private val logging = HttpLoggingInterceptor()
    private var httpClient = OkHttpClient.Builder()

    init {
        buildService()
    }

    private fun buildService() {

        // The default base URL is stored only when none is set, so a previously saved value
        // survives this and every later rebuild.
        if (ROOT_URL.value == null) {
            ROOT_URL.value = "https://api.fitapp.example"
        }

        // A fresh builder on each build keeps a rebuild from adding a second copy of the
        // interceptors to the old client.
        httpClient = OkHttpClient.Builder()
        httpClient.cache(Cache(appContext.cacheDir, CACHE_SIZE))
        logging.level = HttpLoggingInterceptor.Level.BODY
        httpClient.addInterceptor(logging)
        httpClient.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val builder = request.newBuilder()
                val token = getToken()
                // The bearer token is added only for URLs whose host is this domain or one of its
                // subdomains, so requests to other hosts never carry it; a null token adds nothing.
                val host = chain.request().url().host()
                if (token != null && (host == "fitapp.example" || host.endsWith(".fitapp.example"))) {
                    builder.addHeader("Authorization", "Bearer ${getToken()}")
                }

                Timber.i("API Request: ${chain.request().method()} ${chain.request().url()}")

                val newRequest = builder.build()
                return chain.proceed(newRequest)
            }
        })

        // As a network interceptor it changes the response before OkHttp's cache stores it, so a
        // URL whose last path segment is dashboard, such as /users/5/dashboard, is served from
        // cache for 604,800 seconds.
        httpClient.addNetworkInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val originalResponse = chain.proceed(chain.request())
                var response = originalResponse
                when (originalResponse.request()?.url()?.pathSegments()?.last()) {
                    "dashboard" -> response = originalResponse.newBuilder()
                            .addHeader("Cache-Control", "max-age=$MAX_AGE")
                            .build()
                }

                return response
            }
        })

        service = Retrofit.Builder()
                .baseUrl("${ROOT_URL.value}")
                .addConverterFactory(MoshiConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(httpClient.build())
                .build()
                .create(SpireFitService::class.java)
    }

    fun getImageUrl(relative: String?, width: Int?, height: Int?): String? {
        if (relative == null) return null
        if (width == null || height == null) return relative
        // Each literal $rove_0 marker is replaced with size parameters: width 200 and height 100
        // give w_200,h_100,c_fill.
        return relative.replace("\$rove_0", "w_$width,h_$height,c_fill")
    }

    fun rebuildService() {
        buildService()
    }
}
