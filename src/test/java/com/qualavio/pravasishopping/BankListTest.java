/*
 * Stores one bank, opens BankList and checks the name and contact shown in its first row. It then
 * checks the call button's permission flow. The first click, made without CALL_PHONE, only
 * requests that permission. Once the permission is granted, a second click starts a call to the
 * stored number.
 */
package com.qualavio.pravasishopping;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualavio.database.DatabaseFunction;
import com.qualavio.support.BankInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BankListTest {

    @Test
    public void storedBanksAreListedAndCalledOnceAllowed() {
        BankInfo bank = new BankInfo();
        bank.BankName = "District Co-operative Bank";
        bank.BankPlace = "Kochi";
        bank.ContactNo = "04842345678";
        // Stored before the activity is built, so the row is in the table when the screen fills
        // its list.
        DatabaseFunction.insertBanks(Collections.singletonList(bank));

        BankList screen = Robolectric.buildActivity(BankList.class).setup().get();
        ListView list = screen.listView;
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("District Co-operative Bank", ((TextView) row.findViewById(R.id.tvBankName)).getText().toString());
        assertEquals("04842345678", ((TextView) row.findViewById(R.id.tvContact)).getText().toString());

        row.findViewById(R.id.btnCall).performClick();
        // The first click must ask for exactly this permission.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        row.findViewById(R.id.btnCall).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number goes into the tel: URI exactly as stored, leading zero included.
        assertEquals("tel:04842345678", call.getDataString());
    }
}
