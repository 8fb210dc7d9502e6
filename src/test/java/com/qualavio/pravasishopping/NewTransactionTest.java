/*
 * Runs card sales through the NewTransaction and VerifyPIN screens under Robolectric, and reads
 * the push messages the server queued to learn the ids each sale got. A full sale needs this order
 * of steps: sign in, submit, wait for the customer name, drain the pushes, open VerifyPIN from the
 * intent NewTransaction launched, and finally hand VerifyPIN's result back to NewTransaction.
 */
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
        // The server queues the sale's push before it replies with the customer name, so once the
        // name shows, the push is there to drain.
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

        // The two activities were built separately, so VerifyPIN's result is passed to
        // NewTransaction by hand, and that result is what starts the completed screen.
        shadowOf(sale).receiveResult(verify, Activity.RESULT_OK, shadowOf(pin).getResultIntent());
        Bundle done = nextStarted(sale).getExtras();
        assertEquals(traId, done.getString("transactionid"));
        assertEquals("608001234567", done.getString("cardno"));
        assertEquals("Anil Kumar", done.getString("customer"));
        assertEquals("250.00", done.getString("amount"));
        assertEquals("B-200", done.getString("billno"));
        // The accepted sale adds 250.00 to the 25,000.00 that the statement report shows as
        // current, which gives 25250.00.
        assertEquals("25250.00", DatabaseFunction.getMerchantBalance().Balance);
    }

    private NewTransaction sale(String card, String amount, String bill) {
        NewTransaction sale = Robolectric.buildActivity(NewTransaction.class).setup().get();
        sale.etCardNo.setText(card);
        sale.etAmount.setText(amount);
        sale.etBillNo.setText(bill);
        sale.btnProceed.performClick();
        return sale;
    }

    @Test
    public void wrongCardPinIsRefusedWithTheServersMessage() throws Exception {
        signIn();
        NewTransaction sale = sale("608007654321", "99", "B-201");
        waitUntil(() -> sale.customer.equals("Meera Nair"));
        // The server keeps a pending sale under its temp_id, and the PIN check looks the sale up
        // by that value.
        String tempId = deliverPushes().getJSONObject(0).getString("temp_id");
        VerifyPIN pin = Robolectric.buildActivity(VerifyPIN.class, new android.content.Intent().putExtra("tempid", tempId)).setup().get();
        shadowOf(pin).setCurrentFocus(pin.etPin);
        pin.etPin.setText("1111");
        pin.btnVerify.performClick();
        assertEquals("Incorrect PIN, ask the customer to try again", alert(android.R.id.message));
        assertEquals(false, pin.isFinishing());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() throws Exception {
        // There is no signIn here, because blank fields are refused on the screen before any
        // request needs a session.
        assertEquals("Enter card number", snack(sale("", "250", "B-1")));
        assertEquals("Enter amount", snack(sale("608001234567", "", "B-1")));
        assertEquals("Enter bill number", snack(sale("608001234567", "250", "")));
    }

    @Test
    public void unreadableAmountGetsAnEmptyReplyThatIsReported() throws Exception {
        signIn();
        // The server cannot parse 12..5 as a number, so it replies with an empty body, and the
        // JSON parser's end-of-input message is what reaches the snackbar.
        assertEquals("End of input at character 0 of ", snack(sale("608001234567", "12..5", "B-1")));
    }
}
