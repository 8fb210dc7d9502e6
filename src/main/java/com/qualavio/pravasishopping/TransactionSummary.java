/*
 * Downloads a merchant's transaction summary for the date range passed in the extras and shows it
 * in a list. onCreate reads the dates and calls downloadReport, which form-encodes the merchant
 * id, token and converted dates for an AsyncTask. The task posts them and reads the reply as text,
 * then on the UI thread parses the JSON flags and records. Parsed records are written through
 * DatabaseFunction, and the list is filled by reading back from it. Leaving the screen cancels any
 * running download and restarts the date-picking screen with the same extras.
 */
package com.qualavio.pravasishopping;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualavio.adapters.TransactionSummaryAdapter;
import com.qualavio.database.DatabaseFunction;
import com.qualavio.support.CommonFunctions;
import com.qualavio.support.GlobalClass;
import com.qualavio.support.TransactionDetail;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionSummary extends AppCompatActivity {

    LinearLayout linearLayout;
    ListView listView;

    /**
     * Rows shown in the list, loaded from the database by fillRecords; this is separate from the
     * local list of parsed records in onPostExecute.
     */
    List<com.qualavio.support.TransactionSummary> lst;
    TransactionSummaryAdapter adapter;

    Toolbar toolbar;
    ActionBar actionBar;

    Bundle bundle;
    /**
     * Dates as received, in dd-MM-yyyy form; they stay null when the activity was started without
     * extras.
     */
    String fromDate, toDate;
    /**
     * Kept so onDestroy can cancel the download and close its progress window.
     */
    downloadTransactionReportAsync task;

    @Override
    public void onBackPressed()
    {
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

        if (id == android.R.id.home)
        {
            closeWindow();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_report_detailed_list);

        bundle = getIntent().getExtras();
        if(bundle!=null)
        {
            fromDate = bundle.getString("fromdate");
            toDate = bundle.getString("todate");
        }

        toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar=getSupportActionBar();
        actionBar.setTitle("Summary Report");
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        listView = (ListView)findViewById(R.id.listView);
        linearLayout = (LinearLayout)findViewById(R.id.linearLayout);

        // Fetching starts only after the layout and views are bound, because showSnack and the
        // list both use them.
        downloadReport();
    }


    private void downloadReport()
    {
        if(!CommonFunctions.isNetworkAvailable(this))
        {
            showSnack("No internet connection");
        }
        else
        {
            String url="https://www.retail-portal.example/merchantapi/merchanttralist";
            // The arguments form the POST body as key=value pairs joined by &. The dates are
            // converted by GetSQLDate from the dd-MM-yyyy strings held here.
            String arguments = "mrch_id="+GlobalClass.getMerchantId()+
                    "&mrch_token="+GlobalClass.getUserToken()+
                    "&mrch_from_date="+CommonFunctions.GetSQLDate(fromDate)+
                    "&mrch_to_date="+CommonFunctions.GetSQLDate(toDate);

            Log.i("url",url);

            task = new downloadTransactionReportAsync(arguments);
            task.execute(url);
        }
    }

    /**
     * Runs the request off the UI thread; its String result is the raw reply body, or null when
     * any step failed.
     */
    private class downloadTransactionReportAsync extends AsyncTask<String, String, String>
    {
        /**
         * Bound to the outer activity instance, so the progress window belongs to that screen.
         */
        private Context context = TransactionSummary.this;
        private ProgressDialog pd;
        private String data;

        public downloadTransactionReportAsync(String arguments) {
            data = arguments;
            // The dialog is built here on the UI thread, since execute is called from
            // downloadReport, and is shown in onPreExecute.
            pd = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Please wait..");
            pd.show();
        }

        protected String doInBackground(String... urls) {
            String reply = null;

            URL url;
            HttpURLConnection connection = null;
            try {
                url = new URL(urls[0]);
                InputStream in = null;

                if("https://www.retail-portal.example/merchantapi/".contains("https"))
                {
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    connection = urlConnection;
                    // Enabling output makes HttpURLConnection send the body as a POST. The writer
                    // is closed before reading so the whole body is sent first.
                    urlConnection.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                    wr.write(data);
                    wr.close();
                    in = new BufferedInputStream(urlConnection.getInputStream());
                }
                else
                {
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    connection = urlConnection;
                    urlConnection.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                    wr.write(data);
                    wr.close();
                    in = new BufferedInputStream(urlConnection.getInputStream());
                }


                // Lines are joined without separators because readLine drops line endings, which
                // does not change the meaning of a JSON body.
                if (in != null) {
                    BufferedReader br = null;
                    StringBuilder sb = new StringBuilder();
                    String line;

                    try {
                        br = new BufferedReader(new InputStreamReader(in));
                        while ((line = br.readLine()) != null) sb.append(line);
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println(e.toString());
                        throw e;
                    } finally {
                        // The reader is closed even when reading fails partway; the reply then
                        // stays null.
                        if (br != null) br.close();
                    }
                    reply = sb.toString();
                }

            } catch (Exception e) {
                // Any failure to connect, write or read ends here and leaves reply null, including
                // an HTTP error status that makes getInputStream throw.
                e.printStackTrace();
                System.out.println(e.toString());
            } finally {
                // The connection is released on success and failure alike.
                if (connection != null) connection.disconnect();
            }
            return reply;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The progress window is closed before any message is shown, whatever the outcome.
            if(pd.isShowing())
                pd.dismiss();

            // A null reply covers every failure in doInBackground, so it is reported as a
            // connection problem even when the network was up.
            if(s==null)
            {
                showSnack("No internet connection");
            }
            else
            {
                Log.i("result",s);

                try {
                    // The reply is checked in layers. A false status shows the server's message, a
                    // false hasrecord means an empty range, and a missing records array is
                    // reported separately. getBoolean throws when a flag is absent, which lands in
                    // the JSONException branch.
                    JSONObject j = new JSONObject(s);
                    if(!j.getBoolean("status"))
                        showSnack(j.getString("message"));
                    else
                    {
                        if(!j.getBoolean("hasrecord"))
                            showSnack("No records found");
                        else
                        {
                            if(!j.has("records"))
                                showSnack("Records not found");
                            else
                            {
                                // This local list shadows the lst field and holds
                                // TransactionDetail objects. Each field is copied only when its
                                // key is present, and tra_date is converted by
                                // CommonFunctions.GetStrDate.
                                List<TransactionDetail> lst = new ArrayList<>();
                                JSONObject item;
                                TransactionDetail td;
                                JSONArray items = j.getJSONArray("records");

                                for(int i=0 ; i<items.length() ; i++)
                                {
                                    item = items.getJSONObject(i);
                                    td = new TransactionDetail();

                                    if(item.has("tra_id"))
                                        td.TraId=item.getString("tra_id");

                                    if(item.has("tra_date"))
                                        td.TraDate=CommonFunctions.GetStrDate(item.getString("tra_date"));

                                    if(item.has("tra_time"))
                                        td.TraTime=item.getString("tra_time");

                                    if(item.has("tra_amount"))
                                        td.Amount=item.getString("tra_amount");

                                    if(item.has("tra_bill_no"))
                                        td.BillNo=item.getString("tra_bill_no");

                                    lst.add(td);
                                }

                                // Records are stored first and the list is then built from the
                                // database, so the screen shows what was saved rather than this
                                // parsed list directly.
                                DatabaseFunction.insertTransactionReport(lst);
                                fillRecords();
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing flag shows the parser's message to the user.
                    showSnack(e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A download still running when the screen goes (rotated or left) is cancelled with its
        // progress window, so its reply never reaches the destroyed screen.
        if (task != null) {
            task.cancel(true);
            if (task.pd.isShowing())
                task.pd.dismiss();
        }
        super.onDestroy();
    }


    //<fnShowSnack>
    private void showSnack(String msg)
    {
        // Unlike the home screen's version, the text keeps its default typeface.
        Snackbar snackbar = Snackbar
                .make(linearLayout, msg, Snackbar.LENGTH_LONG);

        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);

        snackbar.show();
    }
    //</fnShowSnack>

    //<fnCloseWindow>
    private void closeWindow()
    {
        // Back and up both start the date-picking screen again with the original extras, so it
        // opens on the same range; this screen then finishes.
        startActivity(new Intent(this,TransactionReportHome.class).putExtras(bundle));
        finish();
    }
    //</fnCloseWindow>

    protected void fillRecords()
    {
        // Reads back the rows stored by onPostExecute and replaces the list's adapter with them.
        lst = DatabaseFunction.getDetailedTransactionSummary();
        adapter = new TransactionSummaryAdapter(this,lst);
        listView.setAdapter(adapter);
    }
}
