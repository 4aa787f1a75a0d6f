/*
 * Runs the user-pairing screen on top of a bound BluetoothService. The service connection opens
 * the link to the address passed in from the scan screen, and the service's broadcasts, received
 * by gattReceiver between onResume and onPause, drive everything after that. Profile frames arrive
 * as space-separated hex byte strings and become rows in userListContainer, while ack frames
 * advance pairStep or resend the current step's command. pairStep, retryCount and gattConnected
 * are the shared state. Any failure ends in a non-cancelable dialog offering Back or Retry.
 */
package com.norteren.detectoiconnect;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Connects to the chosen scale through BluetoothService and lists the user profiles the scale
 * reports. After the user picks one, it runs three steps driven by scale acks: user selection,
 * sendMemberId and sendDateTime. Only after the third ack is the device stored and ProfileActivity
 * opened.
 */
public class PairUserActivity extends BaseActivity
{
    private LinearLayout userListContainer;
    private Button doneButton;

    private String logTag;
    private BluetoothService bluetoothService;

    private String deviceName, deviceAddress;
    private int pairStep = 0, retryCount = 0;
    private boolean gattConnected = false;

    /**
     * Once bound, the service must initialize before connect is called. If initialize fails, the
     * error is only logged and no connection starts.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            bluetoothService = (BluetoothService) ((BluetoothService.ServiceBinder) service).getService();

            if (!bluetoothService.initialize())
            {
                Log.e(logTag, "Unable to initialize Bluetooth");
            }
            else
            {
                bluetoothService.connect(deviceAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            bluetoothService = null;
        }
    };

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // After a connect, waits 1.5 s before the first ping. bluetoothService is checked
            // again because the service can disconnect in that gap, and a ping that cannot be sent
            // opens the error dialog.
            if ("com.norteren.detectoiconnect.ACTION_GATT_CONNECTED".equals(action))
            {
                gattConnected = true;

                new Handler().postDelayed(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        if ((bluetoothService != null) && (!bluetoothService.sendPing()))
                        {
                            showErrorDialog();
                        }
                    }

                }, 1500);
            }
            else if ("com.norteren.detectoiconnect.ACTION_GATT_DISCONNECTED".equals(action))
            {
                // Any disconnect shows the error dialog; Retry then reconnects, because
                // gattConnected is now false.
                gattConnected = false;

                showErrorDialog();
            }
            else if ("com.norteren.detectoiconnect.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
            {
                // no action needed
            }
            else if ("com.norteren.detectoiconnect.ACTION_GET_USER_PROFILE".equals(action))
            {
                String profileFrame = intent.getStringExtra("com.norteren.detectoiconnect.EXTRA_DATA");

                addUserView(profileFrame);
            }
            else if ("com.norteren.detectoiconnect.ACTION_SCALE_ACKNOWLEDGE".equals(action))
            {
                String result = intent.getStringExtra("com.norteren.detectoiconnect.EXTRA_DATA");

                handleAck(result);
            }
        }
    };

    /**
     * Frame tokens are hex bytes split on single spaces. Token 1 is the frame code, token 2 packs
     * the bond flag and user number, and tokens from 5 up to the last one (excluded) hold the
     * name, one character each.
     */
    private void addUserView(String dataString)
    {
        String[] dataList = dataString.split(" ");

        // Frames with code 91 are acknowledged back to the scale; the row is added either way.
        if (dataList[1].equals("91"))
        {
            if (!bluetoothService.sendAcknowledge())
            {
                showErrorDialog();
            }
        }

        // Token 2 is read as 8 bits: the second bit from the left is the bond flag and the low
        // four bits are the user number. For "C3", 11000011 gives bond flag "1" and user number
        // 0011 = 3.
        String modeToken = MyApplication.hexToBinary8(dataList[2]), bondFlag = modeToken.substring(1, 2);
        int userNumber = Integer.parseInt(modeToken.substring(4, 8), 2);

        String nameTokenAsc = "";

        // Starts at token 5 and stops before the last token, so tokens 3, 4 and the last never
        // reach the name.
        for (int index = 5; index < dataList.length - 1; index++)
        {
            nameTokenAsc += MyApplication.hexToString(dataList[index]);
        }

        LayoutInflater inflater = getLayoutInflater();
        ActionBar.LayoutParams param = new ActionBar.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        View itemLayout = inflater.inflate(R.layout.item_pair_user, userListContainer, false);

        TextView nameText = (TextView) itemLayout.findViewById(R.id.textView_item_pair_user_name);
        TextView numberText = (TextView) itemLayout.findViewById(R.id.textView_item_pair_user_no);

        numberText.setText("User" + userNumber);

        // A profile that is not bonded shows a placeholder string instead of its name.
        if (!bondFlag.equals("1"))
        {
            nameText.setText(getString(R.string.pair_user_no_bundled));
        }
        else
        {
            nameText.setText(nameTokenAsc);
        }

        // Single selection as on the scan screen: all rows are cleared before the tapped one is
        // marked.
        itemLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                for (int index = 0; index < userListContainer.getChildCount(); index++)
                {
                    userListContainer.getChildAt(index).setSelected(false);
                }

                v.setSelected(true);
            }
        });

        itemLayout.setLayoutParams(param);
        userListContainer.addView(itemLayout);
    }

    /**
     * Token 2 of the ack is "01" for success. Success at step 0 (after the user selection) sends
     * the member ID, at step 1 sends date and time, and at step 2 saves the device and opens the
     * profile screen. Any other value resends the command of the current step.
     */
    private void handleAck(String ack)
    {
        Log.e(logTag, "ack:" + ack);

        String[] ackBreakdown = ack.split(" ");

        if (ackBreakdown[2].equals("01"))
        {
            boolean commitData = true;

            switch (pairStep)
            {
            case 0:
                pairStep++;

                bluetoothService.sendMemberId();
                break;

            case 1:
                pairStep++;

                bluetoothService.sendDateTime();
                break;

            case 2:
                final SharedPreferences devicePreference = getSharedPreferences("preference_device", Activity.MODE_PRIVATE);
                SharedPreferences.Editor devicePreferenceEditor = devicePreference.edit();

                devicePreferenceEditor.putString("device_name", deviceName);
                devicePreferenceEditor.putString("device_address", deviceAddress);

                // commit writes synchronously and returns false when the write fails; the error
                // dialog is then shown instead of moving on.
                commitData = devicePreferenceEditor.commit();

                if (commitData)
                {
                    Intent goTo = new Intent(PairUserActivity.this, ProfileActivity.class);
                    goTo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(goTo);
                }
                else
                {
                    showErrorDialog();
                }

                break;
            }
        }
        else
        {
            // retryCount is only ever incremented, by every failed ack at any step and across
            // Retry presses, and is tested before the increment. So 11 resends are allowed in all,
            // and the 12th failure shows the dialog.
            if (retryCount > 10)
            {
                showErrorDialog();

                return;
            }

            switch (pairStep)
            {
            case 0:
                retryCount++;

                sendUserSelection();
                break;

            case 1:
                retryCount++;

                bluetoothService.sendMemberId();
                break;

            case 2:
                retryCount++;

                bluetoothService.sendDateTime();
                break;
            }
        }
    }

    /**
     * The number sent is the row's position plus one, not the number parsed from the frame, so the
     * two agree only when rows were added in user order. With nothing selected, a toast asks for a
     * choice and nothing is sent.
     */
    private void sendUserSelection()
    {
        int userNumber = -1;

        for (int index = 0; index < userListContainer.getChildCount(); index++)
        {
            if (userListContainer.getChildAt(index).isSelected())
            {
                userNumber = index + 1;
            }
        }

        if (userNumber != -1)
        {
            bluetoothService.sendUserProfile(userNumber);
        }
        else
        {
            Toast.makeText(PairUserActivity.this, getString(R.string.pair_process_no_selected),
                    Toast.LENGTH_SHORT).show();
        }

    }

    private void initViews()
    {
        userListContainer = (LinearLayout) findViewById(R.id.linearLayout_pair_user_container);
        doneButton = (Button) findViewById(R.id.button_pair_user_done);

        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendUserSelection();
            }
        });
    }

    /**
     * setCancelable(false) forces a choice. Back leaves the screen. Retry empties the list,
     * rewinds to step 0, reconnects only if the link dropped, and pings again, reopening this
     * dialog if the ping cannot be sent.
     */
    private void showErrorDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle(getString(R.string.title_activity_pair_user)).setMessage("There were some problems with pair user," +
                                                                                 "press BACK or RETRY to handle it.")
              .setPositiveButton("Back", new DialogInterface.OnClickListener()
              {
                  public void onClick(DialogInterface dialog, int id)
                  {
                      dialog.dismiss();

                      onBackPressed();
                  }
              })
              .setNegativeButton("Retry", new DialogInterface.OnClickListener()
              {
                  public void onClick(DialogInterface dialog, int id)
                  {
                      userListContainer.removeAllViews();
                      pairStep = 0;

                      if (!gattConnected)
                      {
                          bluetoothService.connect(deviceAddress);
                      }

                      if (!bluetoothService.sendPing())
                      {
                          showErrorDialog();
                      }
                  }
              }).setCancelable(false);

        dialog.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        logTag = PairUserActivity.class.getSimpleName();

        setContentView(R.layout.activity_pair_user);
        initViews();

        // Extras set by PairProcessActivity when Next was pressed.
        deviceName = getIntent().getStringExtra("device_name");
        deviceAddress = getIntent().getStringExtra("device_address");

        Log.e(logTag, "device:" + deviceName + "-" + deviceAddress);

        Intent gattServiceIntent = new Intent(this, BluetoothService.class);
        // The binding finishes asynchronously in onServiceConnected, which starts the connection.
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // screen is in the foreground.
        registerReceiver(gattReceiver, BluetoothService.makeGattUpdateIntentFilter());

        // If already bound, the list is rebuilt and the connection reopened, because onPause
        // closed it, and pairing starts again at step 0. Otherwise the service is bound again and
        // onServiceConnected connects.
        if (bluetoothService != null)
        {
            userListContainer.removeAllViews();
            pairStep = 0;

            final boolean result = bluetoothService.connect(deviceAddress);

            Log.e(logTag, "Connect request result=" + result);
        }
        else
        {
            Intent gattServiceIntent = new Intent(this, BluetoothService.class);
            bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (bluetoothService != null)
        {
            // Disconnects and closes the link on every pause; onResume reconnects.
            bluetoothService.disconnect();
            bluetoothService.close();
        }

        unregisterReceiver(gattReceiver);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Releases the service binding when the screen is destroyed.
        unbindService(serviceConnection);
    }
}
