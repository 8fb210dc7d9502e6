package com.qualavio.pravasishopping;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qualavio.database.DatabaseFunction;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NewTransactionTest extends AppTest {

    @Test
    public void saleIsConfirmedWithTheCardPinAndShownCompleted() throws Exception {
        signIn();
        NewTransaction sale = Robolectric.buildActivity(NewTransaction.class).setup().get();
        sale.etCardNo.setText("608001234567");
        sale.etAmount.setText("250.00");
        sale.etBillNo.setText("B-200");
        sale.btnProceed.performClick();
        waitUntil(() -> sale.customer.equals("Anil Kumar"));

        String traId = deliverPushes().getJSONObject(0).getString("tra_id");
        Intent verify = nextStarted(sale);
        assertEquals(VerifyPIN.class.getName(), verify.getComponent().getClassName());

        VerifyPIN pin = Robolectric.buildActivity(VerifyPIN.class, verify).setup().get();
        shadowOf(pin).setCurrentFocus(pin.etPin);
        pin.etPin.setText("1111");
        pin.btnVerify.performClick();
        waitUntil(pin::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());

        shadowOf(sale).receiveResult(verify, Activity.RESULT_OK, shadowOf(pin).getResultIntent());
        Bundle done = nextStarted(sale).getExtras();
        assertEquals(traId, done.getString("transactionid"));
        assertEquals("608001234567", done.getString("cardno"));
        assertEquals("Anil Kumar", done.getString("customer"));
        assertEquals("250.00", done.getString("amount"));
        assertEquals("B-200", done.getString("billno"));
        assertEquals("25250.00", DatabaseFunction.getMerchantBalance().Balance);
    }
}
