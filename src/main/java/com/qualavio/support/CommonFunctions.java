/*
 * Holds static helpers with no shared state: two checks on the active network, and date conversion
 * between dd-MM-yyyy and yyyy-MM-dd. The conversions go through one strict parse; input that fails
 * it comes back unchanged, so callers never get an exception.
 */
package com.qualavio.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Connectivity checks, and the date conversions between the screens' dd-MM-yyyy and the server's
 * yyyy-MM-dd.
 */
public class CommonFunctions {

    /**
     * True while the active network is connected or still connecting.
     */
    public static boolean isConnectingToInternet(Context context) {
        // No active network at all gives null, which counts as not connected.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * True only when the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Today as dd-MM-yyyy, the form the date screens split and parse.
     */
    public static String GetCurrentDateStr() {
        // A new formatter each call, since SimpleDateFormat is not thread-safe; it uses the
        // device's time zone.
        return new SimpleDateFormat("dd-MM-yyyy").format(new Date());
    }

    /**
     * dd-MM-yyyy to the server's yyyy-MM-dd: "05-03-2016" becomes "2016-03-05".
     */
    public static String GetSQLDate(String strDate) {
        return convertDate(strDate, "dd-MM-yyyy", "yyyy-MM-dd");
    }

    /**
     * The server's yyyy-MM-dd to dd-MM-yyyy: "2016-03-05" becomes "05-03-2016". A time after the
     * date is dropped.
     */
    public static String GetStrDate(String sqlDate) {
        // DateFormat.parse(String) reads from the start and ignores trailing text, so "2016-03-05
        // 10:20:00" becomes "05-03-2016".
        return convertDate(sqlDate, "yyyy-MM-dd", "dd-MM-yyyy");
    }

    /**
     * A date that does not strictly match the from pattern is returned unchanged.
     */
    private static String convertDate(String date, String fromPattern, String toPattern) {
        try {
            SimpleDateFormat from = new SimpleDateFormat(fromPattern);
            // Strict parsing rejects "31-02-2016" instead of rolling it over to 02-03-2016.
            from.setLenient(false);
            return new SimpleDateFormat(toPattern).format(from.parse(date));
        } catch (Exception e) {
            // Any parse failure returns the input untouched, so a malformed date passes through as
            // given.
            return date;
        }
    }
}
