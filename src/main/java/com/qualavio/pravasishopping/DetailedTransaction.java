/*
 * Reuses TransactionSummary's whole screen, changing only the title and the adapter that the
 * parent's fillRecords hook installs.
 */
package com.qualavio.pravasishopping;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.qualavio.adapters.TransactionDetailAdapter;
import com.qualavio.database.DatabaseFunction;

/**
 * The detailed twin of TransactionSummary: the same download, storage and Back, but the stored
 * rows are listed one by one, grouped by date with their totals.
 */
public class DetailedTransaction extends TransactionSummary {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Must run first: the parent sets actionBar, which the next line uses.
        super.onCreate(savedInstanceState);
        actionBar.setTitle("Detailed Report");
    }

    @Override
    protected void fillRecords() {
        // Reads the rows already stored locally; an empty list simply gives an empty adapter.
        listView.setAdapter(new TransactionDetailAdapter(this, DatabaseFunction.getDetailedTransactions()));
    }
}
