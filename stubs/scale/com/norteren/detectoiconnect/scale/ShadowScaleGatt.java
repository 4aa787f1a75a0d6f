// Stand-in for the GATT link to the scale device: a Robolectric shadow of BluetoothGatt that
// connects to the Scale at the device's address, offers its vendor service and hands each frame
// the app writes to it, delivering every callback later on the main looper as a device would.
// Like a device's GATT client it runs one descriptor write at a time, refusing other writes
// meanwhile, and a characteristic notifies (acks on FFF3, other frames on FFF4) only once its
// 0x2902 descriptor was written with ENABLE_NOTIFICATION_VALUE in this connection.
package com.norteren.detectoiconnect.scale;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@Implements(BluetoothGatt.class)
public class ShadowScaleGatt extends ShadowBluetoothGatt {
	private static final UUID SERVICE = UUID.fromString("b6e3fff0-0d43-90f2-922b-a55282536a7e");
	private static final UUID WRITE = UUID.fromString("b6e3fff3-0d43-90f2-922b-a55282536a7e");
	private static final UUID NOTIFY = UUID.fromString("b6e3fff4-0d43-90f2-922b-a55282536a7e");
	private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	@RealObject
	private BluetoothGatt gatt;
	private Scale scale;
	private BluetoothGattService service;
	// True from connect() until disconnect(): a link that is up or coming up is not made twice.
	private boolean linked;
	// The descriptor write in flight, and the characteristics that notify in this connection.
	private BluetoothGattDescriptor writing;
	private final Set<UUID> notifying = new HashSet<>();

	@Implementation
	protected boolean connect() {
		if (linked) {
			return true;
		}
		linked = true;
		Scale.post(new Runnable() {
			@Override
			public void run() {
				if (isClosed() || !linked) {
					return;
				}
				scale = Scale.SCALES.get(gatt.getDevice().getAddress());
				if (scale == null) {
					// Nothing answers at that address: the attempt fails as out of reach.
					linked = false;
					getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
					return;
				}
				if (service == null) {
					service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
					service.addCharacteristic(characteristic(WRITE));
					service.addCharacteristic(characteristic(NOTIFY));
					addDiscoverableService(service);
				}
				scale.connected();
				notifying.clear();
				getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
			}
		});
		return true;
	}

	private static BluetoothGattCharacteristic characteristic(UUID uuid) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		return characteristic;
	}

	@Implementation
	protected boolean discoverServices() {
		Scale.post(new Runnable() {
			@Override
			public void run() {
				if (scale != null && !isClosed()) {
					ShadowScaleGatt.super.discoverServices();
				}
			}
		});
		return true;
	}

	@Implementation
	protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
		if (scale == null || writing != null) {
			return false;
		}
		writing = descriptor;
		final boolean enable = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		Scale.post(new Runnable() {
			@Override
			public void run() {
				writing = null;
				if (scale == null || isClosed()) {
					return;
				}
				if (enable) {
					notifying.add(descriptor.getCharacteristic().getUuid());
				}
				getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
			}
		});
		return true;
	}

	@Implementation
	protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		// Only a pending descriptor write blocks this, and no onCharacteristicWrite follows;
		// Android's BluetoothGatt also refuses a write while an earlier characteristic write
		// awaits its onCharacteristicWrite callback, which it delivers after each write.
		if (scale == null || writing != null) {
			return false;
		}
		final byte[] written = characteristic.getValue().clone();
		Scale.post(new Runnable() {
			@Override
			public void run() {
				byte[] answer = scale == null || isClosed() ? null : scale.answer(written);
				UUID from = answer != null && answer[1] == 0x0B ? WRITE : NOTIFY;
				// Only the descriptor write is checked; on Android, notifications also reach the
				// app only after setCharacteristicNotification(characteristic, true) registers the
				// characteristic.
				if (answer != null && notifying.contains(from)) {
					BluetoothGattCharacteristic notify = service.getCharacteristic(from);
					notify.setValue(answer);
					getGattCallback().onCharacteristicChanged(gatt, notify);
				}
			}
		});
		return true;
	}

	@Implementation
	protected void disconnect() {
		if (!linked) {
			return;
		}
		linked = false;
		scale = null;
		Scale.post(new Runnable() {
			@Override
			public void run() {
				if (!isClosed()) {
					getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
				}
			}
		});
	}
}
