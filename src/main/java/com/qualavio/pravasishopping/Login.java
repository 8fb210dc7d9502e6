/*
 * Logs a merchant in from a mobile number and PIN, then routes to the next screen by the account
 * state the server reports. proceed() validates the fields, checks the network, reads the device
 * and SIM ids and starts one of two AsyncTasks, chosen by SDK level, that post the same six fields
 * to the login endpoint. Each task parses the JSON reply on the UI thread and copies the token,
 * bank id, merchant id and other profile fields into GlobalClass. It then stores the balance
 * through DatabaseFunction and replaces this activity with MainActivity, SetLocation or Register.
 * The older-device task shows a progress dialog, the newer one a full-screen overlay.
 */
package com.qualavio.pravasishopping;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualavio.database.DatabaseFunction;
import com.qualavio.support.CommonFunctions;
import com.qualavio.support.GlobalClass;
import com.qualavio.support.MerchantBalance;
import com.qualavio.support.MyHttpClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views and the typeface are bound in onCreate; the inner tasks use linearLayout, through
 * showSnack, and rlOverlay after their requests finish.
 */
public class Login extends AppCompatActivity {
    /**
     * etUid holds the merchant mobile number, prefilled from GlobalClass; etPin holds the PIN
     * typed each time.
     */
    EditText etUid, etPin;
    ImageButton btnLogin;
    /**
     * linearLayout only anchors snackbars; rlOverlay is the busy cover used by httpsLoginAsync
     * alone.
     */
    RelativeLayout linearLayout, rlOverlay;
    /**
     * Loaded once in onCreate and reused by showSnack, so snackbar text matches the form's font.
     */
    Typeface tfLight;
    TextView tvTitle;

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        linearLayout = (RelativeLayout) findViewById(R.id.linearLayout);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        etUid = (EditText) findViewById(R.id.etUid);
        etPin = (EditText) findViewById(R.id.etPin);
        btnLogin = (ImageButton) findViewById(R.id.btnLogin);

        tfLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");


        rlOverlay = (RelativeLayout) findViewById(R.id.rlOverLay);
        // Hidden at start; httpsLoginAsync shows it in onPreExecute and hides it again in
        // onPostExecute.
        rlOverlay.setVisibility(View.GONE);

        etUid.setTypeface(tfLight);
        tvTitle.setTypeface(tfLight);
        etPin.setTypeface(tfLight);
        // A stored mobile number is shown so the merchant only types the PIN; the check below then
        // moves focus to the PIN field.
        etUid.setText(GlobalClass.getUserMobile());

