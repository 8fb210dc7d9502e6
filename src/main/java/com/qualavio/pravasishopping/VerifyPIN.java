/*
 * Collects a PIN for the transaction whose id arrives in the launching intent's "tempid" extra,
 * posts it with the user token to a PIN-check endpoint, and returns RESULT_OK to the caller once
 * the server's JSON reports status true. Tapping the button runs proceed, which hides the
 * keyboard, requires at least four characters and a network connection, then starts checkPinAsync.
 * Its doInBackground does the POST off the main thread, and onPostExecute turns the reply into a
 * dialog, a snackbar or a finished result. Back and the home arrow finish with RESULT_CANCELED.
 * When audio is enabled in GlobalClass, voice prompts play through the single shared mp player.
 */
package com.qualavio.pravasishopping;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class VerifyPIN  extends AppCompatActivity {

    Toolbar toolbar;
    ActionBar actionBar;
    EditText etPin;
    Button btnVerify;
    LinearLayout linearLayout;
    TextView tvTitle;
    Typeface tfLight;
    Bundle bundle;
    /**
     * Sent as tra_id; stays empty when the activity starts without extras, and becomes null when
     * extras exist but lack the "tempid" key, since Bundle.getString returns null for a missing
     * key.
     */
    String tempId = "";
    /**
     * The voice prompt now playing. Every new prompt stops and releases the previous one first, so
     * two clips never overlap; the last is released with the screen.
     */
    MediaPlayer mp;
    @Override
    public void onBackPressed() {
        // The cancel result is set before super finishes the activity so the caller receives it;
        // the prompt is only stopped here, and its player is released in onDestroy.
        setResult(RESULT_CANCELED);
        if (mp != null && mp.isPlaying()) {
            mp.stop();
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow behaves like back: cancel result, stop the prompt, finish.
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            if (mp != null && mp.isPlaying()) {
                mp.stop();
            }
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_pin);
        bundle = getIntent().getExtras();
        if(bundle != null){
            tempId = bundle.getString("tempid");
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // Enabling home-as-up is what makes taps on the arrow arrive in onOptionsItemSelected as
        // android.R.id.home.
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Verify PIN");

        etPin = (EditText) findViewById(R.id.etPin);
        btnVerify = (Button) findViewById(R.id.btnVerify);
        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
        tvTitle = (TextView) findViewById(R.id.tvTitle);

        // Loaded once and reused for the title, field, button and every snackbar's text.
        tfLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

        tvTitle.setTypeface(tfLight);
        etPin.setTypeface(tfLight);
        btnVerify.setTypeface(tfLight);

        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceed();
            }
        });

        // Play the "enter PIN" prompt when the empty PIN field gains focus
        etPin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Plays only on gaining focus, with audio on and the field still empty, so
                // returning to a field that already holds digits stays silent.
                if(hasFocus && GlobalClass.getAudioSettings() && (etPin.getText().length() < 1))
                {
                    if (mp != null && mp.isPlaying()) {
                        mp.stop();
                    }
                    if (mp != null) {
                        mp.release();
                    }
                    mp = MediaPlayer.create(VerifyPIN.this, R.raw.enter_pin);
                    mp.start();
                }
            }
        });

    }


    private void proceed() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden first, whether or not the input then passes validation.
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        if(validateInputs()){
            if(!CommonFunctions.isNetworkAvailable(this)){
                showSnack("No internet connection");
            }else{

                String url = "https://api.shop.example/merchantapi/checktrapin";
                // Form body that checkPinAsync writes as the POST payload; for example PIN 1234
                // with tempId 77 ends in "&card_pin=1234&tra_id=77".
                String arguments = "mrch_token="+GlobalClass.getUserToken()+"&card_pin="+etPin.getText().toString()+"&tra_id="+tempId;
                Log.i("url",url);
                // A fresh task per tap, since an AsyncTask instance can execute only once.
                new checkPinAsync(arguments).execute(url);
            }
        }
    }



    private boolean validateInputs(){
        // Only the length is checked: "123" is rejected and "1234" passes, with no upper limit and
        // no digit check here.
        if(etPin.getText().length() < 4){
            showSnack("Enter a valid pin");
            return false;
        }


        return true;
    }


    @Override
    protected void onDestroy() {
        // Frees the last prompt player, which the back and home paths only stopped.
        if (mp != null) {
            mp.release();
        }
        super.onDestroy();
    }

    private class checkPinAsync extends AsyncTask<String,String,String> {
        private Context context = VerifyPIN.this;
        private String data;
        private ProgressDialog pd;

        public checkPinAsync(String data) {

            this.data = data;
            // Built in the constructor on the main thread; shown in onPreExecute and dismissed in
            // onPostExecute.
            pd = new ProgressDialog(context);
            pd.setMessage("Please wait");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(pd.isShowing())
                pd.dismiss();
            // A null result means doInBackground hit an exception of any kind, so a server or
            // parsing failure there is also reported as no connection.
            if(s == null){
                showSnack("No internet connection");
            }else{
                Log.i("result",s);
                try {
                    JSONObject json = new JSONObject(s);
                    // The reply must carry a boolean "status" and, on failure, a string "message";
                    // a missing key throws JSONException, which the catch below shows as a
                    // snackbar.
                    if(!json.getBoolean("status")){
                        showErrorMessage("Failed",json.getString("message"));
                        String message = json.getString("message");
                        // The wrong-PIN clip plays only when the message contains "incorrect pin"
                        // in any letter case and audio is enabled; other failures show just the
                        // dialog.
                        if(message.toLowerCase().contains("incorrect pin")){
                            if(GlobalClass.getAudioSettings()){
                                if (mp != null && mp.isPlaying()) {
                                    mp.stop();
                                }
                                if (mp != null) {
                                    mp.release();
                                }
                                mp = MediaPlayer.create(context, R.raw.wrong_pin);
                                mp.start();
                            }
                        }
                    }else{

                        if (mp != null && mp.isPlaying()) {
                            mp.stop();
                        }
                        // The caller gets RESULT_OK with an empty extras bundle, so only the
                        // result code carries meaning.
                        setResult(RESULT_OK, new Intent().putExtras(new Bundle()));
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
            String link = params[0];
            String response = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(link);
                InputStream is;
                // The literal tested contains "https", so this branch runs, and the cast holds
                // because proceed passes an https URL.
                if("https://api.shop.example/merchantapi/".contains("https")){
                    HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                    connection = httpsURLConnection;
                    // setDoOutput makes this a POST. The body is written out and its writer closed
                    // before the response is read.
                    httpsURLConnection.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(httpsURLConnection.getOutputStream());
                    wr.write(data);
                    wr.close();
                    is = new BufferedInputStream(httpsURLConnection.getInputStream());
                }else{
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    connection = conn;
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.close();
                    is = new BufferedInputStream(conn.getInputStream());
                }


                // The body is read line by line; readLine drops line breaks, so the lines are
                // joined without separators, which leaves a JSON reply parseable.
                if (is != null) {
                    BufferedReader br = null;

                    StringBuilder sb = new StringBuilder();

                    try {
                        br = new BufferedReader(new InputStreamReader(is));
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println(e.toString());
                        // Rethrown so the outer catch leaves response null; the finally block
                        // still closes the reader.
                        throw e;
                    }finally {
                        if (br != null) {
                            br.close();
                        }
                    }
                    response = sb.toString();

                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println(e.toString());
            } finally {
                // Runs on success and on failure alike, so the connection is released in both
                // cases.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Either the full body text or null after any exception, which onPostExecute checks
            // first.
            return response;
        }
    }

    private void showSnack(String msg){
        // Any exception while building or styling the snackbar is printed and swallowed, so a
        // message that cannot be shown does not end the screen.
        try{
            Snackbar snack;
            snack = Snackbar.make(linearLayout, msg, Snackbar.LENGTH_LONG);

            snack.setActionTextColor(Color.RED);
            View snackbarView = snack.getView();
            TextView textView = (TextView) snackbarView
                    .findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.YELLOW);
            textView.setTypeface(tfLight);
            snack.show();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void showErrorMessage(String title, String message){
        AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // CLOSE only dismisses the dialog; the activity stays open for another attempt.
        builder.setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        dialog.show();
    }
}
