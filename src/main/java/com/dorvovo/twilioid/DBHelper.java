/*
 * Stores message records in the local SQLite table "contacts" and reads them back as lists of
 * string maps keyed by the JSON tag names. Records come in one at a time through
 * insertMessagesOnClick, or in bulk through insertContacts, which parses a JSON "result" array,
 * keeps only entries from the last 30 days and formats their dates. The phone_number field is
 * shared state: the per-number reads and deleteRowsFromDatabase filter on it, so getNumber has to
 * be called before them. Rows whose msg_id is the literal "value" are left out by some reads and
 * removed by deleteRecords.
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

public class DBHelper extends SQLiteOpenHelper {


    /**
     * The schema also has a "code" column that has no constant here; the code writes and filters
     * it by the literal name.
     */
    public static final String TABLE_NAME = "contacts";
    public static final String DATABASE_NAME = "MyDatabase";
    public static final String COLUMN_SID = "sid";
    public static final String COLUMN_MSG_SID = "msg_id";
    public static final String COLUMN_MESSAGE = "message";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NUMBER = "number";
    public static final String COLUMN_TIMESTAMP = "timestamp";

    public static final String COLUMN_DATE = "date";
    /**
     * Holds the array from the most recent insertContacts parse; each call overwrites it.
     */
    JSONArray peoples = null;
    /**
     * Starts as the empty string, so until getNumber runs the per-number queries match only rows
     * whose number is ''.
     */
    String phone_number = "";
    /**
     * The TAG_ names are the keys of the incoming JSON objects and of the returned maps. Some
     * differ from the column names: a row's message goes under "msg" and its date under
     * "date_time".
     */
    private static final String TAG_STATUS= "status";
    private static final String TAG_MESSAGE = "msg";
    private static final String TAG_RESULTS = "result";
    private static final String TAG_NUMBER = "number";
    private static final String TAG_TIMESTAMP = "timestamp";
    private static final String TAG_DATE = "date_time";
    private static final String TAG_SID = "sid";
    DBHelper dbHelper;
    DBHelper context;
    ArrayList<String> list = new ArrayList<String>();
    Conf conf = new Conf();


    /**
     * Creating the file here first does not skip onCreate. SQLiteOpenHelper still sees user
     * version 0 on the first open and runs onCreate then.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
        this.context = this;
        context.openOrCreateDatabase(DATABASE_NAME,
                Context.MODE_PRIVATE, null).close();
    }

    /**
     * Every column is text except msg_id. The UNIQUE constraint on msg_id is what lets replace()
     * overwrite an earlier row with the same id instead of adding a second one. timestamp is text,
     * so ORDER BY and comparisons on it are lexical; this matches numeric order only while all
     * values have the same number of digits.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {


        try {

            db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"(" + "code" + " text,"
                    +COLUMN_MSG_SID + " integer unique," + COLUMN_MESSAGE + " text," + COLUMN_DATE +
                    " text," + COLUMN_STATUS + " text," + COLUMN_TIMESTAMP +" text,"+ COLUMN_NUMBER + " text)");

            if (db == null) {
                Log.d("delete_history", "database not created");
            }
            else {
                Log.d("delete_history", "database is created");
            }

        }catch (Exception e) {
            Log.d("delete_history","exception in onCreate" +e.getMessage());
        }


    }

    /**
     * The version stays at 1 and this method is empty, so changes to onCreate's schema reach only
     * databases created from scratch.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Only records the number that later per-number queries and deleteRowsFromDatabase filter on;
     * nothing is read from the database.
     */
    public void getNumber(String number){
        phone_number = number;
    }

    /**
     * Writes one row with replace(). Because msg_id is unique, calling twice with msg_id "42"
     * leaves a single row holding the second message. The phone_number parameter shadows the
     * field, so the shared number is neither used nor changed. The result is the row id from
     * replace(), which is -1 when the write fails.
     */
    public Long insertMessagesOnClick( String msg_id, String message, String date, String status, String timestamp, String phone_number, String code) {
        // there are two db types.. one writable and the other readable
        ContentValues values = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();

        // Creating content values

        values.put("code",code);
        values.put(COLUMN_MSG_SID,msg_id);
        values.put(COLUMN_MESSAGE, message);
        values.put(COLUMN_DATE, date);
        values.put(COLUMN_STATUS, status);
        values.put(COLUMN_TIMESTAMP, timestamp);
        values.put(COLUMN_NUMBER, phone_number);

        Long new_row_id = null;
        try {
            new_row_id = db.replace(TABLE_NAME,null,values);
        }
        catch (SQLException e){
            Log.d("sms_check", "error as "+e.getMessage());
        }

        // Closes the helper's shared connection; the next getWritableDatabase call opens it again.
        db.close();

        return new_row_id;
    }


    /**
     * Filters on the phone_number field set by getNumber and on the given code, skips rows whose
     * msg_id is "value", and sorts by timestamp ascending. Each map carries msg, date_time,
     * status, timestamp and number. An empty match gives an empty list.
     */
    public ArrayList<HashMap<String,String>> retrieveResultForSpecificNumberWithoutDuplicate(String code) {


        ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();

        Cursor cursor1 = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE number=? AND msg_id!='"+"value"+"' AND  code =? " + " " +" ORDER BY timestamp"

                ,new String[]{String.valueOf(phone_number), String.valueOf(code)});
        if(cursor1.moveToFirst())
        {
            do{
                HashMap<String,String> hashMap = new HashMap<String, String>();
                hashMap.put(TAG_MESSAGE,cursor1.getString(cursor1.getColumnIndex(COLUMN_MESSAGE)));
                hashMap.put(TAG_DATE,cursor1.getString(cursor1.getColumnIndex(COLUMN_DATE)));

                hashMap.put(TAG_STATUS,cursor1.getString(cursor1.getColumnIndex(COLUMN_STATUS)));
                hashMap.put(TAG_TIMESTAMP,cursor1.getString(cursor1.getColumnIndex(COLUMN_TIMESTAMP)));
                hashMap.put(TAG_NUMBER,cursor1.getString(cursor1.getColumnIndex(COLUMN_NUMBER)));


                dataList.add(hashMap);
            }

            while(cursor1.moveToNext());
        }
        cursor1.close();

        sqLiteDatabase.close();

        return dataList;

    }


    /**
     * Expects {"result":[{sid,msg,status,timestamp,number},...]}. A missing key or a non-numeric
     * timestamp throws, and the outer catch ends the whole loop, so earlier entries stay stored
     * and later ones are skipped. The result is the row id of the last fresh insert, or null if
     * every entry was skipped or already present.
     */
    public Long insertContacts( String result, String date_format, String code) {
        // there are two db types.. one writable and the other readable
        ContentValues values = new ContentValues();

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // Creating content values
        JSONObject jsonObject;
        Long new_row_id = null;
        try {
            jsonObject = new JSONObject(result);
            String date;
            peoples = jsonObject.getJSONArray(TAG_RESULTS);
            Long current_date = (Long.valueOf(System.currentTimeMillis()) / 1000);
            // 30 days is 2,592,000 seconds. For example, now = 1,700,000,000 gives a cutoff of
            // 1,697,408,000, so an entry stamped 1,697,000,000 is ignored.
            current_date -= 30 * 24 * 60 * 60;
            String thirtyday_timestamp = String.valueOf(current_date);
            int timestamp_in_int = Integer.parseInt(thirtyday_timestamp);
            for (int i = 0; i < peoples.length(); i++) {
                JSONObject c = peoples.getJSONObject(i);
                String timestamp = c.getString(TAG_TIMESTAMP);
                int current_timestamp = Integer.parseInt(timestamp);
                if (timestamp_in_int <= current_timestamp) {
                    String sid = c.getString(TAG_SID);
                    String message = c.getString(TAG_MESSAGE);
                    String status = c.getString(TAG_STATUS);
                    Long UnixTimestamp = Long.parseLong(timestamp);

                    // need to format timestamp to 12 or 24 hour format
                    Calendar cal = Calendar.getInstance(Locale.getDefault());
                    cal.setTimeZone(TimeZone.getDefault());
                    cal.setTimeInMillis(UnixTimestamp * 1000);
                    // The caller's pattern is applied in the default time zone, and then every
                    // period is stripped. That leaves the "." added below for delivered messages
                    // as the only one, so it acts as a marker. For example, "Jan. 5, 3:04 p.m."
                    // becomes "Jan 5, 3:04 pm", or "Jan 5, 3:04 pm." if delivered.
                    date = DateFormat.format(date_format, cal).toString();
                    date = date.replace(".", "");


                    if (status.equals("delivered")) {
                        date += ".";
                    }

                    //getting rid of space between phone number

                    String phone_number = c.getString(TAG_NUMBER);
                    // Removing spaces, e.g. "12 34 56" to "123456", keeps stored numbers in the
                    // one form the number filters compare against.
                    phone_number = phone_number.replace(" ", "");

                    // The same ContentValues is reused for every entry; all seven keys are
                    // overwritten each time, so nothing carries over from the previous entry.
                    values.put("code", code);
                    values.put(COLUMN_MSG_SID,sid);
                    values.put(COLUMN_MESSAGE, message);
                    values.put(COLUMN_DATE, date);
                    values.put(COLUMN_STATUS, status);
                    values.put(COLUMN_TIMESTAMP, timestamp);
                    values.put(COLUMN_NUMBER, phone_number);


                    Log.d("new_query", "select the query");


                    // Either branch ends with one row per msg_id. The lookup only decides whether
                    // the write counts as new, since just the insert branch updates new_row_id.
                    Cursor cursor = sqLiteDatabase.rawQuery("SELECT message FROM  "+TABLE_NAME+"  WHERE  msg_id = ? ", new String[]{sid});

                    if (!cursor.moveToFirst()) {

                        try {
                            new_row_id =sqLiteDatabase.insert(TABLE_NAME, null, values);
                        } catch (SQLException sQE) {
                            Log.d("new_query", " error message insert as " + sQE.getMessage());
                        }

                    } else {

                        try {
                            sqLiteDatabase.replace(TABLE_NAME, null, values);
                        }
                        catch (SQLException sQE) {
                            Log.d("new_query", "error in update method as " + sQE.getMessage());
                        }
                    }


                    // Closed on each pass so that cursors do not pile up across a long array.
                    cursor.close();
                }

            }
            sqLiteDatabase.close();
        }
        catch (Exception e) {
            Log.d("table_view", "insertContacts error"+e.getMessage());
        }
        return new_row_id;
    }


    /**
     * Returns one row per number, the one with the largest timestamp, because SQLite takes bare
     * columns from the row that supplied MAX. Numbers are ordered newest first. The maps have no
     * timestamp entry, and rows whose msg_id is "value" are included.
     */
    public ArrayList<HashMap<String, String>> retrieveDataFromDatabase() {

        ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Log.v("DB ","Retrive data");
        Cursor cursor1 = sqLiteDatabase.rawQuery("SELECT msg_id,message,date,status,number,MAX(timestamp) FROM "+TABLE_NAME+"  GROUP BY number ORDER BY Max(timestamp) DESC"
                ,null);
        if(cursor1.moveToFirst())
        {
            do{
                HashMap<String,String> hashMap = new HashMap<String, String>();
                hashMap.put(TAG_MESSAGE,cursor1.getString(cursor1.getColumnIndex(COLUMN_MESSAGE)));
                hashMap.put(TAG_DATE,cursor1.getString(cursor1.getColumnIndex(COLUMN_DATE)));
                hashMap.put(TAG_STATUS,cursor1.getString(cursor1.getColumnIndex(COLUMN_STATUS)));
                hashMap.put(TAG_NUMBER,cursor1.getString(cursor1.getColumnIndex(COLUMN_NUMBER)));

                dataList.add(hashMap);
            }

            while(cursor1.moveToNext());
        }
        cursor1.close();

        sqLiteDatabase.close();

        return dataList;

    }


    /**
     * Same as retrieveDataFromDatabase, but rows whose msg_id is "value" are dropped before
     * grouping, so a number that has only such rows disappears from the list.
     */
    public ArrayList<HashMap<String, String>> retrieveDataFromDatabaseWithoutsid() {

        ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Log.v("DB ","Retrive data without Sid");
        Cursor cursor1 = sqLiteDatabase.rawQuery("SELECT msg_id,message,date,status,number,MAX(timestamp) FROM "+TABLE_NAME+" WHERE  msg_id!='"+"value"+"' GROUP BY number ORDER BY Max(timestamp) DESC"
                ,null);
        if(cursor1.moveToFirst())
        {
            do{
                HashMap<String,String> hashMap = new HashMap<String, String>();
                hashMap.put(TAG_MESSAGE,cursor1.getString(cursor1.getColumnIndex(COLUMN_MESSAGE)));
                hashMap.put(TAG_DATE,cursor1.getString(cursor1.getColumnIndex(COLUMN_DATE)));
                hashMap.put(TAG_STATUS,cursor1.getString(cursor1.getColumnIndex(COLUMN_STATUS)));
                hashMap.put(TAG_NUMBER,cursor1.getString(cursor1.getColumnIndex(COLUMN_NUMBER)));

                dataList.add(hashMap);
            }

            while(cursor1.moveToNext());
        }
        cursor1.close();

        sqLiteDatabase.close();

        return dataList;

    }


    /**
     * If any row of any number has a timestamp lexically greater than the argument, all rows for
     * the stored phone_number are deleted. The DELETE repeats once per matched row, but after the
     * first pass it finds nothing left.
     */
    public void deleteRowsFromDatabase(String timestamp){

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM "+TABLE_NAME+" WHERE timestamp>?",new String[]{String.valueOf(timestamp)});

        if (cursor.moveToFirst()){

            do {
                sqLiteDatabase.execSQL("DELETE  FROM "+TABLE_NAME+" WHERE number=?", new Object[]{String.valueOf(phone_number)});
            }
            while (cursor.moveToNext());

        }
        cursor.close();
        sqLiteDatabase.close();
    }

    /**
     * Returns every row for the stored phone_number, whatever its code or msg_id, in ascending
     * timestamp order.
     */
    public ArrayList<HashMap<String,String>> retrieveResultForSpecificNumber() {


        ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        Log.v("DBB "," DBSS");

            Cursor cursor1 = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE number=? "+" ORDER BY timestamp"

                    ,new String[]{String.valueOf(phone_number)});


            if(cursor1.moveToFirst())
            {
                do{
                    HashMap<String,String> hashMap = new HashMap<String, String>();
                    // Column 0 is code, because it is the first column in the CREATE TABLE.
                    String code = cursor1.getString(0);
                    Log.v("DATA ","DATA CODE "+code);
                    hashMap.put(TAG_MESSAGE,cursor1.getString(cursor1.getColumnIndex(COLUMN_MESSAGE)));
                    hashMap.put(TAG_DATE,cursor1.getString(cursor1.getColumnIndex(COLUMN_DATE)));
                    hashMap.put(TAG_STATUS,cursor1.getString(cursor1.getColumnIndex(COLUMN_STATUS)));
                    hashMap.put(TAG_TIMESTAMP,cursor1.getString(cursor1.getColumnIndex(COLUMN_TIMESTAMP)));
                    hashMap.put(TAG_NUMBER,cursor1.getString(cursor1.getColumnIndex(COLUMN_NUMBER)));

                    dataList.add(hashMap);
                }

                while(cursor1.moveToNext());
            }
            cursor1.close();

        sqLiteDatabase.close();

        return dataList;

    }
    /**
     * getWritableDatabase reopens the connection if needed, so the call always ends with it
     * closed.
     */
    public void closeDB() {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db.isOpen())
            db.close();
    }
    public int deleteRecords(){
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // The result is the number of rows removed, zero if none had that msg_id.
        int deletion = sqLiteDatabase.delete(TABLE_NAME,"msg_id=?",new String[]{"value"});
        sqLiteDatabase.close();
        return deletion;
    }

    /**
     * Removes every row written under the given code and returns the count. A null entry becomes
     * the string "null" through String.valueOf.
     */
    public int deleteOldTokenRecords(String entry){
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        int deletion = sqLiteDatabase.delete(TABLE_NAME,"code=?",new String[]{String.valueOf(entry)});
        sqLiteDatabase.close();
        return deletion;
    }

    /**
     * Empties the table but keeps it and its schema; an SQLException is only logged.
     */
    public void dropTable() {//function to delete all the records from tables in db
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM "+ TABLE_NAME);
            db.close();
        } catch (SQLException e) {
            Log.d("home_check_msg","execption in dropTable "+e.getMessage());
        }
    }
}
