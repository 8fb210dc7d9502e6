/*
 * Feeds Firebase data messages straight to MyFirebaseMessagingService. It checks that both the
 * cancelled and the account_transaction actions store mrch_balance as the balance and tra_amount
 * as the last amount, with the later message overwriting the earlier one.
 */
package com.qualavio.pravasishopping;

import static org.junit.Assert.assertEquals;

import com.google.firebase.messaging.RemoteMessage;
import com.qualavio.database.DatabaseFunction;
import com.qualavio.services.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushMessageTest extends AppTest {

    @Test
    public void cancelledAndAccountTransactionStoreTheMerchantBalance() {
        // These payloads have the shape the server pushes after a payment request is cancelled and
        // after a sale's PIN is accepted.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("merchantapi@fcm.googleapis.com")
                .addData("action", "cancelled").addData("tra_amount", "1500.00").addData("mrch_balance", "26500.00").build());
        assertEquals("26500.00", DatabaseFunction.getMerchantBalance().Balance);
        assertEquals("1500.00", DatabaseFunction.getMerchantBalance().LastAmount);

        service.onMessageReceived(new RemoteMessage.Builder("merchantapi@fcm.googleapis.com")
                .addData("action", "account_transaction").addData("tra_amount", "250.00").addData("mrch_balance", "26750.00").build());
        assertEquals("26750.00", DatabaseFunction.getMerchantBalance().Balance);
        assertEquals("250.00", DatabaseFunction.getMerchantBalance().LastAmount);
    }
}
