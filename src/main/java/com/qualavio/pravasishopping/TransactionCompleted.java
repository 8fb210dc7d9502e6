/*
 * Shows the details of a finished transaction: transaction id, date, card number, customer, amount
 * and bill number, all taken from intent extras. When the "print" setting is "1", two buttons each
 * build a receipt with a masked card number and pass it to PrintReceipt, and the two differ only
 * in the copy label. Back is ignored, so the Close button, which opens NewTransaction and finishes
 * this screen, is the way out.
 */
package com.qualavio.pravasishopping;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.qualavio.support.GlobalClass;
import com.qualavio.support.PrintReceipt;
import com.qualavio.support.PrnReceipt;

public class TransactionCompleted extends AppCompatActivity {

    TextView tvTransactionId, tvTransactionIdValue, tvDate, tvDateValue,
            tvCardNo, tvCardNoValue, tvCustomer, tvCustomerValue, tvAmount, tvAmountValue,
            tvBillNo, tvBillNoValue, tvTitle;
    ImageButton btnClose;
    Button btnPrintCustomer, btnPrintMerchant;
    /**
     * The empty default for cardno survives only when there are no extras. Bundle.getString
     * returns null for a missing key, which replaces it.
     */
    String transactionid, date, cardno = "", customer, amount, billno;
    Typeface tf, tfLight;

    /**
     * Left empty so Back does nothing and the user must leave through Close.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_completed);

        // Without extras, every field except cardno stays null, and the matching value views show
        // no text.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            transactionid = bundle.getString("transactionid");
            date = bundle.getString("date");
            cardno = bundle.getString("cardno");
            customer = bundle.getString("customer");
            amount = bundle.getString("amount");
            billno = bundle.getString("billno");
        }

        tf = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
        tfLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

        btnPrintCustomer = (Button) findViewById(R.id.btnPrintCustomer);
        btnPrintMerchant = (Button) findViewById(R.id.btnPrintMerchant);

        btnPrintCustomer.setTypeface(tfLight);
        btnPrintMerchant.setTypeface(tfLight);

        tvTransactionId = (TextView) findViewById(R.id.tvTransactionId);
        tvTransactionIdValue = (TextView) findViewById(R.id.tvTransactionIdValue);

        tvDate = (TextView) findViewById(R.id.tvDate);
        tvDateValue = (TextView) findViewById(R.id.tvDateValue);

        tvCardNo = (TextView) findViewById(R.id.tvCardNo);
        tvCardNoValue = (TextView) findViewById(R.id.tvCardNoValue);

        tvCustomer = (TextView) findViewById(R.id.tvCustomer);
        tvCustomerValue = (TextView) findViewById(R.id.tvCustomerValue);

        tvAmount = (TextView) findViewById(R.id.tvAmount);
        tvAmountValue = (TextView) findViewById(R.id.tvAmountValue);

        tvBillNo = (TextView) findViewById(R.id.tvBillNo);
        tvBillNoValue = (TextView) findViewById(R.id.tvBillNoValue);

        tvTransactionId.setTypeface(tf);
        tvTransactionIdValue.setTypeface(tf);
        tvDate.setTypeface(tf);
        tvDateValue.setTypeface(tf);
        tvCardNo.setTypeface(tf);
        tvCardNoValue.setTypeface(tf);
        tvCustomer.setTypeface(tf);
        tvCustomerValue.setTypeface(tf);
        tvAmount.setTypeface(tf);
        tvAmountValue.setTypeface(tf);
        tvBillNo.setTypeface(tf);
        tvBillNoValue.setTypeface(tf);

        tvTransactionIdValue.setText(transactionid);
        tvDateValue.setText(date);
        tvBillNoValue.setText(billno);
        tvAmountValue.setText(amount);
        tvCustomerValue.setText(customer);
        tvCardNoValue.setText(cardno);

        btnClose = (ImageButton) findViewById(R.id.btnClose);

        // Any value other than "1" hides both print buttons.
        if (!GlobalClass.getSettings("print").equals("1")) {
            btnPrintCustomer.setVisibility(View.GONE);
            btnPrintMerchant.setVisibility(View.GONE);
        } else {
            btnPrintMerchant.setVisibility(View.VISIBLE);
            btnPrintCustomer.setVisibility(View.VISIBLE);
        }

        // Tints the close icon red by multiplying the drawable's colours.
        btnClose.getDrawable().setColorFilter(ContextCompat.getColor(TransactionCompleted.this, R.color.Red), PorterDuff.Mode.MULTIPLY);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing here keeps this completed screen off the back stack once the next
                // transaction starts.
                startActivity(new Intent(TransactionCompleted.this, NewTransaction.class));
                finish();
            }
        });

        btnPrintMerchant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrnReceipt prnReceipt = new PrnReceipt();

                prnReceipt.CollectionDate = date;
                prnReceipt.BillNo = billno;
                prnReceipt.Amount = amount;
                prnReceipt.MerchantName = GlobalClass.getMerchantName();
                // Masks the card number: the first two characters, then "XX - XXXX - ", then
                // everything from index 8. For example, "1234567890123456" becomes "12XX - XXXX -
                // 90123456". This requires cardno to have at least 8 characters.
                prnReceipt.CardNumber = cardno.substring(0, 2) + "XX - XXXX - " + cardno.substring(8, cardno.length());
                prnReceipt.CustName = customer;
                prnReceipt.TxnNo = transactionid;
                prnReceipt.Copy = "Merchant Copy";

                new PrintReceipt(TransactionCompleted.this, prnReceipt);
            }
        });

        btnPrintCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrnReceipt prnReceipt = new PrnReceipt();

                prnReceipt.CollectionDate = date;
                prnReceipt.BillNo = billno;
                prnReceipt.Amount = amount;
                prnReceipt.MerchantName = GlobalClass.getMerchantName();
                prnReceipt.CardNumber = cardno.substring(0, 2) + "XX - XXXX - " + cardno.substring(8, cardno.length());
                prnReceipt.CustName = customer;
                prnReceipt.TxnNo = transactionid;
                // Builds the same receipt as the merchant button. Only this label differs.
                prnReceipt.Copy = "Customer Copy";

                new PrintReceipt(TransactionCompleted.this, prnReceipt);
            }
        });
    }
}
