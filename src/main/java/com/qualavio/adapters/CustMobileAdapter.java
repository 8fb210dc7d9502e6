/*
 * Shows a list of CustMobile entries as single-line rows that display each mobile number in bold
 * Roboto. Rows are recycled through a holder kept in the view's tag.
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
import com.qualavio.support.CustMobile;

import java.util.List;

public class CustMobileAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private Typeface tfBold;
    private List<CustMobile> list;

    public CustMobileAdapter(Context mContext, List<CustMobile> lst){
        context = mContext;
        list = lst;
        inflater = LayoutInflater.from(context);
        // Loaded once from assets and shared by every row.
        tfBold = Typeface.createFromAsset(context.getAssets(),"Roboto-Bold.ttf");
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public CustMobile getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so it only identifies an item while the list order stays the
        // same.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        viewHolder holder;
        final CustMobile cm = list.get(i);
        // When no row is passed in for reuse, inflate one and cache its text view in the tag; a
        // reused row returns that cached holder.
        if(view==null){
            holder = new viewHolder();
            view = inflater.inflate(R.layout.cust_mobile_item,null);
            holder.tvMobile = (TextView) view.findViewById(R.id.tvMobile);
            view.setTag(holder);
        }else{
            holder = (viewHolder) view.getTag();
        }
        holder.tvMobile.setText(cm.MobNo);
        holder.tvMobile.setTypeface(tfBold);
        return view;
    }

    /**
     * Holds the single text view so rebinding a recycled row needs no lookup.
     */
    private final class viewHolder{
        TextView tvMobile;
    }
}
