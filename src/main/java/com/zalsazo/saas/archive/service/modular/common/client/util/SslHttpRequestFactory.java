/*
 * Spring request factory for HTTPS connections only: it installs a socket factory whose trust
 * manager accepts any certificate chain, and a host name verifier that accepts any name, and then
 * hands over to the normal setup. Plain HTTP connections pass through unchanged.
 */
package com.zalsazo.saas.archive.service.modular.common.client.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * 请求工厂：HTTPS 连接不校验服务端证书和主机名，以便访问使用自签名证书的档案服务器；HTTP 连接不变
 *
 */
public class SslHttpRequestFactory extends SimpleClientHttpRequestFactory {

    /**
     * The check methods are empty, so they accept every chain without throwing, and the empty
     * issuer array names no CAs.
     */
    private static final TrustManager[] TRUST_ALL = {new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }};

    private final SSLSocketFactory socketFactory;

    /**
     * One context is built here, and its socket factory is reused for every connection this
     * factory opens. Passing null leaves key managers and randomness to the defaults.
     */
    public SslHttpRequestFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, TRUST_ALL, null);
            this.socketFactory = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // The checked security exception is wrapped so the constructor needs no throws clause.
            throw new IllegalStateException("无法创建SSL上下文", e);
        }
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
        // The type is checked for each connection because one factory serves both http and https
        // URLs.
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
            ((HttpsURLConnection) connection).setHostnameVerifier((hostname, session) -> true);
        }
        // The superclass still applies timeouts, redirect handling and the request method after
        // the TLS settings.
        super.prepareConnection(connection, httpMethod);
    }
}
