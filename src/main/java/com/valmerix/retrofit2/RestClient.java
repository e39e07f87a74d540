package com.valmerix.retrofit2;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Makes the API interface of the backend. The base URL is the setting (system property)
 * `valmerix.api.url`, by default the backend stand-in on this machine.
 */
public class RestClient {
    private static final String DEFAULT_URL = "http://127.0.0.1:8089/";
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static ApiInterface getNewApiInterface() {
        return create(CLIENT);
    }

    /** An interface whose calls give up after timeoutSeconds. */
    public static ApiInterface getNewApiInterface(int timeoutSeconds) {
        return create(CLIENT.newBuilder().callTimeout(timeoutSeconds, TimeUnit.SECONDS).build());
    }

    private static ApiInterface create(OkHttpClient client) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("valmerix.api.url", DEFAULT_URL))
                .client(client)
                // answers reach the resolvers on the main thread, as screens need
                .callbackExecutor(mainHandler::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiInterface.class);
    }
}
