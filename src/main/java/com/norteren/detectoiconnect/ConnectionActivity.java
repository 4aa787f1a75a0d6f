/*
 * Shows the connection screen from its layout and looks up its connection switch, attaching no
 * listener or state to it.
 */
package com.norteren.detectoiconnect;

import android.os.Bundle;
import android.widget.Switch;

public class ConnectionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);
        final Switch mSwitch = (Switch) findViewById(R.id.switch_connection);
    }
}
