/*
 * Posts one form body to an https URL on a background thread, keeping a progress dialog up while
 * it runs. The reply is then parsed on the main thread, and the outcome either reaches the
 * subclass's onSuccess or becomes a snackbar. The body and anchor are fixed when the task is
 * built; the URL is the first argument to execute. post and showSnack are static, so the screens
 * also use them directly.
 */
package com.qualavio.pravasishopping;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * The request of Register, SetLocation and NewTransaction: posts the form body behind a progress
 * dialog, as the other screens' tasks do. No reply, a false status (with the server's message) or
 * an unreadable reply is shown in a snackbar on the anchor; a true status goes to onSuccess.
 */
abstract class FormPostTask extends AsyncTask<String, String, String> {
    /**
     * Snackbars attach to this view, and its context builds the progress dialog.
     */
    private final View anchor;
    private final String data;
    private final ProgressDialog pd;

    FormPostTask(View anchor, String data) {
        this.anchor = anchor;
        this.data = data;
        // The dialog is built with the anchor's context, so the screens create the task on their
        // main thread.
        pd = new ProgressDialog(anchor.getContext());
        pd.setMessage("Please wait..");
    }

    /**
     * Called on the main thread only for a reply whose status is true. A JSONException it throws
     * is caught by onPostExecute and shown as a snackbar, like an unreadable reply.
     */
    abstract void onSuccess(JSONObject reply) throws JSONException;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd.show();
    }

    @Override
    protected String doInBackground(String... params) {
        // Only the first execute argument is used; any further ones are ignored.
        Log.i("url", params[0]);
        return post(params[0], data);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Dismissed before the reply is inspected, so the dialog goes away on every outcome.
        if (pd.isShowing()) {
            pd.dismiss();
        }
        if (s == null) {
            showSnack(anchor, "No internet connection");
            return;
        }
        try {
            JSONObject j = new JSONObject(s);
            // A missing "status", or a missing "message" when status is false, throws
            // JSONException, which lands in the catch below.
            if (!j.getBoolean("status")) {
                showSnack(anchor, j.getString("message"));
            } else {
                onSuccess(j);
            }
        } catch (JSONException e) {
            showSnack(anchor, e.getMessage());
            e.printStackTrace();
        }
    }

    static void showSnack(View anchor, String msg) {
        try {
            // Any failure while building or styling the snackbar is swallowed, so a message may
            // just not appear, but the caller never crashes.
            Snackbar snackbar = Snackbar.make(anchor, msg, Snackbar.LENGTH_LONG);
            snackbar.setActionTextColor(Color.RED);
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.YELLOW);
            textView.setTypeface(Typeface.createFromAsset(anchor.getContext().getAssets(), "Roboto-Light.ttf"));
            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the form body to the https URL and returns the reply's lines joined, as the screens'
     * own tasks do; null when connecting, writing or reading fails. Call it off the main thread.
     */
    static String post(String link, String data) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(link).openConnection();
            // setDoOutput makes the connection send a POST with a body.
            connection.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(data);
            // The body must be written and closed before reading, because opening the input stream
            // sends the request.
            wr.close();
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                // Lines are joined with no separator, which keeps a JSON reply intact but drops
                // line breaks from any other text.
                sb.append(line);
            }
            br.close();
            return sb.toString();
        } catch (Exception e) {
            // An HTTP error status also ends here, since getInputStream throws for it; callers
            // then treat the null like no connection.
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
