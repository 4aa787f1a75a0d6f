/*
 * Lets a signed-in user edit a stored profile, reusing the inherited registration form. The form
 * is filled from shared preferences and checked when the user saves. It is then posted to the
 * portal's user update endpoint, and only an answer whose code is SUCCESS writes the new values
 * back to preferences. If a cropped picture exists, it is written to storage on a background task
 * before the screen closes; otherwise the screen closes at once. The update request carries the
 * tag "update", so onStop can cancel it.
 */
package com.norteren.detectoiconnect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.norteren.detectoiconnect.data.ApiHelper;
import com.norteren.detectoiconnect.data.JsonPostRequest;

import java.io.File;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends RegisterActivity2 {

    private String logTag;

    /**
     * Checks the fields in a fixed order and stops at the first problem with one toast naming that
     * field; saveProfile runs only when every check passes. The last name is measured in bytes of
     * the default charset, which is UTF-8 on Android, so "Müller" counts 7. The length test comes
     * before the empty test.
     */
    private View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (firstNameEdit.getText().toString().equals("")) {
                Toast.makeText(AccountActivity.this, getString(R.string.register_name_first) + getString(R.string.msg_empty), Toast.LENGTH_SHORT).show();
            } else if (lastNameEdit.getText().toString().getBytes().length > (14)) {
                Toast.makeText(AccountActivity.this, getString(R.string.register_name_last) + getString(R.string.msg_name_too_long), Toast.LENGTH_SHORT).show();
            } else if(lastNameEdit.getText().toString().equals("")) {
                Toast.makeText(AccountActivity.this, getString(R.string.register_name_last) + getString(R.string.msg_empty), Toast.LENGTH_SHORT).show();
            }else if (mailEdit.getText().toString().equals("")) {
                Toast.makeText(AccountActivity.this, getString(R.string.register_mail) + getString(R.string.msg_empty), Toast.LENGTH_SHORT).show();
            }else if (heightEdit.getText().toString().equals("")) {
                Toast.makeText(AccountActivity.this, getString(R.string.register_height) + getString(R.string.msg_empty), Toast.LENGTH_SHORT).show();
            } else if (weightEdit.getText().toString().equals("")) {
                Toast.makeText(AccountActivity.this, getString(R.string.register_weight) + getString(R.string.msg_empty), Toast.LENGTH_SHORT).show();
            } else if (goalEdit.getText().toString().equals("")) {
                Toast.makeText(AccountActivity.this, getString(R.string.register_goal) + getString(R.string.msg_empty), Toast.LENGTH_SHORT).show();
            } else {
                saveProfile();
            }
        }
    };

    /**
     * Turns the inherited registration form into an edit form. It retitles the top bar and the
     * save button, disables the e-mail field so it is shown but can't be changed, and hides both
     * password rows. It also tints the background of the birthday, height and weight fields with
     * the basic color.
     */
    private void bindViews(){
        ((TextView)findViewById(R.id.textView_topbar_title)).setText(getString(R.string.title_activity_account));
        okButton.setText(getString(R.string.add_data_save));

        mailEdit.setEnabled(false);

        findViewById(R.id.relativeLayout_register_password).setVisibility(View.GONE);
        findViewById(R.id.relativeLayout_register_password_confirm).setVisibility(View.GONE);

        birthdayEdit.getBackground().setColorFilter(getResources().getColor(R.color.basic),PorterDuff.Mode.SRC_IN);
        heightEdit.getBackground().setColorFilter(getResources().getColor(R.color.basic),PorterDuff.Mode.SRC_IN);
        heightFtEdit.getBackground().setColorFilter(getResources().getColor(R.color.basic),PorterDuff.Mode.SRC_IN);
        weightEdit.getBackground().setColorFilter(getResources().getColor(R.color.basic),PorterDuff.Mode.SRC_IN);
        goalEdit.getBackground().setColorFilter(getResources().getColor(R.color.basic),PorterDuff.Mode.SRC_IN);
    }

    /**
     * Fills the form from preferences, with empty strings for missing keys. The picture is read
     * from external storage as user_<id>.jpg, scaled to 300 by 300 pixels and given a corner
     * radius of 150, half the side, so it draws as a circle. If the file doesn't exist, the
     * picture is left as it was. A gender of 0 selects male and any other value female. A
     * bodyStyle of 1 selects athlete and any other value normal.
     */
    private void showStoredProfile(){
        Log.e(logTag, "member id:"+preferences.getString("user_id",""));
        firstNameEdit.setText(preferences.getString("user_name_first",""));
        lastNameEdit.setText(preferences.getString("user_name_last",""));
        mailEdit.setText(preferences.getString("user_email",""));
        File imgFile = new  File(Environment.getExternalStorageDirectory() + File.separator +"user_"+preferences.getString("user_id","")+".jpg");
        if(imgFile.exists()){
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),bmOptions);
            bitmap = Bitmap.createScaledBitmap(bitmap, 300, 300, false);
            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(),bitmap);
            roundedBitmapDrawable.setCornerRadius(300/2.0f);
            roundedBitmapDrawable.setAntiAlias(true);
            picture.setImageDrawable(roundedBitmapDrawable);
        }
        if (gender == 0) {
            maleButton.setSelected(true);
            femaleButton.setSelected(false);
        }  else {
            maleButton.setSelected(false);
            femaleButton.setSelected(true);
        }
        if (bodyStyle == 1) {
            normalButton.setSelected(false);
            athleteButton.setSelected(true);
        }  else {
            normalButton.setSelected(true);
            athleteButton.setSelected(false);
        }
        // An empty or unreadable stored birth date throws ParseException, and the birthday falls
        // back to today. Either way the field always shows a date.
        birthday = Calendar.getInstance();
        try {
            birthday.setTime(MyApplication.dateFormatDayMonthYear.parse(preferences.getString("user_birth","")));
        } catch (ParseException e) {
            birthday = Calendar.getInstance();
        }
        birthdayEdit.setText(MyApplication.dateFormatMonthDayYear.format(birthday.getTime()));
    }

    /**
     * The unit choices are committed before the request is sent, so they are kept even if the
     * upload fails. The profile values are stored only after the server reports success. The body
     * carries the token and password from preferences, gender as "M" for 0 and "F" otherwise, the
     * birthday as day-month-year, and the current time as inscriptionDate. Height goes under both
     * size and height.
     */
    private void saveProfile(){
        preferences.edit().putInt("unit_height", heightUnit).
                putInt("unit_weight", weightUnit).commit();

        Map<String, String> params = new HashMap<>();
        params.put("token", preferences.getString("user_token",""));
        params.put("password",preferences.getString("user_password",""));
        params.put("gender", gender == 0 ? "M":"F");
        params.put("birthday",MyApplication.dateFormatDayMonthYear.format((birthday).getTime()));
        params.put("size", "" + height);
        params.put("weight", "" + weight);
        params.put("height", "" + height);
        params.put("weightgoal","" + goalWeight);
        // A bodyStyle of 0 sends "false", and any other value, such as 1, sends "true". This
        // matches how showStoredProfile treats 1 as athlete.
        if(bodyStyle == 0){
            params.put("athleteMode","false");
        }else{
            params.put("athleteMode","true");
        }
        params.put("picture","user_.jpg");
        Calendar cal = Calendar.getInstance(Locale.US);
        params.put("inscriptionDate",MyApplication.dateTimeFormatDayMonthYear.format((cal).getTime()));
        params.put("firstname", firstNameEdit.getText().toString());
        params.put("lastname", lastNameEdit.getText().toString());
        params.put("comments", "");
        params.put("address","");
        params.put("premium","true");
        Log.e(logTag, "url:"+ApiHelper.portalAddress()+"/webportal/user/update");
        // only the keys are logged, the values include the token and password
        Log.e(logTag, "params:"+params.keySet().toString());
        // The body is parsed as JSON. A code other than SUCCESS shows the server's message field.
        // A body missing code or message lands in the JSONException branch, which shows the
        // generic sync error toast.
        JsonPostRequest request = new JsonPostRequest(Request.Method.POST, ApiHelper.portalAddress() + "/webportal/user/update", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                if (result != null){
                    Log.e(logTag,"result:"+result);
                    try {
                        JSONObject root = new JSONObject(result);
                        if(root.getString("code").equals("SUCCESS")){
                            // commit writes at once and returns whether the write succeeded. The
                            // screen moves on only when it returns true; if the write fails, the
                            // form stays open and no message is shown.
                            boolean succeed = preferences.edit().putString("user_name_first", firstNameEdit.getText().toString()).
                                    putString("user_name_last", lastNameEdit.getText().toString()).
                                    putInt("user_sexual", gender).
                                    putInt("user_body_style", bodyStyle).
                                    putString("user_birth", MyApplication.dateFormatDayMonthYear.format(birthday.getTime())).
                                    putFloat("user_height", height).
                                    putFloat("user_weight", weight).
                                    putFloat("user_goal", goalWeight).
                                    commit();
                            if(succeed){
                                // With a cropped picture, the file write runs off the main thread
                                // and the screen closes from onPostExecute. Without one, it closes
                                // straight away.
                                if(croppedBitmap!=null){
                                    new SyncUserTask().execute();
                                }else{
                                    onBackPressed();
                                }
                            }
                        }else{
                            Toast.makeText(AccountActivity.this, root.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Log.e(logTag, "JSONException:" + e.getMessage());
                        Toast.makeText(AccountActivity.this, getString(R.string.msg_sync_error), Toast.LENGTH_LONG).show();
                    }
                }else{
                    Log.e(logTag,"JsonObjectRequest return null");
                }
            }
        }, new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(logTag,"VolleyError:"+volleyError.getMessage());
                Toast.makeText(AccountActivity.this, getString(R.string.msg_sync_error), Toast.LENGTH_LONG).show();
            }
        });
        // This tag must match the one cancelled in onStop, or the request outlives the screen.
        request.setTag("update");
        ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Saves croppedBitmap with the inherited saveBitmapToFile, named by the stored user id.
     * onPostExecute then goes back on the main thread. The String result is always null and isn't
     * used.
     */
    private class SyncUserTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... strings) {
            saveBitmapToFile(croppedBitmap, preferences.getString("user_id",""));
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            onBackPressed();
        }

    }

    /**
     * logTag is set before bindViews and showStoredProfile, which log with it. The save listener
     * is attached last, after the form is filled, and replaces any listener okButton already had.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logTag = AccountActivity.class.getSimpleName();
        bindViews();
        showStoredProfile();
        okButton.setOnClickListener(saveListener);
    }

    /**
     * Cancelling by tag tells Volley not to deliver a response for a pending update request. That
     * keeps toasts and preference writes from running after the activity has stopped.
     */
    @Override
    protected void onStop() {
        if (ApiHelper.getInstance(getApplicationContext()) != null) {
            ApiHelper.getInstance(getApplicationContext()).getRequestQueue().cancelAll("update");
        }
        super.onStop();
    }
}
