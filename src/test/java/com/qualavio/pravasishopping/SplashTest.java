package com.qualavio.pravasishopping;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.qualavio.support.GlobalClass;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import merchantapi.MerchantApiServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    MerchantApiServer server;

    @Before
    public void setUp() throws Exception {
        server = MerchantApiServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void freshInstallOpensRegister() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        splash.timer.join();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Register.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storedMobileOpensLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("356938035643809");
        shadowOf(tm).setSimSerialNumber("8991000000000000001");
        GlobalClass.setUserMobile("9847012345");
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        splash.timer.join();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }
}
