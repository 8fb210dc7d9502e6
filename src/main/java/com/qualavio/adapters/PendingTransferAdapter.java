/*
 * Lists pending payment requests and lets the user cancel one. getView binds each
 * PendingTransaction to a recycled row and wires its cancel button to cancelRequest, which asks
 * for confirmation. Only a Yes answer reaches cancelRecord, which builds the request body and
 * starts deleteTransferAsync. That task shows a progress dialog, posts the body on a background
 * thread, then parses the JSON reply on the UI thread. Results are reported through showSnack on
 * the supplied layout, and a success also sends the BROADCAST_ACTION intent so registered
 * receivers can react.
 */
package com.qualavio.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualavio.pravasishopping.R;
import com.qualavio.support.CommonFunctions;
import com.qualavio.support.GlobalClass;
import com.qualavio.support.PendingTransaction;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingTransferAdapter extends BaseAdapter {
    private Typeface tfLight,tfRegular;
    /**
     * Backing data is held by reference, not copied; getCount and getView read it directly on
     * every call.
     */
    private List<PendingTransaction> list;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Action of the intent broadcast after the server reports a successful cancellation; it is
     * sent from one place only, in onPostExecute.
     */
    private static final String BROADCAST_ACTION = "com.qualavio.CANCEL_PENDING_REQUEST";
    /**
     * Anchor view that showSnack passes to Snackbar.make for every message.
     */
    private LinearLayout linearLayout;

    public PendingTransferAdapter(Context mContext,List<PendingTransaction> lst,LinearLayout layout){
        this.linearLayout=layout;
        this.context=mContext;
        this.list=lst;
        this.inflater=LayoutInflater.from(context);
        this.tfLight=Typeface.createFromAsset(context.getAssets(),"Roboto-Regular.ttf");
        this.tfRegular=Typeface.createFromAsset(context.getAssets(),"Roboto-Regular.ttf");
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public PendingTransaction getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 1;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Final so the click listener below captures this row's item.
        final PendingTransaction ps=list.get(i);
        viewHolder holder;
        // Child views are looked up only when a row is first inflated; recycled rows reuse the
        // holder stored in their tag.
        if(view==null){
            holder= new viewHolder();
            view=inflater.inflate(R.layout.pending_transfer_item,null);
            holder.tvAmount=(TextView)view.findViewById(R.id.tvAmount);
            holder.tvDate=(TextView)view.findViewById(R.id.tvDate);
            holder.tvNumber=(TextView)view.findViewById(R.id.tvNumber);
            holder.tvName=(TextView)view.findViewById(R.id.tvName);
            holder.btnCancel=(ImageButton)view.findViewById(R.id.btnCancel);
            view.setTag(holder);
        }
        else{
            holder=(viewHolder)view.getTag();
        }
        holder.tvName.setText(ps.Name);
        holder.tvNumber.setText(ps.Number);
        holder.tvDate.setText(CommonFunctions.GetStrDate(ps.RequestDate));
        DecimalFormat df=new DecimalFormat("##,##,##0.00");
        // Amount must be a numeric string, since parseDouble throws on anything else, including
        // empty; "1234.5" shows as the rupee sign followed by "1,234.50".
        String payment="\u20B9 "+df.format(Double.parseDouble(ps.Amount));
        holder.tvAmount.setText(payment);
        holder.tvName.setTypeface(tfRegular);
        holder.tvNumber.setTypeface(tfLight);
        holder.tvDate.setTypeface(tfLight);
        holder.tvAmount.setTypeface(tfRegular);
        // The listener is replaced on every bind, so a recycled row cancels the item it now shows,
        // not the one it was created for.
        holder.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelRequest(ps);
            }
        });
        return view;
    }

    /**
     * Caches one row's child views in the view tag so binding avoids repeated findViewById calls.
     */
    private final class viewHolder{
        TextView tvName,tvNumber,tvDate,tvAmount;
        ImageButton btnCancel;
    }

    /**
     * Shows a Yes/No dialog; only Yes goes on to cancelRecord, and No just dismisses, so nothing
     * is sent without confirmation.
     */
    private void cancelRequest(final PendingTransaction ps){
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setTitle("Confirm");
        builder.setMessage("Are you sure you want to cancel this request?\nThis operarion could not be rolled back.");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                cancelRecord(ps);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog alert=builder.create();
        alert.show();
    }

    private void cancelRecord(PendingTransaction ps){
        String url= "https://www.consumer-card.example/merchantapi/paymentrequestcancel";
        // Body sent by the task: the session token, the merchant id and this row's request id, as
        // key=value pairs joined with &.
        String arguments="&mrch_token="+ GlobalClass.getUserToken()+"&mrch_id="
                +GlobalClass.getMerchantId()+"&pr_id="+ps.RequestId;
        Log.i("url",url);
        // Each cancellation starts a new task instance, because an AsyncTask can execute only
        // once.
        new deleteTransferAsync(arguments).execute(url);
    }

    /**
     * Runs the cancel call off the UI thread: onPreExecute shows the dialog, doInBackground posts
     * and returns the raw reply or null, and onPostExecute hides the dialog and reports the
     * outcome.
     */
    private class deleteTransferAsync extends AsyncTask<String,String,String> {

        private String data;
        private ProgressDialog pd;

        public deleteTransferAsync(String arguments){
            this.data=arguments;
            // Built when the task is created; it is shown in onPreExecute and dismissed in
            // onPostExecute.
            this.pd=new ProgressDialog(context);
            this.pd.setMessage("Please wait..");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(pd.isShowing())
                pd.dismiss();
            // Null comes from any exception in doInBackground, and each such case is reported with
            // this one message.
            if(s==null){
                showSnack("No internet connection");
            }
            else{
                Log.i("result",s);
                try {
                    // The reply must be a JSON object with a boolean status. A false status shows
                    // the server's message field. A missing field or malformed reply lands in the
                    // catch, which shows the parser's message.
                    JSONObject j = new JSONObject(s);
                    if(j.getBoolean("status")){
                        showSnack("Cancellation succeeded");
                        // Receivers are notified only when the server accepted the cancellation.
                        context.sendBroadcast(new Intent(BROADCAST_ACTION));
                    }
                    else{
                        showSnack(j.getString("message"));
                    }
                } catch (JSONException e) {
                    showSnack(e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            String result=null;
            HttpURLConnection urlConnection=null;
            HttpsURLConnection urlConnectionS=null;
            try{
                URL url=new URL(strings[0]);
                InputStream in = null;
                if("https://www.consumer-card.example/merchantapi/".contains("https")){
                    urlConnectionS=(HttpsURLConnection)url.openConnection();
                    // Enabling output makes the connection send the body as a POST; closing the
                    // writer flushes it before the reply is read.
                    urlConnectionS.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(urlConnectionS.getOutputStream());
                    wr.write(data);
                    wr.close();
                    in = new BufferedInputStream(urlConnectionS.getInputStream());
                }
                else{
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                    wr.write(data);
                    wr.close();
                    in = new BufferedInputStream(urlConnection.getInputStream());
                }
                if(in!=null){
                    BufferedReader br=null;
                    StringBuilder sb=new StringBuilder();
                    try {
                        br = new BufferedReader(new InputStreamReader(in));
                        String line;
                        // readLine drops line breaks, so a multi-line reply is joined into one
                        // string, which does not affect JSON parsing.
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        System.out.println(e.toString());
                        // Rethrown so the outer catch leaves result null, after the finally block
                        // has closed the reader.
                        throw e;
                    }
                    finally{
                        if (br != null) {
                            br.close();
                        }
                    }
                    result=sb.toString();
                }
            }catch (Exception e){
                e.printStackTrace();
                System.out.println(e.toString());
            }
            finally{
                // Both are checked because only the branch taken opens a connection.
                if (urlConnectionS != null) urlConnectionS.disconnect();
                if (urlConnection != null) urlConnection.disconnect();
            }
            return result;
        }
    }

    /**
     * Shows a long Snackbar on linearLayout with yellow text in tfLight. Any exception while
     * building or showing it is logged and swallowed, so a failed message never breaks the caller.
     */
    private void showSnack(String msg){
        try{
            Snackbar snackbar=Snackbar.make(linearLayout,msg,Snackbar.LENGTH_LONG);
            snackbar.setActionTextColor(Color.RED);
            View view=snackbar.getView();
            TextView tvMessage=(TextView)view.findViewById(R.id.snackbar_text);
            tvMessage.setTextColor(Color.YELLOW);
            tvMessage.setTypeface(tfLight);
            snackbar.show();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
