/*
 * Shows TransactionDetail rows, each with amount, bill number, transaction id and time, plus
 * optional title, total and grand total lines. getView reuses rows through a cached holder and
 * formats money to two decimals behind the rupee sign. It hides each optional line when its string
 * is empty. Three fonts are loaded once in the constructor and applied on every bind.
 */
package com.qualavio.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualavio.pravasishopping.R;
import com.qualavio.support.TransactionDetail;

import java.text.DecimalFormat;
import java.util.List;

public class TransactionDetailAdapter extends BaseAdapter {
    private Context context;
    private List<TransactionDetail> list;
    private LayoutInflater inflater;
    private Typeface tfBold,tfLight,tfRegular;

    public TransactionDetailAdapter(Context mContext,List<TransactionDetail> lst){
        this.context=mContext;
        this.inflater=LayoutInflater.from(context);
        this.list=lst;
        tfLight=Typeface.createFromAsset(context.getAssets(),"Roboto-Light.ttf");
        tfRegular=Typeface.createFromAsset(context.getAssets(),"Roboto-Regular.ttf");
        tfBold=Typeface.createFromAsset(context.getAssets(),"Roboto-Bold.ttf");
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public TransactionDetail getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TransactionDetail td=list.get(i);
        viewHolder holder;
        if(view==null){
            holder=new viewHolder();
            view=inflater.inflate(R.layout.tra_detail_report_item,null);
            holder.tvTitle=(TextView)view.findViewById(R.id.tvTitle);
            holder.tvAmount=(TextView)view.findViewById(R.id.tvAmount);
            holder.tvBillNo=(TextView)view.findViewById(R.id.tvBillNo);
            holder.tvTransactionId=(TextView)view.findViewById(R.id.tvTransactionId);
            holder.tvTime=(TextView)view.findViewById(R.id.tvTime);
            holder.tvTotal=(TextView)view.findViewById(R.id.tvTotal);
            holder.tvGrandTotal=(TextView)view.findViewById(R.id.tvGrandTotal);
            view.setTag(holder);
        }
        else{
            holder=(viewHolder)view.getTag();
        }
        Log.i("date",td.TraDate);
        // An empty GrandTotal hides the line. Both branches set visibility because a recycled row
        // may still carry the previous item's state. A non-empty value must parse as a number.
        if(td.GrandTotal.equals("")){
            holder.tvGrandTotal.setVisibility(View.GONE);
        }
        else{
            holder.tvGrandTotal.setVisibility(View.VISIBLE);
            // Two decimal places with grouping, so "1234.5" becomes "1,234.50".
            DecimalFormat df=new DecimalFormat("##,##0.00");
            String grandTotal=df.format(Double.parseDouble(td.GrandTotal));
            holder.tvGrandTotal.setText("Grand Total : \u20B9 "+grandTotal);
        }
        holder.tvTime.setText(td.TraTime);
        DecimalFormat df=new DecimalFormat("##,##0.00");
        // Amount is always shown and must be numeric, since parseDouble throws on an empty string.
        String amount=df.format(Double.parseDouble(td.Amount));
        holder.tvAmount.setText("\u20B9 "+amount);
        String billNo="Bill # "+td.BillNo;
        holder.tvBillNo.setText(billNo);
        holder.tvTransactionId.setText(td.TraId);
        // Title follows the same rule, hidden when empty, and is shown without any number
        // formatting.
        if(td.Title.equals("")){
            holder.tvTitle.setVisibility(View.GONE);
        }
        else{
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(td.Title);
        }
        if(td.Total.equals("")){
            holder.tvTotal.setVisibility(View.GONE);
        }
        else{
            holder.tvTotal.setVisibility(View.VISIBLE);
            // Reuses the amount formatter so totals match amounts; "250" shows as "250.00" after
            // the "Total : " label and rupee sign.
            String total=df.format(Double.parseDouble(td.Total));
            holder.tvTotal.setText("Total : \u20B9 "+total);
        }
        holder.tvGrandTotal.setTypeface(tfBold);
        holder.tvTotal.setTypeface(tfBold);
        holder.tvTitle.setTypeface(tfRegular);
        holder.tvAmount.setTypeface(tfRegular);
        holder.tvTransactionId.setTypeface(tfLight);
        holder.tvTime.setTypeface(tfLight);
        holder.tvBillNo.setTypeface(tfLight);
        return view;
    }

    /**
     * Holds the seven child views of one row, cached in its tag.
     */
    private final class viewHolder{
        TextView tvTitle,tvAmount,tvTransactionId,tvTime,tvBillNo,tvTotal,tvGrandTotal;
    }
}
