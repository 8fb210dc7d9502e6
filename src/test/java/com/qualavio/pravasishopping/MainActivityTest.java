/*
 * Stores a merchant name and a balance, opens MainActivity and checks the formatted header. It
 * then changes the stored balance and pauses and resumes the screen, proving the figures are
 * reread on resume and not kept from creation. Finally it clicks each menu button and checks which
 * activity that click starts.
 */
package com.qualavio.pravasishopping;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import com.qualavio.database.DatabaseFunction;
import com.qualavio.support.GlobalClass;
import com.qualavio.support.MerchantBalance;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTest {

    private static void storeBalance(String balance, String last) {
        MerchantBalance mb = new MerchantBalance();
        mb.Balance = balance;
        mb.LastAmount = last;
        // Written through DatabaseFunction, so the screen reads the values from its table.
        DatabaseFunction.updateMerchantBalance(mb);
    }

    @Test
    public void showsTheStoredBalanceFreshOnResumeAndOpensEachScreen() throws Exception {
        GlobalClass.setMerchantName("Pravasi Stores");
        storeBalance("1234567.5", "200");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertEquals("Pravasi Stores", main.tvMerchantName.getText().toString());
        // Example: "1234567.5" is shown with grouping and two decimals as "₹ 1,234,567.50", and
        // the label is prefixed.
        assertEquals("Balance : \u20B9 1,234,567.50", main.tvBalance.getText().toString());
        assertEquals("Last Transaction : \u20B9 200.00", main.tvLastAmount.getText().toString());

        storeBalance("1434567.5", "200000");
        // Pausing and resuming the same instance makes onResume run again without the activity
        // being recreated.
        controller.pause().resume();
        assertEquals("Balance : \u20B9 1,434,567.50", main.tvBalance.getText().toString());

        int[] buttons = {R.id.btnNewTransaction, R.id.btnTransactionReport, R.id.btnAccountStatement, R.id.btnTransferReport, R.id.btnBanks};
        Class<?>[] screens = {NewTransaction.class, TransactionReportHome.class, AccountStatementHome.class, TransferReportHome.class, BankList.class};
        // buttons and screens are parallel arrays: index i pairs a button with the activity that
        // its click must start.
        for (int i = 0; i < buttons.length; i++) {
            ((Button) main.findViewById(buttons[i])).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
