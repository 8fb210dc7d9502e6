/*
 * Sets up process-wide state once in onCreate and then hands it out through static accessors. That
 * state is a writable SQLite database built from SCHEMA, a Properties map loaded from the bundled
 * settings file, a printer Setup, and merchant values kept in the "merchant" preferences file.
 * Every static accessor relies on onCreate having run first, because instance and dbHelper are
 * assigned only there. If the settings file fails to load, the error is printed and the map stays
 * empty, so every getSettings call then yields "". Preference writes use apply, which returns
 * before the value reaches disk.
 */
package com.qualavio.support;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valleria.api.Setup;

import java.io.InputStream;
import java.util.Properties;

/**
 * The Application: keeps the signed-in merchant in SharedPreferences, the app's settings (shipped
 * as assets/settings.properties), the printer SDK's Setup and the local database.
 */
public class GlobalClass extends Application {

    /**
     * Public and mutable, and replaced by a new Setup each time onCreate runs.
     */
    public static Setup setup;

    /**
     * Assigned only in onCreate. prefs() dereferences it, so a preference call made before then
     * throws NullPointerException.
     */
    private static GlobalClass instance;
    private static SQLiteOpenHelper dbHelper;
    /**
     * Replaced in onCreate. This initial empty map only serves reads made before then, and those
     * return "".
     */
    private static Properties settings = new Properties();

    /**
     * Every table and column that DatabaseFunction reads and writes. customeraccount has no key,
     * so its "replace into" adds a row each time.
     */
    private static final String[] SCHEMA = {
            "create table merchantbalance(balance text, lastamount text)",
            "create table custmobile(cardid integer, mobid integer, mobno text)",
            "create table transactionreport(traid text, tradate text, tratime text, amount text, billno text, cardno text, canceltime text)",
            "create table bankslist(bankid integer, bankname text, bankplace text, contactno text)",
            "create table banktransactions(traid integer, cardno text, tradate text, tratime text, traamount text, trabillno text, trabalance text, tradesc text)",
            "create table customeraccount(opbal text, closebal text)",
            "create table bank(accid integer, bankname text, accountno text, bankid integer, branch text, kyc text, holder text)",
            "create table rep(repid integer, repname text, repmobile text)",
            "create table pendingtransfer(requestid integer, requesttype text, name text, number text, date text, amount text)",
            "create table fundtransferreport(requestid integer, requesttype text, name text, number text, date text, amount text, processeddate text, status text, reason text)"
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        setup = new Setup();
        // The version is fixed at 1 and onUpgrade is empty. SQLiteOpenHelper runs onCreate only
        // when the database file does not exist yet, so a change to SCHEMA never reaches a
        // database that was already created.
        dbHelper = new SQLiteOpenHelper(this, "pravasishopping.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        settings = new Properties();
        try {
            InputStream in = getAssets().open("settings.properties");
            settings.load(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static SQLiteDatabase getOpenDatabase() {
        // The first call opens the file and runs SCHEMA. The helper caches the open connection, so
        // later calls get the same database.
        return dbHelper.getWritableDatabase();
    }

    /**
     * A setting of assets/settings.properties, or "" when it is not there.
     */
    public static String getSettings(String name) {
        return settings.getProperty(name, "");
    }

    /**
     * Voice prompts play when the "audio" setting is "1".
     */
    public static boolean getAudioSettings() {
        // The comparison is exact, so "true", " 1" or a missing key all leave audio off.
        return getSettings("audio").equals("1");
    }

    private static SharedPreferences prefs() {
        return instance.getSharedPreferences("merchant", MODE_PRIVATE);
    }

    public static String getUserMobile() {
        return prefs().getString("usermobile", "");
    }

    public static void setUserMobile(String mobile) {
        prefs().edit().putString("usermobile", mobile).apply();
    }

    public static String getUserToken() {
        return prefs().getString("usertoken", "");
    }

    public static void setUserToken(String token) {
        prefs().edit().putString("usertoken", token).apply();
    }

    public static int getMerchantId() {
        // Returns 0 when no merchant id has been stored yet.
        return prefs().getInt("merchantid", 0);
    }

    public static void setMerchantId(int merchantId) {
        prefs().edit().putInt("merchantid", merchantId).apply();
    }

    public static void setBankId(int bankId) {
        prefs().edit().putInt("bankid", bankId).apply();
    }

    public static void setMerchantDCB(String dcb) {
        prefs().edit().putString("merchantdcb", dcb).apply();
    }

    public static String getMerchantName() {
        return prefs().getString("merchantname", "");
    }

    public static void setMerchantName(String name) {
        prefs().edit().putString("merchantname", name).apply();
    }
}
