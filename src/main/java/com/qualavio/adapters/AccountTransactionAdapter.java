/*
 * Binds a list of BankStatement records to list rows, one row per record, showing description,
 * signed amount, masked card number, running balance and date. getView reuses a recycled row when
 * one is passed in and reaches its text views through a holder kept in the view's tag. It then
 * formats each field and applies the single regular typeface loaded in the constructor.
 */
package com.qualavio.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualavio.pravasishopping.R;
import com.qualavio.support.BankStatement;
import com.qualavio.support.CommonFunctions;

import java.text.DecimalFormat;
import java.util.List;

public class AccountTransactionAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<BankStatement> list;
    /**
     * Loaded once from the app assets so every row shares one Typeface instead of reading the font
     * file on each bind.
     */
    private Typeface tf;

    public AccountTransactionAdapter(Context mContext,List<BankStatement> lst){
        context = mContext;
        list = lst;
        inflater = LayoutInflater.from(context);
        tf = Typeface.createFromAsset(context.getAssets(),"Roboto-Regular.ttf");
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public BankStatement getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is simply the position, so it is not stable if the list is reordered.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup group) {
        viewHolder holder;
        final BankStatement bs = list.get(i);
        // A null convertView means there is no row to recycle: inflate a new one and cache its
        // views in a holder; otherwise reuse the holder stored in the tag here.
        if(convertView==null){
            holder = new viewHolder();
            convertView = inflater.inflate(R.layout.account_statement_item,null);
            holder.tvAmount = (TextView) convertView.findViewById(R.id.tvAmount);
            holder.tvBalance = (TextView) convertView.findViewById(R.id.tvBalance);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            holder.tvCardNo = (TextView) convertView.findViewById(R.id.tvCardNo);
            holder.tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
            convertView.setTag(holder);
        }else{
            holder = (viewHolder) convertView.getTag();
        }

        // set transaction description
        holder.tvDescription.setText(bs.TraDesc);


        //set transaction amount
        DecimalFormat df = new DecimalFormat("##,##,##0.00");
        // TraAmount is a numeric string; text that Double.parseDouble cannot read throws
        // NumberFormatException out of getView.
        double amt = Double.parseDouble(bs.TraAmount);
        String amount;
        // The sign picks the label and colour: -1500.5 shows as "1,500.50 Dr." in red, while
        // 1500.5 shows as "1,500.50 Cr." in the title colour.
        if(amt <0){
            amount = df.format(-amt) + " Dr.";
            holder.tvAmount.setTextColor(ContextCompat.getColor(context,R.color.Red));
        }else{
            amount = df.format(amt) + " Cr.";
            holder.tvAmount.setTextColor(ContextCompat.getColor(context,R.color.title));
        }
        Log.i("Amount",amount);
        holder.tvAmount.setText(amount);

        //set transaction card no
        String cardNo = bs.CardNo;
        // Only a 12-character number is masked down to its last four characters, so "123456789012"
        // becomes "XXXX XXXX 9012"; other lengths are shown as they are.
        if(cardNo.length()==12){
            cardNo = "XXXX XXXX " + cardNo.substring(8,12);
        }
        // The test reads the raw CardNo, so "0" clears the field and no card label appears.
        if(!bs.CardNo.equals("0")){
            holder.tvCardNo.setText("Card # " + cardNo);
        }else{
            holder.tvCardNo.setText("");
        }


        // set transaction Balance
        double Balance = Double.parseDouble(bs.TraBalance);
        // The balance uses the same pattern but gets no Dr./Cr. label, so a negative balance keeps
        // DecimalFormat's leading minus sign.
        String strBalance = df.format(Balance);
        holder.tvBalance.setText(strBalance);


        // set transaction date
        holder.tvDate.setText(CommonFunctions.GetStrDate(bs.TraDate));


        // set fonts
        holder.tvDescription.setTypeface(tf);
        holder.tvAmount.setTypeface(tf);
        holder.tvBalance.setTypeface(tf);
        holder.tvCardNo.setTypeface(tf);
        holder.tvDate.setTypeface(tf);


        return convertView;
    }

    /**
     * Caches the row's text views so a recycled row skips findViewById; stored as the row's tag.
     */
    private final class viewHolder{
        TextView tvDescription;
        TextView tvDate;
        TextView tvCardNo;
        TextView tvBalance;
        TextView tvAmount;
    }
}
