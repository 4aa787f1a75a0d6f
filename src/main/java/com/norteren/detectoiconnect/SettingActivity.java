/*
 * Settings screen with a list of five text rows that each open another screen. All rows share one
 * click handler, which picks the target class by view id and starts it with a plain intent.
 */
package com.norteren.detectoiconnect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Settings screen: one entry for each screen that only settings open.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findViewById(R.id.textView_setting_account).setOnClickListener(this);
        findViewById(R.id.textView_setting_password).setOnClickListener(this);
        findViewById(R.id.textView_setting_pair).setOnClickListener(this);
        findViewById(R.id.textView_setting_connection).setOnClickListener(this);
        findViewById(R.id.textView_setting_about).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Class<?> screen;
        switch (v.getId()) {
            case R.id.textView_setting_account:
                screen = AccountActivity.class;
                break;
            case R.id.textView_setting_password:
                screen = PasswordActivity.class;
                break;
            case R.id.textView_setting_pair:
                screen = PairProcessActivity.class;
                break;
            case R.id.textView_setting_connection:
                screen = ConnectionActivity.class;
                break;
            // Any other id, which here can only be the about row, opens AboutActivity.
            default:
                screen = AboutActivity.class;
                break;
        }
        // No extras are sent and no result is awaited; each screen runs on its own.
        startActivity(new Intent(this, screen));
    }
}
