/*
 * Lists the banks held in the local database. onCreate reads them through
 * DatabaseFunction.getBanks, binds them to a BankAdapter on the list view and sets the title in
 * Roboto Bold from assets.
 */
package com.qualavio.pravasishopping;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.qualavio.adapters.BankAdapter;
import com.qualavio.database.DatabaseFunction;
import com.qualavio.support.BankInfo;

import java.util.List;

public class BankList extends AppCompatActivity{

    Typeface tfBold;
    BankAdapter adapter;
    List<BankInfo> lst;
    ListView listView;
    TextView tvTitle;

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes this activity by default; finish then runs on it
        // once more.
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.banks_list);

        tfBold=Typeface.createFromAsset(getAssets(),"Roboto-Bold.ttf");

        tvTitle=(TextView)findViewById(R.id.tvTitle);
        tvTitle.setTypeface(tfBold);

        listView=(ListView)findViewById(R.id.listView);

        // Read once in onCreate, so the list shows the banks stored when the screen opens.
        lst= DatabaseFunction.getBanks();
        adapter=new BankAdapter(this,lst);
        listView.setAdapter(adapter);
    }
}
