/*
 * While in the foreground, binds to ConnectService and listens for its broadcasts. onResume checks
 * Bluetooth, registers the receiver with ConnectService.differentDataFilter() and binds; onPause
 * unbinds and unregisters, so each resume is matched by one pause. The connection callback stores
 * the service and the bound flag in protected fields. The receiver turns a different-member-ID
 * broadcast into a pairing prompt and a different-profile broadcast into a profile-update prompt,
 * and it turns the user-record and sync-error broadcasts into short toasts. The prompt buttons
 * call into the stored service.
 */
package com.norteren.detectoiconnect;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

public class ServiceBoundActivity extends BaseActivity {

    /**
     * Set true in onServiceConnected and false in onServiceDisconnected; service holds the
     * instance taken from the binder.
     */
    protected boolean bound = false;
    protected ConnectService service;
    // True once this screen asked the user to turn Bluetooth on.
    private boolean enableAsked = false;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ConnectService.LocalBinder, which holds only when the service
            // runs in this process.
            final ConnectService.LocalBinder binder = (ConnectService.LocalBinder) service;
            ServiceBoundActivity.this.service = binder.getService();
            ServiceBoundActivity.this.bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ServiceBoundActivity.this.bound = false;
        }
    };

    /**
     * Asks the user to turn Bluetooth on when it is off, once per screen: a refusal brings the
     * screen back to resume, which does not ask again. A device with no adapter is not asked.
     * Runs on every resume.
     */
    private void checkBluetooth() {
        BluetoothManager bm = (BluetoothManager) this.getSystemService(this.BLUETOOTH_SERVICE);

        BluetoothAdapter ba = bm.getAdapter();
        if (ba != null && !ba.isEnabled() && !enableAsked) {
            enableAsked = true;
            Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(bluetoothIntent);
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            AlertDialog.Builder alert;

            // Both buttons disconnect the device; Next also opens PairProcessActivity for pairing
            // again.
            if ("com.norteren.detectoiconnect.ACTION_DIFFERENT_MEMBER_ID".equals(action)) {
                alert = new AlertDialog.Builder(ServiceBoundActivity.this);
                alert.setTitle(ServiceBoundActivity.this.getString(R.string.app_name))
                        .setMessage(ServiceBoundActivity.this.getString(R.string.msg_pair_user))
                        .setPositiveButton(R.string.pair_process_btn_next, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ServiceBoundActivity.this.service.disconnect();
                                Intent intent = new Intent(ServiceBoundActivity.this, PairProcessActivity.class);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.pair_process_btn_skip, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ServiceBoundActivity.this.service.disconnect();
                            }
                        });
            } else if ("com.norteren.detectoiconnect.ACTION_DIFFERENT_PROFILE".equals(action)) {
                alert = new AlertDialog.Builder(ServiceBoundActivity.this);
                alert.setTitle(ServiceBoundActivity.this.getString(R.string.app_name))
                        .setMessage(ServiceBoundActivity.this.getString(R.string.msg_update_user_info))
                        .setPositiveButton(R.string.excel_export_okay, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // user_id falls back to -1 when the extra is missing; when
                                // updateProfile reports failure, the device is disconnected.
                                if (!ServiceBoundActivity.this.service.updateProfile(intent.getIntExtra("user_id", -1))) {
                                    ServiceBoundActivity.this.service.disconnect();
                                }
                            }
                        })
                        .setNegativeButton(R.string.pair_process_btn_skip, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Skip sends back the raw profile bytes carried in the device_data
                                // extra; when that write fails, the device is disconnected.
                                if (!ServiceBoundActivity.this.service.writeRawProfile(intent.getByteArrayExtra("device_data"))) {
                                    ServiceBoundActivity.this.service.disconnect();
                                }
                            }
                        });
            } else if ("com.norteren.detectoiconnect.ACTION_GET_USER_RECORD".equals(action)) {
                // The toast branches return early, so no dialog is built for them.
                Toast.makeText(ServiceBoundActivity.this, "Get user data,start sync", Toast.LENGTH_SHORT).show();
                return;
            } else if ("com.norteren.detectoiconnect.ACTION_SYNC_ERROR".equals(action)) {
                Toast.makeText(ServiceBoundActivity.this, "Sync error", Toast.LENGTH_SHORT).show();
                return;
            } else {
                // Any other action is ignored.
                return;
            }

            // Only the two prompt branches reach this point, and each of them has built alert.
            AlertDialog dialog = alert.create();
            dialog.show();
        }
    };

    @Override
    protected void onPause() {
        // Unbinds whether or not the connection was made yet, matching bindService in onResume. The
        // receiver is always unregistered, matching its registration in onResume.
        unbindService(connection);
        unregisterReceiver(receiver);

        super.onPause();
    }

    @Override
    protected void onResume() {
        checkBluetooth();

        // Registered on every resume and unregistered in onPause, so one registration is active at
        // a time.
        registerReceiver(receiver, ConnectService.differentDataFilter());

        Intent intent = new Intent(this, ConnectService.class);
        // BIND_AUTO_CREATE starts the service when needed; onServiceConnected arrives later, so
        // service stays unset until then on the first resume.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);

        super.onResume();
    }
}
