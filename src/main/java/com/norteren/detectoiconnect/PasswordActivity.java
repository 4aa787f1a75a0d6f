/*
 * Lets the user change their password. Three fields take the current, new and confirmation
 * entries. Pressing save checks the current entry against the password stored in the
 * "preference_user" preferences and checks the new entry against its confirmation. It then posts a
 * full profile update, built from the stored preferences, to the portal's user update endpoint.
 * The response listener writes the new password back to preferences only after the server answers
 * with code "SUCCESS", then leaves the screen, and savePassword relies on onCreate having opened
 * prefs first.
 */
package com.norteren.detectoiconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.norteren.detectoiconnect.data.ApiHelper;
import com.norteren.detectoiconnect.data.JsonPostRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends BaseActivity
        implements View.OnClickListener {

    /**
     * Bound in initViews and read only when save is pressed; the response listener reads the
     * new-password field again rather than the value that was sent.
     */
    private EditText editTextCurrent, editTextPassword, editTextConfirm;
    /**
     * Opened in onCreate; savePassword reads the profile from it and the response listener writes
     * the accepted password into it.
     */
    private SharedPreferences prefs;
    private String logTag;

    /**
     * Must run after setContentView so findViewById resolves the layout's views; this activity
     * handles clicks from both buttons.
     */
    private void initViews() {
        editTextCurrent = (EditText) findViewById(R.id.editText_password_current);
        editTextPassword = (EditText) findViewById(R.id.editText_password_change);
        editTextConfirm = (EditText) findViewById(R.id.editText_password_confirm);
        findViewById(R.id.button_password_save).setOnClickListener(this);
        findViewById(R.id.button_password_cancel).setOnClickListener(this);
    }

    /**
     * Checks the entered passwords and sends the updated user profile to the server.
     */
    private void savePassword() {
        String oldPassword, newPassword, current, confirm;

        // The empty-string default means a user with no stored password passes the check only when
        // the current field is left empty.
        oldPassword = prefs.getString("user_password", "");
        current = editTextCurrent.getText().toString();
        newPassword = editTextPassword.getText().toString();
        confirm = editTextConfirm.getText().toString();

        // Both checks return early with a toast, so a request is sent only when both pass.
        if (!current.equals(oldPassword)) {
            Toast.makeText(this, getString(R.string.msg_password_wrong),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (!newPassword.equals(confirm)) {
            Toast.makeText(this, getString(R.string.msg_password_not_match),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The endpoint takes the whole profile, so every field is filled from preferences
        // alongside the new password; absent floats fall back to 75.0 for height and 10.0 for
        // weight and goal.
        Map<String, String> params = new HashMap<>();
        params.put("token", prefs.getString("user_token", ""));
        params.put("password", newPassword);
        // A stored 0 maps to "M" and any other value to "F".
        params.put("gender", prefs.getInt("user_sexual", 0) == 0 ? "M" : "F");
        params.put("birthday", prefs.getString("user_birth", ""));
        // Concatenating with "" gives Java's float text, so 75.0f is sent as "75.0".
        params.put("size", prefs.getFloat("user_height", 75.0f) + "");
        params.put("weight", prefs.getFloat("user_weight", 10.0f) + "");
        params.put("height", prefs.getFloat("user_height", 75.0f) + "");
        params.put("weightgoal", prefs.getFloat("user_goal", 10.0f) + "");
        // Body style 0 sends "false" and any other value sends "true".
        if (prefs.getInt("user_body_style", 0) == 0)
            params.put("athleteMode", "false");
        else
            params.put("athleteMode", "true");
        params.put("picture", "user_.jpg");
        Calendar calendar = Calendar.getInstance(Locale.US);
        // The pattern gives two-digit day, English short month name, four-digit year and 24-hour
        // time, taken at the moment of sending.
        params.put("inscriptionDate", (new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH)).format(calendar.getTime()));
        params.put("firstname", prefs.getString("user_name_first", ""));
        params.put("lastname", prefs.getString("user_name_last", ""));
        params.put("comments", "");
        params.put("address", "");
        params.put("premium", "true");

        Log.e(logTag, "url:" + ApiHelper.portalAddress() + "/webportal/user/update");
        // Only the keys are logged, the values hold the token and the password
        Log.e(logTag, "params:" + params.keySet().toString());

        Request<String> request = new JsonPostRequest(Request.Method.POST, ApiHelper.portalAddress() + "/webportal/user/update", params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A null response is only logged, so the screen stays open with no
                        // message.
                        if (response != null) {
                            Log.e(logTag, "result:" + response);
                            try {
                                JSONObject json = new JSONObject(response);
                                // A missing "code", or a missing "message" in the else branch,
                                // throws JSONException and ends in the sync-error toast.
                                String code = json.getString("code");
                                if (code.equals("SUCCESS")) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // commit writes synchronously and returns false on failure;
                                    // then no toast appears and the screen stays open although the
                                    // server already accepted the new password.
                                    if (editor.putString("user_password", editTextPassword.getText().toString()).commit()) {
                                        Toast.makeText(PasswordActivity.this, getString(R.string.password_saved_msg),
                                                Toast.LENGTH_SHORT).show();
                                        onBackPressed();
                                    }
                                } else {
                                    String message = json.getString("message");
                                    Toast.makeText(PasswordActivity.this, message,
                                            Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                Log.e(logTag, "JSONException:" + e.getMessage());
                                Toast.makeText(PasswordActivity.this, getString(R.string.msg_sync_error),
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Log.e(logTag, "JsonObjectRequest return null");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, "VolleyError:" + error.getMessage());
                Toast.makeText(PasswordActivity.this, getString(R.string.msg_sync_error),
                        Toast.LENGTH_LONG).show();
            }
        });

// Access the RequestQueue through your singleton class.
        request.setTag("pwd_update");
        // The request is tagged "pwd_update" so Volley can find it by that tag in the shared
        // queue.
        ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    @Override
    public void onClick(View view) {
        // Clicks from any other view fall through the switch and do nothing.
        switch (view.getId()) {
            case R.id.button_password_cancel:
                onBackPressed();
                break;
            case R.id.button_password_save:
                savePassword();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any request is sent, so every log line from the callbacks carries the class
        // name.
        logTag = PasswordActivity.class.getSimpleName();
        prefs = getSharedPreferences("preference_user", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_password);
        initViews();
    }
}
