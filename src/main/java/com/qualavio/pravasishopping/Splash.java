/*
 * Shows a branded splash screen and then decides where the user goes. When the device is online, a
 * background thread waits two seconds. An empty stored mobile number sends the user to Register.
 * Otherwise READ_PHONE_STATE is checked or requested, and proceed sends the device id, SIM serial
 * and mobile number to the checkimei endpoint. checkIMEIAsync posts that form body, and its reply
 * picks Login or Register. The layout anchor and the light typeface set in onCreate are shared
 * with showSnack, so onCreate must run before any snackbar is shown.
 */
package com.qualavio.pravasishopping;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualavio.support.CommonFunctions;
import com.qualavio.support.GlobalClass;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends AppCompatActivity {

    /**
     * proceed appends the endpoint name to this base. doInBackground checks whether it contains
     * "https" to choose which connection type to cast to.
     */
    private static final String BASE_URL = "https://www.merchant-portal.example/merchantapi/";

    RelativeLayout linearLayout;
    /**
     * Delay in milliseconds before routing: 2000 gives a two-second splash.
     */
    int sleepValue = 2000;
    TextView tvTitle, tvTitle1, tvTitle2;
    /**
     * Created and started only when onCreate finds a connection. Otherwise it stays null.
     */
    Thread timer;
    Typeface tf, tfScript;

    /**
     * Receives the answer to the request sent by mayRequestPhoneState, after logging the code, the
     * result count and each permission name. Results with any other request code pass through
     * super and nothing else.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("requestcode", String.valueOf(requestCode));
        Log.i("Length", String.valueOf(grantResults.length));
        for (String permis : permissions) {
            Log.i("request", permis);
        }
        // Request code 1 matches the one sent in mayRequestPhoneState. Only a single granted
        // result continues; any other outcome says why, and EXIT closes the app.
        if (requestCode == 1 && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            proceed();
        } else if (requestCode == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Splash.this);
            builder.setCancelable(false);
            builder.setTitle("Permission Required");
            builder.setMessage("The phone state permission is needed to verify this device.\nPlease allow it and try again.");
            builder.setPositiveButton("EXIT", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.show();
        }
    }

    /**
     * Shows a long Snackbar anchored on linearLayout, with yellow text in the light typeface. Any
     * exception is printed and swallowed, so a display failure never blocks the navigation that
     * onPostExecute starts right after calling this.
     */
    private void showSnack(String message) {
        try {
            Snackbar snackbar = Snackbar.make(linearLayout, message, Snackbar.LENGTH_LONG);
            snackbar.setActionTextColor(Color.RED);
            View snackbarView = snackbar.getView();

            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.YELLOW);
            textView.setTypeface(tf);
            snackbar.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets up the window and fonts, then either starts the delayed routing thread or shows a
     * blocking offline dialog.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Status-bar colouring runs only on API 20 and above. On older devices the window is left
        // as the theme sets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(Splash.this, R.color.splashbg));
        }

        linearLayout = (RelativeLayout) findViewById(R.id.linearLayout);

        // tf is reused by showSnack for the snackbar text, so it must be loaded before any
        // snackbar appears.
        tf = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        tfScript = Typeface.createFromAsset(getAssets(), "SCRIPTIN.ttf");

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle1 = (TextView) findViewById(R.id.tvTitle1);
        tvTitle2 = (TextView) findViewById(R.id.tvTitle2);

        tvTitle.setTypeface(tfScript);
        tvTitle1.setTypeface(tf);
        tvTitle2.setTypeface(tf);

        String deviceName = android.os.Build.MODEL;
        String deviceMan = android.os.Build.MANUFACTURER;

        Log.i("device", deviceName);
        Log.i("manu", deviceMan);

        // Connectivity is checked once, here. When offline, no thread starts, and the
        // non-cancelable dialog can only be left through EXIT, which finishes the activity.
        if (CommonFunctions.isConnectingToInternet(Splash.this)) {
            // Runs off the main thread so the sleep does not freeze the UI. The permission path is
            // posted back to the UI thread because it may request permissions and start an
            // AsyncTask.
            timer = new Thread() {
                public void run() {
                    try {
                        sleep(sleepValue);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        // Navigation sits in finally, so it still runs if the sleep is
                        // interrupted, unless the user has left with Back meanwhile. An empty
                        // stored mobile number means the user has not registered, so Register
                        // opens directly.
                        if (isFinishing()) {
                            return;
                        }
                        if (GlobalClass.getUserMobile().length() < 1) {
                            startActivity(new Intent(Splash.this, Register.class));
                            finish();
                        } else {
                            runOnUiThread(new Runnable() {
                                @RequiresApi(api = Build.VERSION_CODES.M)
                                @Override
                                public void run() {
                                    mayRequestPhoneState();
                                }
                            });
                        }
                    }
                }
            };

            timer.start();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(Splash.this);
            builder.setCancelable(false);
            builder.setTitle("No Connection");
            builder.setMessage("You are not connected with internet.\nPlease try later.");
            builder.setPositiveButton("EXIT", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.create();
            builder.show();
        }
    }

    /**
     * Returns true when proceed ran at once: below API 23, or when the permission is already
     * granted. Returns false when a request with code 1 was sent, and the outcome then arrives in
     * onRequestPermissionsResult.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean mayRequestPhoneState() {
        // Below API 23, permissions are granted at install time, so no runtime request is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            proceed();
            return true;
        }

        if (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            proceed();
            return true;
        }

        requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, 1);
        return false;
    }

    /**
     * Reads device identifiers that need READ_PHONE_STATE. That is why this is reached only after
     * mayRequestPhoneState or a granted result. It then builds a form body such as
     * "mrch_imei=<id>&mrch_sim_no=<serial>&mrch_mob=<mobile>". A null identifier is appended as
     * the text "null" by string concatenation.
     */
    private void proceed() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = telephonyManager.getDeviceId();
        String simSerialNo = telephonyManager.getSimSerialNumber();
        final String url = BASE_URL + "checkimei";
        Log.i("url", url);

        final String argument = "mrch_imei=" + deviceId + "&mrch_sim_no=" + simSerialNo + "&mrch_mob=" + GlobalClass.getUserMobile();
        Log.i("argument", argument);

        // runOnUiThread runs the block immediately when already on the UI thread, as in the
        // permission callback. The task must be executed from the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new checkIMEIAsync(argument).execute(url);
            }
        });

    }

    /**
     * Posts the form body to the URL given to execute and returns the raw reply text, or null on
     * any failure. onPostExecute then routes on the JSON reply.
     */
    private class checkIMEIAsync extends AsyncTask<String, String, String> {

        private Context context = Splash.this;
        private ProgressDialog pd;
        /**
         * Form-encoded body written as the request output.
         */
        private String data;

        public checkIMEIAsync(String arguments) {
            this.data = arguments;
            pd = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Routes on the reply. Null shows the exit dialog. A false "status" shows the server
         * message and opens Register. A true "status" stores any token, then opens Login if
         * "mrch_otp_status" is true and Register otherwise. Example:
         * {"status":true,"token":"abc","mrch_otp_status":false} stores "abc" and opens Register.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Null comes from any exception caught in doInBackground, such as a connect, write or
            // read failure or an HTTP error status, not only from a missing connection.
            if (result == null) {
                showSnack("No internet connection");
                AlertDialog.Builder builder = new AlertDialog.Builder(Splash.this);
                builder.setCancelable(false);
                builder.setTitle("No Connection");
                builder.setMessage("You are not connected with internet.\nPlease try later.");
                builder.setPositiveButton("EXIT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.create();
                builder.show();
            } else {
                Log.i("result", result);
                try {
                    JSONObject j = new JSONObject(result);
                    // getBoolean throws JSONException when the key is missing or not a boolean,
                    // and that lands in the catch below.
                    if (!j.getBoolean("status")) {
                        showSnack(j.getString("message"));
                        startActivity(new Intent(Splash.this, Register.class));
                        finish();
                    } else {
                        // The token is optional. Without it, setUserToken is not called.
                        if (j.has("token")) {
                            GlobalClass.setUserToken(j.getString("token"));
                        }
                        if (j.getBoolean("mrch_otp_status")) {
                            startActivity(new Intent(Splash.this, Login.class));
                            finish();
                        } else {
                            startActivity(new Intent(Splash.this, Register.class));
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    // On a parse failure the parser message is shown and no activity is started,
                    // so the user stays on the splash screen.
                    showSnack(e.getMessage());
                    e.printStackTrace();
                }
            }

        }

        /**
         * Opens the connection, writes the body, reads the whole reply into one string, and always
         * disconnects. Any exception leaves resultHttp null.
         */
        @Override
        protected String doInBackground(String... strings) {

            BufferedReader br = null;
            String resultHttp = null;
            HttpURLConnection http = null;
            try {

                URL url = new URL(strings[0]);

                InputStream in;

                // The branch depends on BASE_URL, not on the URL passed in. Both branches send and
                // read the same way.
                if (BASE_URL.contains("https")) {
                    http = (HttpsURLConnection) url.openConnection();
                    // Setting doOutput makes HttpURLConnection send the body as a POST instead of
                    // a GET.
                    http.setDoOutput(true);

                    // Closing the writer finishes the body before getInputStream is called.
                    // getInputStream throws for HTTP error statuses, which yields a null result.
                    OutputStreamWriter wr = new OutputStreamWriter(http.getOutputStream());
                    wr.write(data);
                    wr.close();
                    in = new BufferedInputStream(http.getInputStream());
                } else {
                    http = (HttpURLConnection) url.openConnection();
                    http.setDoOutput(true);

                    OutputStreamWriter wr = new OutputStreamWriter(http.getOutputStream());
                    wr.write(data);
                    wr.close();

                    in = new BufferedInputStream(http.getInputStream());
                }

                if (in != null) {
                    br = null;

                    StringBuilder sb = new StringBuilder();
                    String line;

                    try {
                        // readLine strips line breaks, so a multi-line reply is joined with no
                        // separators. A read error part-way through goes on to the outer catch,
                        // so the cut reply is not returned.
                        br = new BufferedReader(new InputStreamReader(in));

                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        System.out.println(ex.toString());
                        throw ex;
                    } finally {
                        if (br != null) {
                            br.close();
                        }
                    }
                    resultHttp = sb.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println(e.toString());
            } finally {
                // Disconnecting in finally releases the connection whether the exchange succeeded
                // or failed.
                if (http != null) {
                    http.disconnect();
                }
            }
            return resultHttp;
        }
    }

}
