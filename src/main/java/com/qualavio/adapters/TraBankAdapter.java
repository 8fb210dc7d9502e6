/*
 * Renders TransferBank records as rows showing account number, bank, branch and holder. getView
 * reuses rows through the holder kept in each view's tag, then fills the text and applies two
 * fonts that the constructor loads once.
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
import com.qualavio.support.TransferBank;

import java.util.List;

public class TraBankAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<TransferBank> list;
    private Typeface tf,tfLight;

    public TraBankAdapter(Context mContext,List<TransferBank> lst){
        this.context=mContext;
        this.list=lst;
        inflater=LayoutInflater.from(context);
        tf=Typeface.createFromAsset(context.getAssets(),"Roboto-Regular.ttf");
        tfLight=Typeface.createFromAsset(context.getAssets(),"Roboto-Light.ttf");
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public TransferBank getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so an id identifies an item only while the list order stays
        // unchanged.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TransferBank tb=list.get(i);
        viewHolder holder;
        // Child lookups happen only when a row is first inflated; recycled rows take the cached
        // holder.
        if(view==null){
            holder=new viewHolder();
            view=inflater.inflate(R.layout.tra_bank_item,null);
            holder.tvAccountNo=(TextView)view.findViewById(R.id.tvAccountNo);
            holder.tvBankName=(TextView)view.findViewById(R.id.tvBankName);
            holder.tvBranch=(TextView)view.findViewById(R.id.tvBranch);
            holder.tvHolder=(TextView)view.findViewById(R.id.tvHolder);
            view.setTag(holder);
        }
        else{
            holder=(viewHolder)view.getTag();
        }
        Log.i("Account No",tb.AccountNo);
        // The number gets an "A/c # : " label, so 1234 becomes "A/c # : 1234".
        String accountNo="A/c # : "+tb.AccountNo;
        holder.tvAccountNo.setText(accountNo);
        holder.tvBankName.setText(tb.Bank);
        holder.tvBranch.setText(tb.Branch);
        holder.tvHolder.setText(tb.AccountHolder);
        holder.tvAccountNo.setTypeface(tf);
        holder.tvBankName.setTypeface(tf);
        holder.tvBranch.setTypeface(tfLight);
        holder.tvHolder.setTypeface(tf);
        return view;
    }

    /**
     * Cached child views of one row, stored as the row's tag.
     */
    private final class viewHolder{
        TextView tvAccountNo,tvBankName,tvBranch,tvHolder;
    }
}
