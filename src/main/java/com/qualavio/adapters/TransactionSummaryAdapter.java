/*
 * Shows one TransactionSummary per row with its date, a transaction count, the amount and an
 * optional total. getView reuses rows via a holder kept in the view tag, makes the count plural
 * where needed, and formats money to two decimals behind the rupee sign. The total line is hidden
 * when its string is empty; the other fields are always shown.
 */
package com.qualavio.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualavio.pravasishopping.R;
import com.qualavio.support.TransactionSummary;

import java.text.DecimalFormat;
import java.util.List;

public class TransactionSummaryAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<TransactionSummary> list;
    private Typeface tfBold,tfLight,tfRegular;

    public TransactionSummaryAdapter(Context mContext,List<TransactionSummary> lst){
        this.context=mContext;
        this.inflater=LayoutInflater.from(context);
        this.list=lst;
        tfBold=Typeface.createFromAsset(context.getAssets(),"Roboto-Bold.ttf");
        tfLight=Typeface.createFromAsset(context.getAssets(),"Roboto-Light.ttf");
        tfRegular=Typeface.createFromAsset(context.getAssets(),"Roboto-Regular.ttf");
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public TransactionSummary getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final TransactionSummary ts=list.get(i);
        viewHolder holder;
        if(view==null){
            holder=new viewHolder();
            view=inflater.inflate(R.layout.tra_summary_report_item,null);
            holder.tvAmount=(TextView)view.findViewById(R.id.tvAmount);
            holder.tvCount=(TextView)view.findViewById(R.id.tvCount);
            holder.tvDate=(TextView)view.findViewById(R.id.tvDate);
            holder.tvTotal=(TextView)view.findViewById(R.id.tvTotal);
            view.setTag(holder);
        }
        else{
            holder=(viewHolder)view.getTag();
        }
        holder.tvDate.setText(ts.TraDate);

        String msg;
        // Only a count of exactly 1 reads "1 Transaction"; any other count, including 0, is
        // plural, so 3 gives "3 Transactions".
        if(ts.TraCount==1)
            msg="1 Transaction";
        else
            msg=String.valueOf(ts.TraCount)+" Transactions";
        holder.tvCount.setText(msg);
        DecimalFormat df=new DecimalFormat("##,##,##0.00");
        // Amount must parse as a number; "0.5" shows as "0.50".
        String amount=df.format(Double.parseDouble(ts.Amount));
        holder.tvAmount.setText("\u20B9 "+amount);
        // An empty Total hides the line and skips parsing, so only non-empty totals must be
        // numeric. Visibility is set in both branches because rows are recycled.
        if(ts.Total.equals("")){
            holder.tvTotal.setVisibility(View.GONE);
        }
        else{
            holder.tvTotal.setVisibility(View.VISIBLE);
            String total=df.format(Double.parseDouble(ts.Total));
            holder.tvTotal.setText("Total : \u20B9 "+total);
        }
        holder.tvTotal.setTypeface(tfLight);
        holder.tvDate.setTypeface(tfRegular);
        holder.tvAmount.setTypeface(tfBold);
        holder.tvCount.setTypeface(tfLight);
        return view;
    }

    /**
     * Caches the four child views of a row in its tag.
     */
    private final class viewHolder{
        TextView tvDate,tvCount,tvAmount,tvTotal;
    }
}
