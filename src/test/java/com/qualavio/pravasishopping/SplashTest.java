/*
 * Covers where Splash routes once its timer thread ends. It goes to Register on a fresh install or
 * for a device the server refuses, and otherwise to Login with the stored mobile filled in. Each
 * test joins the timer so the routing has happened before it is checked. The two exit paths are a
 * denied phone-state permission and no network, and in both the dialog's positive button finishes
 * the activity.
 */
package com.qualavio.pravasishopping;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.qualavio.support.GlobalClass;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SplashTest extends AppTest {

    @Test
    public void freshInstallOpensRegister() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        splash.timer.join();
        assertEquals(Register.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void storedMobileOnItsDeviceOpensLoginFilledIn() throws Exception {
        GlobalClass.setUserMobile(MOBILE);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        splash.timer.join();
        Intent login = nextStarted(splash);
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        Login screen = Robolectric.buildActivity(Login.class, login).setup().get();
        assertEquals(MOBILE, screen.etUid.getText().toString());
    }

    @Test
    public void anotherDeviceIsRefusedAndSentToRegister() throws Exception {
        // A device id unlike the one the merchant registered makes the server's device check fail,
        // and that message is shown on the way to Register.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("111111111111111");
        GlobalClass.setUserMobile(MOBILE);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        splash.timer.join();
        assertEquals(Register.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertEquals("This device is not registered for " + MOBILE, snack(splash));
    }

    @Test
    public void deniedPhoneStatePermissionSaysWhyAndExits() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        GlobalClass.setUserMobile(MOBILE);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        splash.timer.join();
        waitUntil(() -> shadowOf(splash).getLastRequestedPermission() != null);
        // Once the screen has asked for the permission, the test delivers the denied result by
        // hand with request code 1.
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Required", alert(R.id.alertTitle));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitUntil(splash::isFinishing);
    }

    @Test
    public void withoutConnectionOnlyTheExitDialogShows() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // With no active network the timer is never created, so the exit dialog is all that is
        // left to close.
        assertEquals(null, splash.timer);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitUntil(splash::isFinishing);
    }
}
