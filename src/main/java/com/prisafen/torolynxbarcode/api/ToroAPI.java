/*
 * Declares the Retrofit endpoints, each resolved against ApiManager's base url. Each call is
 * asynchronous and delivers its result through a Callback instead of returning it.
 */
package com.prisafen.torolynxbarcode.api;

import com.google.gson.JsonElement;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.HEAD;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.mime.TypedString;

public interface ToroAPI {
    @GET("/Courses")
    public void courses(Callback<JsonElement> cb);

    @GET("/SatelliteType")
    public void satelliteType(Callback<Number> cb);

    @GET("/Stations")
    public void stations(Callback<JsonElement> cb);

    /**
     * The {id} path segment is filled from the long argument, for example /Satellites/7.
     */
    @GET("/Satellites/{id}")
    public void satellites(@Path("id") long stationId, Callback<JsonElement> cb);

    @GET("/Groups/{id}")
    public void groups(@Path("id") long satelliteId, Callback<JsonElement> cb);

    /**
     * A HEAD reply has no body, so the callback receives only the raw Response.
     */
    @HEAD("/Ping")
    public void ping(Callback<Response> cb);

    /**
     * The three POST bodies are prebuilt JSON strings, sent as given under an explicit UTF-8 JSON
     * content type.
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("/SendDecoders")
    public void sendDecoders(@Body TypedString body, Callback<Number> cb);

    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("/ReplaceDecoder")
    public void replaceDecoder(@Body TypedString body, Callback<Number> cb);

    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("/HhriCmd")
    public void hhriCmd(@Body TypedString body, Callback<Number> cb);

    @GET("/FindDecoder/{id}")
    public void findDecoder(@Path("id") long deviceAddr, Callback<JsonElement> cb);

    /**
     * Sends the map entries as form-encoded fields, and the reply reaches the callback as a
     * String.
     */
    @FormUrlEncoded
    @POST("/token")
    public void login(@FieldMap Map<String, String> map, Callback<String> cb);
}
