/*
 * Checks or requests the fine-location permission when the button is pressed, then reads the last
 * known location. That location is posted with the merchant's id and token, and on success
 * MainActivity opens and this screen finishes. A denied permission or no cached location leaves
 * the screen as it is, ready for another press.
 */
package com.qualavio.pravasishopping;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualavio.support.CommonFunctions;
import com.qualavio.support.GlobalClass;

import org.json.JSONObject;

/**
 * Sends the shop's location (the device's last known one) for a merchant that has none yet, then
 * opens MainActivity.
 */
public class SetLocation extends AppCompatActivity {

    LinearLayout linearLayout;
    TextView tvTitle;
    Button btnSetLocation;
    Typeface tfLight;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_location);

        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        btnSetLocation = (Button) findViewById(R.id.btnSetLocation);

        tfLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        tvTitle.setTypeface(tfLight);
        btnSetLocation.setTypeface(tfLight);

        btnSetLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below Android 6 permissions are granted at install, so only newer devices need
                // the runtime check.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                        || checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    proceed();
                } else {
                    // The result arrives in onRequestPermissionsResult, which goes on after a grant.
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A denial does nothing; pressing the button again asks again.
            proceed();
        }
    }

    private void proceed() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // GPS is tried first and the network provider second; both return null when they have no
        // cached fix, and no new fix is requested here.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            // Nothing is posted; the user presses again once a provider has a fix.
            showSnack("Location not known yet, try again in a moment");
        } else if (!CommonFunctions.isNetworkAvailable(this)) {
            showSnack("No internet connection");
        } else {
            // Coordinates are written in Java's double form, so 9.9312 is sent as "9.9312".
            String arguments = "mrch_id=" + GlobalClass.getMerchantId() +
                    "&mrch_token=" + GlobalClass.getUserToken() +
                    "&latitude=" + location.getLatitude() +
                    "&longitude=" + location.getLongitude();
            new FormPostTask(linearLayout, arguments) {
                @Override
                void onSuccess(JSONObject reply) {
                    // Finishing keeps Back from MainActivity from returning here.
                    startActivity(new Intent(SetLocation.this, MainActivity.class));
                    finish();
                }
            }.execute("https://api.shopping.example/merchantapi/setlocation");
        }
    }

    private void showSnack(String msg) {
        FormPostTask.showSnack(linearLayout, msg);
    }
}
