/*
 * Lets the merchant choose a date range, checks it, and downloads the account statement for that
 * range. The chosen dates live in fromDate and toDate as dd-MM-yyyy strings; the date pickers,
 * validation and request all read and write them. The show button runs validateInputs, then the
 * network check, and only then proceed, which starts downloadStatementAsync. That task posts the
 * form body, stores the returned balances and transactions through DatabaseFunction, then opens
 * AccountStatement with the dates in a bundle and finishes this screen. Coming back from
 * AccountStatement brings the same dates in the extras.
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
import com.qualavio.support.AccountBalance;
import com.qualavio.support.BankStatement;
import com.qualavio.support.CommonFunctions;
import com.qualavio.support.GlobalClass;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountStatementHome extends AppCompatActivity {
    Toolbar toolbar;
    ActionBar actionBar;
    TextView tvFrom, tvFromDate, tvTo, tvToDate;
    Button btnShow;
    LinearLayout linearLayout;
    Typeface tf, tfLight;
    /**
     * Empty until onCreate fills them from the extras or with today's date.
     */
    String fromDate = "", toDate = "";
    /**
     * Start values for the date picker; setDate overwrites them from the tapped date each time.
     */
    int pDay = 1, pMonth = 1, pYear = 2016;
    Bundle bundle;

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
        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:
                // app icon in action bar clicked; go home
                finish();
                break;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are present when AccountStatement reopens this screen through its closeWindow.
        bundle = getIntent().getExtras();
        if (bundle != null) {
            fromDate = bundle.getString("fromdate");
            toDate = bundle.getString("todate");
        }


        setContentView(R.layout.account_statement_home);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle("Account Statement");


        tf = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
        tfLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

        tvFrom = (TextView) findViewById(R.id.tvFrom);
        tvFromDate = (TextView) findViewById(R.id.tvFromDate);
        tvTo = (TextView) findViewById(R.id.tvTo);
        tvToDate = (TextView) findViewById(R.id.tvToDate);
        btnShow = (Button) findViewById(R.id.btnShow);
        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);

        tvFrom.setTypeface(tf);
        tvFromDate.setTypeface(tf);
        tvTo.setTypeface(tf);
        tvToDate.setTypeface(tf);

        btnShow.setTypeface(tfLight);

        // An empty string means no earlier choice, so both the label and the field fall back to
        // today; setDate and validateInputs expect this string to split as day-month-year on
        // dashes.
        if (!fromDate.equals(""))
            tvFromDate.setText(fromDate);
        else {
            tvFromDate.setText(CommonFunctions.GetCurrentDateStr());
            fromDate = CommonFunctions.GetCurrentDateStr();
        }

        if (!toDate.equals(""))
            tvToDate.setText(toDate);
        else {
            tvToDate.setText(CommonFunctions.GetCurrentDateStr());
            toDate = CommonFunctions.GetCurrentDateStr();
        }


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


        btnShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation runs first so a bad range is reported even when offline.
                if (validateInputs()) {
                    if (!CommonFunctions.isNetworkAvailable(AccountStatementHome.this)) {
                        showSnack("No internet connection");
                    } else {
                        proceed();
                    }
                }
            }
        });

    }

    /**
     * Builds the form-encoded body from the device id, merchant id, user token and the two dates
     * converted by CommonFunctions.GetSQLDate, then hands the body to the background task with the
     * endpoint as its only execute parameter.
     */
    private void proceed() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId needs the READ_PHONE_STATE permission.
            String imei = telephonyManager.getDeviceId();
            String url = "https://api.shopping-service.example/merchantapi/mrchaccountstatement";
            JSONObject j = new JSONObject();
            j.put("mrch_imei", imei);
            j.put("mrch_id", GlobalClass.getMerchantId());
            j.put("mrch_token", GlobalClass.getUserToken());
            j.put("mrch_from_date", CommonFunctions.GetSQLDate(fromDate));
            j.put("mrch_to_date", CommonFunctions.GetSQLDate(toDate));

            String arguments;
            arguments = "mrch_imei=" + imei +
                    "&mrch_id=" + GlobalClass.getMerchantId() +
                    "&mrch_token=" + GlobalClass.getUserToken() +
                    "&mrch_from_date=" + CommonFunctions.GetSQLDate(fromDate) +
                    "&mrch_to_date=" + CommonFunctions.GetSQLDate(toDate);

            Log.i("url", url);
            new downloadStatementAsync(arguments).execute(url);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false after showing a snackbar for the first failed check: a label still showing its
     * placeholder, a from date after the to date, or a range longer than 30 days counted
     * inclusively.
     */
    private boolean validateInputs() {
        if (tvFromDate.getText().equals("Select From Date")) {
            showSnack("Select from date");
            return false;
        }
        if (tvToDate.getText().equals("Select To Date")) {
            showSnack("Select to date");
            return false;
        }

        try {
            // Both strings are parsed as dd-MM-yyyy, the format GetStrDate produces.
            SimpleDateFormat sd = new SimpleDateFormat("dd-MM-yyyy");
            Date dtFrom = sd.parse(fromDate);
            Date dtTo = sd.parse(toDate);
            Log.i("From Date ", fromDate);
            Log.i("To Date ", toDate);

            if (dtFrom.after(dtTo)) {

                showSnack("From date should not be after to date");
                return false;
            }
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }

        try {
            SimpleDateFormat dates = new SimpleDateFormat("dd-MM-yyyy");

            Date date1 = dates.parse(fromDate);
            Date date2 = dates.parse(toDate);


            // The span counts both ends: 01-01-2016 to 30-01-2016 is 29 days apart, giving 30 and
            // passing, while 31-01-2016 gives 31 and fails. Math.abs makes the count independent
            // of order, though an inverted range has already returned false above.
            long difference = Math.abs(date1.getTime() - date2.getTime());
            long differenceDates = difference / (24 * 60 * 60 * 1000) + 1;
            String dayDifference = Long.toString(differenceDates);

            Log.e("HERE", "HERE: " + dayDifference);

            if (differenceDates > 30) {
                showSnack("Report should not be for more than 30 days");
                return false;
            }
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }

        return true;
    }


    /**
     * Shows a long snackbar anchored on the root layout, with its text set to yellow in the light
     * typeface; snackbar_text is the design library's id for the snackbar's message view.
     */
    private void showSnack(String msg) {
        Snackbar snackbar = Snackbar.make(linearLayout, msg, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        textView.setTypeface(tfLight);
        snackbar.show();
    }

    /**
     * Opens a date picker seeded with the date currently held for the tapped label, and writes the
     * picked date back to that same label and field.
     */
    private void setDate(View view) {

        String date = "";
        if (view.getId() == R.id.tvFromDate)
            date = fromDate;
        else if (view.getId() == R.id.tvToDate)
            date = toDate;

        Log.i("selected date ", date);

        // Splits "05-03-2016" into day 5, month 3 and year 2016; the month is lowered by one
        // because DatePickerDialog counts months from 0, giving 2 here.
        String[] dates = date.split("-");
        pYear = Integer.parseInt(dates[2]);
        pMonth = Integer.parseInt(dates[1]) - 1;
        pDay = Integer.parseInt(dates[0]);

        Log.i("year", String.valueOf(pYear));
        Log.i("month", String.valueOf(pMonth));
        Log.i("day", String.valueOf(pDay));


        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker dView, int year, int monthOfYear, int dayOfMonth) {
                // The listener checks the id of the tapped label, not of the picker, to decide
                // which date to update; monthOfYear is 0-based, so one is added back before
                // formatting.
                if (view.getId() == R.id.tvFromDate) {
                    tvFromDate.setText(GetStrDate(year, monthOfYear + 1, dayOfMonth));
                    fromDate = tvFromDate.getText().toString();
                } else if (view.getId() == R.id.tvToDate) {
                    tvToDate.setText(GetStrDate(year, monthOfYear + 1, dayOfMonth));
                    toDate = tvToDate.getText().toString();
                }
            }
        }, pYear, pMonth, pDay);
        // Caps the picker one second before now, so dates after today cannot be chosen.
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() - 1000);
        datePickerDialog.show();
    }

    /**
     * Zero-pads day and month to two digits and joins them with dashes: (2016, 3, 5) gives
     * "05-03-2016", matching the pattern validateInputs parses.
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
     * Runs the statement request: onPreExecute shows the progress dialog, doInBackground posts the
     * body and returns the response text or null, and onPostExecute dismisses the dialog and
     * handles the JSON on the UI thread.
     */
    private class downloadStatementAsync extends AsyncTask<String, String, String> {
        private ProgressDialog pd;
        private Context context = AccountStatementHome.this;
        private String data;

        public downloadStatementAsync(String arguments) {
            this.data = arguments;
            // The dialog is built here, so the task must be created on the UI thread, as proceed
            // does from the button click.
            pd = new ProgressDialog(context);
            pd.setMessage("Please wait...");
        }

        @Override
        protected String doInBackground(String... params) {
            // The URL passed to execute by proceed.
            String urlString = params[0];
            String result = null;
            HttpURLConnection connection = null;


            try {

                URL url = new URL(urlString);

                InputStream in;

                if ("https://api.shopping-service.example/merchantapi/".contains("https")) {
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    connection = urlConnection;
                    // Enabling output makes HttpURLConnection send the request as a POST with the
                    // form body written below.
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


                // Lines are appended without separators, so the result holds the body with its
                // newlines removed.
                if (in != null) {
                    BufferedReader reader = null;

                    StringBuilder sb = new StringBuilder();

                    try {
                        reader = new BufferedReader(new InputStreamReader(in));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println(e.toString());
                        // Rethrown so the outer catch runs and result stays null.
                        throw e;
                    } finally {
                        if (reader != null) {
                            reader.close();
                        }
                    }
                    result = sb.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println(e.toString());
            } finally {
                // Runs after success or failure, so the connection is always released.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (pd.isShowing()) {
                pd.dismiss();
            }

            // A null result covers every request failure, not only a missing connection.
            if (s == null) {
                showSnack("No internet connection");
            } else {
                Log.i("Result", s);
                try {
                    JSONObject j = new JSONObject(s);

                    // When status is false, the server's message is shown and the user stays on
                    // this screen to try again.
                    if (!j.getBoolean("status")) {
                        showSnack(j.getString("message"));
                    } else {

                        // No records still leads on: the balances are stored and the statement
                        // screen opens, showing its own empty-list text.
                        if (!j.getBoolean("hasrecord"))
                            showSnack("No records found");


                        // Defaults used when the server omits a balance, so AccountStatement can
                        // still parse a number.
                        String opBal = "0.0";
                        String closeBal = "0.0";
                        // Old transactions are cleared before storing new ones, so the statement
                        // screen lists only this range.
                        DatabaseFunction.clearAccountTransactions();

                        if (j.has("opening_balance"))
                            opBal = j.getString("opening_balance");
                        if (j.has("current_balance"))
                            closeBal = j.getString("current_balance");

                        AccountBalance ab = new AccountBalance();
                        ab.OpBal = opBal;
                        ab.CloseBal = closeBal;
                        DatabaseFunction.setAccountBalance(ab);

                        if (j.getBoolean("hasrecord")) {

                            JSONArray items = j.getJSONArray("records");
                            List<BankStatement> lst = new ArrayList<>();
                            // Each field is copied only when its key exists, so an absent key
                            // leaves that BankStatement field at its default.
                            for (int i = 0; i < items.length(); i++) {
                                BankStatement bs = new BankStatement();
                                JSONObject item = items.getJSONObject(i);

                                if (item.has("tra_id"))
                                    bs.TraId = item.getLong("tra_id");
                                if (item.has("card_no"))
                                    bs.CardNo = item.getString("card_no");
                                if (item.has("tra_date"))
                                    bs.TraDate = item.getString("tra_date");
                                if (item.has("tra_time"))
                                    bs.TraTime = item.getString("tra_time");
                                if (item.has("tra_amount"))
                                    bs.TraAmount = item.getString("tra_amount");
                                if (item.has("tra_bill_no"))
                                    bs.TraBillNo = item.getString("tra_bill_no");

                                if (item.has("tra_mrch_balance"))
                                    bs.TraBalance = item.getString("tra_mrch_balance");

                                if (item.has("tra_des"))
                                    bs.TraDesc = item.getString("tra_des");

                                lst.add(bs);
                            }

                            DatabaseFunction.insertBankTransaction(lst);
                        }

                        // The dates travel in the bundle so AccountStatement can show them in its
                        // title and pass them back here.
                        bundle = new Bundle();
                        bundle.putString("fromdate", fromDate);
                        bundle.putString("todate", toDate);
                        Intent intent = new Intent(AccountStatementHome.this, AccountStatement.class);
                        intent.putExtras(bundle);
                        startActivity(intent);

                        finish();
                    }
                } catch (JSONException e) {
                    showSnack(e.getMessage());
                    e.printStackTrace();
                }

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
        }
    }

}
