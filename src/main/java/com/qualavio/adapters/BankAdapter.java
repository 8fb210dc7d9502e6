/*
 * Shows a list of BankInfo entries as rows with bank name, place and contact number, each row with
 * a call button. getView recycles rows through a holder kept in the view's tag. It attaches a new
 * click listener on every bind, so the button dials the number of the item currently in that row.
 * A tap goes to callPhone, which starts an ACTION_CALL intent when CALL_PHONE is granted and
 * otherwise requests that permission with request code 1.
 */
package com.qualavio.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.qualavio.pravasishopping.R;
import com.qualavio.support.BankInfo;

import java.util.List;

public class BankAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private Typeface tfBold,tfRegular,tfLight;
    private List<BankInfo> list;

    public BankAdapter(Context mContext, List<BankInfo> lst){
        context = mContext;
        inflater = LayoutInflater.from(context);
        list = lst;
        tfBold = Typeface.createFromAsset(context.getAssets(),"Roboto-Bold.ttf");
        tfRegular = Typeface.createFromAsset(context.getAssets(),"Roboto-Regular.ttf");
        // tfLight reads the same regular font file as tfRegular, so the bank name and the place
        // render alike.
        tfLight = Typeface.createFromAsset(context.getAssets(),"Roboto-Regular.ttf");
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public BankInfo getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        viewHolder holder;
        final BankInfo bi = list.get(position);
        if(convertView==null){
            holder = new viewHolder();
            convertView = inflater.inflate(R.layout.bank_item,null);
            holder.tvBankName = (TextView) convertView.findViewById(R.id.tvBankName);
            holder.tvPlace = (TextView) convertView.findViewById(R.id.tvPlace);
            holder.tvContact = (TextView) convertView.findViewById(R.id.tvContact);
            holder.btnCall = (ImageButton) convertView.findViewById(R.id.btnCall);
            convertView.setTag(holder);
        }else{
            holder = (viewHolder) convertView.getTag();
        }
        holder.tvBankName.setText(bi.BankName);
        holder.tvPlace.setText(bi.BankPlace);
        holder.tvContact.setText(bi.ContactNo);

        holder.tvBankName.setTypeface(tfLight);
        holder.tvPlace.setTypeface(tfRegular);
        holder.tvContact.setTypeface(tfBold);

        // Replaced on each bind and capturing bi, so a recycled button never dials the number of
        // the row it showed before.
        holder.btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callPhone(bi.ContactNo);
            }
        });
        return convertView;
    }

    private static class viewHolder{
        TextView tvBankName;
        TextView tvPlace;
        TextView tvContact;
        ImageButton btnCall;
    }

    private void callPhone(String contactNo){
        // ACTION_CALL places the call directly rather than opening the dialer, which is why the
        // CALL_PHONE check below is needed.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+contactNo));

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(contactNo);
        }else{
            context.startActivity(callIntent);
        }
    }

    // The permission request is asynchronous; the call is placed on the next tap once granted
    private void requestPermission(String contactNo){
        // The cast needs the adapter to have been built with an Activity context; any other
        // Context throws ClassCastException here. The answer arrives in that Activity's
        // onRequestPermissionsResult under request code 1.
        ActivityCompat.requestPermissions((Activity) context,new String[]{Manifest.permission.CALL_PHONE},1);
    }
}
