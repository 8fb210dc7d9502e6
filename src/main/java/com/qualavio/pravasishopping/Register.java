/*
 * Runs registration in two posts. Send OTP checks the form and the phone-state permission, then
 * posts the mobile with the device IMEI and SIM serial to "register". The OTP is typed in or
 * filled by the VERIFY_SMS broadcast. Register then posts the mobile, OTP and PIN to "verifyotp";
 * on success the mobile and any returned token go into GlobalClass and Login opens. When the
 * permission is missing it is requested first, and the send happens only in
 * onRequestPermissionsResult after a grant.
 */
package com.qualavio.pravasishopping;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualavio.support.CommonFunctions;
import com.qualavio.support.GlobalClass;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers this device for a merchant's mobile number: "register" asks the server for an OTP,
 * which comes back as the merchantverify push (rebroadcast as VERIFY_SMS) or is typed in; then
 * "verifyotp" sets the PIN, and the stored mobile and token lead to Login.
 */
public class Register extends AppCompatActivity {

    /**
     * Both calls append their endpoint name to this base.
     */
    private static final String BASE_URL = "https://www.merchant-portal.example/merchantapi/";
    /**
     * Must equal the action of the rebroadcast; the receiver listens to nothing else.
     */
    private static final String VERIFY_SMS = "com.qualavio.rioeasyshop.VERIFY_SMS";

    LinearLayout linearLayout;
    TextView tvTitle;
    EditText etMobile, etOtp, etPin;
    Button btnSendOtp, btnRegister;
    Typeface tfLight;

    /**
     * Fills the OTP field from the merchantverify push, which travels under the "pwd" extra.
     */
    BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Overwrites anything already typed in the OTP field.
            etOtp.setText(intent.getStringExtra("pwd"));
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        etMobile = (EditText) findViewById(R.id.etMobile);
        etOtp = (EditText) findViewById(R.id.etOtp);
        etPin = (EditText) findViewById(R.id.etPin);
        btnSendOtp = (Button) findViewById(R.id.btnSendOtp);
        btnRegister = (Button) findViewById(R.id.btnRegister);

        tfLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        tvTitle.setTypeface(tfLight);
        etMobile.setTypeface(tfLight);
        etOtp.setTypeface(tfLight);
        etPin.setTypeface(tfLight);

        // Paired with unregisterReceiver in onDestroy, so the OTP can arrive while this screen is
        // alive.
        registerReceiver(otpReceiver, new IntentFilter(VERIFY_SMS));

        btnSendOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (etMobile.getText().length() < 1) {
                    showSnack("Enter mobile number");
                } else if (!CommonFunctions.isNetworkAvailable(Register.this)) {
                    showSnack("No internet connection");
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                        || checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    sendOtp();
                } else {
                    // The result arrives in onRequestPermissionsResult, which sends on a grant.
                    requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, 1);
                }
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (etMobile.getText().length() < 1) {
                    showSnack("Enter mobile number");
                } else if (etOtp.getText().length() < 1) {
                    showSnack("Enter OTP");
                } else if (etPin.getText().length() < 4) {
                    showSnack("Enter a valid pin");
                } else if (!CommonFunctions.isNetworkAvailable(Register.this)) {
                    showSnack("No internet connection");
                } else {
                    String arguments = "mrch_mob=" + etMobile.getText().toString() +
                            "&mrch_otp=" + etOtp.getText().toString() +
                            "&mrch_pin=" + etPin.getText().toString();
                    new FormPostTask(linearLayout, arguments) {
                        @Override
                        void onSuccess(JSONObject reply) throws JSONException {
                            // The mobile is stored only after the server accepts the OTP; without
                            // a token in the reply, the token stored earlier stays.
                            GlobalClass.setUserMobile(etMobile.getText().toString());
                            if (reply.has("token")) {
                                GlobalClass.setUserToken(reply.getString("token"));
                            }
                            startActivity(new Intent(Register.this, Login.class));
                            // Finishing keeps Back from Login from returning here.
                            finish();
                        }
                    }.execute(BASE_URL + "verifyotp");
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial does nothing; pressing Send OTP again asks again.
        if (requestCode == 1 && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendOtp();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(otpReceiver);
        super.onDestroy();
    }

    /**
     * Sends the mobile with the device's IMEI and SIM serial, as Splash does.
     */
    private void sendOtp() {
        // Callers reach this only after the permission check or grant, since reading these IDs
        // needs READ_PHONE_STATE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String arguments = "mrch_mob=" + etMobile.getText().toString() +
                "&mrch_imei=" + telephonyManager.getDeviceId() +
                "&mrch_sim_no=" + telephonyManager.getSimSerialNumber();
        new FormPostTask(linearLayout, arguments) {
            @Override
            void onSuccess(JSONObject reply) {
                // Success only means the server took the request; the OTP itself comes later by
                // push or SMS.
                showSnack(linearLayout, "OTP sent");
                etOtp.requestFocus();
            }
        }.execute(BASE_URL + "register");
    }

    private void showSnack(String msg) {
        FormPostTask.showSnack(linearLayout, msg);
    }
}
