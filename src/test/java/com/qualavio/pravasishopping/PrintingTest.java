/*
 * Exercises the receipt printing started from TransactionCompleted's buttons, on both of its
 * paths: a bonded printer, and no bonded printer. Each test waits for the broadcast with
 * PrintReceipt's action, which marks the print flow as finished on either path.
 */
package com.qualavio.pravasishopping;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;

import com.qualavio.support.PrintReceipt;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashSet;

/**
 * Printing runs from TransactionCompleted's buttons over Robolectric's Bluetooth; the printer
 * SDK's licence stays unactivated, so a reached printer ends on its refusal code.
 */
public class PrintingTest extends AppTest {

    /**
     * Opens TransactionCompleted with the extras a finished sale carries, so that its print
     * buttons have a receipt to print.
     */
    private TransactionCompleted completed() {
        Intent intent = new Intent().putExtra("transactionid", "10002").putExtra("date", "2026-12-16")
                .putExtra("cardno", "608001234567").putExtra("customer", "Anil Kumar").putExtra("amount", "250.00").putExtra("billno", "B-200");
        intent.setClassName("com.qualavio.pravasishopping", TransactionCompleted.class.getName());
        return Robolectric.buildActivity(TransactionCompleted.class, intent).setup().get();
    }

    /**
     * Scans every broadcast the app has sent and returns true once any of them carries
     * PrintReceipt's action, so it can be polled with waitUntil.
     */
    private boolean printingCompleted() {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (PrintReceipt.BROADCAST_ACTION.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bondedPrinterEndsOnTheLicenceRefusalCode() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // If Bluetooth is on but this device is not bonded, the flow ends as in the next test,
        // with the Failed dialog.
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("ESBAB0280");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(printer)));

        TransactionCompleted screen = completed();
        assertEquals(View.VISIBLE, screen.btnPrintMerchant.getVisibility());
        screen.btnPrintMerchant.performClick();

        assertEquals("Printing Failed", alert(R.id.alertTitle));
        assertEquals("Error code :-51", alert(android.R.id.message));
        waitUntil(this::printingCompleted);
    }

    @Test
    public void withoutTheBondedPrinterTheFailedDialogEndsIt() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        completed().btnPrintCustomer.performClick();

        assertEquals("Failed", alert(R.id.alertTitle));
        Dialog failed = ShadowDialog.getLatestDialog();
        // The broadcast is awaited only after the dialog's positive button is pressed, since
        // pressing it ends the flow.
        failed.findViewById(android.R.id.button1).performClick();
        waitUntil(this::printingCompleted);
    }
}
