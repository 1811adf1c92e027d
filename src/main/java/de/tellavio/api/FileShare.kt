/*
 * Builds one shared Retrofit upload client on the first getInstance call, using the application's
 * file-share base URL. In OkHttp a timeout of zero means none, so connects, reads and writes never
 * time out.
 */
package de.tellavio.api

import de.lorvenix.gba.GbaApplication

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class FileShare private constructor(context: GbaApplication) {

    /**
     * Obtain it with FileShare.getInstance(app); only the application passed on the first call
     * sets the base URL.
     */
    companion object : SingletonHolder<FileShare, GbaApplication>(::FileShare)

    val API = Retrofit.Builder()
        .client(
            OkHttpClient.Builder()
                .connectTimeout(0, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .writeTimeout(0, TimeUnit.MINUTES)
                .build()
        )
        .baseUrl(context.fileShareServerBaseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(FileShareAPI::class.java)
}
