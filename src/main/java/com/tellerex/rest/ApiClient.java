/*
 * Builds a Retrofit client whose base url comes from the books.url system property, delivering
 * callbacks on the main thread.
 */
package com.tellerex.rest;

import android.os.*;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    public static String baseUrl() {
        return System.getProperty("books.url", "https://books.example");
    }

    public static Retrofit getClient() {
        // The trailing slash lets the relative path api resolve under baseUrl().
        return new Retrofit.Builder().baseUrl(baseUrl() + "/")
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create()).build();
    }
}
