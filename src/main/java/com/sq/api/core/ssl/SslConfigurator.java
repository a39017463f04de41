/*
 * Lazily builds one TLS socket factory shared by every caller. configure applies it, together with
 * the platform default hostname verifier, to each HTTPS connection passed in.
 */
package com.sq.api.core.ssl;

import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTPS 连接的 TLS 设置：系统证书校验、TLS 协议的 SSLContext 与默认主机名校验
 */
public final class SslConfigurator {
    private static volatile SslConfigurator instance;
    private final SSLSocketFactory socketFactory;

    private SslConfigurator() {
        SSLSocketFactory factory;
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null arguments select the platform default key managers, trust managers and random
            // source.
            context.init(null, null, null);
            factory = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // If the TLS context cannot be created, the platform default factory is used instead.
            factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        }
        socketFactory = factory;
    }

    public static SslConfigurator getInstance() {
        // Double-checked locking: the volatile field makes a fully built instance visible to
        // threads that skip the lock.
        if (instance == null) {
            synchronized (SslConfigurator.class) {
                if (instance == null) {
                    instance = new SslConfigurator();
                }
            }
        }
        return instance;
    }

    public void configure(HttpsURLConnection connection) {
        connection.setSSLSocketFactory(socketFactory);
        connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
    }
}
