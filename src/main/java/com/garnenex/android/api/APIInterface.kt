/*
 * Declares the HTTP endpoints as Retrofit methods; APIClient.getClient turns this interface into
 * an implementation whose relative paths resolve against BASE_URL. Each method returns an
 * unexecuted Call, so the caller chooses execute or enqueue, and most responses come back as a raw
 * Gson JsonElement for the caller to parse.
 */
package com.garnenex.android.api

import com.google.gson.JsonElement

import java.util.HashMap

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap

interface APIInterface {

    // Client's API
    @GET("verse/verse_ar.json")
    fun getMp3QuranRecListVerse(): Call<JsonElement>
     /**
      * Each Int replaces its matching placeholder segment, so getTadabbor(2, 1, 5) requests
      * erabs/tadbraya/2/1/5.
      */
     @GET("erabs/tadbraya/{Sura_number}/{start}/{end}")
     fun getTadabbor(
             @Path("Sura_number") sura: Int,
             @Path("start") start: Int,
             @Path("end") end: Int
     ): Call<JsonElement>
    @GET("Tafsers/tafseraya/{tafser_Id}/{Sura_number}/{start}/{end}")
    fun getTafaser(
        @Path("tafser_Id") tafserId: Int,
        @Path("Sura_number") sura: Int,
        @Path("start") start: Int,
        @Path("end") end: Int
    ): Call<JsonElement>

    /**
     * The caller supplies the Content-Type value, and Gson writes the map as a JSON object body;
     * sendMessage works the same way.
     */
    @POST("emails")
    fun phoneSubscribe(
            @Header("Content-Type") content_type: String,
            @Body user: HashMap<String, String>
    ): Call<ResponseBody>

    @POST("contactus")
    fun sendMessage(
            @Header("Content-Type") content_type: String,
            @Body user: HashMap<String, String>
    ): Call<ResponseBody>

    @GET("Socials")
    fun getSocial(): Call<JsonElement>
    @GET("Tafsers/tafaser_text")
    fun getMofserList():Call<JsonElement>
    @GET("erabs/no_tadbr")
    fun getTaddaborAyat(): Call<JsonElement>

    /**
     * Paged listing: getInfographics(10, 3) requests infographics/10/3.
     */
    @GET("infographics/{countItemsInPage}/{page_number}")
    fun getInfographics(
        @Path("countItemsInPage") countItemsInPage: Int,
        @Path("page_number") page_number: Int
    ): Call<JsonElement>

    /**
     * Each search map entry is added as a query parameter after the paged path.
     */
    @GET("videos/{countItemsInPage}/{page_number}")
    fun getVideos(
        @Path("countItemsInPage") countItemsInPage: Int,
        @Path("page_number") page_number: Int,
        @QueryMap search: Map<String, String?>
    ): Call<JsonElement>

    @GET("audios/{countItemsInPage}/{page_number}")
    fun getAudios(
        @Path("countItemsInPage") countItemsInPage: Int,
        @Path("page_number") page_number: Int,
        @QueryMap search: Map<String, String?>
    ): Call<JsonElement>

    @GET("versions/{countItemsInPage}/{page_number}")
    fun getVersions(
        @Path("countItemsInPage") countItemsInPage: Int,
        @Path("page_number") page_number: Int,
        @QueryMap search: Map<String, String?>
    ): Call<JsonElement>

}
