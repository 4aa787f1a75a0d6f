/*
 * Stores body measurements in a local SQLite file with two tables, body and temp, and keeps body
 * in step with the web portal's weight API. Callers must call open() before any query or insert
 * and close() afterwards; the three network methods open and close the database themselves inside
 * their response handlers. uploadWeight, deleteRemoteWeight and downloadWeights post through the
 * shared ApiHelper queue and apply the server's reply to body. They then report success or failure
 * to the one OnResultListener set with setListener. downloadWeights rewrites the whole body table
 * on an AsyncTask inside a single transaction.
 */
package com.norteren.detectoiconnect.data;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.norteren.detectoiconnect.MyApplication;
import com.norteren.detectoiconnect.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeightDatabase {
    /**
     * Created by open(); close() and createTablesIfNeeded dereference it, so both need a prior
     * open().
     */
    private DatabaseHelper dbHelper;
    private Context context = null;
    /**
     * Writable handle from the most recent open(); every query, insert and delete in this class
     * goes through it.
     */
    private SQLiteDatabase database;
    private static String DB_NAME = "iconnect.db";
    /**
     * One listener shared by uploadWeight, deleteRemoteWeight and downloadWeights; when it is
     * null, their results are dropped.
     */
    private OnResultListener listener = null;
    private String TAG = WeightDatabase.class.getSimpleName();
    /**
     * Used only by downloadWeights. It is kept in a field so that a second call dismisses the
     * dialog left by the first.
     */
    private ProgressDialog progressDialog;

    public interface OnResultListener {
        void onResult(boolean result);
    }

    public WeightDatabase(Context context) {
        this.context = context;
    }

    /**
     * Each call creates a new helper and handle. The database file and its tables are created on
     * first use through DatabaseHelper.onCreate. Returns this so a caller can chain, e.g. new
     * WeightDatabase(ctx).open().
     */
    public WeightDatabase open() {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();

        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Re-runs the table creation on the open handle; both statements use IF NOT EXISTS, so
     * existing tables and rows are left as they are.
     */
    public void createTablesIfNeeded() {
        dbHelper.onCreate(database);
    }

    public void setListener(OnResultListener listener) {
        this.listener = listener;
    }

    /**
     * Version 1 of DB_NAME; onCreate creates both tables.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // rid is the primary key and holds the server's record id. date is a formatted day
            // string used for exact-day lookups and grouping, and time is epoch milliseconds used
            // for ordering and ranges.
            String table1 = "CREATE TABLE IF NOT EXISTS body(rid VARCHAR(30) primary key,bmi Float NOT NULL,weight Float NOT NULL,bodywater Float NOT NULL,bonemass Float NOT NULL,fatmass Float NOT NULL,muscle Float NOT NULL,calories Float NOT NULL,date String NOT NULL,time INTEGER NOT NULL);";
            db.execSQL(table1);

            // Same columns as body plus userId, so rows can be selected per user.
            String table2 = "CREATE TABLE IF NOT EXISTS temp(rid VARCHAR(30) primary key,userId VARCHAR(16) NOT NULL,bmi Float NOT NULL,weight Float NOT NULL,bodywater Float NOT NULL,bonemass Float NOT NULL,fatmass Float NOT NULL,muscle Float NOT NULL,calories Float NOT NULL,date String NOT NULL,time INTEGER NOT NULL);";
            db.execSQL(table2);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

    }

    public long insertTemp(String rid, String userId, float bmi, float weight, float bodywater, float bonemass, float fatmass, float muscle, float calories, String date, long time) {
        ContentValues cv = new ContentValues();
        cv.put("rid", rid);
        cv.put("userId", userId);
        cv.put("bmi", bmi);
        cv.put("weight", weight);
        cv.put("bodywater", bodywater);
        cv.put("bonemass", bonemass);
        cv.put("fatmass", fatmass);
        cv.put("muscle", muscle);
        cv.put("calories", calories);
        cv.put("date", date);
        cv.put("time", time);
        // CONFLICT_REPLACE makes a second insert with an existing rid overwrite that row instead
        // of failing; the result is the new row id, or -1 on error.
        return database.insertWithOnConflict("temp", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int deleteTemp(String id) {
        return database.delete("temp", "rid=?", new String[]{id});
    }

    public Cursor getTempByUser(String userId) {
        // Sorted by rid as stored text, not by time.
        return database.query("temp", null, "userId=?", new String[]{userId}, null, null, "rid ASC");
    }

    /**
     * Returns 0 without writing when time is later than now. SyncTask only treats -1 as failure,
     * so a skipped future-dated record does not mark a sync as failed.
     */
    public long insertBody(String rid, float bmi, float weight, float bodywater, float bonemass, float fatmass, float muscle, float calories, String date, long time) {

        Calendar now = Calendar.getInstance(Locale.US);

        // records dated in the future are not stored
        if (time > now.getTimeInMillis()) {
            return 0;
        }


        ContentValues cv = new ContentValues();
        cv.put("rid", rid);
        cv.put("bmi", bmi);
        cv.put("weight", weight);
        cv.put("bodywater", bodywater);
        cv.put("bonemass", bonemass);
        cv.put("fatmass", fatmass);
        cv.put("muscle", muscle);
        cv.put("calories", calories);
        cv.put("date", date);
        cv.put("time", time);
        // A record whose rid already exists replaces the old row, so storing the same server
        // record twice leaves one row.
        return database.insertWithOnConflict("body", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int deleteBody(String rid) {
        return database.delete("body", "rid=?", new String[]{rid});
    }

    public int deleteAllBody() {
        // The where clause "1" matches every row; passing it rather than null makes delete return
        // the number of rows removed.
        return database.delete("body", "1", null);
    }

    /**
     * Walks every body row and deletes each one whose time is later than the current clock. Each
     * delete goes through deleteBody by rid while the cursor is still open.
     */
    public void deleteFutureRecords() {
        Cursor c = getAllBody();
        Calendar now = Calendar.getInstance(Locale.US);
        long time = now.getTimeInMillis();

        try {
            while (c.moveToNext()) {
                String rid = c.getString(c.getColumnIndex("rid"));
                long itemTime = c.getLong(c.getColumnIndex("time"));
                if (itemTime > time) {
                    deleteBody(rid);
                }
            }
        } finally {
            // The finally block closes the cursor even if a column lookup throws partway through.
            c.close();
        }
    }

    public Cursor getBodyByDate(String date) {
        // date must be in the same string form that insertBody stored, because the match is exact
        // text equality.
        return database.query("body", null, "date=?", new String[]{date}, null, null, "time DESC");
    }

    public Cursor getAverageWeight(long fromTime, long toTime) {
        // BETWEEN includes both ends. Example: rows at times 100, 200 and 300 weighing 70, 72 and
        // 74 with range 100 to 200 give a single row whose weight column is 71. When no row falls
        // in the range, the average is NULL.
        return database.query("body",new String[]{"AVG(weight) AS weight"}, "time BETWEEN "+fromTime+" AND "+toTime, null, null, null, null);
    }

    public Cursor getBodyInRange(long fromTime, long toTime, String order) {

        // Grouping by date yields one row per distinct day string. order is appended after "time
        // ", so it has to be ASC or DESC.
        return database.query("body",null, "time BETWEEN "+fromTime+" AND "+toTime, null, "date", null, "time "+order);

    }

    public Cursor getAverages(long fromTime, long toTime) {

        // Only rows with bodywater above 0 count toward all five averages. Example: rows with
        // bodywater 0, 55 and 57 and fatmass 0, 20 and 22 give fatmass 21, not 14.
        return database.query("body",new String[] {"AVG(fatmass) AS fatmass","AVG(bodywater) AS bodywater","AVG(bonemass) AS bonemass","AVG(muscle) AS muscle","AVG(calories) AS calories"}, "bodywater>0 AND time BETWEEN "+fromTime+" AND "+toTime, null, null, null, null);

    }

    public Cursor getAllBody() {
        // Newest first; rid breaks ties between rows with the same time.
        return database.query("body", null, null, null, null, null, "time DESC, rid DESC");
    }

    public Cursor getLatestByDate(String date) {

        // The limit is appended to the ORDER BY text because this query overload has no separate
        // limit argument; at most one row, the latest of that day, is returned.
        return database.query("body", null, "date=?", new String[]{date}, null, null, "time DESC, rid DESC LIMIT 1");
    }

    public Cursor getLatestBody() {

        return database.query("body", null, null, null, null, null, "time DESC, rid DESC LIMIT 1");
    }

    public Cursor getLatestBefore(long time) {

        // Only rows strictly earlier than time with calories above 0 qualify; the newest of them
        // is returned.
        return database.query("body", null, "time < "+time+" AND calories > ?", new String[] {"0"}, null, null, "time DESC, rid DESC LIMIT 1");
    }

    /**
     * Posts one measurement with the user's token. The local row is written only after the server
     * answers SUCCESS, and it holds the values and id the server sends back rather than the
     * arguments. BMI is derived from the stored user height.
     */
    public void uploadWeight(final String token, final float weight, final float bodyWater, final float boneMass, final float fatMass, final float muscle, final float calories, final String date) {

        String url = ApiHelper.portalAddress() + "/webportal/api/weight/create";
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("weight", weight+"");
        params.put("bodyWater", bodyWater+"");
        params.put("boneMass", boneMass+"");
        params.put("fatMass", fatMass+"");
        params.put("muscle", muscle+"");
        params.put("calories", calories+"");
        params.put("date", date);
        Log.e(TAG, "url:" + url);
        Log.e(TAG, "params:" + params.keySet());

        Request<String> stringRequest = new JsonPostRequest(Request.Method.POST, url, params,
                new Response.Listener<String>(){

                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            Log.e(TAG, "result:" + response);

                            try {
                                JSONObject jObj = new JSONObject(response);

                                // A missing code or message field throws JSONException, which the
                                // catch below turns into a false result.
                                String code = jObj.getString("code");

                                if (code.equals("SUCCESS")) {

                                    JSONObject data = jObj.getJSONObject("data");
                                    String rid = data.getString("id");
                                    float weight = Float.valueOf(data.getString("weight"));
                                    float bodyWater = Float.valueOf(data.getString("bodyWater"));
                                    float boneMass = Float.valueOf(data.getString("boneMass"));
                                    float fatMass = Float.valueOf(data.getString("fatMass"));
                                    float muscle = Float.valueOf(data.getString("muscle"));
                                    float calories = Float.valueOf(data.getString("calories"));
                                    Calendar cal = Calendar.getInstance(Locale.US);
                                    try {
                                        // Parses the server's date-time into the calendar; if
                                        // parsing fails, the calendar keeps the current time.
                                        cal.setTime(MyApplication.dateTimeFormatDayMonthYear.parse(data.getString("date")));
                                        // Replaces the parsed millisecond field with the current
                                        // clock's milliseconds, so the stored time differs from
                                        // the parsed value by less than one second.
                                        cal.set(Calendar.MILLISECOND, Calendar.getInstance(Locale.US).get(Calendar.MILLISECOND));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    // Reads the user's height from the preference_user
                                    // preferences; 0 is passed on when none has been saved.
                                    float mHeight = context.getSharedPreferences("preference_user", Context.MODE_PRIVATE).getFloat("user_height", 0);
                                    // The handler runs after the request completes, so it opens
                                    // its own handle and closes it right after the insert.
                                    open();
                                    insertBody(rid,
                                            MyApplication.weightToBmi(mHeight, weight),
                                            weight,
                                            bodyWater,
                                            boneMass,
                                            fatMass,
                                            muscle,
                                            calories,
                                            MyApplication.dateFormatDayMonthYear.format(cal.getTime()),
                                            cal.getTime().getTime());

                                    close();

                                    if (listener != null) {
                                        listener.onResult(true);
                                    }

                                } else {
                                    if (listener != null) {
                                        listener.onResult(false);
                                    }
                                    String message = jObj.getString("message");
                                    // Shows the server's message text to the user.
                                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                }

                            } catch (JSONException e) {

                                Log.e(TAG, "JSONException:" + e.getMessage());

                                if (listener != null) {
                                    listener.onResult(false);
                                }

                            }

                        } else {
                            Log.e(TAG, "JsonObjectRequest return null");

                            if (listener != null) {
                                listener.onResult(false);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "VolleyError:" + error.getMessage());

                        if (listener != null) {
                            listener.onResult(false);
                        }
                    }
                });

        // Tagging all three request kinds "sync" lets them be cancelled together with
        // RequestQueue.cancelAll("sync").
        stringRequest.setTag("sync");
// Access the RequestQueue through your singleton class.
        ApiHelper.getInstance(context.getApplicationContext()).addToRequestQueue(stringRequest);

    }

    /**
     * The local row is deleted only after the server confirms. id must be the server record id,
     * which is the rid that upload and sync store locally.
     */
    public void deleteRemoteWeight(final String token, final String id) {

        String url = ApiHelper.portalAddress() + "/webportal/api/weight/delete";
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("id", id);
        Log.e(TAG, "url:" + url);
        Log.e(TAG, "params:" + params.keySet());

        Request<String> stringRequest = new JsonPostRequest(Request.Method.POST, url, params,
                new Response.Listener<String>(){

                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            Log.e(TAG, "result:" + response);

                            try {
                                JSONObject jObj = new JSONObject(response);

                                String code = jObj.getString("code");

                                if (code.equals("SUCCESS")) {

                                    open();
                                    deleteBody(id);
                                    close();

                                    if (listener != null) {
                                        listener.onResult(true);
                                    }

                                } else {
                                    if (listener != null) {
                                        listener.onResult(false);
                                    }
                                    String message = jObj.getString("message");
                                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                }

                            } catch (JSONException e) {

                                Log.e(TAG, "JSONException:" + e.getMessage());

                                if (listener != null) {
                                    listener.onResult(false);
                                }

                            }

                        } else {
                            Log.e(TAG, "JsonObjectRequest return null");

                            if (listener != null) {
                                listener.onResult(false);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "VolleyError:" + error.getMessage());

                        if (listener != null) {
                            listener.onResult(false);
                        }
                    }
                });

        stringRequest.setTag("sync");
// Access the RequestQueue through your singleton class.
        ApiHelper.getInstance(context.getApplicationContext()).addToRequestQueue(stringRequest);

    }

    /**
     * Replaces the local body table with the server's records. A non-cancelable progress dialog is
     * shown until the server replies or errors. On SUCCESS the parsing and database writes go to
     * SyncTask, off the main thread, and the listener is called from there.
     */
    public void downloadWeights(final String token) {

        // Dismisses any dialog left by an earlier call before a new one is created.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.login_sync_data));
        progressDialog.setCancelable(false);
        progressDialog.show();


        String url = ApiHelper.portalAddress() + "/webportal/api/weight/read";
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        Log.e(TAG, "url:" + url);
        Log.e(TAG, "params:" + params.keySet());

        Request<String> stringRequest = new JsonPostRequest(Request.Method.POST, url, params,
                new Response.Listener<String>(){

                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            Log.e(TAG, "result:" + response);

                            try {
                                JSONObject jObj = new JSONObject(response);

                                String code = jObj.getString("code");

                                if (code.equals("SUCCESS")) {

                                    //download weights
                                    new SyncTask().execute(jObj);

                                } else {
                                    if (listener != null) {
                                        listener.onResult(false);
                                    }
                                    String message = jObj.getString("message");
                                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                }

                            } catch (JSONException e) {

                                Log.e(TAG, "JSONException:" + e.getMessage());

                                if (listener != null) {
                                    listener.onResult(false);
                                }

                            }

                        } else {
                            Log.e(TAG, "JsonObjectRequest return null");

                            if (listener != null) {
                                listener.onResult(false);
                            }
                        }
                        // Runs on every response path, including just after SyncTask starts. The
                        // dialog therefore closes before the local rewrite has finished.
                        progressDialog.dismiss();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "VolleyError:" + error.getMessage());

                        if (listener != null) {
                            listener.onResult(false);
                        }
                        progressDialog.dismiss();
                    }
                });

        stringRequest.setTag("sync");
// Access the RequestQueue through your singleton class.
        ApiHelper.getInstance(context.getApplicationContext()).addToRequestQueue(stringRequest);

    }

    /**
     * Runs on a background thread and rewrites body from the server's data array inside one
     * transaction. Its final result reaches the listener on the main thread through onPostExecute.
     */
    private class SyncTask extends AsyncTask<JSONObject, Integer, Boolean> {

        public SyncTask() {

        }

        @Override
        protected Boolean doInBackground(JSONObject... args) {

            boolean result = true;

            JSONObject jObj = args[0];

            // Opens a fresh handle on the worker thread; the finally block below closes it.
            open();
            // The old records go only with the new ones stored: a reply that fails to parse rolls
            // the delete back.
            database.beginTransaction();
            deleteAllBody();

            try {
                JSONArray array = jObj.getJSONArray("data");

                // An empty array still reaches the commit, so body ends up empty.
                if (array.length() > 0) {

                    float mHeight = context.getSharedPreferences("preference_user", Context.MODE_PRIVATE).getFloat("user_height", 0);

                    Log.e(TAG, "sync total:"+array.length());

                    int count = 0;

                    for (int i=0; i<array.length(); i++) {

                        JSONObject item = array.getJSONObject(i);

                        String rid = item.getString("id");
                        float weight = Float.valueOf(item.getString("weight"));
                        float bodyWater = Float.valueOf(item.getString("bodyWater"));
                        float boneMass = Float.valueOf(item.getString("boneMass"));
                        float fatMass = Float.valueOf(item.getString("fatMass"));
                        float muscle = Float.valueOf(item.getString("muscle"));
                        float calories = Float.valueOf(item.getString("calories"));
                        Calendar cal = Calendar.getInstance(Locale.US);
                        // When the date cannot be parsed, the calendar keeps the current time, and
                        // the record is stored as of now.
                        try {
                            cal.setTime(MyApplication.dateTimeFormatDayMonthYear.parse(item.getString("date")));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        long rowId = insertBody(rid,
                                MyApplication.weightToBmi(mHeight, weight),
                                weight,
                                bodyWater,
                                boneMass,
                                fatMass,
                                muscle,
                                calories,
                                MyApplication.dateFormatDayMonthYear.format(cal.getTime()),
                                cal.getTime().getTime());

                        // Only an insert error returns -1; a skipped future-dated record returns
                        // 0. A failed row marks the result false but does not stop the commit, so
                        // the other rows are kept.
                        if (rowId == -1) {
                            result = false;
                        }

                        count += 1;
                    }

                    Log.e(TAG, "sync complete:"+count);

                } else {
                    Log.e(TAG, "no sync data");

                }

                // Reached only when every item parsed, so the delete and all inserts commit
                // together.
                database.setTransactionSuccessful();

            } catch (JSONException | NumberFormatException e) {
                result = false;
            } finally {
                // The transaction ends before the handle is closed, and this happens on success
                // and on failure alike.
                database.endTransaction();
                close();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (listener != null) {
                listener.onResult(result);
            }

            super.onPostExecute(result);
        }

    }
}
