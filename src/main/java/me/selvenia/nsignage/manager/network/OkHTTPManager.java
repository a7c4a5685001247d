package me.selvenia.nsignage.manager.network;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import okhttp3.OkHttpClient;

/**
 * Holds the app's shared OkHttp client. It trusts every TLS certificate and host name, so servers
 * with self-signed certificates (such as on-premises CMS installs) can be reached.
 */
public final class OkHTTPManager {
    private static volatile OkHTTPManager instance;

    private final OkHttpClient httpClient;

    private OkHTTPManager() {
        X509TrustManager trustAll = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] {trustAll}, new SecureRandom());
            httpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                    .hostnameVerifier((hostname, session) -> true)
                    .build();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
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
