/*
 * Shows TransferRep entries as rows of name and mobile number, both in one font that the
 * constructor loads once. getView inflates a row only when no recycled view is given, and
 * otherwise reuses the holder in that view's tag.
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
import com.qualavio.support.TransferRep;

import java.util.List;

public class TraRepAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<TransferRep> list;
    private Typeface tf;

    public TraRepAdapter(Context mContext,List<TransferRep> lst){
        this.context=mContext;
        this.list=lst;
        inflater=LayoutInflater.from(context);
        tf=Typeface.createFromAsset(context.getAssets(),"Roboto-Regular.ttf");
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public TransferRep getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The item id is simply the position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TransferRep tb=list.get(i);
        viewHolder holder;
        // New rows look up their two text views once and store them in the tag; recycled rows read
        // them back.
        if(view==null){
            holder=new viewHolder();
            view=inflater.inflate(R.layout.tra_rep_item,null);
            holder.tvRep=(TextView)view.findViewById(R.id.tvRep);
            holder.tvMobile=(TextView)view.findViewById(R.id.tvMobile);
            view.setTag(holder);
        }
        else{
            holder=(viewHolder)view.getTag();
        }
        // Both fields are set on every bind, so a recycled row never keeps the previous entry's
        // text.
        holder.tvRep.setText(tb.RepName);
        holder.tvMobile.setText(tb.RepMobile);
        holder.tvRep.setTypeface(tf);
        holder.tvMobile.setTypeface(tf);
        return view;
    }

    private final class viewHolder{
        TextView tvRep,tvMobile;
    }
}
