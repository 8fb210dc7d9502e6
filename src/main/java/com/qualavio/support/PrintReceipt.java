/*
 * Prints one receipt from a PrnReceipt on a bonded Bluetooth printer through three AsyncTasks that
 * the constructor sets off in a chain. ConnectBt stores the bonded device named ESBAB0280 in
 * mmDevice. ConnectToBT opens an RFCOMM socket to it and builds the static prnGen over its
 * streams. PrintData fills prnGen's buffer with lines shaped by the padding helpers, prints, and
 * calls closeBT. Each task starts the next from its onPostExecute, so fields written by one
 * doInBackground are read only after it has finished. The end of the flow is reported by
 * broadcasting the BROADCAST_ACTION intent.
 */
package com.qualavio.support;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.valleria.api.Printer_ESC;
import com.valleria.api.Printer_GEN;
import com.qualavio.pravasishopping.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class PrintReceipt {
    PrnReceipt prnReceipt;
    /**
     * Action of the intent broadcast when the flow ends: by closeBT after a print attempt, by the
     * error dialog's EXIT button, or when ConnectBt or ConnectToBT is cancelled.
     */
    public static String BROADCAST_ACTION = "com.qualavio.printing_completed";
    Context context;
    /**
     * Static, so one printer object is shared by every PrintReceipt instance; ConnectToBT replaces
     * it on each successful connection and PrintData prints through it.
     */
    public static Printer_GEN prnGen;
    public static Printer_ESC prnEsc;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * Counts the ConnectToBT instances created for this receipt; ConnectToBT.onPostExecute reads
     * it to allow exactly one retry.
     */
    int connectionCount;
    volatile boolean stopWorker;
    /**
     * Built in the constructor with BROADCAST_ACTION and reused for every broadcast this class
     * sends.
     */
    Intent intent = null;

    public PrintReceipt(Context mContext, PrnReceipt receipt)
    {
        prnReceipt = receipt;
        context = mContext;
        ConnectBt connectBt = new ConnectBt();
        connectBt.execute("");
        intent = new Intent();
        intent.setAction(BROADCAST_ACTION);
        // Resetting after execute still comes before any ConnectToBT exists, because the first one
        // is only created later, in ConnectBt.onPostExecute.
        connectionCount = 0;
    }

    /**
     * Shows a non-cancelable error dialog, so it stays up until EXIT is pressed, and that button
     * sends the completion broadcast. An empty title leaves the dialog untitled. Any exception
     * while building it, such as a null title, is printed and no dialog appears.
     */
    void ShowErrorMessage(String title, String message)
    {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (title.length() >0 )
            {
                builder.setTitle(title);
            }
            Drawable d = ContextCompat.getDrawable(context, R.drawable.ic_close_white_24dp);
            // With red as both multiplier and addend, the filter turns the close icon red.
            d.setColorFilter(new LightingColorFilter(Color.RED, Color.RED));
            builder.setIcon(d);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton("EXIT", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    context.sendBroadcast(intent);
                }
            });
            builder.create();
            builder.show();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Puts txt at the left and secondString at the right of a line maxChars wide by padding txt
     * with spaces. For "Amount" and "150.00" with maxChars 42, charCount is 12 and 30 spaces are
     * added, giving 42 characters. When the two strings already fill or exceed maxChars they are
     * joined unpadded, so the line can run past maxChars. An exception leaves the result "".
     */
    protected  String getAlignedText(String txt,String secondString,int maxChars)
    {
        String newString="";
        try {
            int charCount = txt.length() + secondString.length();
            System.out.println(String.valueOf(charCount));
            if(maxChars<=charCount)
            {
                newString=txt+secondString;
                return  newString;
            }
            int spaceToBeAdded=maxChars-charCount;
            System.out.println(String.valueOf(spaceToBeAdded));
            for(int i=0;i<spaceToBeAdded;i++)
            {
                txt=txt+" ";
            }
            newString=txt+secondString;
            System.out.println(newString);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return  newString;
    }
    /**
     * Centers txt by padding both sides with maxChars/2 spaces and cutting a maxChars window from
     * the middle. For "Thank You!" (10 chars) and 42: 21 spaces each side make 52, diff is
     * (52-42)/2 = 5, and substring(5, 47) leaves 16 spaces, the text and 16 spaces. When the
     * length difference is odd, integer division gives the left side the extra space. Longer text
     * is cut to its first maxChars characters, and empty text returns "".
     */
    protected  String getCenterText(String txt, int maxChars)
    {
        String apString ="";
        String newString=txt;
        try {
            int charCount = txt.length();
            if(maxChars==charCount)
            {
                return  txt;
            }
            else if(charCount>maxChars)
            {
                newString=txt.substring(0,maxChars);
                return  newString;
            }
            else if(charCount<=0)
            {
                return  "";
            }
            int spaceLevel=maxChars/2;
            for(int i=0;i<spaceLevel;i++)
            {
                apString=apString+" ";
            }
            txt = apString+txt+apString;
            int diff = txt.length() - maxChars ;
            diff = diff /2 ;
            newString=txt.substring(diff,diff+maxChars);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return  newString;
    }
    /**
     * Right-aligns txt to maxChars. Text longer than maxChars is cut to its first maxChars
     * characters, and text of exactly maxChars comes back as it is. Text of zero or one
     * characters returns "".
     */
    protected  String getEndText(String txt, int maxChars)
    {
        String apString ="";
        String newString=txt;

        try {
            int charCount = txt.length();
            if(charCount<=1)
            {
                return  "";
            }
            else if(charCount>maxChars)
            {
                newString=txt.substring(0,maxChars);
                return  newString;
            }

            // Left-pads with maxChars spaces, then keeps the last maxChars characters. For "Txn#
            // 123" (8 chars) and 42, the padded string is 50 long, diff is 8, and substring(8, 50)
            // gives 34 spaces followed by the text.
            for(int i=0;i<maxChars;i++)
            {
                apString=apString+" ";
            }
            txt = apString+txt;
            int diff = txt.length() - maxChars ;
            newString=txt.substring(diff,txt.length());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return  newString;
    }
    /**
     * Builds a rule of count '=' characters. PrintData asks for 42 to match its small-font width;
     * a zero or negative count gives "".
     */
    protected  String getLine(int count)
    {
        String newString="";
        try {
            for (int i = 0; i < count; i++) {
                newString = newString + "=";
            }
            System.out.println(newString);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return  newString;
    }

    /**
     * Closes the output stream, the input stream and the socket in that order inside one try, so a
     * failure at any step, a null field included, skips the later closes. The broadcast after the
     * try is sent regardless, which is how PrintData ends the flow after both successful and
     * failed prints.
     */
    void closeBT() throws IOException
    {
        try
       {
           stopWorker = true;
           mmOutputStream.close();
           mmInputStream.close();
           mmSocket.close();
       }
       catch (Exception ex)
       {
           ex.printStackTrace();
       }
        context.sendBroadcast(intent);

    }

    /**
     * Opens the RFCOMM connection to mmDevice and allows one retry on failure. The constructor
     * counts each attempt, so the first instance sets connectionCount to 1 and the retry sets it
     * to 2.
     */
    class ConnectToBT extends AsyncTask<String, String, String> {
        ProgressDialog pd = new ProgressDialog(context);

        public ConnectToBT()
        {
            connectionCount=connectionCount+1;
        }

        @Override
        protected String doInBackground(String... params) {
            String msg = "";
            try {
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID
                // connect() blocks until the socket connects or throws, so this work has to stay
                // in doInBackground.
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
                mmSocket.connect();
                mmOutputStream = mmSocket.getOutputStream();
                mmInputStream = mmSocket.getInputStream();

                // The library licence from the raw resource is activated before Printer_GEN is
                // built over the socket's streams. An exception from either step lands in the
                // catch and counts as a failed attempt.
                GlobalClass.setup.blActivateLibrary(context,R.raw.licence);
                prnGen = new Printer_GEN(GlobalClass.setup,mmOutputStream,mmInputStream);

                msg = "SUCCESS";
            }
            catch (Exception e)
            {
                e.printStackTrace();
                msg = "Bluetooth connection failed";
                // This attempt's socket, and its streams with it, closes before any retry.
                try {
                    if (mmSocket != null) mmSocket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            return msg;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Connecting to Printer");
            pd.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (pd.isShowing())
            {
                pd.dismiss();
            }
            // Success goes straight to printing with the prnGen just built.
            if (result.equals("SUCCESS")) {

                PrintData printData = new PrintData();
                printData.execute(0);

            }
            else
            {
               // After the first failure connectionCount is 1, so a new ConnectToBT is made. Its
               // constructor raises the count to 2, and a second failure then shows the error
               // dialog instead of retrying.
               if (connectionCount>1) {
                   ShowErrorMessage("Failed", result);
               }
                else
               {
                   System.out.println("Retrying connection");
                   ConnectToBT connectToBT=new ConnectToBT();
                   connectToBT.execute("");
               }
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
        }

        /**
         * Cancelling the connection still sends the completion broadcast, so the flow reports its
         * end.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            context.sendBroadcast(intent);
        }
    }



    /**
     * Formats and prints the receipt through prnGen, then closes the connection in onPostExecute
     * whatever the result. Large-font lines are fitted to 24 columns and small-font lines to 42;
     * the "\n" entries add blank lines.
     */
    class PrintData extends AsyncTask<Integer, Integer, Integer>
    {
        ProgressDialog pd = new ProgressDialog(context);

        @Override
        protected Integer doInBackground(Integer... params) {
            int result = 0;
            try
            {

                // Clears the print buffer first so that only this receipt's lines are sent.
                prnGen.iFlushBuf();

                prnGen.iAddData(Printer_GEN.FONT_UL_LARGE_BOLD, getCenterText("SAHAKARI CONSUMER CARD", 24));

                prnGen.iAddData(Printer_GEN.FONT_LARGE_NORMAL, "\n");

                prnGen.iAddData(Printer_GEN.FONT_SMALL_BOLD, getCenterText(prnReceipt.MerchantName, 42));
                prnGen.iAddData(Printer_GEN.FONT_LARGE_NORMAL, "\n");
                prnGen.iAddData(Printer_GEN.FONT_SMALL_BOLD, getCenterText("E * SALE", 42));

                prnGen.iAddData(Printer_GEN.FONT_LARGE_BOLD, getCenterText(prnReceipt.CardNumber, 24));

                // The transaction number and collection date are right-aligned. getEndText returns
                // "" for a value of one character or less, so such a date prints as an empty line.
                prnGen.iAddData(Printer_GEN.FONT_SMALL_BOLD, getEndText("Txn# " + prnReceipt.TxnNo, 42));
                prnGen.iAddData(Printer_GEN.FONT_SMALL_NORMAL, getEndText(prnReceipt.CollectionDate, 42));

                // Label-and-value lines: the label stays at the left and getAlignedText pushes the
                // value right to column 42.
                prnGen.iAddData(Printer_GEN.FONT_SMALL_NORMAL, getAlignedText("Bill # ", prnReceipt.BillNo, 42));
                prnGen.iAddData(Printer_GEN.FONT_SMALL_NORMAL, getAlignedText("Customer Name ", prnReceipt.CustName, 42));

                prnGen.iAddData(Printer_GEN.FONT_SMALL_BOLD, getAlignedText("Amount", prnReceipt.Amount, 42));
                prnGen.iAddData(Printer_GEN.FONT_LARGE_NORMAL, "\n");

                prnGen.iAddData(Printer_GEN.FONT_SMALL_BOLD, "SIGN ...................................");

                prnGen.iAddData(Printer_GEN.FONT_SMALL_BOLD, getCenterText(prnReceipt.CustName, 42));
                prnGen.iAddData(Printer_GEN.FONT_LARGE_NORMAL, "\n");
                prnGen.iAddData(Printer_GEN.FONT_SMALL_NORMAL, getCenterText(prnReceipt.Copy, 42));
                prnGen.iAddData(Printer_GEN.FONT_SMALL_NORMAL, getCenterText("Thank You!", 42));
                prnGen.iAddData(Printer_GEN.FONT_SMALL_NORMAL, getLine(42));
                prnGen.iAddData(Printer_GEN.FONT_UL_LARGE_BOLD, "\n");

                // A result other than SUCCESS is a print failure, which onPostExecute shows with
                // its code before it closes the connection either way.
                result = prnGen.iStartPrinting(1);

                System.out.println(String.valueOf(result));
            }
            catch (Exception ex)
            {
                 ex.printStackTrace();
                 // An exception while building or printing is reported as Printer_GEN.FAILURE, so
                 // it reaches the same failure dialog as a printer code.
                 result = Printer_GEN.FAILURE;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Printing...");
            pd.show();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (pd.isShowing())
            {
                pd.dismiss();
            }
            // The dialog does not block, so closeBT below runs as soon as it is shown and sends
            // the completion broadcast while the dialog is still open.
            if (result != Printer_GEN.SUCCESS) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Printing Failed");
                builder.setMessage("Error code :" + String.valueOf(result));
                builder.setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create();
                builder.show();
            }
            try
            {
               closeBT();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled(Integer integer) {
            super.onCancelled(integer);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Finds the printer among the bonded devices and hands off to ConnectToBT; a non-SUCCESS
     * message ends the flow with the error dialog.
     */
    class ConnectBt extends AsyncTask<String, String, String> {
        ProgressDialog pd = new ProgressDialog(context);
        @Override
        protected String doInBackground(String... params) {
            String msg = "";
            try {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter == null) {
                    msg = "No bluetooth adapter available";
                    return msg;
                }

                // The enable request starts an activity but does not wait for the user's answer.
                // The search below runs at once and may find no bonded devices while Bluetooth is
                // still off.
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    context.startActivity(enableBluetooth);
                }

                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                if (pairedDevices.size() > 0) {

                    for (BluetoothDevice device : pairedDevices) {
                        // Putting the constant first means a device with a null name is simply
                        // skipped; the first exact match wins.
                        if ("ESBAB0280".equals(device.getName())) {
                            mmDevice = device;
                            msg = "SUCCESS";
                            break;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                msg = "Error While Finding Bluetooth devices";
            }

            // When no bonded device matches, msg is still empty, and onPostExecute shows the error
            // dialog with a blank message.
            return msg;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Connecting to Bluetooth..");
            pd.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (pd.isShowing())
            {
                pd.dismiss();
            }
            if (result.equals("SUCCESS")) {
                ConnectToBT connectToBT=new ConnectToBT();
                connectToBT.execute("");
            }
            else
            {
                ShowErrorMessage("Failed", result);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            context.sendBroadcast(intent);
        }
    }


}
