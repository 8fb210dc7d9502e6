/*
 * Receives FCM data messages and dispatches on the "action" data key: "otpverify" forwards
 * transaction fields in a broadcast, "merchantverify" broadcasts the merchant OTP, and "cancelled"
 * and "account_transaction" store the reported amount and balance through DatabaseFunction. Both
 * broadcasts are limited to this app's package. Any exception is caught and printed, so a
 * malformed message is dropped.
 */
package com.qualavio.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.qualavio.database.DatabaseFunction;
import com.qualavio.support.MerchantBalance;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    static int notiId = -1;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {
            Context context = getApplicationContext();
            System.out.println("new gcm message");
            String message = remoteMessage.getData().get("message");

            System.out.println("Message : " + message);
            String action = remoteMessage.getData().get("action");
            Log.i("action", action);
            // A message without an "action" key leaves action null, so the calls on it throw and
            // control reaches the catch below instead of any branch.
            if (action.equals("otpverify")) {
                String tra_id = remoteMessage.getData().get("tra_id");
                String tra_date = remoteMessage.getData().get("tra_date");
                String temp_id = remoteMessage.getData().get("temp_id");
                System.out.println("TempId :" + temp_id);
                String tra_amount = remoteMessage.getData().get("tra_amount");
                String mrch_balance = remoteMessage.getData().get("mrch_balance");

                Bundle bundle = new Bundle();
                // The keys drop the underscores; "tempid" is the same key VerifyPIN reads from its
                // intent extras.
                bundle.putString("traid", tra_id);
                bundle.putString("tradate", tra_date);
                bundle.putString("tempid", temp_id);
                bundle.putString("traamount", tra_amount);
                bundle.putString("balance", mrch_balance);
                sendOTPVerification(bundle);

            } else if (action.equals("merchantverify")) {
                Log.i("Action", "Merchant Verify");
                String mrch_otp = remoteMessage.getData().get("mrch_otp");
                Intent intt = new Intent("com.qualavio.rioeasyshop.VERIFY_SMS");
                // setPackage limits delivery to receivers inside this app that registered for this
                // action string.
                intt.setPackage(context.getPackageName());
                Bundle bndl = new Bundle();
                bndl.putString("pwd", mrch_otp);
                intt.putExtras(bndl);
                context.sendBroadcast(intt);
            } else if (action.equals("cancelled")) {
                String tra_amount = remoteMessage.getData().get("tra_amount");
                String mrch_balance = remoteMessage.getData().get("mrch_balance");
                System.out.println(tra_amount + " : " + mrch_balance);
                // This branch and "account_transaction" do the same work: the amount becomes
                // LastAmount and the balance Balance, both kept as the strings received.
                MerchantBalance mb = new MerchantBalance();
                mb.LastAmount = tra_amount;
                mb.Balance = mrch_balance;
                DatabaseFunction.updateMerchantBalance(mb);
            } else if (action.equals("account_transaction")) {
                String tra_amount = remoteMessage.getData().get("tra_amount");
                String mrch_balance = remoteMessage.getData().get("mrch_balance");
                System.out.println(tra_amount + " : " + mrch_balance);
                MerchantBalance mb = new MerchantBalance();
                mb.LastAmount = tra_amount;
                mb.Balance = mrch_balance;
                DatabaseFunction.updateMerchantBalance(mb);
            } else {
                Log.i("Action", action);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendOTPVerification(Bundle bundle) {
        Intent intent = new Intent("com.qualavio.OTPVERIFY");
        // Restricting the broadcast to this app's package keeps the transaction fields away from
        // other apps' receivers.
        intent.setPackage(getApplicationContext().getPackageName());
        intent.putExtras(bundle);
        getApplicationContext().sendBroadcast(intent);
        Log.i("info", "Sending broadcast");
    }
}
