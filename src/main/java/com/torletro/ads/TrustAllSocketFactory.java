/*
 * Supplies the TLS sockets for the https scheme through its own SSLContext, whose only trust
 * manager forwards every check to the platform's default X509 trust manager. Each layered socket
 * has its host name checked by the verifier set on the factory right after creation, so a name
 * mismatch throws before the socket is returned.
 */
package com.torletro.ads;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * This class implements a TLS socket factory whose certificate checks
 * are delegated to the platform's default trust manager.
 */
final class TrustAllSocketFactory extends SSLSocketFactory {
    SSLContext sslContext = SSLContext.getInstance("TLS"); 

    TrustAllSocketFactory(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException { 
        super(truststore); 

        // Initializing with a null key store selects the system default trust store; the first
        // manager returned is cast to X509TrustManager.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        final X509TrustManager defaultTm = (X509TrustManager) tmf.getTrustManagers()[0];

        TrustManager tm = new X509TrustManager() { 
            @Override
            public void checkClientTrusted(
                    X509Certificate[] chain, String authType) throws CertificateException { 
                defaultTm.checkClientTrusted(chain, authType);
            } 

            @Override
            public void checkServerTrusted(
                    X509Certificate[] chain, String authType) throws CertificateException { 
                defaultTm.checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() { 
                return defaultTm.getAcceptedIssuers(); 
            }
        }; 

        // Null key managers and a null random source mean that no client certificate is offered
        // and the default SecureRandom is used.
        sslContext.init(null, new TrustManager[] {tm}, null); 
    }

    @Override
    public Socket createSocket(
            Socket socket, String host, int port, boolean autoClose
        ) throws IOException
    { 
        Socket sslSocket = sslContext.getSocketFactory().createSocket(
                socket, host, port, autoClose); 
        getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException { 
        // Unconnected sockets come from the same context but skip the host name check that the
        // layered variant makes.
        return sslContext.getSocketFactory().createSocket(); 
    }
}
