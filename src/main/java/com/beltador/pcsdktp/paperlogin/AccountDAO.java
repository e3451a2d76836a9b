/*
 * Stores this device's logged-in accounts in one SQLite table keyed by account name, through a
 * lazily built SQLiteOpenHelper tied to PCSDK's application context. Logins and migrations both
 * write through upsert, which stamps the row with the current time and changes only the columns it
 * is given, inserting a row when none matches. getAccounts reads the rows back ordered by that
 * time, newest first. updateGuestAccount moves a guest's row to the bound account inside one
 * transaction.
 */
package com.beltador.pcsdktp.paperlogin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltador.gamelib.PCSDK;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts that logged in on this device (SQLite table "account", one row per account name):
 * type (1 phone, 2 account name or e-mail, 3 guest), the password a migration handed over, and
 * the last login answer (AuthLoginResult JSON). The newest login comes first.
 */
public class AccountDAO {

    /** One stored account. */
    public static class Account {
        public String account;
        public int type;
        public String pwd;
        public String auth;
    }

    private static final String TABLE = "account";
    /**
     * helper is rebuilt when the application context changes; helperContext remembers the context
     * it was built with.
     */
    private static Helper helper;
    private static Context helperContext;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // Schema version 1; a higher version would run onUpgrade, which leaves the table as it
            // is.
            super(context, "pcsdk_account.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // account is the primary key, so there is one row per name; time holds the millisecond
            // clock of the last write and orders the list.
            db.execSQL("CREATE TABLE " + TABLE + " (account TEXT PRIMARY KEY, type INTEGER, pwd TEXT,"
                    + " auth TEXT, time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** The database of PCSDK's application. */
    private static synchronized SQLiteDatabase db() {
        Context context = PCSDK.getInstance().getApplication();
        // Runs under the class lock, so two threads cannot build two helpers; the old helper is
        // closed before PCSDK's new application gets its own.
        if (helper == null || helperContext != context) {
            if (helper != null) {
                helper.close();
            }
            helper = new Helper(context);
            helperContext = context;
        }
        return helper.getWritableDatabase();
    }

    public static boolean hasLocalAccount() {
        // Any single row is enough; try-with-resources closes the cursor.
        try (Cursor cursor = db().rawQuery("SELECT 1 FROM " + TABLE + " LIMIT 1", null)) {
            return cursor.moveToFirst();
        }
    }

    /** Newest login first. */
    public static List<Account> getAccounts() {
        List<Account> accounts = new ArrayList<>();
        // Columns are read by index in projection order: account, type, pwd, auth. An empty table
        // gives an empty list, never null.
        try (Cursor cursor = db().query(TABLE, new String[]{"account", "type", "pwd", "auth"},
                null, null, null, null, "time DESC")) {
            while (cursor.moveToNext()) {
                Account account = new Account();
                account.account = cursor.getString(0);
                account.type = cursor.getInt(1);
                account.pwd = cursor.getString(2);
                account.auth = cursor.getString(3);
                accounts.add(account);
            }
        }
        return accounts;
    }

    /** A login: stores its answer, keeping a stored password. */
    public static void updateAccount(String account, int type, String loginJson) {
        // pwd is not put, so an update keeps the stored password, and a new row gets a null pwd.
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("auth", loginJson);
        upsert(account, values);
    }

    /** A migration: stores the old credentials, keeping a stored login. */
    public static void updateAccount(String account, String pwd, int type) {
        // auth is not put, so a stored login answer survives a migration, and a new row gets a
        // null auth.
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("pwd", pwd);
        upsert(account, values);
    }

    /** A guest bound to newAccount: the guest's row becomes newAccount's. */
    public static void updateGuestAccount(String guestAccount, String newAccount, String loginJson, int type) {
        // The delete and the upsert share one transaction: if the upsert throws, endTransaction
        // runs without setTransactionSuccessful and the delete is rolled back. updateAccount
        // reaches the same database through db(), so its write joins this transaction. A null
        // guestAccount is passed to the where clause as an empty string.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.delete(TABLE, "account = ?", new String[]{guestAccount == null ? "" : guestAccount});
            updateAccount(newAccount, type, loginJson);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void upsert(String account, ContentValues values) {
        // time is set on every write, so each write moves the account to the top of getAccounts.
        values.put("time", System.currentTimeMillis());
        SQLiteDatabase db = db();
        // Updates first, and zero changed rows means the account is new, so it is inserted with
        // the key added; e.g. a name's first login inserts, and its second updates type, auth and
        // time.
        if (db.update(TABLE, values, "account = ?", new String[]{account}) == 0) {
            values.put("account", account);
            db.insert(TABLE, null, values);
        }
    }
}
