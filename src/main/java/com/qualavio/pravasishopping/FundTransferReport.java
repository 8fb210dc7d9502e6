/*
 * Shows one saved report: the title gives the date range from the extras, and the list comes from
 * rows already stored locally. Leaving by Back or the toolbar's home arrow restarts
 * TransferReportHome with the same extras and finishes this screen. The extras bundle is the only
 * state carried between the two screens.
 */
package com.qualavio.pravasishopping;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualavio.adapters.FundTransferReportAdapter;
import com.qualavio.database.DatabaseFunction;

/**
 * Lists the payment requests that TransferReportHome last downloaded for the range in the extras.
 */
public class FundTransferReport extends AppCompatActivity {

    TextView tvTitle, tvNoRecords;
    ListView listView;
    /**
     * The extras as received, kept so that closing can hand them back unchanged; they must hold
     * fromdate and todate.
     */
    Bundle bundle;
    Toolbar toolbar;
    ActionBar actionBar;
    FundTransferReportAdapter adapter;

    /**
     * Back reopens the date screen with the same range, as AccountStatement does.
     */
    @Override
    public void onBackPressed() {
        closeWindow();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen, then the superclass still handles the item and its result is
        // returned.
        if (item.getItemId() == android.R.id.home)
            closeWindow();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fund_transfer_report);

        bundle = getIntent().getExtras();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Fund Transfer Report");

        Typeface tfLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvNoRecords = (TextView) findViewById(R.id.tvNoRecords);
        listView = (ListView) findViewById(R.id.listView);
        tvTitle.setTypeface(tfLight);
        tvNoRecords.setTypeface(tfLight);

        // For example, fromdate "01-03-2016" and todate "05-03-2016" give "From 01-03-2016 to
        // 05-03-2016".
        tvTitle.setText("From " + bundle.getString("fromdate") + " to " + bundle.getString("todate"));

        adapter = new FundTransferReportAdapter(this, DatabaseFunction.getFundTransferReport());
        listView.setAdapter(adapter);
        // The no-records label shows only when the adapter is empty, and the list stays visible
        // behind it.
        tvNoRecords.setVisibility(adapter.getCount() < 1 ? View.VISIBLE : View.GONE);
    }

    private void closeWindow() {
        // A fresh TransferReportHome gets the range back, and finish() keeps this report off the
        // back stack.
        startActivity(new Intent(this, TransferReportHome.class).putExtras(bundle));
        finish();
    }
}
