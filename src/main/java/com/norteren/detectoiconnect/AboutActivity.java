/*
 * Shows an about screen with three underlined, tappable device names and an underlined privacy
 * policy button. The activity itself is the one click listener for all four views, and every click
 * opens a web page through a view intent.
 */
package com.norteren.detectoiconnect;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    Button privacyPolicyButton;

    /**
     * Takes entries 0, 1 and 2 of the scale_name array, so that array needs at least three items
     * or this throws at start. The underline flag is ORed into the existing paint flags so any
     * other text flags stay set. The listeners go on the surrounding layouts, not on the labels,
     * so a tap anywhere in a row counts.
     */
    private void initViews(){
        TextView device1Text = (TextView)findViewById(R.id.textView_about_device1);
        device1Text.setText(getResources().getStringArray(R.array.scale_name)[0]);
        device1Text.setPaintFlags(device1Text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        TextView device2Text = (TextView)findViewById(R.id.textView_about_device2);
        device2Text.setText(getResources().getStringArray(R.array.scale_name)[1]);
        device2Text.setPaintFlags(device2Text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        TextView device3Text = (TextView)findViewById(R.id.textView_about_device3);
        device3Text.setText(getResources().getStringArray(R.array.scale_name)[2]);
        device3Text.setPaintFlags(device3Text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        privacyPolicyButton = (Button)findViewById(R.id.button_about_privacy_policy);
        privacyPolicyButton.setPaintFlags(privacyPolicyButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicyButton.setOnClickListener(this);

        findViewById(R.id.linearLayout_about_device1).setOnClickListener(this);
        findViewById(R.id.linearLayout_about_device2).setOnClickListener(this);
        findViewById(R.id.linearLayout_about_device3).setOnClickListener(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
    }

    /**
     * The switch only picks the intent's data. startActivity runs for every click that reaches
     * this method, and the system then chooses a browser for the address.
     */
    @Override
    public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        switch (view.getId()) {
            case R.id.button_about_privacy_policy:
                intent.setData(Uri.parse("http://www.vendor.example"));
                break;
            case R.id.linearLayout_about_device1:
            case R.id.linearLayout_about_device2:
            case R.id.linearLayout_about_device3:
                intent.setData(Uri.parse("http://www.vendor.example"));
                break;
        }
        startActivity(intent);
    }
}
