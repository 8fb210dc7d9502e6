/*
 * Base class for tests that talk to MerchantApiServer. Before each test it starts the server,
 * grants phone-state permission, and gives the telephony service a device id and a SIM serial;
 * after each test it stops the server. Its helpers run the main looper while background work
 * proceeds. waitUntil polls a condition, and nextStarted, snack and alert build on it to read the
 * next started activity, the snackbar text or a dialog's view. signIn and deliverPushes call the
 * server directly through FormPostTask.
 */
package com.qualavio.pravasishopping;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.qualavio.services.MyFirebaseMessagingService;
import com.qualavio.support.GlobalClass;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

import merchantapi.MerchantApiServer;

/**
 * Runs the app under Robolectric against the merchant API stand-in, on a device that has the seed
 * merchant's IMEI and a granted phone-state permission.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Base address of the merchant API; helpers append endpoint names such as checkimei and push.
     */
    static final String API = "https://www.merchant-portal.example/merchantapi/";
    static final String MOBILE = "9847012345";
    static final String IMEI = "356938035643809";

    MerchantApiServer server;
    Application app;

    @Before
    public void startStandIn() throws Exception {
        server = MerchantApiServer.start();
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen runs, so code that reads the device id is not refused.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setDeviceId(IMEI);
        shadowOf(telephony).setSimSerialNumber("8991000000000000001");
        // Gives every media source empty media info, so voice prompts can play instead of the
        // media player shadow failing on an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void stopStandIn() {
        // Stopped after every test, so each test's @Before starts its own server.
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds, while background tasks talk to the stand-in.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds with a 10 ms sleep bound the wait to roughly ten seconds plus idle time.
        for (int i = 0; i < 1000; i++) {
            // Runs main-thread work posted by background tasks, such as their result callbacks.
            // The check comes after, so those results are visible to it.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand the found intent out. getNextStartedActivity
        // removes the intent from the queue, so each one is returned only once.
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static String snack(Activity activity) throws InterruptedException {
        // Waits only for the view to exist, so an older snackbar that is still showing is read as
        // it is.
        waitUntil(() -> activity.getWindow().getDecorView().findViewById(R.id.snackbar_text) != null);
        return ((TextView) activity.getWindow().getDecorView().findViewById(R.id.snackbar_text)).getText().toString();
    }

    /**
     * Waits for the app's alert dialog (the support library's, not a progress dialog) and reads a view of it.
     */
    static String alert(int id) throws InterruptedException {
        // isShowing skips an earlier dialog that was dismissed but is still the latest one
        // recorded.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * What Splash and Login leave stored for the seed merchant: its mobile, token and id.
     */
    static void signIn() throws Exception {
        // The checkimei reply supplies the token. Merchant id 101 is the one that LoginTest
        // expects the server to assign.
        JSONObject reply = new JSONObject(FormPostTask.post(API + "checkimei", "mrch_imei=" + IMEI + "&mrch_sim_no=1&mrch_mob=" + MOBILE));
        GlobalClass.setUserMobile(MOBILE);
        GlobalClass.setUserToken(reply.getString("token"));
        GlobalClass.setMerchantId(101);
    }

    /**
     * Hands each data message of the stand-in's outbox to the app's service, as Firebase would.
     */
    static JSONArray deliverPushes() throws Exception {
        // Posts an empty body to the push endpoint and reads its messages array; each entry's keys
        // become one data map.
        JSONArray messages = new JSONObject(FormPostTask.post(API + "push", "")).getJSONArray("messages");
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        for (int i = 0; i < messages.length(); i++) {
            Map<String, String> data = new HashMap<>();
            for (Iterator<String> keys = messages.getJSONObject(i).keys(); keys.hasNext(); ) {
                String key = keys.next();
                // getString turns every value into text, matching the string-only data map of a
                // RemoteMessage.
                data.put(key, messages.getJSONObject(i).getString(key));
            }
            // Every message goes to the same service instance, in outbox order.
            service.onMessageReceived(new RemoteMessage.Builder("merchantapi@fcm.googleapis.com").setData(data).build());
        }
        return messages;
    }
}
