/*
 * Shows live statistics for offer codes passed to the static addHeardToList while recording is on.
 * Codes are kept in a singly linked list behind a sentinel head with ID -99; each call updates or
 * prepends a node, rebuilds the OUTPUT strings, wraps them in a new adapter and lets refresh post
 * it to the visible instance. myLA is set in onCreate and onResume and cleared in onPause, so
 * refresh only touches a running screen, and the "debugger_started" preference follows the same
 * lifecycle. The list is saved as parallel arrays and rebuilt after the activity is recreated.
 */
package com.elmerio.codi;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class debugList extends ListActivity {
	static final String TAG = "debugList";
	public static short[] buffer;
	static int lastOffer = 0;
	static int count = 0;
	static float min = 0;
	static float max = 0;
	static int spot = 0;
	static float ave = 0;
	static double sum = 0;
	/**
	 * Recording switch: addHeardToList ignores every call while this is false.
	 */
	static boolean power = false;

	/**
	 * Last adapter built; it is static so a newly created instance can show it at once in
	 * onCreate.
	 */
	static ListAdapter list = null;
	static ListActivity myLA = null;

	static String latest;
	static String one;
	static List<String> OUTPUT = new ArrayList<String>();

	public static codeAudioData head = null;

	/**
	 * One node per offer code, counting calls in seconds and tracking min, max and average dB.
	 */
	public static class codeAudioData {
		public int codeID;
		public codeAudioData next;
		public int seconds;
		public float mindB;
		public float maxdB;
		public float avedB;

		/**
		 * The first reading sets min, max and average alike and counts as one.
		 */
		public codeAudioData(int c, codeAudioData n, float dB) {
			this.codeID = c;
			this.seconds = 1;
			this.next = n;
			this.mindB = dB;
			this.maxdB = dB;
			this.avedB = dB;
		}

		/**
		 * The else-if is enough because min and max start equal, so a new reading can break at
		 * most one of them.
		 */
		public void updateData(float dB) {
			if (dB > this.maxdB) {
				this.maxdB = dB;
			} else if (dB < this.mindB) {
				this.mindB = dB;
			}
			// Running mean through the count: avedB 10 with seconds 1 and a reading of 20 gives
			// 10*1=10, seconds becomes 2, 10+20=30, 30/2=15.
			this.avedB = this.avedB * (this.seconds++);
			this.avedB = this.avedB + dB;
			this.avedB = this.avedB / this.seconds;
		}
	}

	int updater = 1;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		prefs.edit().putBoolean("debugger_started", true).commit();
		// A fresh sentinel drops any earlier nodes unless saved state below rebuilds them.
		head = new codeAudioData(-99, null, 0f);

		this.setContentView(R.layout.debug_adtestlist);
		ListView lv = (ListView) findViewById(android.R.id.list);

		myLA = this;

		// May be null on the first launch, leaving the list empty until addHeardToList builds an
		// adapter.
		myLA.setListAdapter(list);
		lv.setTextFilterEnabled(true);

		if (savedInstanceState != null) {
			// Here is where we should grab anything we need to from saved state
			int size = savedInstanceState.getInt("size");
			int c[] = savedInstanceState.getIntArray("codes");
			int s[] = savedInstanceState.getIntArray("seconds");
			float mx[] = savedInstanceState.getFloatArray("max");
			float mn[] = savedInstanceState.getFloatArray("min");
			float av[] = savedInstanceState.getFloatArray("ave");
			power = savedInstanceState.getBoolean("power");

			// rebuild before moving on
			head = new codeAudioData(-99, null, 0f);
			codeAudioData curr = head;

			// Index 0 is the saved sentinel and the last slot is unused; codes keep their order.
			for (int i = 1; i < size - 1; i++) {
				// The constructor seeds all stats with the max, then seconds, min and average are
				// overwritten from the saved arrays.
				codeAudioData tmp = new codeAudioData(c[i], null, mx[i]);

				tmp.seconds = s[i];
				tmp.mindB = mn[i];
				tmp.avedB = av[i];

				curr.next = tmp;
				curr = tmp;
			}
		}
	}

	public void onResume() {
		Log.d(TAG, "onResume()");
		myLA = this;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		prefs.edit().putBoolean("debugger_started", true).commit();
		super.onResume();
	}

	public void onPause() {
		Log.d(TAG, "onPause()");
		// Clearing the handle stops refresh from posting to a paused screen; data still
		// accumulates while power is true.
		myLA = null;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		prefs.edit().putBoolean("debugger_started", false).commit();
		super.onPause();
	}

	public void startListening(View v) {
		power = true;
	}

	public void stopListening(View v) {
		power = false;
	}

	/**
	 * Stops recording, keeps only the sentinel, and publishes an empty adapter over a new
	 * OUTPUT list.
	 */
	public void clearList(View v) {
		power = false;
		OUTPUT = new ArrayList<String>();
		head.next = null;
		// A new list, so the adapter on screen keeps its own backing list.
		list = new ArrayAdapter<String>(myLA, R.layout.debug_display, OUTPUT);
		refresh();
	}

	public static void addHeardToList(int offernumber, int buffer,
			Date timestamp, float decibels) {
		Log.d(TAG, "addHeardToList()");
		if (power) {
			String stamp = timestamp.toString();
			spot = 0;
			// Date.toString puts the day-of-month first among the digits, so cutting from two past
			// that digit for nine characters leaves a space and the HH:mm:ss time.
			while (spot < stamp.length()) {
				if (stamp.charAt(spot) == '0') {
					stamp = stamp.substring(spot + 2, spot + 11);
					break;
				}
				if (stamp.charAt(spot) == '1') {
					stamp = stamp.substring(spot + 2, spot + 11);
					break;
				}
				if (stamp.charAt(spot) == '2') {
					stamp = stamp.substring(spot + 2, spot + 11);
					break;
				}
				if (stamp.charAt(spot) == '3') {
					stamp = stamp.substring(spot + 2, spot + 11);
					break;
				}
				if (stamp.charAt(spot) == '4') {
					stamp = stamp.substring(spot + 2, spot + 11);
					break;
				}
				if (stamp.charAt(spot) == '5') {
					stamp = stamp.substring(spot + 2, spot + 11);
					break;
				}
				if (stamp.charAt(spot) == '6') {
					stamp = stamp.substring(spot + 2, spot + 11);
					break;
				}
				if (stamp.charAt(spot) == '7') {
					stamp = stamp.substring(spot + 2, spot + 11);
					break;
				}
				if (stamp.charAt(spot) == '8') {
					stamp = stamp.substring(spot + 2, spot + 11);
					break;
				}
				if (stamp.charAt(spot) == '9') {
					stamp = stamp.substring(spot + 2, spot + 11);
					break;
				}
				spot += 1;
			}
			// Unknown codes are inserted right after the sentinel, so the newest code is listed
			// first.
			codeAudioData existing = findCodeByID(offernumber);
			if (existing != null) {
				existing.updateData(decibels);
			} else {
				codeAudioData newCode = new codeAudioData(offernumber,
						head.next, decibels);
				head.next = newCode;
			}

			codeAudioData curr = head;
			// A new list, so the one behind the adapter on screen never changes off the UI thread.
			OUTPUT = new ArrayList<String>();
			while (curr != null) {
				// -99 is the sentinel and is never shown. NO_CODE is displayed as the no-code entry.
				if (curr.codeID != -99) {
					// "Current dB" shows this call's reading on every entry, not each node's own
					// last reading.
					if (curr.codeID == OfferCodeDecoder.NO_CODE) {
						OUTPUT.add("-------NO CODE------ " + "\nCount: "
								+ curr.seconds + "\nMinimum DB: "
								+ curr.mindB + "\nMaximum DB: "
								+ curr.maxdB + "\nAverage DB: "
								+ curr.avedB + "\nCurrent dB: "
								+ decibels);
					} else {
						OUTPUT.add("Offer Code: " + curr.codeID + "; \nCount: "
								+ curr.seconds + "\nMinimum DB: "
								+ curr.mindB + "\nMaximum DB: "
								+ curr.maxdB + "\nAverage DB: "
								+ curr.avedB + "\nCurrent dB: "
								+ decibels);
					}
				}
				curr = curr.next;
			}

			list = new ArrayAdapter<String>(myLA, R.layout.debug_display, OUTPUT);
			refresh();
		}
	}

	public static void refresh() {
		Log.d(TAG, "refresh()");
		if (myLA != null) {
			Log.d(TAG, "actually refreshing");
			// The runnable uses this local copy, so it still has an activity if myLA is cleared
			// before it runs.
			final ListActivity shown = myLA;
			shown.runOnUiThread(new Runnable() {
				public void run() {
					shown.setListAdapter(list);
				}
			});
		}
	}

	/**
	 * Linear scan from the sentinel; returns null when no node has the ID.
	 */
	private static codeAudioData findCodeByID(int ID) {
		codeAudioData current = head;
		while (current != null) {
			if (current.codeID == ID) {
				return current;
			}
			current = current.next;
		}
		return null;
	}

	/**
	 * Starts at 1, so the result is the node count plus one: sentinel plus two codes gives 4.
	 */
	private static int getSize() {
		int s = 1;
		codeAudioData curr = head;

		while (curr != null) {
			s++;
			curr = curr.next;
		}

		return s;
	}

	/**
	 * The arrays follow list order, sentinel at index 0, with the extra last slot left at zero.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "onSaveInstanceState()");
		
		int size = getSize();
		int c[] = new int[size];
		int s[] = new int[size];
		float av[] = new float[size];
		float mx[] = new float[size];
		float mn[] = new float[size];

		codeAudioData current = head;
		int i = 0;
		Log.d(TAG, "Trying to save the state");
		while (current != null) {
			c[i] = current.codeID;
			s[i] = current.seconds;
			av[i] = current.avedB;
			mx[i] = current.maxdB;
			mn[i] = current.mindB;

			current = current.next;
			i++;
		}

		savedInstanceState.putIntArray("codes", c);
		savedInstanceState.putIntArray("seconds", s);
		savedInstanceState.putFloatArray("max", mx);
		savedInstanceState.putFloatArray("min", mn);
		savedInstanceState.putFloatArray("ave", av);
		savedInstanceState.putInt("size", size);

		savedInstanceState.putBoolean("power", power);
		super.onSaveInstanceState(savedInstanceState);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "onRestoreInstanceState()");
		super.onRestoreInstanceState(savedInstanceState);

		int size = savedInstanceState.getInt("size");
		int c[] = savedInstanceState.getIntArray("codes");
		int s[] = savedInstanceState.getIntArray("seconds");
		float mx[] = savedInstanceState.getFloatArray("max");
		float mn[] = savedInstanceState.getFloatArray("min");
		float av[] = savedInstanceState.getFloatArray("ave");
		power = savedInstanceState.getBoolean("power");

		// rebuild before moving on
		head = new codeAudioData(-99, null, 0f);
		codeAudioData curr = head;

		// Index 0 is the saved sentinel and the last slot is unused; codes keep their order.
		for (int i = 1; i < size - 1; i++) {
			// Same rebuild as in onCreate: for size 4, indices 1 and 2 become nodes in their saved
			// order.
			codeAudioData tmp = new codeAudioData(c[i], null, mx[i]);

			tmp.seconds = s[i];
			tmp.mindB = mn[i];
			tmp.avedB = av[i];

			curr.next = tmp;
			curr = tmp;
		}
	}
}
