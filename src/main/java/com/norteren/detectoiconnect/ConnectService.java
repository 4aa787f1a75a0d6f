/*
 * Drives one scale sync over Bluetooth as a bound service. onBind connects to the address saved at
 * pairing, and each value the parent class hands to broadcastUpdate moves the exchange on
 * according to its second byte. The order is: member id once services are found, then a profile
 * check for the slot the scale reports, then date and time, then records written to the temp
 * table, and last an upload loop that empties that table row by row. Screens follow each stage
 * through broadcasts and answer a profile mismatch through updateProfile. dateSent, reset on each
 * discovery, tells the two meanings of an ack apart.
 */
package com.norteren.detectoiconnect;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;

import com.norteren.detectoiconnect.data.WeightDatabase;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Bound by the main screens: connects to the paired scale, checks member and profile, stores the
 * scale's records in the temp table and uploads them to the portal one at a time.
 */
public class ConnectService extends BluetoothService {
	private final LocalBinder binder = new LocalBinder();
	// True once the date/time went out, so a later ack means the scale holds no records.
	private boolean dateSent;

	/**
	 * Gives a client in the same process the service object itself, so screens call its methods
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public ConnectService getService() {
			return ConnectService.this;
		}
	}

	/**
	 * The binder is returned even when no address is saved or initialize() fails; in that case no
	 * connection is tried and no sync starts.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		String address = getSharedPreferences("preference_device", MODE_PRIVATE).getString("device_address", null);
		if (address != null && initialize()) {
			connect(address);
		}
		return binder;
	}

	/**
	 * The mid-sync actions a bound screen listens for, kept apart from the completion filter
	 * below.
	 */
	public static IntentFilter differentDataFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norteren.detectoiconnect.ACTION_DIFFERENT_MEMBER_ID");
		filter.addAction("com.norteren.detectoiconnect.ACTION_DIFFERENT_PROFILE");
		filter.addAction("com.norteren.detectoiconnect.ACTION_GET_USER_RECORD");
		filter.addAction("com.norteren.detectoiconnect.ACTION_SYNC_ERROR");
		return filter;
	}

	public static IntentFilter syncCompleteFilter() {
		return new IntentFilter("com.norteren.detectoiconnect.ACTION_SYNC_COMPLETE");
	}

	/**
	 * Writes the profile for the slot named in an ACTION_DIFFERENT_PROFILE broadcast. The scale's
	 * 0x0b ack then arrives with dateSent still false, so the date and time go out next.
	 */
	public boolean updateProfile(int slot) {
		return sendUserProfile(slot);
	}

	@Override
	protected void broadcastAction(String action) {
		// The parent broadcasts first, so screens hear of discovery before the member id is
		// written.
		super.broadcastAction(action);
		if ("com.norteren.detectoiconnect.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
			// A new connection restarts the handshake, so the next ack is read as a profile ack
			// again.
			dateSent = false;
			sendMemberId();
		}
	}

	@Override
	protected void broadcastUpdate(String defaultAction, BluetoothGattCharacteristic characteristic) {
		super.broadcastUpdate(defaultAction, characteristic);
		byte[] data = characteristic.getValue();
		// Byte 1 picks the case and several cases read byte 2, so shorter values are ignored.
		if (data == null || data.length < 3) {
			return;
		}
		switch (data[1]) {
			case 0x12:
				// The scale answers with a member id only when no slot is bonded to ours.
				broadcastAction("com.norteren.detectoiconnect.ACTION_DIFFERENT_MEMBER_ID");
				break;
			case 0x11:
				// The low four bits of byte 2 give the slot. The date goes out only if the reply
				// matches, byte for byte, what userProfileBytes builds for that slot.
				if (Arrays.equals(data, userProfileBytes(data[2] & 0x0F))) {
					sendDate();
				} else {
					Intent intent = new Intent("com.norteren.detectoiconnect.ACTION_DIFFERENT_PROFILE");
					intent.putExtra("user_id", data[2] & 0x0F);
					// The slot goes along so the receiver can pass it back to updateProfile.
					intent.putExtra("device_data", data);
					sendBroadcast(intent);
				}
				break;
			case 0x0b:
				// Acks the profile written from the dialog, or the date/time when no records wait.
				// A refused ack (byte 2 is 00) ends this sync; the records stay on the scale.
				if (data[2] == 0) {
					broadcastAction("com.norteren.detectoiconnect.ACTION_SYNC_ERROR");
				} else if (!dateSent) {
					sendDate();
				} else {
					uploadNext();
				}
				break;
			case (byte) 0x93:
				// Stored and acknowledged; no upload starts in this case.
				storeRecord(data);
				sendAcknowledge();
				break;
			case 0x13:
				// Stored, and then the upload loop starts at once.
				storeRecord(data);
				uploadNext();
				break;
			default:
				break;
		}
	}

	private void sendDate() {
		// Set before sending, so the ack that answers the date is not taken for a profile ack.
		dateSent = true;
		sendDateTime();
	}

	/**
	 * Reads a big-endian 16-bit value from two unsigned bytes. For example, 0x02 then 0x58 gives
	 * 600, which the callers divide by 10 to read 60.0.
	 */
	private static int word(byte[] data, int offset) {
		return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
	}

	private void storeRecord(byte[] data) {
		SharedPreferences user = getSharedPreferences("preference_user", MODE_PRIVATE);
		Calendar cal = Calendar.getInstance(Locale.US);
		// Clearing zeroes the seconds and milliseconds, so the same record always maps to the same
		// time.
		cal.clear();
		// Byte 3 counts years from 2000, and the month is lowered by one because Calendar months
		// start at 0.
		cal.set(2000 + data[3], data[4] - 1, data[5], data[6], data[7]);
		float weight = word(data, 8) / 10f;
		WeightDatabase database = new WeightDatabase(this).open();
		// BMI is worked out from the saved height and this record's weight rather than taken from
		// the scale.
		database.insertTemp(String.valueOf(cal.getTimeInMillis()), user.getString("user_id", ""),
				MyApplication.weightToBmi(user.getFloat("user_height", 0), weight), weight,
				word(data, 12) / 10f, (data[16] & 0xFF) / 10f, word(data, 10) / 10f, word(data, 14) / 10f,
				word(data, 17), MyApplication.dateFormatDayMonthYear.format(cal.getTime()),
				cal.getTimeInMillis());
		database.close();
	}

	/**
	 * Uploads the member's oldest temp row; each success deletes it and goes on with the next.
	 */
	private void uploadNext() {
		SharedPreferences user = getSharedPreferences("preference_user", MODE_PRIVATE);
		final WeightDatabase database = new WeightDatabase(this).open();
		Cursor c = database.getTempByUser(user.getString("user_id", ""));
		// An empty temp table for this user ends the sync, whether no records came or all were
		// uploaded.
		if (!c.moveToFirst()) {
			c.close();
			database.close();
			broadcastAction("com.norteren.detectoiconnect.ACTION_SYNC_COMPLETE");
			return;
		}
		// Kept final for the listener, which deletes exactly this row once its upload succeeds.
		final String rid = c.getString(c.getColumnIndex("rid"));
		database.setListener(new WeightDatabase.OnResultListener() {
			@Override
			public void onResult(boolean result) {
				if (result) {
					// open() is called again because this method closes the database right after
					// issuing the upload. After the delete, the recursive call sends the next row.
					database.open().deleteTemp(rid);
					database.close();
					uploadNext();
				} else {
					// On failure the row stays in the temp table and no further rows are tried in
					// this sync.
					broadcastAction("com.norteren.detectoiconnect.ACTION_SYNC_ERROR");
				}
			}
		});
		database.uploadWeight(user.getString("user_token", ""), c.getFloat(c.getColumnIndex("weight")),
				c.getFloat(c.getColumnIndex("bodywater")), c.getFloat(c.getColumnIndex("bonemass")),
				c.getFloat(c.getColumnIndex("fatmass")), c.getFloat(c.getColumnIndex("muscle")),
				c.getFloat(c.getColumnIndex("calories")),
				MyApplication.dateTimeFormatDayMonthYear.format(c.getLong(c.getColumnIndex("time"))));
		c.close();
		database.close();
	}
}
