/*
 * Bound Android service that connects to one BLE scale over GATT, turns its replies into app
 * broadcasts and writes command frames to it. A client binds, calls initialize to get the adapter
 * and the user preferences, then calls connect. The GATT callbacks start service discovery and
 * enable notifications on two characteristics of the scale's service, one descriptor write at a
 * time. Only after both writes does the service broadcast that services were discovered. Incoming
 * notifications and reads go through broadcastUpdate, which picks an action from the frame's
 * second byte and attaches the frame as hex text. Each send method builds a frame of 0xFC, an
 * opcode, a payload and a checksum in the last byte, and writes it to the characteristic looked up
 * as the ACK characteristic.
 */
package com.norteren.detectoiconnect;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BluetoothService extends Service {
	private static final String TAG = BluetoothService.class.getSimpleName();
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Address used for the last connectGatt call; connect reuses the existing client only when
	 * asked for this same address while bluetoothGatt is still non-null.
	 */
	private String bluetoothAddress;
	/**
	 * The single open GATT client, null before connect and after close. The send methods
	 * dereference it without a check, so they need a live connection; before discovery, getService
	 * finds nothing and they return false.
	 */
	private BluetoothGatt bluetoothGatt;
	/**
	 * Set by initialize; userProfileBytes and sendMemberId read the user's data from it, so
	 * initialize must run before them.
	 */
	private SharedPreferences preferences;
	private final ServiceBinder mBinder = new ServiceBinder();
	/**
	 * Holds the last connected or disconnected state reported by the GATT callback; other states
	 * leave it unchanged.
	 */
	private int connectionState;

	/**
	 * Hands the running service instance to clients that bind in the same process, so they can
	 * call its methods directly.
	 */
	public class ServiceBinder extends Binder {
		public Service getService() {
			return BluetoothService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// After using a given device, you should make sure that
		// BluetoothGatt.close() is called
		// such that resources are cleaned up properly. In this particular
		// example, close() is
		// invoked when the UI is disconnected from the Service.
		disconnect();
		// Runs after disconnect because close nulls bluetoothGatt: a disconnect called afterwards
		// would only hit its null check and log. Once closed, the next connect creates a new
		// client.
		close();
		return super.onUnbind(intent);
	}

	// Various callback methods defined by the BLE API.
	private final BluetoothGattCallback gattCallback =
			new BluetoothGattCallback() {
				@Override
				public void onConnectionStateChange(BluetoothGatt gatt, int status,
				                                    int newState) {
					// Only the connected and disconnected states are handled; intermediate states
					// such as connecting change nothing.
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						connectionState = BluetoothProfile.STATE_CONNECTED;
						broadcastAction("com.norteren.detectoiconnect.ACTION_GATT_CONNECTED");
						Log.e(TAG, "Connected to GATT server.");
						// Attempts to discover services after successful
						// connection.
						Log.e(TAG, "Attempting to start service discovery:" +
								bluetoothGatt.discoverServices());
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						connectionState = BluetoothProfile.STATE_DISCONNECTED;
						Log.e(TAG, "Disconnected from GATT server.");
						broadcastAction("com.norteren.detectoiconnect.ACTION_GATT_DISCONNECTED");
					}
				}

				@Override
				public void onServicesDiscovered(BluetoothGatt gatt, int status) {
					// On success, looks for the scale's service among those discovered; any other
					// status is only logged, so no services-discovered broadcast follows.
					if (status == BluetoothGatt.GATT_SUCCESS) {
						final List<BluetoothGattService> services =
								getSupportedGattServices();
						for(BluetoothGattService service : services) {
							// The UUID is compared as text with case ignored, so the lower-case
							// form that toString produces matches.
							if(   service.getUuid() != null
									&&  service.getUuid().toString().equalsIgnoreCase("b6e3fff0-0d43-90f2-922b-a55282536a7e")) {
								BluetoothGattCharacteristic mScaleMeasurementCharacteristic = service.getCharacteristic(UUID.fromString("B6E3FFF4-0D43-90F2-922B-A55282536A7E"));
								// Notifications are enabled on both, so scale replies arrive
								// through onCharacteristicChanged. The GATT client takes one
								// descriptor write at a time: the ACK characteristic's follows
								// in onDescriptorWrite, and services discovered is sent after it,
								// so only when the expected service is found: a device without it
								// never reports services discovered.
								setNotification(mScaleMeasurementCharacteristic, true);
							}
						}
					} else {
						Log.e(TAG, "onServicesDiscovered received: " + status);
					}
				}

				@Override
				public void onCharacteristicRead(BluetoothGatt gatt,
				                                 BluetoothGattCharacteristic characteristic,
				                                 int status) {
					Log.e(TAG, "read characteristic Uuid:" + characteristic.getUuid());

					byte[] value = characteristic.getValue();
					String valueString = "";
					for (byte b : value) {
						valueString += String.format("%02X ", b);
					}
					Log.e(TAG, "read characteristic value():" + valueString);

					// The value is logged whatever the status, but only a successful read is
					// broadcast.
					if (status == BluetoothGatt.GATT_SUCCESS) {
						broadcastUpdate("com.norteren.detectoiconnect.ACTION_DATA_AVAILABLE", characteristic);
					}
				}

				@Override
				public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
					// Both descriptor writes come back here. The written descriptor's
					// characteristic is compared with the ACK characteristic, looked up in the
					// same service, to tell the first write from the second.
					BluetoothGattCharacteristic mScaleACKCharacteristic = descriptor.getCharacteristic().getService()
							.getCharacteristic(UUID.fromString("B6E3FFF3-0D43-90F2-922B-A55282536A7E"));
					if (descriptor.getCharacteristic() != mScaleACKCharacteristic) {
						setNotification(mScaleACKCharacteristic, true);
					} else {
						broadcastAction("com.norteren.detectoiconnect.ACTION_GATT_SERVICES_DISCOVERED");
					}
				}

				@Override
				public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
					// Completions of the send methods' writes land here and are only passed to the
					// base implementation, so no broadcast reports whether a write succeeded.
					super.onCharacteristicWrite(gatt, characteristic, status);
				}

				@Override
				public void onCharacteristicChanged(BluetoothGatt gatt,
				                                    BluetoothGattCharacteristic characteristic) {
					Log.e(TAG, "change characteristic Uuid:" + characteristic.getUuid());
					// Notifications from either enabled characteristic arrive here and are
					// broadcast the same way as reads, with no status to check.
					broadcastUpdate("com.norteren.detectoiconnect.ACTION_DATA_AVAILABLE", characteristic);
				}
			};

	/**
	 * Chooses the action from the frame's second byte, the opcode position in the send methods'
	 * frames; any other value keeps defaultAction. A null or empty value sends nothing. For
	 * example, FC 93 ... goes out as ACTION_GET_USER_RECORD, while FC 01 ... keeps
	 * ACTION_DATA_AVAILABLE, which both callers pass.
	 */
	protected void broadcastUpdate(final String defaultAction, final BluetoothGattCharacteristic characteristic) {
		String action = defaultAction;
		final byte[] data = characteristic.getValue();
		if (data == null || data.length == 0) {
			return;
		}

		// Each opcode and its high-bit form map to one action: 0x11 and 0x91 to user profile, 0x13
		// and 0x93 to user record. The (byte) casts are needed because 145 and 147 lie outside
		// byte's range; as signed bytes they compare as -111 and -109.
		switch (data[1]) {
			case 0x11:
				action = "com.norteren.detectoiconnect.ACTION_GET_USER_PROFILE";
				break;
			case (byte) 0x91:
				action = "com.norteren.detectoiconnect.ACTION_GET_USER_PROFILE";
				break;
			case 0x12:
				action = "com.norteren.detectoiconnect.ACTION_GET_MEMBER_ID";
				break;
			case 0x13:
				action = "com.norteren.detectoiconnect.ACTION_GET_USER_RECORD";
				break;
			case (byte) 0x93:
				action = "com.norteren.detectoiconnect.ACTION_GET_USER_RECORD";
				break;
			case 0x0b:
				action = "com.norteren.detectoiconnect.ACTION_SCALE_ACKNOWLEDGE";
				break;
			default:
				break;
		}

		final Intent intent = new Intent(action);

		// The capacity is only a starting size. Each byte adds two hex digits and a space, so
		// bytes FC 0B become "FC 0B " with a trailing space.
		StringBuilder hex = new StringBuilder(data.length);
		for(byte b:data) {
			hex.append(String.format("%02X ", b));
		}
		// Receivers get the whole frame, opcode included, as this spaced hex text rather than as
		// bytes.
		intent.putExtra("com.norteren.detectoiconnect.EXTRA_DATA", hex.toString());
		sendBroadcast(intent);
	}

	protected void broadcastAction(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * Covers every action this service broadcasts, so a receiver registered with it sees
	 * connection changes, discovery completion and all data frames.
	 */
	public static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.norteren.detectoiconnect.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.norteren.detectoiconnect.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.norteren.detectoiconnect.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.norteren.detectoiconnect.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.norteren.detectoiconnect.ACTION_GET_MEMBER_ID");
		intentFilter.addAction("com.norteren.detectoiconnect.ACTION_GET_USER_PROFILE");
		intentFilter.addAction("com.norteren.detectoiconnect.ACTION_GET_USER_RECORD");
		intentFilter.addAction("com.norteren.detectoiconnect.ACTION_SCALE_ACKNOWLEDGE");
		return intentFilter;
	}

	/**
	 * Returns without acting until initialize and connect have set the adapter and client. Two
	 * steps are needed: setCharacteristicNotification makes the local stack deliver changes to
	 * onCharacteristicChanged, and the write to the standard client characteristic configuration
	 * descriptor asks the scale to send them. The write completes in onDescriptorWrite, which
	 * chains the next step.
	 */
	public void setNotification(BluetoothGattCharacteristic characteristic,
	                                  boolean enabled) {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(uuid);
		descriptor
				.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		bluetoothGatt.writeDescriptor(descriptor);
	}

	/**
	 * Builds a 10-byte frame: 0xFC, opcode 0x0B, then 0x01 and six zero bytes, with the checksum
	 * in byte 9. 0x0B is the same opcode that broadcastUpdate maps to ACTION_SCALE_ACKNOWLEDGE for
	 * incoming frames. Returns false if the service or characteristic is missing.
	 */
	public boolean sendAcknowledge() {
		BluetoothGattService mainService = bluetoothGatt
				.getService(UUID
						.fromString("b6e3fff0-0d43-90f2-922b-a55282536a7e"));
		if (mainService == null) {
			return false;
		}

		BluetoothGattCharacteristic mScaleACKCharacteristic = mainService
				.getCharacteristic(UUID.fromString("B6E3FFF3-0D43-90F2-922B-A55282536A7E"));

		if (mScaleACKCharacteristic == null) {
			return false;
		}

		byte[] bytes = new byte[10];
		bytes[0] = (byte) 0xFC;
		bytes[1] = (byte) 0x0B;
		bytes[2] = (byte) 0x01;
		bytes[3] = (byte) 0x00;
		bytes[4] = (byte) 0x00;
		bytes[5] = (byte) 0x00;
		bytes[6] = (byte) 0x00;
		bytes[7] = (byte) 0x00;
		bytes[8] = (byte) 0x00;
		// The checksum is taken over the whole array while byte 9 is still zero.
		bytes[9] = MyApplication.checksum(bytes);

		mScaleACKCharacteristic.setValue(bytes);
		// writeCharacteristic only reports whether the write was initiated; the outcome arrives
		// later in onCharacteristicWrite.
		boolean status = bluetoothGatt
				.writeCharacteristic(mScaleACKCharacteristic);

		String valueString = "";
		for (byte b : bytes) {
			valueString += String.format("%02X ", b);
		}
		Log.e(TAG, "write:" + valueString);
		Log.e(TAG, "status:" + status);
		return status;
	}


	/**
	 * Builds the profile frame for this slot from the stored user data and writes it unchanged.
	 */
	public boolean sendUserProfile(int slot) {
		return writeRawProfile(userProfileBytes(slot));
	}

	/**
	 * Writes a ready-made profile frame, e.g. one the scale sent, to the characteristic the send
	 * methods use.
	 */
	public boolean writeRawProfile(byte[] bytes) {
		// No opcode or checksum is added, so the array must already be a complete frame; it is
		// written as given.
		BluetoothGattService mainService = bluetoothGatt
				.getService(UUID
						.fromString("b6e3fff0-0d43-90f2-922b-a55282536a7e"));
		if (mainService == null) {
			return false;
		}

		BluetoothGattCharacteristic mScaleACKCharacteristic = mainService
				.getCharacteristic(UUID.fromString("B6E3FFF3-0D43-90F2-922B-A55282536A7E"));

		if (mScaleACKCharacteristic == null) {
			return false;
		}

		mScaleACKCharacteristic.setValue(bytes);
		boolean status = bluetoothGatt
				.writeCharacteristic(mScaleACKCharacteristic);

		String valueString = "";
		for (byte b : bytes) {
			valueString += String.format("%02X ", b);
		}
		Log.e(TAG, "write:" + valueString);
		Log.e(TAG, "status:" + status);
		return status;
	}

	/**
	 * The frame sendUserProfile writes for the given slot.
	 */
	protected byte[] userProfileBytes(int slot) {
		// The 20 bytes are 0xFC, opcode 0x11, the packed flags byte, height, age, 14 name bytes
		// and the checksum in byte 19.
		byte[] bytes = new byte[20];
		bytes[0] = (byte) 0xFC;
		bytes[1] = (byte) 0x11;
		String sex = preferences.getInt("user_sexual", 0) == 0 ? "0" : "1";
		String body_style = preferences.getInt("user_body_style", 0) == 0 ? "0" : "1";
		// Bits from the top: 1, 1, sex, body style, then the slot bits. Any nonzero stored
		// sex or body style counts as 1.
		String bit_char = "11" + sex + body_style + MyApplication.intToBinary4(slot);
		// Example: sex 1, body style 0 and slot bits 0011 give 11100011, which parses to 227 and
		// is stored as byte 0xE3, or -29 as a signed byte.
		bytes[2] = (byte) Integer.parseInt(bit_char, 2);

		// Height defaults to 100 and is rounded; the cast keeps the low eight bits, so 180 is sent
		// as 0xB4.
		bytes[3] = (byte) Math.round(preferences.getFloat("user_height", 100));
		// Age stays 10 when the stored birth date is empty or does not parse; the caught
		// ParseException is only logged.
		int age = 10;
		try {
			Calendar now = Calendar.getInstance();
			String birth = preferences.getString("user_birth", "");
			// The Calendar carries the parsed birth date into calculateAge; after setTime it no
			// longer holds the current time.
			now.setTime(MyApplication.dateFormatDayMonthYear.parse(birth));
			age = MyApplication.calculateAge(now);
		} catch (ParseException e) {
			Log.e(TAG, "ParseException:" + e.getMessage());
		}
		bytes[4] = (byte) age;

		String firstname = preferences.getString("user_name_first", "");

		// Each char is cast to a byte, keeping its low eight bits. Names longer than 14 chars are
		// cut and shorter ones padded with spaces; a three-letter name fills bytes 5 to 7, and
		// spaces fill bytes 8 to 18.
		char[] chars = firstname.toCharArray();
		for(int i=0; i<14; i++) {
			if (i < chars.length) {
				bytes[5+i] = (byte) chars[i];
			} else {
				bytes[5+i] = ' ';
			}
		}

		// Computed last, while byte 19 is still zero.
		bytes[19] = MyApplication.checksum(bytes);
		return bytes;
	}


	/**
	 * @param address   The device address of the destination device.
	 * @return Return true if the connection is initiated successfully. The
	 * connection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public boolean connect(final String address) {
		// Needs initialize to have set the adapter.
		if (bluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Previously connected device.  Try to reconnect.
		if (bluetoothAddress != null && address.equals(bluetoothAddress)
				&& bluetoothGatt != null) {
			Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			// Reuses the existing client instead of opening another; the return only says whether
			// the reconnect was started.
			return bluetoothGatt.connect();
		}

		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the autoConnect
		// parameter to false.
		bluetoothGatt = device.connectGatt(this, false, gattCallback);
		bluetoothGatt.connect();

		// Stored only after the client exists, so the reuse check applies to the next call with
		// this address.
		bluetoothAddress = address;
		return true;
	}

	/**
	 * Sends opcode 0x12 with the stored user id. An empty id returns false before any GATT access.
	 */
	public boolean sendMemberId() {
		String member_id = preferences.getString("user_id", "");
		if(member_id.equals("")){
			return false;
		}
		BluetoothGattService mainService = bluetoothGatt
				.getService(UUID
						.fromString("b6e3fff0-0d43-90f2-922b-a55282536a7e"));
		if (mainService == null) {
			return false;
		}

		BluetoothGattCharacteristic mScaleACKCharacteristic = mainService
				.getCharacteristic(UUID.fromString("B6E3FFF3-0D43-90F2-922B-A55282536A7E"));

		if (mScaleACKCharacteristic == null) {
			return false;
		}

		byte[] bytes = new byte[20];
		bytes[0] = (byte) 0xFC;
		bytes[1] = (byte) 0x12;

		// The id is read as hex; its 16 bytes, big-endian with leading zero bytes kept and no sign
		// byte, fill bytes 2 to 17.
		byte[] member_id_bytes = new BigInteger(member_id, 16).toByteArray();
		// Example: id 1A2B gives bytes 1A 2B. j is negative for i 0 to 13, so those bytes are 0,
		// and bytes 16 and 17 receive 1A and 2B. A non-hex id makes the BigInteger constructor
		// throw NumberFormatException, which is not caught here.
		for (int i = 0; i<16; i++) {
			int j = member_id_bytes.length - 16 + i;
			bytes[i + 2] = j < 0 ? 0 : member_id_bytes[j];
		}

		bytes[18] = (byte) 0;
		bytes[19] = MyApplication.checksum(bytes);

		mScaleACKCharacteristic.setValue(bytes);
		boolean status = bluetoothGatt
				.writeCharacteristic(mScaleACKCharacteristic);

		String valueString = "";
		for (byte b : bytes) {
			valueString += String.format("%02X ", b);
		}
		Log.e(TAG, "write:" + valueString);
		Log.e(TAG, "status:" + status);
		return status;
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure resources are
	 * released properly.
	 */
	public void close() {
		// A second call finds null and returns. Nulling the field makes the next connect create a
		// new client rather than reuse this one.
		if (bluetoothGatt == null) {
			return;
		}
		bluetoothGatt.close();
		bluetoothGatt = null;
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The disconnection result
	 * is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public void disconnect() {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		// Only starts the disconnect. The state change and broadcast follow in
		// onConnectionStateChange, and the client stays open until close.
		bluetoothGatt.disconnect();
	}

	/**
	 * Retrieves a list of supported GATT services on the connected device. This should be
	 * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
	 *
	 * @return A {@code List} of supported services.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		// Returns null, not an empty list, when there is no client.
		if (bluetoothGatt == null) return null;

		return bluetoothGatt.getServices();
	}



	/**
	 * Sends opcode 0x01 with zero payload bytes and the checksum in byte 9.
	 */
	public boolean sendPing() {
		BluetoothGattService mainService = bluetoothGatt
				.getService(UUID.fromString("b6e3fff0-0d43-90f2-922b-a55282536a7e"));
		if(mainService == null) {
			return false;
		}
		BluetoothGattCharacteristic mScaleACKCharacteristic = mainService
				.getCharacteristic(UUID.fromString("B6E3FFF3-0D43-90F2-922B-A55282536A7E"));

		if (mScaleACKCharacteristic == null) {
			return false;
		}

		byte[] bytes = new byte[10];
		bytes[0] = (byte) 0xFC;
		bytes[1] = (byte) 0x01;

		// The loop covers bytes 2 to 9, so byte 9 is zero when the checksum is taken.
		for(int i=0; i<8; i++) {
			bytes[2+i] = 0;
		}

		bytes[9] = MyApplication.checksum(bytes);

		mScaleACKCharacteristic.setValue(bytes);
		boolean status = bluetoothGatt.writeCharacteristic(mScaleACKCharacteristic);
		String valueString = "";
		for(byte b:bytes) {
			valueString += String.format("%02X ", b);
		}
		Log.e(TAG, "write:" + valueString);
		Log.e(TAG, "status:" + status);
		return status;
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 *
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter through
		// BluetoothManager.
		if (bluetoothManager == null) {
			// The manager is fetched once and kept; later calls only refresh the adapter and
			// preferences.
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		// userProfileBytes and sendMemberId read their stored values from this private preferences
		// file.
		preferences = getSharedPreferences("preference_user", Context.MODE_PRIVATE);

		return true;
	}


	/**
	 * Sends opcode 0x0C with the device's current date and time.
	 */
	public boolean sendDateTime() {
		BluetoothGattService mainService = bluetoothGatt
				.getService(UUID
						.fromString("b6e3fff0-0d43-90f2-922b-a55282536a7e"));
		if (mainService == null) {
			return false;
		}

		BluetoothGattCharacteristic mScaleACKCharacteristic = mainService
				.getCharacteristic(UUID.fromString("B6E3FFF3-0D43-90F2-922B-A55282536A7E"));

		if (mScaleACKCharacteristic == null) {
			return false;
		}

		byte[] bytes = new byte[10];
		bytes[0] = (byte) 0xFC;
		bytes[1] = (byte) 0x0C;

		// getInstance with a locale still uses the default time zone, so the time sent is local
		// time; Locale.US only fixes calendar rules such as week start.
		Calendar calendar = Calendar.getInstance(Locale.US);

		// The year is sent as its offset from 2000, and the month plus one because Calendar months
		// count from 0, so January is sent as 1; the hour uses the 0 to 23 clock.
		int year = calendar.get(Calendar.YEAR) - 2000;
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);

		// Bytes 2 to 7 hold year, month, day, hour, minute and second. Byte 8 is zero and byte 9
		// gets the checksum, so offset ends at 8.
		int offset = 2;
		bytes[offset] = (byte) year;
		offset++;
		bytes[offset] = (byte) month;
		offset++;
		bytes[offset] = (byte) day;
		offset++;
		bytes[offset] = (byte) hour;
		offset++;
		bytes[offset] = (byte) minute;
		offset++;
		bytes[offset] = (byte) second;
		offset++;
		bytes[offset] = 0;
		bytes[offset + 1] = MyApplication.checksum(bytes);

		mScaleACKCharacteristic.setValue(bytes);
		boolean status = bluetoothGatt
				.writeCharacteristic(mScaleACKCharacteristic);

		String valueString = "";
		for (byte b : bytes) {
			valueString += String.format("%02X ", b);
		}
		Log.e(TAG, "write:" + valueString);
		Log.e(TAG, "status:" + status);
		return status;
	}
}
