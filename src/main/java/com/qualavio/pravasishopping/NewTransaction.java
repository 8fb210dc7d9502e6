/*
 * Collects the card number, amount and bill number, then posts the sale with the merchant's id and
 * token. The reply only names the customer. The sale goes on when an OTPVERIFY broadcast arrives:
 * its extras are kept and VerifyPIN opens with them. When VerifyPIN returns RESULT_OK,
 * onActivityResult stores the balance from those extras, passes the sale's details to
 * TransactionCompleted and finishes. The receiver stays registered from onCreate to onDestroy, so
 * a broadcast is caught even while another screen covers this one.
 */
package com.qualavio.pravasishopping;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.qualavio.database.DatabaseFunction;
import com.qualavio.support.CommonFunctions;
import com.qualavio.support.GlobalClass;
import com.qualavio.support.MerchantBalance;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts a sale: the server answers with the customer's name and then pushes otpverify
 * (rebroadcast as OTPVERIFY), which opens VerifyPIN for the customer's card PIN. A verified sale
 * stores the new balance and opens TransactionCompleted.
 */
public class NewTransaction extends AppCompatActivity {

    /**
     * Must equal the action of the rebroadcast; the receiver listens to nothing else.
     */
    private static final String OTP_VERIFY = "com.qualavio.OTPVERIFY";

    Toolbar toolbar;
    ActionBar actionBar;
    LinearLayout linearLayout;
    EditText etCardNo, etAmount, etBillNo;
    Button btnProceed;
    Typeface tfLight;
    /**
     * Empty until the newtransaction reply names the customer; passed on unchanged if no reply
     * came.
     */
    String customer = "";
    /**
     * The otpverify extras: traid, tradate, tempid, traamount and balance.
     */
    Bundle transaction;

    /**
     * Runs on the main thread. The extras are saved before VerifyPIN starts because
     * onActivityResult reads them later; each new broadcast replaces them and opens another
     * VerifyPIN.
     */
    BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            transaction = intent.getExtras();
            // Request code 1 is the one onActivityResult checks.
            startActivityForResult(new Intent(NewTransaction.this, VerifyPIN.class).putExtras(transaction), 1);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_transaction);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("New Transaction");

        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
        etCardNo = (EditText) findViewById(R.id.etCardNo);
        etAmount = (EditText) findViewById(R.id.etAmount);
        etBillNo = (EditText) findViewById(R.id.etBillNo);
        btnProceed = (Button) findViewById(R.id.btnProceed);

        tfLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        etCardNo.setTypeface(tfLight);
        etAmount.setTypeface(tfLight);
        etBillNo.setTypeface(tfLight);
        btnProceed.setTypeface(tfLight);

        // Paired with unregisterReceiver in onDestroy; registering twice, or skipping the pair,
        // would leak or throw.
        registerReceiver(otpReceiver, new IntentFilter(OTP_VERIFY));

        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proceed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(otpReceiver);
        super.onDestroy();
    }

    private void proceed() {
        // Checks run in order and the first failure alone is shown; fields are only checked for
        // being non-empty.
        if (etCardNo.getText().length() < 1) {
            showSnack("Enter card number");
        } else if (etAmount.getText().length() < 1) {
            showSnack("Enter amount");
        } else if (etBillNo.getText().length() < 1) {
            showSnack("Enter bill number");
        } else if (!CommonFunctions.isNetworkAvailable(this)) {
            showSnack("No internet connection");
        } else {
            // Field values go into the body exactly as typed.
            String arguments = "mrch_id=" + GlobalClass.getMerchantId() +
                    "&mrch_token=" + GlobalClass.getUserToken() +
                    "&card_no=" + etCardNo.getText().toString() +
                    "&tra_amount=" + etAmount.getText().toString() +
                    "&tra_bill_no=" + etBillNo.getText().toString();
            new FormPostTask(linearLayout, arguments) {
                @Override
                void onSuccess(JSONObject reply) throws JSONException {
                    // getString throws when cust_name is missing, and FormPostTask then shows the
                    // exception's message instead.
                    customer = reply.getString("cust_name");
                    showSnack(linearLayout, "Waiting for " + customer + "'s PIN");
                }
            }.execute("https://api.shop.example/merchantapi/newtransaction");
        }
    }

    /**
     * RESULT_OK from VerifyPIN completes the sale; a cancelled PIN entry leaves the form as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            MerchantBalance mb = new MerchantBalance();
            // Stored so that MainActivity's onResume shows the new balance and last amount.
            mb.Balance = transaction.getString("balance");
            mb.LastAmount = transaction.getString("traamount");
            DatabaseFunction.updateMerchantBalance(mb);

            Bundle bundle = new Bundle();
            bundle.putString("transactionid", transaction.getString("traid"));
            bundle.putString("date", transaction.getString("tradate"));
            // Card and bill numbers come from the form fields, so they match what was posted only
            // if the fields were not edited while waiting.
            bundle.putString("cardno", etCardNo.getText().toString());
            bundle.putString("customer", customer);
            bundle.putString("amount", transaction.getString("traamount"));
            bundle.putString("billno", etBillNo.getText().toString());
            startActivity(new Intent(this, TransactionCompleted.class).putExtras(bundle));
            // Finishing keeps Back from TransactionCompleted from returning to the filled form.
            finish();
        }
    }

    private void showSnack(String msg) {
        FormPostTask.showSnack(linearLayout, msg);
    }
}
