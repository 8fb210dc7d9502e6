/*
 * Lists cancelled transactions, one row per TransactionDetail, with transaction id, time,
 * cancellation time, card number and amount. Rows are recycled through a holder stored in the
 * view's tag. Each bind overwrites every field, so no text from an earlier item survives in a
 * reused row. Only the amount is reformatted; the other fields are shown as they arrive.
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
import com.qualavio.support.TransactionDetail;

import java.text.DecimalFormat;
import java.util.List;

public class CancelTransactionAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<TransactionDetail> list;
    /**
     * Three weights are loaded once here, so binding a row never reads font assets.
     */
    private Typeface tfBold,tfLight,tfRegular;

    public CancelTransactionAdapter(Context mContext,List<TransactionDetail> lst){
        context = mContext;
        inflater = LayoutInflater.from(context);
        list = lst;
        tfBold = Typeface.createFromAsset(context.getAssets(),"Roboto-Bold.ttf");
        tfLight = Typeface.createFromAsset(context.getAssets(),"Roboto-Light.ttf");
        tfRegular = Typeface.createFromAsset(context.getAssets(),"Roboto-Regular.ttf");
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
    public View getView(int i, View convertView, ViewGroup group) {
        final TransactionDetail td = list.get(i);
        viewHolder holder;
        // With no recycled row, inflate one and cache its views in the tag; otherwise read that
        // cached holder back.
        if(convertView==null){
            holder = new viewHolder();
            convertView = inflater.inflate(R.layout.cancel_tra_item,null);
            holder.tvAmount = (TextView) convertView.findViewById(R.id.tvAmount);
            holder.tvCardNo = (TextView) convertView.findViewById(R.id.tvCardNo);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            holder.tvTransactionId = (TextView) convertView.findViewById(R.id.tvTransactionId);
            holder.tvCancelledTime = (TextView) convertView.findViewById(R.id.tvCancelTime);
            convertView.setTag(holder);
        }else {
            holder = (viewHolder) convertView.getTag();
        }
        holder.tvCancelledTime.setText(td.CancelledTime);
        holder.tvTime.setText(td.TraTime);
        holder.tvTransactionId.setText(td.TraId);
        holder.tvCardNo.setText(td.CardNo);

        // The pattern groups by three and always shows two decimals: "2500" becomes "2,500.00". An
        // Amount that Double.parseDouble cannot read throws from getView.
        DecimalFormat df = new DecimalFormat("##,##0.00");
        String amount = df.format(Double.parseDouble(td.Amount));
        holder.tvAmount.setText(amount);

        // The amount is bold, the id regular, and the time and card fields light.
        holder.tvTransactionId.setTypeface(tfRegular);
        holder.tvCardNo.setTypeface(tfLight);
        holder.tvTime.setTypeface(tfLight);
        holder.tvCancelledTime.setTypeface(tfLight);
        holder.tvAmount.setTypeface(tfBold);
        return convertView;
    }
    /**
     * Cached per row so rebinding a recycled view does no findViewById lookups.
     */
    private final class viewHolder{
        TextView tvTransactionId;
        TextView tvTime;
        TextView tvCardNo;
        TextView tvAmount;
        TextView tvCancelledTime;
    }
}
