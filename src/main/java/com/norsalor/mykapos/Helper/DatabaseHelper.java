package com.norsalor.mykapos.Helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's local SQLite database. It lives at a fixed path in the app's data folder, so that
 * checkStaticDataBase can find it before any Context is at hand.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "mykapos.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * The schema. order_id and request_id are local keys; order_code and request_code hold the
     * server's ids.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE user (user_id TEXT, user_name TEXT, user_password TEXT, user_datetime TEXT, user_settings_language TEXT, user_settings_notification TEXT, user_atlantis_code TEXT, user_key TEXT, user_last_synch TEXT)",
            "CREATE TABLE faq (faq_id TEXT, faq_question_en TEXT, faq_answer_en TEXT, faq_question_el TEXT, faq_answer_el TEXT)",
            "CREATE TABLE `order` (order_id INTEGER PRIMARY KEY AUTOINCREMENT, order_code TEXT, order_no TEXT, order_text TEXT, order_note TEXT, order_status TEXT, order_last_update TEXT, order_user_en TEXT, order_user_el TEXT, order_shop_en TEXT, order_shop_el TEXT)",
            "CREATE TABLE request (request_id INTEGER PRIMARY KEY AUTOINCREMENT, request_code TEXT, request_no TEXT, request_text TEXT, request_note TEXT, request_status TEXT, request_answer TEXT, request_last_update TEXT, request_user_en TEXT, request_user_el TEXT, request_shop_en TEXT, request_shop_el TEXT)",
            "CREATE TABLE shop (shop_id TEXT, shop_name_en TEXT, shop_name_el TEXT, shop_choose TEXT, shop_category_fk TEXT, shop_user_fk TEXT)",
            "CREATE TABLE shop_user (shop_user_id TEXT, shop_user_shop_fk TEXT, shop_user_name_en TEXT, shop_user_name_el TEXT, shop_user_surname_en TEXT, shop_user_surname_el TEXT)",
            "CREATE TABLE profile (profile_id INTEGER PRIMARY KEY AUTOINCREMENT, profile_name TEXT, profile_mobile_1 TEXT, profile_mobile_2 TEXT, profile_telephone TEXT, profile_address TEXT)"
    };

    public DatabaseHelper(Context context) {
        super(context, databasePath(), null, DATABASE_VERSION);
    }

    private static String databasePath() {
        File folder = new File(Environment.getDataDirectory(), "data/com.norsalor.mykapos/databases");
        folder.mkdirs();
        return new File(folder, DATABASE_NAME).getPath();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : new String[]{"user", "faq", "`order`", "request", "shop", "shop_user", "profile"}) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /**
     * True once a login has stored the user.
     */
    public static boolean checkStaticDataBase() {
        File file = new File(databasePath());
        if (!file.exists()) {
            return false;
        }
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try {
                return DatabaseUtils.queryNumEntries(db, "user") > 0;
            } finally {
                db.close();
            }
        } catch (SQLiteException e) {
            return false;
        }
    }

    public static void deleteDataBase() {
        SQLiteDatabase.deleteDatabase(new File(databasePath()));
    }

    public void deleteAll(String table) {
        getWritableDatabase().delete(table, null, null);
    }

    public void insertItems(String table, ArrayList<String> columns, ArrayList<String> values) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < columns.size(); i++) {
            row.put(columns.get(i), values.get(i));
        }
        getWritableDatabase().insert(table, null, row);
    }

    /**
     * Sets one column of the row whose &lt;table&gt;_id equals id.
     */
    public void updateItem(String table, String column, String value, String id) {
        ContentValues row = new ContentValues();
        row.put(column, value);
        getWritableDatabase().update(table, row, table + "_id=?", new String[]{id});
    }

    /**
     * One map a row, keyed by column name or alias.
     */
    public ArrayList<HashMap<String, String>> getArrayHashRecords(String sql) {
        ArrayList<HashMap<String, String>> records = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                HashMap<String, String> record = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    record.put(cursor.getColumnName(i), cursor.getString(i));
                }
                records.add(record);
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    /**
     * The first row, or an empty map when there is none.
     */
    public HashMap<String, String> getArrayHashRecord(String sql) {
        ArrayList<HashMap<String, String>> records = getArrayHashRecords(sql);
        return records.isEmpty() ? new HashMap<String, String>() : records.get(0);
    }
}
