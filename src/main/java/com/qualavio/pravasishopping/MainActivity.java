/*
 * Builds the home screen once in onCreate, setting the name and wiring each button to open its
 * screen with no extras. The balance and last amount are read from the local database and shown
 * again on every onResume. Screens opened from here stack above it, so returning refreshes the
 * figures.
 */
package com.qualavio.pravasishopping;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qualavio.database.DatabaseFunction;
import com.qualavio.support.GlobalClass;
import com.qualavio.support.MerchantBalance;

import java.text.DecimalFormat;

/**
 * The merchant's home after login: name, the balance and last amount that Login and the push
 * messages store, and a button for each screen.
 */
public class MainActivity extends AppCompatActivity {

    Toolbar toolbar;
    TextView tvMerchantName, tvBalance, tvLastAmount;
    Typeface tf, tfLight;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);

        tf = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
        tfLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

        tvMerchantName = (TextView) findViewById(R.id.tvMerchantName);
        tvBalance = (TextView) findViewById(R.id.tvBalance);
        tvLastAmount = (TextView) findViewById(R.id.tvLastAmount);
        tvMerchantName.setTypeface(tf);
        tvBalance.setTypeface(tf);
        tvLastAmount.setTypeface(tfLight);

        // The name is set only here, so a later change to it appears only when the activity is
        // created again.
        tvMerchantName.setText(GlobalClass.getMerchantName());

        opens(R.id.btnNewTransaction, NewTransaction.class);
        opens(R.id.btnTransactionReport, TransactionReportHome.class);
        opens(R.id.btnAccountStatement, AccountStatementHome.class);
        opens(R.id.btnTransferReport, TransferReportHome.class);
        opens(R.id.btnBanks, BankList.class);
    }

    /**
     * Push messages may have changed the stored balance while another screen was in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // DecimalFormat uses only the last grouping interval, so this groups by three: 1234567.5
        // formats as "1,234,567.50".
        DecimalFormat df = new DecimalFormat("##,##,##0.00");
        MerchantBalance mb = DatabaseFunction.getMerchantBalance();
        // Both stored strings must parse as numbers; for example, "2500" shows as "Balance : ₹
        // 2,500.00".
        tvBalance.setText("Balance : \u20B9 " + df.format(Double.parseDouble(mb.Balance)));
        tvLastAmount.setText("Last Transaction : \u20B9 " + df.format(Double.parseDouble(mb.LastAmount)));
    }

    /**
     * Sets the button's light font and makes a click open the given screen, with MainActivity left
     * underneath it.
     */
    private void opens(int buttonId, final Class<?> screen) {
        Button button = (Button) findViewById(buttonId);
        button.setTypeface(tfLight);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }
}
