/*
 * Builds the networking singleton when the object is first touched. It creates one Gson and one
 * OkHttpClient, then turns both API interfaces into Retrofit proxies through coroutineApiBuilder.
 * The base URL can be overridden with a system property.
 */
package com.pi.revolution.core.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.pi.gson.deserializers.BooleanAsIntAdapter
import com.pi.gson.deserializers.DateTimeSerializerDeserializer
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkInstance {
    /**
     * Writes null fields explicitly and registers adapters for Boolean and for Joda DateTime,
     * which uses ISO format without milliseconds.
     */
    val gson: Gson = GsonBuilder()
        .serializeNulls()
        .registerTypeAdapter(Boolean::class.java, BooleanAsIntAdapter())
        .registerTypeAdapter(DateTime::class.java, DateTimeSerializerDeserializer(ISODateTimeFormat.dateTimeNoMillis()))
        .create()

    val accountApi: AccountApi

    val filesApi: FilesApi

    /**
     * Property initializers run in declaration order, so gson is already built when
     * coroutineApiBuilder reads it here. Moving gson below this block would hand the converter a
     * null.
     */
    init {
        // Both APIs share one client
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
        accountApi = coroutineApiBuilder(
            okHttpClient = client,
            clazz = AccountApi::class.java
        )
        filesApi = coroutineApiBuilder(
            okHttpClient = client,
            clazz = FilesApi::class.java
        )
    }

    private fun <T> coroutineApiBuilder(
        okHttpClient: OkHttpClient,
        clazz: Class<T>
    ): T {
        // Relative endpoint paths such as accounts/create/ resolve against this base. The
        // coroutine adapter is what lets interface methods return Deferred.
        return Retrofit.Builder()
            .baseUrl(System.getProperty("revolution.baseUrl", " https://chat-service.example/api/v1/"))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(okHttpClient)
            .build().create(clazz)
    }

    private fun addLogger(builder: OkHttpClient.Builder) {
        builder.addInterceptor(
            HttpLoggingInterceptor().also { it.level = HttpLoggingInterceptor.Level.BODY })
    }
}
