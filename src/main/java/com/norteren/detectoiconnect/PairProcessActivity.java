/*
 * Waits up to ten seconds for a Bluetooth LE scale to appear, shows each recognised scale as a
 * selectable tile, and hands the chosen one's name and address to PairUserActivity; Skip goes
 * straight to ProfileActivity. The scan result list foundDevices and the child views of
 * deviceContainer are filled together, so index i of one matches index i of the other, and onClick
 * relies on that to read the selected device. A Handler posts stopScanTask as the scan timeout.
 * When no scale is found, the Next button turns into a Scan button that starts the whole cycle
 * again.
 */
package com.norteren.detectoiconnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class PairProcessActivity extends BaseActivity implements View.OnClickListener
{
    private ImageView progressImage;
    private RelativeLayout progressLayout;
    private Animation rotateAnimation;
    private Button skipButton, nextButton;
    private LinearLayout deviceContainer;

    private String logTag;
    private BluetoothAdapter bluetoothAdapter;
    private Handler handler;
    private ArrayList<BluetoothDevice> foundDevices;
    // True from asking the user to turn Bluetooth on until they accept, so a resume does not ask again.
    private boolean enableAsked;

    /**
     * Timeout task posted by setScanning. It stops the scan and returns the screen to its idle
     * state, relabelling the Next button as Scan when nothing matched, so a press starts a new
     * scan.
     */
    Runnable stopScanTask = new Runnable()
    {
        @Override
        public void run()
        {
            bluetoothAdapter.stopLeScan(leScanCallback);

            if (foundDevices.size() == 0)
            {
                Toast.makeText(PairProcessActivity.this, getString(R.string.pair_process_no_device),
                        Toast.LENGTH_SHORT).show();

                nextButton.setText(getString(R.string.pair_process_scan));
            }

            skipButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            progressImage.clearAnimation();
            progressLayout.setVisibility(View.GONE);

            handler.removeCallbacks(this);
        }
    };

    private void setScanning(boolean enable)
    {
        if (enable)
        {
            // A scan still running (onCreate's, when onResume starts one) is stopped first, so its
            // timeout is cancelled and only the latest scan's timeout runs. A new Handler is made on
            // each start, bound to the calling thread's looper.
            setScanning(false);
            handler = new Handler();
            // 10000 ms is the ten-second scan window.
            handler.postDelayed(stopScanTask, 10000);

            bluetoothAdapter.startLeScan(leScanCallback);
        }
        else
        {
            if (handler != null)
            {
                handler.removeCallbacks(stopScanTask);
            }

            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * onLeScan can be called off the main thread, so all list and view work is posted to the UI
     * thread, and foundDevices and deviceContainer are only touched there.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Only devices whose advertised name contains "LAVA" qualify. Devices already
                    // in the list are skipped, since a scan can report the same scale many times.
                    if (device.getName() != null &&
                        device.getName().contains("LAVA") &&
                        !foundDevices.contains(device))
                    {
                        // Both arrays are indexed by deviceType 0 to 2, so scale_name must hold at
                        // least three entries, in the same 302, 303, 304 order as the images.
                        int[] scaleImgID =
                                {R.drawable.member_pic_weightscale_d302, R.drawable.member_pic_weightscale_d303,
                                 R.drawable.member_pic_weightscale_d304};

                        String[] scaleName = getResources().getStringArray(R.array.scale_name);

                        // Width 0 with weight 1 makes every tile share the row width equally.
                        LinearLayout.LayoutParams param =
                                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

                        int deviceType;

                        // Checked in order, so a name containing both "302" and "303" counts as
                        // 302. Names with none of the three get -1 and are not added.
                        if (device.getName().contains("302"))
                        {
                            deviceType = 0;
                        }
                        else if (device.getName().contains("303"))
                        {
                            deviceType = 1;
                        }
                        else if (device.getName().contains("304"))
                        {
                            deviceType = 2;
                        }
                        else
                        {
                            deviceType = -1;
                        }

                        if (deviceType != -1)
                        {
                            // The device is added to the list before its view, which keeps the two
                            // index-aligned.
                            foundDevices.add(device);

                            RelativeLayout itemLayout =
                                    (RelativeLayout) getLayoutInflater().inflate(R.layout.item_scale, deviceContainer,
                                            false);

                            ImageView scaleImage =
                                    (ImageView) itemLayout.findViewById(R.id.imageView_item_scale);
                            TextView scaleNameText =
                                    (TextView) itemLayout.findViewById(R.id.textView_item_scale);

                            scaleImage.setImageResource(scaleImgID[deviceType]);
                            scaleNameText.setText(scaleName[deviceType]);

                            itemLayout.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    clearSelection();

                                    v.setSelected(true);
                                }
                            });

                            itemLayout.setLayoutParams(param);
                            deviceContainer.addView(itemLayout);

                            // The first tile found is preselected, so Next works without a tap.
                            if (deviceContainer.getChildCount() == 1)
                            {
                                deviceContainer.getChildAt(0).setSelected(true);
                            }

                            nextButton.setText(getString(R.string.pair_process_btn_next));
                            skipButton.setVisibility(View.VISIBLE);
                            nextButton.setVisibility(View.VISIBLE);
                            progressImage.clearAnimation();
                            progressLayout.setVisibility(View.GONE);

                            // Once a scale appears, the timeout is cancelled and the spinner
                            // hidden. The LE scan itself keeps running and can add more tiles
                            // until onPause or Next calls setScanning(false).
                            handler.removeCallbacks(stopScanTask);
                        }
                    }
                }
            });
        }
    };

    /**
     * Keeps at most one tile selected; the tile click handler clears all tiles before marking the
     * tapped one.
     */
    private void clearSelection()
    {
        for (int index = 0; index < deviceContainer.getChildCount(); index++)
        {
            deviceContainer.getChildAt(index).setSelected(false);
        }

    }

    /**
     * Either asks the system to turn Bluetooth on, with request code 1 matched in
     * onActivityResult, or starts a fresh scan. foundDevices is replaced by a new empty list only
     * when scanning starts, so it stays null until Bluetooth has been on once.
     */
    private void startBluetooth()
    {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
        {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
            enableAsked = true;

            return;
        }

        foundDevices = new ArrayList<>();
        setScanning(true);
    }

    private void initViews()
    {
        progressLayout = (RelativeLayout) findViewById(R.id.relativeLayout_pair_process_progress);
        progressImage = (ImageView) findViewById(R.id.imageView_pair_process_progress);

        // The spinner starts at once because onCreate scans straight away.
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_center);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        progressImage.startAnimation(rotateAnimation);

        skipButton = (Button) findViewById(R.id.button_pair_process_skip);
        nextButton = (Button) findViewById(R.id.button_pair_process_next);
        deviceContainer = (LinearLayout) findViewById(R.id.linearLayout_pair_process_device_finding);

        skipButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.e(logTag, "result code:" + resultCode);

        if (requestCode == 1)
        {
            // Code 1 is the enable request from startBluetooth. If accepted, enableAsked is
            // cleared and the scan begins. If declined, enableAsked stays true so onResume does
            // not ask again, and the screen drops to idle with a Scan button that calls
            // startBluetooth and asks again.
            boolean bluetoothEnabled = (resultCode == RESULT_OK);

            Log.e(logTag, "check:" + bluetoothEnabled);

            if (bluetoothEnabled)
            {
                enableAsked = false;
                startBluetooth();
            }
            else
            {
                nextButton.setText(getString(R.string.pair_process_scan));
                skipButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                progressImage.clearAnimation();
                progressLayout.setVisibility(View.GONE);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        logTag = PairProcessActivity.class.getSimpleName();

        setContentView(R.layout.activity_pair_process);
        initViews();

        // Asks for Bluetooth or starts the first scan before the first resume runs.
        startBluetooth();
    }

    @Override
    protected void onResume()
    {
        // The list is null until the first scan has started. Clearing it together with the views
        // keeps the two index-aligned.
        if (foundDevices != null)
        {
            foundDevices.clear();
        }

        deviceContainer.removeAllViews();
        nextButton.setText(getString(R.string.pair_process_scan));

        // Not while the user is being asked to turn Bluetooth on or has declined: Scan asks again.
        if (!enableAsked)
        {
            startBluetooth();
        }

        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Stops the scan and cancels its timeout whenever the screen leaves the foreground.
        setScanning(false);

        super.onPause();
    }

    @Override
    public void onClick(View v)
    {
        Intent goTo = null;

        switch (v.getId())
        {
        case R.id.button_pair_process_skip:
            goTo = new Intent(this, ProfileActivity.class);
            // NEW_TASK with CLEAR_TASK drops this screen and everything below it, so Back from the
            // profile does not return to pairing.
            goTo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            break;

        case R.id.button_pair_process_next:

            // With tiles shown the button acts as Next; otherwise it acts as Scan.
            if (deviceContainer.getChildCount() > 0)
            {
                setScanning(false);

                // The index of the selected view is used directly in foundDevices. With no tile
                // selected, goTo stays null and the press does nothing.
                for (int index = 0; index < deviceContainer.getChildCount(); index++)
                {
                    if (deviceContainer.getChildAt(index).isSelected())
                    {
                        goTo = new Intent(this, PairUserActivity.class);
                        goTo.putExtra("device_name", foundDevices.get(index).getName());
                        goTo.putExtra("device_address", foundDevices.get(index).getAddress());
                    }
                }
            }
            else
            {
                // Restores the scanning look (buttons hidden, spinner shown) before
                // startBluetooth, which either scans or asks to turn Bluetooth on.
                skipButton.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.INVISIBLE);
                progressLayout.setVisibility(View.VISIBLE);

                rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_center);
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                progressImage.startAnimation(rotateAnimation);

                startBluetooth();
            }


            break;
        }

        if (goTo != null)
        {
            startActivity(goTo);
        }
    }
}
