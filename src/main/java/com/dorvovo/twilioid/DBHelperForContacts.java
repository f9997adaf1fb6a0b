/*
 * Keeps call records in the SQLite table "contactsview" of a separate database, "MyContacts".
 * Records come in one at a time through insertContactsOnclick or in bulk from a JSON "result"
 * array in insertContacts, always through replace(), so the unique sid and timestamp columns
 * decide which older rows are displaced. Both reads return only records from the last 10 days,
 * newest first, as maps keyed by the tag names. Rows whose sid starts with "value" are excluded by
 * retrieveDataFromDatabase and removed by deleteDublicateRecords.
 */
package com.dorvovo.twilioid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBHelperForContacts extends SQLiteOpenHelper {


    public static final String TABLE_NAME = "contactsview";
    /**
     * Set to the first entry's timestamp in each insertContacts call with a non-empty array; it
     * keeps the value from the latest such call.
     */
    String time_stamp_variable = "";
    public static final String DATABASE_NAME = "MyContacts";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_NUMBER = "number";
    public static final String COLUMN_DURATION = "duration";
    private static final String COLUMN_NAME = "name";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String SID = "sid";
    /**
     * Holds the wall-clock seconds at which insertContacts stored the row, not the time of the
     * call; insertContactsOnclick leaves it null.
     */
    public  static final String COLUMN_TODAY_TIMESTAMP = "today_timestamp";

    JSONArray peoples = null;
    private static final String TAG_STATUS= "status";
    private static final String TAG_NAME = "name";
    private static final String TAG_RESULTS = "result";
    private static final String TAG_DATE = "date";
    private static final String TAG_NUMBER = "number";
    private static final String TAG_DURATION = "duration";
    private static final String TAG_TIMESTAMP = "timestamp";
    private static final String TAG_TODAY_TIMESTAMP = "today_timestamp";
    Conf conf = new Conf();


    public DBHelperForContacts(Context context) {
        super(context, DATABASE_NAME, null, 1);
        context.openOrCreateDatabase(DATABASE_NAME,
                Context.MODE_PRIVATE, null).close();
    }

    /**
     * Both sid and timestamp are UNIQUE. A replace() that matches an existing row on either column
     * deletes that row, so two records with different sids but the same timestamp end up as one
     * row holding the second record.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("+ SID +" text unique," + "code" +" text,"+ COLUMN_DATE + " text,"
                    + COLUMN_NUMBER +" text," + COLUMN_STATUS +" text,"+ COLUMN_DURATION + " text," + COLUMN_TIMESTAMP + " text unique," + COLUMN_TODAY_TIMESTAMP +
                    " text" + ")");
            if (db == null) {
                Log.d("delete_history", "database not created");
            } else {
                Log.d("delete_history", "database is created");
            }
        } catch (Exception e) {
            Log.d("final_check","exception in onCreate" +e.getMessage());
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    /**
     * When duration is null nothing is written and the result is null. Otherwise one row is
     * replaced, and the row id is returned, or -1 if the write fails.
     */
    public Long insertContactsOnclick( String number, String status, String date, String timestamp,String sid, String duration, String code) {
        // there are two db types.. one writable and the other readable
        ContentValues values = new ContentValues();
        Long new_row_id = null;
        Log.d("check_flow", "insert contacts online ");

        // Creating content values
        if (duration == null){
            Log.d("receive_string","no contacts inserted ");
        }

        else {
            Log.d("receive_string"," contacts inserted ");

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        values.put("code", code);
        values.put(COLUMN_DATE, date);
        values.put(COLUMN_NUMBER, number);
        values.put(COLUMN_STATUS, status);
        values.put(SID,sid);
        values.put(COLUMN_DURATION, duration);
        values.put(COLUMN_TIMESTAMP, timestamp);
        new_row_id = sqLiteDatabase.replace(TABLE_NAME,null,values);
        sqLiteDatabase.close();
            }

        return new_row_id;
    }


    /**
     * Expects {"result":[{number,sid,duration,timestamp,status},...]}, with no age cutoff. A
     * missing key or a non-numeric timestamp stops the loop, but rows already written stay and the
     * database is still closed. The result is the row id of the last replace(), or null for an
     * empty array.
     */
    public Long insertContacts( String result, String date_format, String code) {
        // there are two db types.. one writable and the other readable
        ContentValues values = new ContentValues();
        Long new_row_id = null;
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // Creating content values
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(result);
            String date;
            peoples = jsonObject.getJSONArray(TAG_RESULTS);
            for (int i = 0; i < peoples.length(); i++) {
                JSONObject c = peoples.getJSONObject(i);
                String number = c.getString(TAG_NUMBER);
                String sid = c.getString(SID);
                String duration = c.getString(TAG_DURATION);
                String timestamp = c.getString(TAG_TIMESTAMP);
                if (i == 0)
                {
                    time_stamp_variable = timestamp;
                }

                // Computed per entry, so entries from the same call can differ by a second.
                String today_timestamp = String.valueOf(System.currentTimeMillis()/1000);

                Long UnixTimestamp = Long.parseLong(timestamp);
                Calendar cal = Calendar.getInstance(Locale.getDefault());
                cal.setTimeZone(TimeZone.getDefault());
                cal.setTimeInMillis(UnixTimestamp * 1000);
                date = DateFormat.format(date_format, cal).toString();

                String status = c.getString(TAG_STATUS);

                // Marks unanswered incoming calls by a trailing period on the date. For example,
                // an "incoming" entry with duration "0" stored as "Jan 5, 3:04 PM" becomes "Jan 5,
                // 3:04 PM.".
                if (status.equals("incoming") && (duration.equals("NA") || duration.equals("0")))
                {
                    date += ".";
                }

                values.put("code", code);
                values.put(COLUMN_DATE, date);
                values.put(COLUMN_NUMBER, number);
                values.put(COLUMN_DURATION, duration);
                values.put(COLUMN_STATUS, status);
                values.put(COLUMN_TIMESTAMP, timestamp);
                values.put(COLUMN_TODAY_TIMESTAMP, today_timestamp);
                values.put(SID,sid);
                new_row_id = sqLiteDatabase.replace(TABLE_NAME, null, values);

            }

        }
        catch (Exception e){
            Log.d("final_check", "exception as"+e.getMessage());
        }

        sqLiteDatabase.close();

        return new_row_id;
    }


    /**
     * Returns calls from every code, including "value" sids, from the last 864,000 seconds (10
     * days). For example, now = 1,700,000,000 gives the cutoff "1699136000". The cutoff is
     * compared as text, which is correct while timestamps have equal digit counts.
     */
    public  ArrayList<HashMap<String,String>> onClickRetrieveData(){
        Log.d("check_flow", "onClickRetrieve method invoked");
        ArrayList<HashMap<String, String>> dataListOnClick = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Long current_date = (Long.valueOf(System.currentTimeMillis()) / 1000);
        int current_date_variable = Integer.parseInt(String.valueOf(current_date));
        int ten_days_timestamp = current_date_variable - (10*24* 60 * 60);

        String tendays_timestamp = String.valueOf(ten_days_timestamp);

        Cursor cursor1 = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE timestamp >= '" + tendays_timestamp
                + "' ORDER BY timestamp DESC", null);
        if (cursor1.moveToFirst()) {
            do {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put(TAG_DURATION, cursor1.getString(cursor1.getColumnIndex(COLUMN_DURATION)));
                hashMap.put(TAG_DATE, cursor1.getString(cursor1.getColumnIndex(COLUMN_DATE)));
                hashMap.put(TAG_STATUS, cursor1.getString(cursor1.getColumnIndex(COLUMN_STATUS)));
                hashMap.put(TAG_TIMESTAMP, cursor1.getString(cursor1.getColumnIndex(COLUMN_TIMESTAMP)));
                hashMap.put(TAG_NUMBER, cursor1.getString(cursor1.getColumnIndex(COLUMN_NUMBER)));
                dataListOnClick.add(hashMap);

            }

            while (cursor1.moveToNext());
        }
        cursor1.close();

        sqLiteDatabase.close();

        return dataListOnClick;

    }

    /**
     * Uses the same 10-day window as onClickRetrieveData, limited to rows with code equal to
     * entry. It drops sids beginning with "value"; LIKE ignores ASCII case, so "Value1" is dropped
     * too.
     */
    public ArrayList<HashMap<String, String>> retrieveDataFromDatabase(String entry) {

        Log.d("check_flow", "retrieve from database method invoked");

        Long current_date = (Long.valueOf(System.currentTimeMillis()) / 1000);
        int current_date_variable = Integer.parseInt(String.valueOf(current_date));
        int ten_days_timestamp = current_date_variable - (10*24* 60 * 60);

        String tendays_timestamp = String.valueOf(ten_days_timestamp);

        ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor cursor1 = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE sid NOT LIKE 'value%' " + " AND timestamp >='"+tendays_timestamp+"' "  +" AND code = ? " + "ORDER BY timestamp DESC "
                , new String[]{String.valueOf(entry)});
        if (cursor1.moveToFirst()) {
            do {
                HashMap<String, String> hashMap = new HashMap<String, String>();

                hashMap.put(TAG_DURATION, cursor1.getString(cursor1.getColumnIndex(COLUMN_DURATION)));
                hashMap.put(TAG_DATE, cursor1.getString(cursor1.getColumnIndex(COLUMN_DATE)));
                hashMap.put(TAG_STATUS, cursor1.getString(cursor1.getColumnIndex(COLUMN_STATUS)));
                hashMap.put(TAG_TIMESTAMP, cursor1.getString(cursor1.getColumnIndex(COLUMN_TIMESTAMP)));

                hashMap.put(TAG_NUMBER, cursor1.getString(cursor1.getColumnIndex(COLUMN_NUMBER)));
                dataList.add(hashMap);
            }

            while (cursor1.moveToNext());
        }
        cursor1.close();

        sqLiteDatabase.close();

        return dataList;

    }

    /**
     * Removes every row whose sid begins with "value", in any ASCII case.
     */
    public void deleteDublicateRecords(){
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.execSQL("DELETE FROM "+TABLE_NAME+" where sid like '" +"value%"+"'");
        sqLiteDatabase.close();
    }

    public void deleteOldTokenRecords(String code){
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // LIKE makes % and _ in code act as wildcards and ignores ASCII case, so "ab%" would
        // remove every code starting with "ab".
        sqLiteDatabase.execSQL("DELETE FROM "+TABLE_NAME+" where code like ?", new Object[]{String.valueOf(code)});
        sqLiteDatabase.close();
    }


    /**
     * Empties the table but keeps its schema; an SQLException is only logged.
     */
    public void dropTable() {//function to delete all the records from tables in db
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM " + TABLE_NAME);
            db.close();
        } catch (SQLException e) {
            Log.d("home_check_msg", "exception thrown dropTable DBContacts Helper calss " + e.getMessage());
        }
    }

    public void closeDB() {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db.isOpen())
            db.close();
    }

}
