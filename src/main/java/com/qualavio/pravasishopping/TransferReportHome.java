/*
 * Lets the user choose a from and to date, checks the range, and posts it with the device id and
 * merchant credentials to a payment request report endpoint; on success it stores the returned
 * rows and opens FundTransferReport. The range lives in fromDate and toDate as dd-MM-yyyy strings.
 * onCreate seeds them from intent extras or today's date, setDate changes them through a picker,
 * and validateInputs checks them before proceed starts the download task. The background task only
 * does the HTTP exchange, while parsing, saving and navigation run in onPostExecute on the main
 * thread, which passes the same range on as intent extras.
 */
package com.qualavio.pravasishopping;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualavio.database.DatabaseFunction;
import com.qualavio.support.CommonFunctions;
import com.qualavio.support.FundTransferItem;
import com.qualavio.support.GlobalClass;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferReportHome extends AppCompatActivity {
    Toolbar toolbar;
    ActionBar actionBar;
    Bundle bundle;
    Typeface tf, tfLight;
    TextView tvFrom, tvFromDate, tvTo, tvToDate;
    Button btnShow;
    LinearLayout linearLayout;
    /**
     * The chosen range as dd-MM-yyyy text, the format that validateInputs and setDate parse and
     * that GetSQLDate converts for the request; an empty string means no extra was supplied, and
     * onCreate then fills in today's date.
     */
    String fromDate = "", toDate = "";
    /**
     * Initial day, zero-based month and year for the picker; setDate overwrites all three from the
     * current date string before it builds each dialog.
     */
    int pDay=1, pMonth = 1, pYear =2016;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow is handled here, and it closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras use the keys fromdate and todate, the same keys onPostExecute writes when it
        // hands the range on.
        bundle = getIntent().getExtras();
        if(bundle != null) {
            fromDate = bundle.getString("fromdate");
            toDate = bundle.getString("todate");
        }
        setContentView(R.layout.account_statement_home);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Fund Transfer Report");
        tf = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
        tfLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        tvFrom = (TextView)findViewById(R.id.tvFrom);
        tvFromDate = (TextView)findViewById(R.id.tvFromDate);
        tvTo = (TextView)findViewById(R.id.tvTo);
        tvToDate = (TextView)findViewById(R.id.tvToDate);
        btnShow = (Button)findViewById(R.id.btnShow);

        linearLayout = (LinearLayout)findViewById(R.id.linearLayout);

        tvFrom.setTypeface(tf);
        tvFromDate.setTypeface(tf);
        tvTo.setTypeface(tf);
        tvToDate.setTypeface(tf);
        btnShow.setTypeface(tfLight);

        // With no range given, both ends default to today, so tapping Show at once passes
        // validation as a one-day report (a difference of 0 days plus one).
        if(!fromDate.equals("")) {
            tvFromDate.setText(fromDate);
        } else {
            tvFromDate.setText(CommonFunctions.GetCurrentDateStr());
            fromDate = CommonFunctions.GetCurrentDateStr();
        }
        if(!toDate.equals("")) {
            tvToDate.setText(toDate);
        } else {
            tvToDate.setText(CommonFunctions.GetCurrentDateStr());
            toDate = CommonFunctions.GetCurrentDateStr();
        }

        // Both date views share setDate, which tells them apart by view id.
        tvFromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDate(v);
            }
        });
        tvToDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDate(v);
            }
        });
        btnShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed check has already shown its own snack, so nothing else happens in that
                // case.
                if(validateInputs())
                    proceed();
            }
        });
    }
    private void proceed() {
        // The network check runs before the device id is read or any task is created.
        if(!CommonFunctions.isNetworkAvailable(this)) {
            showSnack("No internet connection");
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telephonyManager.getDeviceId();
            String url = "https://www.merchant-portal.example/merchantapi/paymentrequestreport";
            // This string is written as the POST body by the task, not appended to the URL;
            // GetSQLDate converts each dd-MM-yyyy date before it is sent.
            String arguments = "mrch_imei=" +imei+
                    "&mrch_id=" + GlobalClass.getMerchantId() +
                    "&mrch_token=" +GlobalClass.getUserToken()+
                    "&mrch_from_date="+CommonFunctions.GetSQLDate(fromDate)+
                    "&mrch_to_date="+CommonFunctions.GetSQLDate(toDate);
            Log.i("url", url);
            // A fresh task is built for every tap because an AsyncTask instance can be executed
            // only once.
            new downloadTransferReportAsync(arguments).execute(url);
        }
    }

    private boolean validateInputs() {
        // Guards against a view still showing its placeholder prompt instead of a date.
        if(tvFromDate.getText().equals("Select From Date")){
            showSnack("Select from date");
            return false;
        } else if(tvToDate.getText().equals("Select To Date")) {
            showSnack("Select to date");
            return false;
        } else {
            {
                try {
                    // Equal dates pass and only a from date later than the to date is refused; a
                    // ParseException is only logged, so it does not stop the method from going on
                    // to the next check.
                    SimpleDateFormat sd = new SimpleDateFormat("dd-MM-yyyy");
                    Date dtFrom = sd.parse(fromDate);
                    Date dtTo = sd.parse(toDate);

                    Log.i("From Date ", fromDate);
                    Log.i("To Date ", toDate);
                    if (dtFrom.after(dtTo)) {
                        showSnack("From date should not be after to date");
                        return false;
                    }
                } catch (ParseException  e) {
                    e.printStackTrace();
                }
            }

            {
                try {
                    SimpleDateFormat dates = new SimpleDateFormat("dd-MM-yyyy");
                    //Dates to compare
                    String CurrentDate = fromDate, FinalDate = toDate;
                    Date date1, date2;
                    //Setting dates
                    date1 = dates.parse(CurrentDate);
                    date2 = dates.parse(FinalDate);
                    //Comparing dates
                    long difference = Math.abs(date1.getTime() - date2.getTime());
                    // The span counts both ends: whole days between the two dates plus one. For
                    // example, 01-06-2016 to 30-06-2016 is 29 days, giving 30 and passing, while
                    // 01-06-2016 to 01-07-2016 is 30 days, giving 31 and refused. 1000*60*60*24 is
                    // 86,400,000, which fits in an int.
                    long differenceDates = (difference / (1000 * 60 * 60 * 24)) + 1;
                    Log.e("HERE", "HERE: " + String.valueOf(differenceDates));
                    if(differenceDates > 30) {
                        showSnack("Report should not be for more than 30 days");
                        return false;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        }
        return true;
    }
    private void showSnack(String string) {
        // Every message on this screen goes through here, anchored to linearLayout and shown for
        // the long duration.
        Snackbar snackbar = Snackbar
                .make(linearLayout, string, Snackbar.LENGTH_LONG);
        View viewSnack = snackbar.getView();
        // Looks up the support library's own snackbar text view by id so its colour and typeface
        // can be changed.
        TextView textViewSnack = (TextView) viewSnack.findViewById(android.support.design.R.id.snackbar_text);
        textViewSnack.setTextColor(Color.YELLOW);
        textViewSnack.setTypeface(tfLight);
        snackbar.show();
    }
    private void setDate(final View view) {
        // Starts the picker on whichever date the tapped field holds. The split expects exactly
        // dd-MM-yyyy, so "05-03-2016" gives pYear 2016, pMonth 2 and pDay 5.
        String date = "";
        if(view.getId() == R.id.tvFromDate) {
            date = fromDate;
        } else if(view.getId() == R.id.tvToDate) {
            date = toDate;
        }
        Log.i("selected date ", date);
        String[] dates = date.split("-");
        pYear = Integer.parseInt(dates[2]);
        // DatePickerDialog counts months from zero, so March (03) becomes 2.
        pMonth = Integer.parseInt(dates[1]) - 1;
        pDay = Integer.parseInt(dates[0]);
        Log.i("year", String.valueOf(pYear));
        Log.i("month", String.valueOf(pMonth));
        Log.i("day", String.valueOf(pDay));
        DatePickerDialog datePickerDialog;
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker dView, int year, int monthOfYear, int dayOfMonth) {
                // The clicked view is captured as final so this callback knows which field to
                // update; monthOfYear+1 converts the picker's zero-based month back to calendar
                // numbering.
                if(view.getId() == R.id.tvFromDate) {
                    tvFromDate.setText(GetStrDate(year, monthOfYear+1, dayOfMonth));
                    // The string is read back from the view so the field and the stored date
                    // always hold the same text.
                    fromDate = tvFromDate.getText().toString();
                }
                else if(view.getId() == R.id.tvToDate) {
                    tvToDate.setText(GetStrDate(year, monthOfYear+1, dayOfMonth));
                    toDate = tvToDate.getText().toString();
                }
            }
        }, pYear, pMonth, pDay);

        // Setting the maximum one second before now blocks future days while leaving today
        // selectable.
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() - 1000);
        datePickerDialog.show();
    }
    /**
     * Pads day and month to two digits so the result matches the dd-MM-yyyy format parsed
     * elsewhere; Month is one-based here, so (2016, 3, 5) returns "05-03-2016".
     */
    protected String GetStrDate(int Year, int Month, int Day) {
        String strDate = "";
        try {
            String strDay = String.valueOf(Day);
            String strMonth = String.valueOf(Month);
            String strYear = String.valueOf(Year);
            if (strDay.length() == 1)
                strDay = "0" + strDay;
            if (strMonth.length() == 1)
                strMonth = "0" + strMonth;
            strDate = strDay + "-" + strMonth + "-" + strYear;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.i("date", strDate);
        return strDate;
    }
    /**
     * The constructor runs on the main thread from proceed and builds the progress dialog.
     * onPreExecute shows the dialog, doInBackground posts data, and onPostExecute dismisses the
     * dialog and handles the reply.
     */
    private class downloadTransferReportAsync extends AsyncTask<String, String, String> {
        private ProgressDialog pd;
        private String data;
        private Context context = TransferReportHome.this;
        public downloadTransferReportAsync(String arguments) {
            this.data = arguments;
            pd = new ProgressDialog(context);
            pd.setMessage("Please wait...");
        }
        @Override
        protected String doInBackground(String... params) {
            // The only parameter is the endpoint URL passed by proceed.
            String urlString = params[0]; // URL to call
            String result = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlString);
                InputStream in = null;
                // The test is made on a fixed string that contains https, so the
                // HttpsURLConnection branch is the one taken; the cast relies on the passed URL
                // being https, and a failed cast is caught below, leaving result null.
                if ("https://www.merchant-portal.example/merchantapi/".contains("https")) {
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    connection = urlConnection;
                    // With doOutput set and the output stream used, the request goes out as a
                    // POST. The writer must be closed before getInputStream, which sends the
                    // request and reads the response.
                    urlConnection.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                    wr.write(data);
                    wr.close();
                    in = new BufferedInputStream(urlConnection.getInputStream());
                } else {
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    connection = urlConnection;
                    urlConnection.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                    wr.write(data);
                    wr.close();
                    in = new BufferedInputStream(urlConnection.getInputStream());
                }

                if (in != null) {
                    BufferedReader br = null;
                    StringBuilder sb = new StringBuilder();
                    try {
                        br = new BufferedReader(new InputStreamReader(in));
                        String inputLine;
                        // readLine drops line breaks, so the lines are joined without separators;
                        // this does not change JSON content outside string values.
                        while ((inputLine = br.readLine()) != null) {
                            sb.append(inputLine);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        System.out.println(ex.toString());
                        // The rethrow happens after the finally block closes the reader, so the
                        // outer catch sees the failure and result stays null.
                        throw ex;
                    } finally {
                        if (br != null) {
                            br.close();
                        }
                    }
                    result = sb.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println(e.toString());
            } finally {
                // Runs on success and on failure alike, releasing the connection either way.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // A null result means any failure, including an HTTP error status thrown by
            // getInputStream or a read cut short. onPostExecute reports every such case as no
            // connection.
            return result;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog appears on the main thread before the background request starts.
            pd.show();
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog is dismissed before any branch so it does not stay up on error paths.
            if (pd.isShowing())
                pd.dismiss();
            if(s == null) {
                showSnack("No internet connection");
            } else {
                Log.i("Result", s);
                try {
                    JSONObject j = new JSONObject(s);
                    // The reply must carry a boolean status; false comes with a message to show. A
                    // missing key makes getBoolean throw a JSONException, which is caught below
                    // and its message shown.
                    if(!j.getBoolean("status")) {
                        showSnack(j.getString("message"));
                    } else {
                        // Rows are read only when hasrecord is true and a request array is
                        // present; the two cases have different messages.
                        if(!j.getBoolean("hasrecord")) {
                            showSnack("No records found");
                        } else if (!j.has("request")) {
                            showSnack("Records not found");
                        } else {
                            JSONArray items = j.getJSONArray("request");
                            List<FundTransferItem> lst = new ArrayList<>();
                            // Each field is copied only if its key is present, so absent keys
                            // leave the FundTransferItem defaults; org.json's getLong also accepts
                            // a numeric string for request_id.
                            for (int i = 0; i < items.length(); i++) {
                                FundTransferItem ft = new FundTransferItem();
                                JSONObject item = items.getJSONObject(i);
                                if(item.has("request_id")) {
                                    ft.RequestId = item.getLong("request_id");
                                }
                                if(item.has("request_type")) {
                                    ft.RequestType = item.getString("request_type");
                                }
                                if(item.has("name")) {
                                    ft.Name = item.getString("name");
                                }
                                if(item.has("number")) {
                                    ft.Number = item.getString("number");
                                }
                                if(item.has("pr_date")) {
                                    ft.Date = item.getString("pr_date");
                                }
                                if(item.has("pr_amount")) {
                                    ft.Amount = item.getString("pr_amount");
                                }
                                if(item.has("processed_date")) {
                                    ft.ProcessDate = item.getString("processed_date");
                                }
                                if(item.has("status")) {
                                    ft.Status = item.getString("status");
                                }
                                if(item.has("reason")) {
                                    ft.Reason = item.getString("reason");
                                }

                                lst.add(ft);
                            }
                            // The rows are handed to the database layer before the next screen
                            // starts.
                            DatabaseFunction.insertFundRequestReport(lst);

                            Bundle bundle = new Bundle();
                            bundle.putString("fromdate", fromDate);
                            bundle.putString("todate", toDate);
                            Intent intent = new Intent(TransferReportHome.this,FundTransferReport.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            // Finishing removes this screen from the back stack, so the range
                            // reaches the report screen only through the intent extras.
                            finish();
                        }

                    }
                } catch (JSONException e) {
                    // Malformed JSON shows the parser's message as the snack text.
                    showSnack(e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }
}
