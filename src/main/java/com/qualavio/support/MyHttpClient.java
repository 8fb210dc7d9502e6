package com.qualavio.support;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The Apache HTTP client that Login posts its form through. HTTPS is checked against the JVM's
 * default trust store.
 */
public class MyHttpClient extends DefaultHttpClient {
    Context context;

    public MyHttpClient(Context context) {
        this.context = context;
    }
}
