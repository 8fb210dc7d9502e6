/*
 * Lets the user pick a from and to date for a transaction report, then opens either the summary or
 * the detailed report screen with that range. Dates come from the launching intent's extras when
 * given; otherwise they default to today. They are kept as dd-MM-yyyy strings in fromDate and
 * toDate, which the two labels mirror. Tapping a label opens a date picker seeded from that
 * string. Both buttons run the same validation and network check, pass the two dates on in a new
 * bundle and close this screen.
 */
package com.qualavio.pravasishopping;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualavio.support.CommonFunctions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TransactionReportHome extends AppCompatActivity {

    TextView tvFrom, tvFromDate, tvTo, tvToDate;
    Button btnSummary, btnDetailed;
    LinearLayout linearLayout;
    Typeface tf, tfLight;
    /**
     * Holds the launching extras at first, then is replaced by the outgoing bundle when a report
     * screen is opened.
     */
    Bundle bundle;

    /**
     * Report range as dd-MM-yyyy strings, empty until onCreate fills them from extras or today's
     * date; the date picker later rewrites them so they keep matching the labels shown.
     */
    String fromDate = "", toDate = "";

    Toolbar toolbar;
    ActionBar actionBar;


    @Override
    public void onBackPressed()
    {
        // Back only finishes this screen; unlike the report screens, it starts no other screen.
        closeWindow();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The toolbar's up arrow, enabled in onCreate, closes the screen the same way Back does.
        if (id == android.R.id.home)
        {
            closeWindow();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read before the layout is set; TransactionSummary sends its received extras
        // back here on close, so returning restores the range last chosen.
        bundle = getIntent().getExtras();

        if(bundle!=null) {

            fromDate = bundle.getString("fromdate");
            toDate = bundle.getString("todate");
        }

        setContentView(R.layout.transaction_report_home);

        toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar=getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Transaction Report");

        tf = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
        tfLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

        tvFrom = (TextView)findViewById(R.id.tvFrom);
        tvFromDate = (TextView)findViewById(R.id.tvFromDate);
        tvTo = (TextView)findViewById(R.id.tvTo);
        tvToDate = (TextView)findViewById(R.id.tvToDate);

        btnSummary = (Button)findViewById(R.id.btnSummary);
        btnDetailed = (Button)findViewById(R.id.btnDetailed);
        linearLayout = (LinearLayout)findViewById(R.id.linearLayout);


        tvFrom.setTypeface(tf);
        tvFromDate.setTypeface(tf);
        tvTo.setTypeface(tf);
        tvToDate.setTypeface(tf);
        btnDetailed.setTypeface(tfLight);
        btnSummary.setTypeface(tfLight);


        // With no incoming date, the label and the field both get today's date, so validation and
        // the picker have a string in the expected form to parse.
        if(!fromDate.equals(""))
        {
            tvFromDate.setText(fromDate);
        }
        else
        {
            tvFromDate.setText(CommonFunctions.GetCurrentDateStr());
            fromDate = CommonFunctions.GetCurrentDateStr();
        }

        if(!toDate.equals(""))
        {
            tvToDate.setText(toDate);
        }
        else
        {
            tvToDate.setText(CommonFunctions.GetCurrentDateStr());
            toDate = CommonFunctions.GetCurrentDateStr();
        }



        btnSummary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(validateInputs())
                {
                    if(!CommonFunctions.isNetworkAvailable(TransactionReportHome.this))
                    {
                        showSnack("No internet connection");
                    }
                    else
                    {
                        // A fresh bundle carries only the two dates. Finishing here leaves the
                        // report screen in place of this one, and that screen's own back action
                        // restarts this screen with those dates.
                        bundle = new Bundle();
                        bundle.putString("fromdate",fromDate);
                        bundle.putString("todate",toDate);
                        startActivity(new Intent(TransactionReportHome.this,TransactionSummary.class).putExtras(bundle));
                        finish();
                    }
                }
            }
        });


        btnDetailed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(validateInputs())
                {
                    if(!CommonFunctions.isNetworkAvailable(TransactionReportHome.this))
                    {
                        showSnack("No internet connection");
                    }
                    else
                    {
                        // Same hand-off as the summary button, but to the detailed report screen.
                        bundle = new Bundle();
                        bundle.putString("fromdate",fromDate);
                        bundle.putString("todate",toDate);
                        startActivity(new Intent(TransactionReportHome.this,DetailedTransaction.class).putExtras(bundle));
                        finish();
                    }
                }
            }
        });



        // Both labels share setDate, which tells them apart by view id.
        tvFromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDate(view);
            }
        });

        tvToDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDate(view);
            }
        });
    }


    //<Validations>
    private boolean validateInputs()
    {
        boolean result = false;

        // Checks run in order: the placeholder texts first, then the range. Equal dates pass,
        // because only a from date strictly after the to date is rejected; e.g. from 10-05-2016 to
        // 09-05-2016 shows the message and returns false.
        if(tvFromDate.getText().equals("Select From Date"))
            showSnack("Select from date");
        else if(tvToDate.getText().equals("Select To Date"))
            showSnack("Select to date");
        else
        {
            try {
                // The pattern matches the day-first dd-MM-yyyy strings built by GetStrDate and
                // held in fromDate and toDate.
                SimpleDateFormat sd = new SimpleDateFormat("dd-MM-yyyy");
                Date dtFrom = sd.parse(fromDate);
                Date dtTo = sd.parse(toDate);

                if(dtFrom.after(dtTo))
                {
                    showSnack("From date should not be after to date");
                    return result;
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
            // unparsable dates are still accepted
            result = true;
        }
        return result;
    }
    //</Validations>


    //<DatePicker>
    int pDay = 1;
    /**
     * Picker seed values, overwritten on each setDate call before the dialog is built; the month
     * is zero-based, as DatePickerDialog expects.
     */
    int pMonth=1 ;
    int pYear=2016;

    private void setDate(final View view) {
        String date = "";
        if (view.getId() == R.id.tvFromDate)
            date = fromDate;
        else if (view.getId() == R.id.tvToDate)
            date = toDate;

        Log.i("selected date ",date);
        // The stored string is split on dashes into day, month and year. E.g. "05-03-2016" gives
        // pDay 5, pMonth 2 and pYear 2016, with the month lowered by one for the picker's
        // zero-based months.
        String[] dates = date.split("-");

        pYear = Integer.parseInt(dates[2]);
        pMonth = Integer.parseInt(dates[1]) - 1;
        pDay = Integer.parseInt(dates[0]);

        Log.i("year", String.valueOf(pYear));
        Log.i("month", String.valueOf(pMonth));
        Log.i("day", String.valueOf(pDay));


        // The listener captures the tapped view to know which label and field to update. The
        // picker's zero-based month is raised by one before formatting, so picking 5 March 2016
        // stores "05-03-2016".
        DatePickerDialog datePickerDialog = new DatePickerDialog(TransactionReportHome.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker dView, int year, int monthOfYear, int dayOfMonth) {
                if (view.getId() == R.id.tvFromDate) {
                    tvFromDate.setText(GetStrDate(year, monthOfYear + 1, dayOfMonth));
                    fromDate = tvFromDate.getText().toString();
                } else if (view.getId() == R.id.tvToDate) {
                    tvToDate.setText(GetStrDate(year, monthOfYear + 1, dayOfMonth));
                    toDate = tvToDate.getText().toString();
                }
            }
        }, pYear, pMonth, pDay);
        // Caps selection just below the current time, so today stays selectable but no later day
        // can be chosen.
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() - 1000);
        datePickerDialog.show();
    }

    //</DatePicker>

    //<fnGetStrDate>
    protected String GetStrDate(int year, int month, int day) {
        String strDate = "";
        try {
            String strDay = String.valueOf(day);
            String strMonth = String.valueOf(month);
            String strYear = String.valueOf(year);

            if (strDay.length() == 1)
                strDay = "0" + strDay;
            if (strMonth.length() == 1)
                strMonth = "0" + strMonth;

            strDate = strDay + "-" + strMonth + "-" + strYear;

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("date", strDate);
        return strDate;
    }
    //</fnGetStrDate>





    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    //<fnShowSnack>
    private void showSnack(String msg)
    {
        // The snackbar is anchored to the root layout, and its message text is recoloured yellow
        // and set in the light typeface.
        Snackbar snackbar = Snackbar
                .make(linearLayout, msg, Snackbar.LENGTH_LONG);

        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);

        textView.setTypeface(tfLight);
        snackbar.show();
    }
    //</fnShowSnack>

    //<fnCloseWindow>
    private void closeWindow()
    {

        finish();
    }
    //</fnCloseWindow>

}
