/*
 * Builds a DefaultHttpClient whose connection manager knows two schemes: plain sockets for http on
 * port 80, and TlsSocketFactory for https on port 443. For https the client first asks the factory
 * for a socket. connectSocket then connects it with the configured timeout and wraps it through
 * createLayeredSocket. createLayeredSocket performs the TLS handshake before it returns, so every
 * socket the client receives is already secured and verified.
 */
package com.qualavio.support;

import android.content.Context;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpInetSocketAddress;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * The Apache HTTP client that Login posts its form through. The platform keeps its own legacy
 * org.apache.http.conn.ssl.SSLSocketFactory, which wins over this client's and does not fit it,
 * so https is registered here with a socket factory over the platform's default TLS sockets,
 * checked against the default trust store and the host name.
 */
public class MyHttpClient extends DefaultHttpClient {
    Context context;

    public MyHttpClient(Context context) {
        this.context = context;
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        registry.register(new Scheme("https", 443, new TlsSocketFactory()));
        // BasicClientConnectionManager manages a single connection, so requests made through one
        // client must not overlap.
        return new BasicClientConnectionManager(registry);
    }

    private static class TlsSocketFactory implements SchemeLayeredSocketFactory {

        @Override
        public Socket createSocket(HttpParams params) {
            // Returned unconnected; connectSocket connects it afterwards.
            return new Socket();
        }

        @Override
        public Socket connectSocket(Socket socket, InetSocketAddress remote, InetSocketAddress local, HttpParams params) throws IOException {
            // Falls back to a fresh socket when the client passes none.
            Socket plain = socket != null ? socket : new Socket();
            if (local != null) {
                plain.bind(local);
            }
            // A timeout of 0 in the params means connect waits without limit.
            plain.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
            // Prefers the host name from the request's HttpHost. The TLS server name and the host
            // check then use the name from the URL, not a reverse lookup of the resolved address.
            String host = remote instanceof HttpInetSocketAddress ? ((HttpInetSocketAddress) remote).getHttpHost().getHostName() : remote.getHostName();
            return createLayeredSocket(plain, host, remote.getPort(), params);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
            // autoClose is true, so closing the TLS socket also closes the plain socket beneath
            // it.
            SSLSocket ssl = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, target, port, true);
            SSLParameters sslParameters = ssl.getSSLParameters();
            // Turns on host name checking inside the handshake. Without it, only the certificate
            // chain would be checked, not whether the certificate names the target host.
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(sslParameters);
            // Handshakes at once, so certificate or host errors surface here as an IOException
            // before any request bytes are written.
            ssl.startHandshake();
            return ssl;
        }

        @Override
        public boolean isSecure(Socket socket) {
            // True only for sockets that createLayeredSocket wrapped in TLS.
            return socket instanceof SSLSocket;
        }
    }
}
