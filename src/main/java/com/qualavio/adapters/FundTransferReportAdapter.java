/*
 * Renders fund-transfer report rows from FundTransferItem records, covering name, number, request
 * and process dates, amount, status and an optional reason. getView recycles rows through a holder
 * in the view's tag and converts both dates with CommonFunctions.GetStrDate. It prefixes the
 * formatted amount with the rupee sign and colours the status by whether it equals "Processed".
 * Because rows are reused, the reason and status branches each set the visibility or colour that
 * the other case may have changed.
 */
package com.qualavio.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualavio.pravasishopping.R;
import com.qualavio.support.CommonFunctions;
import com.qualavio.support.FundTransferItem;

import java.text.DecimalFormat;
import java.util.List;

public class FundTransferReportAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<FundTransferItem> list;
    private Typeface tfRegular,tfLight;

    public FundTransferReportAdapter(Context mContext,List<FundTransferItem> lst){
        context = mContext;
        list = lst;
        inflater = LayoutInflater.from(context);
        // Both fields load the regular font file, so text styled with tfLight looks the same as
        // the rest.
        tfLight = Typeface.createFromAsset(context.getAssets(),"Roboto-Regular.ttf");
        tfRegular = Typeface.createFromAsset(context.getAssets(),"Roboto-Regular.ttf");
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public FundTransferItem getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup group) {
        viewHolder holder;
        final FundTransferItem ft = list.get(i);
        if(convertView == null){
            holder = new viewHolder();
            convertView = inflater.inflate(R.layout.fund_transfer_report_item,null);
            holder.tvAmount = (TextView) convertView.findViewById(R.id.tvAmount);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvNumber = (TextView) convertView.findViewById(R.id.tvNumber);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
            holder.tvProcessDate = (TextView) convertView.findViewById(R.id.tvProcessDate);
            holder.tvReason = (TextView) convertView.findViewById(R.id.tvReason);
            convertView.setTag(holder);
        }else{
            holder = (viewHolder) convertView.getTag();
        }

        // Reason must be non-null. An empty reason makes the line INVISIBLE, which keeps its space
        // in the layout; a reused row may still hold older reason text, but it stays hidden.
        if(ft.Reason.equals("")){
            holder.tvReason.setVisibility(View.INVISIBLE);
        }else{
            holder.tvReason.setTextColor(ContextCompat.getColor(context,R.color.Red));
            holder.tvReason.setVisibility(View.VISIBLE);
            holder.tvReason.setText("Reason : " + ft.Reason);
        }
        // DecimalFormat applies only the last grouping size, so 150000 shows as the rupee sign
        // followed by "150,000.00", not as Indian lakh grouping.
        DecimalFormat df = new DecimalFormat("##,##,##0.00");
        String amount = "\u20B9 "+ df.format(Double.parseDouble(ft.Amount));
        holder.tvProcessDate.setText(CommonFunctions.GetStrDate(ft.ProcessDate));
        holder.tvAmount.setText(amount);
        holder.tvDate.setText(CommonFunctions.GetStrDate(ft.Date));
        holder.tvStatus.setText(ft.Status);
        holder.tvName.setText(ft.Name);
        holder.tvNumber.setText(ft.Number);

        holder.tvName.setTypeface(tfRegular);
        holder.tvNumber.setTypeface(tfLight);
        holder.tvDate.setTypeface(tfLight);
        holder.tvStatus.setTypeface(tfRegular);
        holder.tvAmount.setTypeface(tfRegular);
        holder.tvReason.setTypeface(tfRegular);
        holder.tvProcessDate.setTypeface(tfRegular);

        // The match is exact and case-sensitive: only "Processed" gets the title colour, and any
        // other status, including "processed" or an empty one, is red.
        if(ft.Status.equals("Processed")){
            holder.tvStatus.setTextColor(ContextCompat.getColor(context,R.color.title));
        }else{
            holder.tvStatus.setTextColor(ContextCompat.getColor(context,R.color.Red));
        }

        return convertView;
    }
    /**
     * Caches every text view of a row so that rebinding a recycled view skips findViewById.
     */
    private final class viewHolder{
        private TextView tvName,tvNumber,tvDate,tvStatus,tvAmount,tvProcessDate,tvReason;
    }
}
