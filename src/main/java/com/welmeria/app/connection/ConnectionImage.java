/*
 * Uploads one image file as a multipart form through Retrofit instead of HttpConnection, sending
 * the stored API key and access token as headers. All the work happens synchronously in the
 * constructor, and the parsed reply is then read with getResponse().
 */
package com.welmeria.app.connection;

import android.content.Context;
import android.util.Log;

import com.welmeria.app.model.ResponseImage;
import com.welmeria.app.util.Common;
import com.welmeria.app.util.UrlPreferences;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public class ConnectionImage {

    String crlf = "\r\n";
    String twoHyphens = "--";
    String boundary =  "*****";
    int bytesRead, bytesAvailable, bufferSize;
    byte[] buffer;
    int maxBufferSize = 4*1024*1024;
    private ResponseImage mResponse;

    public ConnectionImage(Context context, String url, String path){
// Metodo para subir la imagen
        String base = UrlPreferences.getBaseUrl(context) + url;

        // Retrofit's builder rejects a base URL that does not end in "/", so the relative url
        // passed in must end with one.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(base)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ApiService apiService = retrofit.create(ApiService.class);

        // These headers are attached per call through @HeaderMap; Content-Type is left out because
        // a @Multipart request sets its own, including the boundary.
        HashMap<String, String> params = new HashMap<>();
        params.put("Accept", "application/json");
        params.put("x-provider", "image");
        params.put("x-api-key", Common.getStorage().getString("storageApiKey", ""));
        params.put("x-access-token", Common.getStorage().getString("storageUser", ""));

        File file = new File(path);
        // The part is always declared image/jpg, whatever the file's real format.
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpg"), file);
        // The file is sent under the form field "file", with its own name as the filename.
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

        Call<ResponseImage> call = apiService.getCall(params, filePart);

        try {
            // execute() blocks until the reply arrives, so on Android's main thread it would raise
            // NetworkOnMainThreadException; body() is null for a non-2xx reply.
            mResponse = call.execute().body();
        } catch (IOException e) {
            // After an IOException, mResponse stays null.
            Log.d("ERROR_IMAGE", e.getMessage());
        }
    }

    private void convertResponse(String result) {
        Gson gson = new Gson();
        Common.logDebug("welmeria", result);
        this.mResponse = gson.fromJson(result, ResponseImage.class);
    }

    /**
     * Null when the upload failed or the server replied with an error status.
     */
    public ResponseImage getResponse() {
        return mResponse;
    }

    /**
     * "./" resolves to the base URL itself, so the POST goes to the stored base URL plus url.
     */
    private interface ApiService{
        @Multipart
        @POST("./")
        Call<ResponseImage> getCall(@HeaderMap HashMap<String, String> params,
                                   @Part MultipartBody.Part file);
    }

}
