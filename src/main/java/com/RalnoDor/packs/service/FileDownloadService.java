package com.RalnoDor.packs.service;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Requests to the pack server, each by its full URL.
 */
public interface FileDownloadService {

    @GET
    Call<JsonObject> downloadSchema(@Url String url);

    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String url);
}
