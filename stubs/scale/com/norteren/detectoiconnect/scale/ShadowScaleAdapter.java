// Stand-in for the LE scan of the scale device: a Robolectric shadow of BluetoothAdapter whose
// scans report every Scale in reach, each once per scan, on the main looper.
package com.norteren.detectoiconnect.scale;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

@Implements(BluetoothAdapter.class)
public class ShadowScaleAdapter extends ShadowBluetoothAdapter {
	@RealObject
	private BluetoothAdapter adapter;

	@Implementation
	protected boolean startLeScan(UUID[] serviceUuids, final BluetoothAdapter.LeScanCallback callback) {
		if (!super.startLeScan(serviceUuids, callback)) {
			return false;
		}
		for (Scale scale : Scale.SCALES.values()) {
			final BluetoothDevice device = adapter.getRemoteDevice(scale.address);
			shadowOf(device).setName(scale.name);
			Scale.post(new Runnable() {
				@Override
				public void run() {
					if (getLeScanCallbacks().contains(callback)) {
						// The RSSI is fixed at -60 and the scan record is empty, where a real LE
						// scan passes the measured strength and the advertised bytes.
						callback.onLeScan(device, -60, new byte[0]);
					}
				}
			});
		}
		return true;
	}
}
