// Stand-in for the body-composition scale (a Bluetooth LE device): user slots with profiles and
// bonded member ids, measurements stored per slot, and the answer to each frame the app writes.
// ShadowScaleAdapter shows it in LE scans, ShadowScaleGatt carries its frames.
package com.norteren.detectoiconnect.scale;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class Scale {
	static final Map<String, Scale> SCALES = new LinkedHashMap<>();

	final String name, address;
	private final byte[][] profiles;
	private final String[] members;
	private final List<List<byte[]>> records = new ArrayList<>();
	// Frames handed out one per ack from the app.
	private final ArrayDeque<byte[]> pending = new ArrayDeque<>();
	// The slot this connection works on, and whether the member was bonded to it in this connection.
	private int current;
	private boolean pairing;
	private int refusals;

	/**
	 * Switches Bluetooth on and forgets the scales of an earlier run. Call before the app starts, with
	 * the shadows ShadowScaleAdapter and ShadowScaleGatt in the Robolectric config (the app reaches
	 * the scale through its bound services: the build runs with robolectric.bindRealServices=true).
	 */
	public static void install() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		SCALES.clear();
	}

	/** A scale in reach of the app, with the given number of empty user slots. */
	public Scale(String name, String address, int slots) {
		this.name = name;
		this.address = address;
		profiles = new byte[slots][];
		members = new String[slots];
		for (int i = 0; i < slots; i++) {
			records.add(new ArrayList<byte[]>());
		}
		SCALES.put(address, this);
	}

	/** Sets a slot's profile as the scale's own keys would: sex and body style 0 or 1, height cm, age. */
	public Scale profile(int slot, int sex, int bodyStyle, int height, int age, String name) {
		byte[] frame = new byte[20];
		frame[2] = (byte) (0x80 | sex << 5 | bodyStyle << 4 | slot);
		frame[3] = (byte) height;
		frame[4] = (byte) age;
		for (int i = 0; i < 14; i++) {
			frame[5 + i] = (byte) (i < name.length() ? name.charAt(i) : ' ');
		}
		profiles[slot - 1] = frame;
		return this;
	}

	/** Bonds a slot to a member id (32 hex digits). */
	public Scale bond(int slot, String memberId) {
		members[slot - 1] = memberId.toUpperCase();
		return this;
	}

	/** Stores a measurement in a slot: weight kg, fat %, water %, muscle %, bone kg, kcal. */
	public Scale record(int slot, Calendar when, float weight, float fat, float water, float muscle,
			float bone, int kcal) {
		byte[] frame = new byte[20];
		frame[2] = (byte) slot;
		frame[3] = (byte) (when.get(Calendar.YEAR) - 2000);
		frame[4] = (byte) (when.get(Calendar.MONTH) + 1);
		frame[5] = (byte) when.get(Calendar.DAY_OF_MONTH);
		frame[6] = (byte) when.get(Calendar.HOUR_OF_DAY);
		frame[7] = (byte) when.get(Calendar.MINUTE);
		word(frame, 8, Math.round(weight * 10));
		word(frame, 10, Math.round(fat * 10));
		word(frame, 12, Math.round(water * 10));
		word(frame, 14, Math.round(muscle * 10));
		frame[16] = (byte) Math.round(bone * 10);
		word(frame, 17, kcal);
		records.get(slot - 1).add(frame);
		return this;
	}

	/** The next count frames that take an ack are refused, as a busy scale does. */
	public Scale refuse(int count) {
		refusals = count;
		return this;
	}

	/** The member id bonded to a slot, or null. */
	public String member(int slot) {
		return members[slot - 1];
	}

	void connected() {
		pending.clear();
		current = 0;
		pairing = false;
	}

	/** The scale's answer to one frame from the app, or null when it has none. */
	byte[] answer(byte[] f) {
		if (f.length < 3 || f[0] != (byte) 0xFC || f[f.length - 1] != sum(f)) {
			return ack(false);
		}
		switch (f[1]) {
			case 0x01:
				connected();
				for (int slot = 1; slot <= profiles.length; slot++) {
					pending.add(profileFrame(slot, slot < profiles.length));
				}
				return pending.poll();
			case 0x0B:
				return pending.poll();
			case 0x11:
				if (refused()) {
					return ack(false);
				}
				current = f[2] & 0x0F;
				profiles[current - 1] = f.clone();
				return ack(true);
			case 0x12:
				StringBuilder id = new StringBuilder();
				for (int i = 2; i < 18; i++) {
					id.append(String.format("%02X", f[i]));
				}
				if (current > 0) {
					// A profile was just written: bond this member to that slot alone.
					if (refused()) {
						return ack(false);
					}
					for (int i = 0; i < members.length; i++) {
						if (id.toString().equals(members[i])) {
							members[i] = null;
						}
					}
					members[current - 1] = id.toString();
					pairing = true;
					return ack(true);
				}
				for (int slot = 1; slot <= members.length; slot++) {
					if (id.toString().equals(members[slot - 1])) {
						current = slot;
						return profileFrame(slot, false);
					}
				}
				return frame(new byte[20], 0x12);
			case 0x0C:
				if (refused()) {
					return ack(false);
				}
				if (pairing || current == 0 || records.get(current - 1).isEmpty()) {
					return ack(true);
				}
				List<byte[]> list = records.get(current - 1);
				for (int i = 0; i < list.size(); i++) {
					pending.add(frame(list.get(i), i < list.size() - 1 ? 0x93 : 0x13));
				}
				list.clear();
				return pending.poll();
			default:
				return null;
		}
	}

	private boolean refused() {
		if (refusals == 0) {
			return false;
		}
		refusals--;
		return true;
	}

	private byte[] profileFrame(int slot, boolean more) {
		byte[] frame = profiles[slot - 1] != null ? profiles[slot - 1].clone() : emptyProfile(slot);
		frame[2] = (byte) ((frame[2] & ~0x40) | (members[slot - 1] != null ? 0x40 : 0));
		return frame(frame, more ? 0x91 : 0x11);
	}

	private static byte[] emptyProfile(int slot) {
		byte[] frame = new byte[20];
		frame[2] = (byte) (0x80 | slot);
		for (int i = 5; i < 19; i++) {
			frame[i] = ' ';
		}
		return frame;
	}

	private static byte[] ack(boolean accepted) {
		byte[] frame = new byte[10];
		frame[2] = (byte) (accepted ? 1 : 0);
		return frame(frame, 0x0B);
	}

	private static byte[] frame(byte[] frame, int command) {
		frame[0] = (byte) 0xFC;
		frame[1] = (byte) command;
		frame[frame.length - 1] = sum(frame);
		return frame;
	}

	private static byte sum(byte[] frame) {
		byte sum = 0;
		for (int i = 0; i < frame.length - 1; i++) {
			sum += frame[i];
		}
		return sum;
	}

	private static void word(byte[] frame, int offset, int value) {
		frame[offset] = (byte) (value >> 8);
		frame[offset + 1] = (byte) value;
	}

	static void post(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}
}