        // The keyboard's Done key on the PIN field submits exactly like the button; returning
        // false leaves the event unconsumed, so the default Done handling still runs.
        etPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    proceed();
                }

                return false;
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proceed();
            }
        });
        if(etUid.getText().length() > 0){
            etPin.requestFocus();
        }

    }

    /**
     * Runs the login: keyboard away, then validation, then the network check, then the request;
     * each failed step shows a snackbar and stops, so no request starts with an empty field or
     * while offline.
     */
    private void proceed(){
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Uses the focused view's window token to close the soft keyboard before any snackbar
        // appears.
        inputManager.hideSoftInputFromWindow(getCurrentFocus()
                .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        if (validateInputs()) {
            if (!CommonFunctions.isNetworkAvailable(this)) {
                showSnack("No internet connection");
            } else {
                TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                // Both values go into the request. On the KitKat-and-newer path they pass through
                // a JSONObject, whose put() drops a key whose value is null, so a null one goes in
                // empty.
                String imei = tMgr.getDeviceId();
                String sim = tMgr.getSimSerialNumber();
                // The same endpoint serves both branches; only the body format and the client
                // differ.
                String url = "https://api.shopping.example/merchantapi/login";

                // KitKat and newer post through MyHttpClient; older devices use a plain URL connection
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        // The fields are packed as JSON only to hand them to httpsLoginAsync as
                        // one string, which unpacks them into form pairs again.
                        JSONObject j = new JSONObject();
                        j.put("mrch_pin", etPin.getText().toString());
                        j.put("mrch_mob", etUid.getText().toString());
                        j.put("mrch_id", GlobalClass.getMerchantId());
                        // A device without a SIM card or a readable id sends these empty, so
                        // the matching getString() in httpsLoginAsync finds its key.
                        j.put("mrch_sim_no", sim != null ? sim : "");
                        j.put("mrch_imei", imei != null ? imei : "");
                        j.put("mrch_token", GlobalClass.getUserToken());
                        new httpsLoginAsync(j.toString()).execute(url);
                    } catch (JSONException e) {
                        // If building the JSON fails, no task starts and the merchant sees no
                        // message.
                        e.printStackTrace();
                    }
                } else {

                    // The older path builds the form body by hand as name=value pairs joined with
                    // &, in the same order and names as the JSON path; loginAsync writes it to the
                    // connection unchanged.
                    String arguments = "mrch_pin=" + etPin.getText().toString() +
                            "&mrch_mob=" + etUid.getText().toString() +
                            "&mrch_id=" + GlobalClass.getMerchantId() +
                            "&mrch_sim_no=" + sim +
                            "&mrch_imei=" + imei +
                            "&mrch_token=" + GlobalClass.getUserToken();

                    Log.i("url", url);

                    new loginAsync(arguments).execute(url);
                }
            }
        }
    }

    /**
     * Shows a long snackbar with yellow text in the light typeface over linearLayout; any
     * exception while building it is only logged, so the message is then lost silently.
     */
    private void showSnack(String msg){
        try {
            Snackbar snackbar = Snackbar.make(linearLayout, msg, Snackbar.LENGTH_LONG);
            snackbar.setActionTextColor(Color.RED);
            View sbView = snackbar.getView();
            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.YELLOW);
            textView.setTypeface(tfLight);
            snackbar.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the mobile number before the PIN and reports only the first empty one; e.g. both
     * empty gives "Enter mobile number" and focuses etUid. Only emptiness is tested, not format or
     * length.
     */
    private boolean validateInputs(){
        boolean valid = false;

        if(etUid.getText().toString().length() < 1){
            showSnack("Enter mobile number");
            etUid.requestFocus();
        } else if(etPin.getText().toString().length() < 1) {
            showSnack("Enter PIN");
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Login request for devices older than KitKat, sent over a plain URL connection with a modal
     * progress dialog while it runs.
     */
    private class loginAsync extends AsyncTask<String, String, String> {
        private String data;
        private ProgressDialog pd;
        private Context context = Login.this;

        public loginAsync(String arguments) {
            data = arguments;
            // The dialog is created here, on the UI thread that proceed() runs on, and shown in
            // onPreExecute.
            pd = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Please wait..");
            pd.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (pd.isShowing()) {
                pd.dismiss();
            }

            // doInBackground returns null when opening, writing or reading the connection threw.
            if (s == null) {
                showSnack("No internet connection");
            } else {
                try {
                    JSONObject j = new JSONObject(s);
                    // A false status keeps the merchant on this screen with the server's message;
                    // a reply without a status key throws JSONException and its message is shown
                    // instead.
                    if(!j.getBoolean("status")){
                        showSnack(j.getString("message"));
                    } else {
                        // Every field below is optional: an absent key leaves the earlier
                        // GlobalClass value in place.
                        if (j.has("token")) {
                            GlobalClass.setUserToken(j.getString("token"));
                        }

                        boolean verified = false;
                        boolean pinSet = false;
                        // A fresh MerchantBalance is saved even when the reply carries neither
                        // balance field, so its default values overwrite the stored ones.
                        MerchantBalance mb = new MerchantBalance();

                        if (j.has("mrch_otp_status")) {
                            verified = j.getBoolean("mrch_otp_status");
                        }
                        if (j.has("mrch_pin_status")) {
                            pinSet = j.getBoolean("mrch_pin_status");
                        }
                        if (j.has("mrch_bank_id")) {
                            GlobalClass.setBankId(j.getInt("mrch_bank_id"));
                        }
                        if (j.has("mrch_id")) {
                            GlobalClass.setMerchantId(j.getInt("mrch_id"));
                        }
                        if (j.has("mrch_dcb")) {
                            GlobalClass.setMerchantDCB(j.getString("mrch_dcb"));
                        }
                        if (j.has("mrch_name")) {
                            GlobalClass.setMerchantName(j.getString("mrch_name"));
                        }
                        if (j.has("mrch_last_tra")) {
                            mb.LastAmount = j.getString("mrch_last_tra");
                        }
                        if (j.has("mrch_balance")) {
                            mb.Balance = j.getString("mrch_balance");
                        }

                        if (mb != null) {
                            DatabaseFunction.updateMerchantBalance(mb);
                        }

                        Intent intent;
                        // Both flags must be true to reach MainActivity; either one false or
                        // absent (they default to false) sends the merchant to Register, e.g. otp
                        // true with pin false goes to Register.
                        if (verified && pinSet) {
                            intent = new Intent(Login.this, MainActivity.class);
                        } else {
                            intent = new Intent(Login.this, Register.class);
                        }

                        startActivity(intent);
                        // finish() drops the login screen so Back from the next screen does not
                        // return here.
                        finish();
                    }
                } catch (JSONException e) {
                    showSnack(e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            URL url;
            String urlString = params[0];
            HttpURLConnection urlConnection = null;
            try {
                url = new URL(urlString);
                OutputStreamWriter wr;
                InputStream in;

                // The test is on a fixed literal that contains https, not on urlString, so the
                // first branch runs and the cast needs urlString to be an https URL; otherwise the
                // ClassCastException is caught below and null is returned.
                if("https://api.shopping.example/merchantapi/".contains("https")) {
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    // Enabling output makes the connection send the written body as a POST.
                    urlConnection.setDoOutput(true);
                    wr = new OutputStreamWriter(urlConnection.getOutputStream());
                    wr.write(data);
                    // Closing the writer sends the body; getInputStream then reads the reply and
                    // throws IOException for an error status, which also ends in null.
                    wr.close();

                    in = new BufferedInputStream(urlConnection.getInputStream());
                } else {
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    wr = new OutputStreamWriter(urlConnection.getOutputStream());
                    wr.write(data);
                    wr.close();

                    in = new BufferedInputStream(urlConnection.getInputStream());
                }

                if (in != null) {
                    BufferedReader reader = null;
                    StringBuilder sb = new StringBuilder();
                    try {
                        reader = new BufferedReader(new InputStreamReader(in));
                        String line = "";
                        // readLine strips line breaks, so a multi-line reply is joined into one
                        // string; JSON still parses because line breaks are only whitespace there.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println(e.toString());
                        // a read error leaves result null, as a cut reply is not the reply
                        throw e;
                    } finally {
                        if (reader != null) {
                            reader.close();
                        }
                    }
                    result = sb.toString();
                }

            } catch (Exception e) {
                e.printStackTrace();
                System.out.println(e.toString());
            } finally {
                // Runs after success and failure alike, so the connection is always released
                // before the result goes back to the UI thread.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return result;
        }
    }

    /**
     * Login request for KitKat and newer, sent through MyHttpClient as a UTF-8 form post while
     * rlOverlay covers the screen.
     */
    private class httpsLoginAsync extends AsyncTask<String, String, String>{
        String data;
        ProgressDialog pd;
        Context context = Login.this;

        public httpsLoginAsync(String arguments){
            data = arguments;
            pd = new ProgressDialog(context);
            pd.setMessage("Please wait..");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The overlay blocks the form so a second tap cannot start another login while this
            // one runs.
            rlOverlay.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            rlOverlay.setVisibility(View.GONE);
            // A caught failure in doInBackground leaves the result null.
            if(s == null) {
                showSnack("No internet connection");
            } else {
                try {
                    JSONObject j = new JSONObject(s);
                    if(!j.getBoolean("status")){
                        showSnack(j.getString("message"));
                    } else {
                        if(j.has("token")) GlobalClass.setUserToken(j.getString("token"));

                        boolean verified = false;
                        boolean pinSet = false;
                        boolean locSet = false;
                        MerchantBalance mb = new MerchantBalance();

                        if(j.has("mrch_otp_status")) verified = j.getBoolean("mrch_otp_status");
                        if(j.has("mrch_pin_status")) pinSet = j.getBoolean("mrch_pin_status");
                        if(j.has("mrch_bank_id")) GlobalClass.setBankId(j.getInt("mrch_bank_id"));
                        if(j.has("mrch_id")) GlobalClass.setMerchantId(j.getInt("mrch_id"));
                        if(j.has("mrch_dcb")) GlobalClass.setMerchantDCB(j.getString("mrch_dcb"));
                        if(j.has("mrch_name")) GlobalClass.setMerchantName(j.getString("mrch_name"));
                        if(j.has("mrch_last_tra")) mb.LastAmount = j.getString("mrch_last_tra");
                        if(j.has("mrch_balance")) mb.Balance = j.getString("mrch_balance");
                        // Only this task reads the location flag, so older devices never reach
                        // SetLocation.
                        if(j.has("mrch_location_status")) locSet = j.getBoolean("mrch_location_status");

                        if(mb != null) DatabaseFunction.updateMerchantBalance(mb);

                        Intent intent;
                        // Routing: verified, PIN set and location set go to MainActivity; verified
                        // and PIN set without location go to SetLocation; anything else goes to
                        // Register.
                        if(verified && pinSet){
                            if(locSet)
                                intent = new Intent(Login.this, MainActivity.class);
                            else
                                intent = new Intent(Login.this, SetLocation.class);
                        }else {
                            intent = new Intent(Login.this, Register.class);
                        }

                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    showSnack(e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // JSON, encoding and IO failures, a server error status among them, return null.
            String result = null;
            String urlString = params[0];
            // BasicResponseHandler returns the response body as a string and throws for a status
            // of 300 or above.
            ResponseHandler<String> res = new BasicResponseHandler();

            JSONObject j;
            MyHttpClient httpClient;
            HttpPost post;

            try {
                // Rebuilds the fields from the JSON made in proceed(); getString() throws for any
                // missing key, and the request is then never sent.
                j = new JSONObject(data);
                HttpProtocolParams.setContentCharset(new BasicHttpParams(), "UTF-8");
                httpClient = new MyHttpClient(Login.this);
                post = new HttpPost(urlString);
                // Capacity six matches the six fields added below, in the same order as the older
                // path's body.
                List<NameValuePair> nvp = new ArrayList<NameValuePair>(6);

                nvp.add(new BasicNameValuePair("mrch_pin", j.getString("mrch_pin")));
                nvp.add(new BasicNameValuePair("mrch_mob", j.getString("mrch_mob")));
                nvp.add(new BasicNameValuePair("mrch_id", j.getString("mrch_id")));
                nvp.add(new BasicNameValuePair("mrch_sim_no", j.getString("mrch_sim_no")));
                nvp.add(new BasicNameValuePair("mrch_imei", j.getString("mrch_imei")));
                nvp.add(new BasicNameValuePair("mrch_token", j.getString("mrch_token")));
                // The form entity URL-encodes each value in UTF-8, so characters such as & or
                // spaces in the PIN or token reach the server intact.
                post.setEntity(new UrlEncodedFormEntity(nvp, "UTF-8"));
                // Blocks this background thread until the reply arrives or the client throws.
                result = httpClient.execute(post, res);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }
    }
}
