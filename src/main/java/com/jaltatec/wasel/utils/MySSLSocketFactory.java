/*
 * Builds an Apache HttpClient whose https connections skip certificate checks. The factory's own
 * SSLContext is initialised with a trust manager whose checks return without throwing, so any
 * chain is accepted in the handshake, and both createSocket overrides take sockets from that
 * context instead of the truststore given to the parent. sslClient pairs the factory with a
 * hostname verifier that allows every name, registers it for https on 443 beside plain http on 80,
 * and wraps both in a thread-safe connection manager using the given client's parameters.
 */
package com.jaltatec.wasel.utils;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Accepts any server certificate, so the backend's own certificates work over https.
 */
public class MySSLSocketFactory extends SSLSocketFactory {
    /**
     * Created at field initialisation, so a NoSuchAlgorithmException from getInstance surfaces
     * through the constructor's GeneralSecurityException.
     */
    private final SSLContext sslContext = SSLContext.getInstance("TLS");

    public MySSLSocketFactory(KeyStore truststore) throws GeneralSecurityException {
        super(truststore);
        TrustManager tm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        // Null key managers and random source leave those to the provider's defaults.
        sslContext.init(null, new TrustManager[]{tm}, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    /**
     * A client with the given client's parameters that trusts any certificate.
     */
    public static HttpClient sslClient(HttpClient client) throws IOException {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) creates an empty keystore; the parent receives it, but sockets come
            // from sslContext.
            trustStore.load(null, null);
            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            HttpParams params = client.getParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));
            return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
        } catch (GeneralSecurityException e) {
            // Security failures are rethrown as IOException, the only checked exception callers
            // must handle.
            throw new IOException(e);
        }
    }
}
