/*
 * Declares a multipart POST to "upload", relative to the base URL, that sends one file part with
 * an Authorization header and parses the reply into a FileRef.
 */
package de.tellavio.api

import de.lorvenix.gba.component.fileshare.FileRef

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface FileShareAPI {

    @Multipart
    @POST("upload")
    fun uploadFile(@Header("Authorization") authorization: String, @Part file: MultipartBody.Part): Call<FileRef>
}
