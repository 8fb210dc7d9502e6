/*
 * Drives the Login screen against MerchantApiServer after signIn has stored the mobile. A correct
 * PIN must start SetLocation and store the merchant's name, id and balances. A device with no
 * readable id or SIM must still log in. A wrong PIN must show the server's message and start
 * nothing. Empty fields must be refused with a snackbar before any request is sent.
 */
package com.qualavio.pravasishopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import com.qualavio.database.DatabaseFunction;
import com.qualavio.support.GlobalClass;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

    private Login login(String pin) throws Exception {
        signIn();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.etPin.setText(pin);
        shadowOf(login).setCurrentFocus(login.etPin);
        // The click posts the form through MyHttpClient, and its result arrives on the main looper
        // that the helpers run.
        login.btnLogin.performClick();
        return login;
    }

    @Test
    public void loginThroughMyHttpClientStoresTheMerchantAndAsksForTheLocation() throws Exception {
        Login login = login("4321");
        assertEquals(SetLocation.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("Pravasi Stores", GlobalClass.getMerchantName());
        assertEquals(101, GlobalClass.getMerchantId());
        // The balances are read back from the local table, so this confirms that login wrote the
        // server's figures there.
        assertEquals("25000.00", DatabaseFunction.getMerchantBalance().Balance);
        assertEquals("450.00", DatabaseFunction.getMerchantBalance().LastAmount);
    }

    @Test
    public void deviceWithoutSimOrReadableIdStillLogsIn() throws Exception {
        // A null device id and SIM serial make those TelephonyManager calls return null, and login
        // must cope with both.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(null);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimSerialNumber(null);
        assertEquals(SetLocation.class.getName(), nextStarted(login("4321")).getComponent().getClassName());
    }

    @Test
    public void wrongPinShowsTheServersMessage() throws Exception {
        Login login = login("0000");
        assertEquals("Incorrect PIN", snack(login));
        // Null here means no activity was started.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() throws Exception {
        assertEquals("Enter PIN", snack(login("")));
        // A fresh screen whose PIN field is never filled; the mobile is cleared, and the mobile
        // message is expected.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.etUid.setText("");
        shadowOf(login).setCurrentFocus(login.etUid);
        login.btnLogin.performClick();
        assertEquals("Enter mobile number", snack(login));
    }
}
