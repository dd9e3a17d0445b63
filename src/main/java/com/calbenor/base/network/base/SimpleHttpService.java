/*
 * Retrofit interface whose methods take the target address via @Url and return the raw response
 * body as Call<String>. GET and POST each come with and without a parameter map, plus a multipart
 * upload.
 */
package com.calbenor.base.network.base;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface SimpleHttpService {
    @GET
    Call<String> commonGetApi(@Url String url);

    @GET
    Call<String> commonGetApi(@Url String url, @QueryMap Map<String, String> params);

    @POST
    Call<String> commonPostApi(@Url String url);

    /**
     * Map entries are sent as form-encoded body fields.
     */
    @FormUrlEncoded
    @POST
    Call<String> commonPostApi(@Url String url, @FieldMap Map<String, String> params);

    @Multipart
    @POST
    Call<String> uploadFileWithPartMap(@Url String url, @PartMap Map<String, RequestBody> map, @Part MultipartBody.Part file);
}
