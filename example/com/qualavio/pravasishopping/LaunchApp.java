/*
 * Drives the app from the manifest's launcher screen under Robolectric. It fixes the phone
 * identity the screens read, then loops on the main looper. Each pass grants any new permission
 * request and follows any screen the current one starts. The loop ends once five seconds pass with
 * no new screen, and the last screen's name and visible texts are printed. The MerchantApiServer
 * runs for the whole loop and is stopped on every exit, including a failure.
 */
package com.qualavio.pravasishopping;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.qualavio.support.GlobalClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import merchantapi.MerchantApiServer;

/**
 * The start command's host (mvn -q -Pstart test, README): Robolectric creates GlobalClass and the
 * launcher activity from the manifest; this does what a phone and its user do, against the
 * merchant API stand-in, and prints the screen the app ends on. -Dmobile=... stores a mobile first,
 * as an earlier registration would have.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // Started before the app so that every request the screens post during the loop gets a
        // reply; the finally block stops it even when an assertion or exception ends the run
        // early.
        MerchantApiServer server = MerchantApiServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
            // Register's sendOtp reads the device ID and SIM serial from TelephonyManager, so
            // fixing them on the shadow gives the posted body fixed values.
            shadowOf(telephony).setDeviceId("356938035643809");
            shadowOf(telephony).setSimSerialNumber("8991000000000000001");
            // Stored before the launcher is built, so the first screen already finds the mobile in
            // GlobalClass.
            if (System.getProperty("mobile") != null) {
                GlobalClass.setUserMobile(System.getProperty("mobile"));
            }

            // The launch intent carries the launcher activity's component, which start() needs to
            // pick the class.
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = start(intent);
            // Splash waits 2 s on its own thread; the run ends once no screen has started for 5 s.
            long quietSince = System.currentTimeMillis();
            // Holds the request already granted; getLastRequestedPermission keeps returning the
            // same object on every pass, and without this check it would be answered again each
            // time.
            ShadowActivity.PermissionsRequest answered = null;
            while (System.currentTimeMillis() - quietSince < 5000) {
                // Runs everything queued on the main looper, including work that background
                // threads posted since the last pass, such as a finished AsyncTask's
                // onPostExecute.
                shadowOf(Looper.getMainLooper()).idle();
                ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
                if (asked != null && asked != answered) {
                    // the user grants what the app asks for
                    shadowOf(app).grantPermissions(asked.requestedPermissions);
                    answered = asked;
                    // A single result entry is sent; the screens here accept only when
                    // grantResults has exactly one element and it is PERMISSION_GRANTED.
                    screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
                }
                // Reading the next started intent consumes it, so each started screen is followed
                // once.
                Intent next = shadowOf(screen).getNextStartedActivity();
                // the system's permission dialog has no component: it is answered above
                if (next != null && next.getComponent() != null) {
                    screen = start(next);
                    // Each new screen restarts the five-second quiet window.
                    quietSince = System.currentTimeMillis();
                }
                // Real time has to pass for the app's own threads, such as Splash's two-second
                // wait and AsyncTask network calls, to finish between passes.
                Thread.sleep(20);
            }
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            // Printing starts at the decor view so that the toolbar title is listed as well as the
            // content.
            print(screen.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static Activity start(Intent intent) throws Exception {
        // asSubclass throws ClassCastException when the component is not an Activity; setup() then
        // drives it through create, start, resume and visibility.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The shown texts, an empty field by its hint in brackets.
     */
    private static void print(View view) {
        // isShown is false when the view or any ancestor is not visible, so whole hidden subtrees
        // are skipped.
        if (!view.isShown()) {
            return;
        }
        // Buttons are TextViews, so their labels print too.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println("  " + text.getText());
            } else if (view instanceof EditText && text.getHint() != null) {
                System.out.println("  [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
