package me.selvenia.nsignage.manager.network;

import okhttp3.OkHttpClient;

/**
 * Holds the app's shared OkHttp client. TLS uses the platform's default certificate and host name
 * checks.
 */
public final class OkHTTPManager {
    private static volatile OkHTTPManager instance;

    private final OkHttpClient httpClient;

    private OkHTTPManager() {
        httpClient = new OkHttpClient();
    }

    public static OkHTTPManager getInstance() {
        if (instance == null) {
            synchronized (OkHTTPManager.class) {
                if (instance == null) instance = new OkHTTPManager();
            }
        }
        return instance;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }
}
