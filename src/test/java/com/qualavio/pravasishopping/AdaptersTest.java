/*
 * Robolectric tests that store one record through DatabaseFunction, read it back through the
 * matching getter, and check what each adapter's first row shows. This exercises the database
 * columns and the adapter formatting together. The first test needs no server. The second signs in
 * first, then clicks the cancel button of a pending request twice against the running
 * MerchantApiServer. After the first cancel it checks the snackbar, the broadcast and the server's
 * own report, and after the second it expects a refusal message.
 */
package com.qualavio.pravasishopping;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualavio.adapters.CancelTransactionAdapter;
import com.qualavio.adapters.CustMobileAdapter;
import com.qualavio.adapters.PendingTransferAdapter;
import com.qualavio.adapters.TraBankAdapter;
import com.qualavio.adapters.TraRepAdapter;
import com.qualavio.database.DatabaseFunction;
import com.qualavio.support.CustMobile;
import com.qualavio.support.PendingTransaction;
import com.qualavio.support.TransactionDetail;
import com.qualavio.support.TransferBank;
import com.qualavio.support.TransferRep;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/**
 * The adapters whose screens are not part of this program, each handed its stored list.
 */
public class AdaptersTest extends AppTest {

    /**
     * Reads the text of a TextView, found by id, inside an inflated row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listAdaptersBindTheirStoredRows() {
        // A bare activity only supplies a context and window for the adapters; no screen of the
        // app is started.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        TransactionDetail td = new TransactionDetail();
        td.TraId = "5001";
        td.TraTime = "11:02:10";
        td.CardNo = "608001234567";
        td.Amount = "2500";
        td.CancelledTime = "12:00:00";
        DatabaseFunction.insertTransactionReport(Collections.singletonList(td));
        View cancelled = new CancelTransactionAdapter(host, DatabaseFunction.getCancelledTransaction()).getView(0, null, null);
        // Shows the amount formatting: the stored "2500" is shown as "2,500.00", while the card
        // and cancel time show as stored.
        assertEquals("2,500.00|608001234567|12:00:00", text(cancelled, R.id.tvAmount) + "|" + text(cancelled, R.id.tvCardNo) + "|" + text(cancelled, R.id.tvCancelTime));

        CustMobile cm = new CustMobile();
        cm.CardId = 7;
        cm.MobNo = "9847000001";
        DatabaseFunction.insertCustomerMobile(7, Collections.singletonList(cm));
        // getView(0) reads the first element, so getCustomerMobile(7) must return the row stored
        // for card 7.
        assertEquals("9847000001", text(new CustMobileAdapter(host, DatabaseFunction.getCustomerMobile(7)).getView(0, null, null), R.id.tvMobile));

        TransferBank tb = new TransferBank();
        tb.AccountNo = "1234567890";
        tb.Bank = "District Co-operative Bank";
        tb.Branch = "Kochi";
        tb.AccountHolder = "Pravasi Stores";
        DatabaseFunction.insertTransferBank(Collections.singletonList(tb));
        View bank = new TraBankAdapter(host, DatabaseFunction.getTraBanks()).getView(0, null, null);
        // The account number gets an "A/c # : " prefix, and the other three fields show as stored.
        assertEquals("A/c # : 1234567890|District Co-operative Bank|Kochi|Pravasi Stores",
                text(bank, R.id.tvAccountNo) + "|" + text(bank, R.id.tvBankName) + "|" + text(bank, R.id.tvBranch) + "|" + text(bank, R.id.tvHolder));

        TransferRep tr = new TransferRep();
        tr.RepName = "Suresh";
        tr.RepMobile = "9847000003";
        DatabaseFunction.insertTransferRep(Collections.singletonList(tr));
        View rep = new TraRepAdapter(host, DatabaseFunction.getTraReps()).getView(0, null, null);
        assertEquals("Suresh|9847000003", text(rep, R.id.tvRep) + "|" + text(rep, R.id.tvMobile));
    }

    @Test
    public void pendingRequestIsCancelledAtTheServerOnlyOnce() throws Exception {
        // Stores the token the server issued, because both the cancel request and the report query
        // below use it.
        signIn();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The same layout is set as the content view and given to the adapter. snack() later looks
        // for the message in the activity's window.
        LinearLayout layout = new LinearLayout(host);
        host.setContentView(layout);
        PendingTransaction pending = new PendingTransaction();
        pending.RequestId = 9001;
        pending.Name = "Anil Kumar";
        pending.Number = "9847000001";
        pending.RequestDate = "2026-12-04";
        pending.Amount = "1500";
        DatabaseFunction.insertPendingFundRequest(Collections.singletonList(pending));
        View row = new PendingTransferAdapter(host, DatabaseFunction.getPendingTransactions(), layout).getView(0, null, layout);
        // The date is reordered from year-month-day to day-month-year. The amount gains the rupee
        // sign and two decimals, so "1500" shows as "₹ 1,500.00".
        assertEquals("Anil Kumar|04-12-2026|\u20B9 1,500.00", text(row, R.id.tvName) + "|" + text(row, R.id.tvDate) + "|" + text(row, R.id.tvAmount));

        row.findViewById(R.id.btnCancel).performClick();
        // button1 is the dialog's positive button; clicking it confirms the cancel.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals("Cancellation succeeded", snack(host));
        boolean broadcast = false;
        // Scans every broadcast sent so far. The |= keeps the flag true once any intent carries
        // the action.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            broadcast |= "com.qualavio.CANCEL_PENDING_REQUEST".equals(sent.getAction());
        }
        assertEquals(true, broadcast);
        // Queries the server directly, so this check does not depend on the app's local tables.
        JSONObject report = new JSONObject(FormPostTask.post(API + "paymentrequestreport",
                "mrch_id=101&mrch_token=" + com.qualavio.support.GlobalClass.getUserToken() + "&mrch_from_date=2026-12-04&mrch_to_date=2026-12-04"));
        assertEquals("Cancelled", report.getJSONArray("request").getJSONObject(0).getString("status"));

        // The same row, still holding the old request, is cancelled again, and the server's
        // refusal must reach the user.
        row.findViewById(R.id.btnCancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // snack() returns as soon as any snackbar exists, and the first message may still be
        // showing. This loop therefore retries until the text itself changes.
        waitUntil(() -> {
            try {
                return snack(host).equals("This request is already cancelled");
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }
}
