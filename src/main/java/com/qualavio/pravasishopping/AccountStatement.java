/*
 * Shows the account statement that AccountStatementHome has just downloaded and stored. onCreate
 * reads the chosen from and to dates from the intent extras, loads the stored opening and closing
 * balances and the transaction list through DatabaseFunction, formats the balances and binds the
 * list to an AccountTransactionAdapter. Both the back key and the action bar up arrow go through
 * closeWindow, which reopens AccountStatementHome with the same extras so the chosen dates appear
 * there again.
 */
package com.qualavio.pravasishopping;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualavio.adapters.AccountTransactionAdapter;
import com.qualavio.database.DatabaseFunction;
import com.qualavio.support.AccountBalance;
import com.qualavio.support.BankStatement;

import java.text.DecimalFormat;
import java.util.List;

public class AccountStatement extends AppCompatActivity {

    /**
     * Two weights of Roboto loaded from assets: light for the title and empty-list text, regular
     * for the balance lines.
     */
    Typeface tf, tfLight;
    TextView tvCurrentBal, tvNoRecords, tvTitle, tvOpBal;
    ListView listView;
    LinearLayout linearLayout;
    Bundle bundle;
    /**
     * Dates as passed in the extras, used only for the title line.
     */
    String fromDate, toDate;
    AccountTransactionAdapter adapter;
    List<BankStatement> lst;
    Toolbar toolbar;
    ActionBar actionBar;

    @Override
    public void onBackPressed() {
        closeWindow();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        if (item.getItemId() == android.R.id.home)
            closeWindow();


        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_statement);

        bundle = getIntent().getExtras();
        if (bundle != null) {
            fromDate = bundle.getString("fromdate");
            toDate = bundle.getString("todate");
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        // The up arrow shown here is handled in onOptionsItemSelected by the same closeWindow path
        // as the back key.
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Account Statement");


        tfLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        tf = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");

        tvNoRecords = (TextView) findViewById(R.id.tvNoRecords);
        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvOpBal = (TextView) findViewById(R.id.tvOpBal);
        tvCurrentBal = (TextView) findViewById(R.id.tvCurrentBal);
        listView = (ListView) findViewById(R.id.listView);


        tvTitle.setTypeface(tfLight);
        tvCurrentBal.setTypeface(tf);
        tvNoRecords.setTypeface(tfLight);
        tvOpBal.setTypeface(tf);

        // DecimalFormat uses only the last grouping interval in a pattern, so this groups in
        // threes: 1234567.5 formats as 1,234,567.50.
        DecimalFormat df = new DecimalFormat("##,##,##0.00");
        // The balances are strings stored by AccountStatementHome, which writes "0.0" when the
        // server omits either one, so parseDouble receives a number in that case; a non-numeric
        // string would throw NumberFormatException here.
        AccountBalance ab = DatabaseFunction.getAccountBalance();
        String opBal = df.format(Double.parseDouble(ab.OpBal));
        String currentBal = df.format(Double.parseDouble(ab.CloseBal));

        tvTitle.setText("From " + fromDate + " to " + toDate);
        tvOpBal.setText("Opening Balance : " + opBal);
        tvCurrentBal.setText("Current Balance : " + currentBal);

        // The list holds only the transactions of the last download, because AccountStatementHome
        // clears the table before inserting new ones.
        lst = DatabaseFunction.getBankTransactions();
        adapter = new AccountTransactionAdapter(this, lst);
        listView.setAdapter(adapter);

        // An empty result still opens this screen, so the no-records text is the only sign that
        // nothing was found.
        if (adapter.getCount() < 1)
            tvNoRecords.setVisibility(View.VISIBLE);
        else
            tvNoRecords.setVisibility(View.GONE);


    }

    /**
     * Passes the same extras back so AccountStatementHome starts with the dates already chosen,
     * then finishes so this screen is not left on the back stack.
     */
    private void closeWindow() {

        Intent intent = new Intent(AccountStatement.this, AccountStatementHome.class);
        intent.putExtras(bundle);
        startActivity(intent);

        finish();


    }

}
