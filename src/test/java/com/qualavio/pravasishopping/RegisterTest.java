/*
 * Walks registration through the Register screen. Send OTP makes the server push a six-digit code,
 * which the screen fills in by itself, and Register then sends the mobile, OTP and PIN. The other
 * tests cover the server's refusal of a code it never issued and the screen's own checks on blank
 * fields and short PINs.
 */
package com.qualavio.pravasishopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.qualavio.support.GlobalClass;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegisterTest extends AppTest {

    @Test
    public void otpFromThePushCompletesTheRegistration() throws Exception {
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        register.etMobile.setText(MOBILE);
        register.btnSendOtp.performClick();
        assertEquals("OTP sent", snack(register));

        String otp = deliverPushes().getJSONObject(0).getString("mrch_otp");
        waitUntil(() -> register.etOtp.getText().toString().equals(otp));
        register.etPin.setText("5678");
        register.btnRegister.performClick();

        assertEquals(Login.class.getName(), nextStarted(register).getComponent().getClassName());
        assertEquals(MOBILE, GlobalClass.getUserMobile());
        // The server's token is a random UUID in its 36-character text form, so only its length
        // can be checked.
        assertEquals(36, GlobalClass.getUserToken().length());
    }

    @Test
    public void wrongOtpShowsTheServersMessage() throws Exception {
        // Without Send OTP the server holds no code for this mobile, so any OTP gets Invalid OTP
        // and no mobile is stored.
        assertEquals("Invalid OTP", snack(register(MOBILE, "000000", "5678")));
        assertEquals("", GlobalClass.getUserMobile());
    }

    private static Register register(String mobile, String otp, String pin) {
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        register.etMobile.setText(mobile);
        register.etOtp.setText(otp);
        register.etPin.setText(pin);
        register.btnRegister.performClick();
        return register;
    }

    @Test
    public void emptyFieldsAndAShortPinAreRefusedBeforeAnyRequest() throws Exception {
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        register.btnSendOtp.performClick();
        assertEquals("Enter mobile number", snack(register));
        assertNull(shadowOf(register).getNextStartedActivity());
        assertEquals("Enter mobile number", snack(register("", "123456", "5678")));
        assertEquals("Enter OTP", snack(register(MOBILE, "", "5678")));
        // The screen refuses a three-digit PIN with its own message, before the server's
        // four-digit check is ever reached.
        assertEquals("Enter a valid pin", snack(register(MOBILE, "123456", "567")));
    }
}
