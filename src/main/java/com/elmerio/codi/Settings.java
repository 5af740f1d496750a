/*
 * Shows the app's preference screen from R.xml.preferences, with the requested orientation taken
 * from the "orientation" preference. It enables start_on_boot only while DecodeInBackground is on,
 * opens SettingsCategories and UpdateRegistration from their entries, and starts BackgroundDecoder
 * on every resume. A launch from the recent-apps list is sent to Wallet instead. Back finishes the
 * screen, while a fixed volume-key sequence counted in onKeyDown opens a prompt that starts the
 * debug activity on a matching entry.
 */
package com.elmerio.codi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Toast;

public class Settings extends PreferenceActivity {

	private static Activity thisSettings;
	
	private static final String TAG = "SettingScreen";
	static Object groupsSynchronizer = new Object();
	Preference decodeInBackground;
	Preference bootOption;
	Preference resetDefault;
	Preference signout;
	Preference sleepOption;
	Preference configure;
	PreferenceCategory groups;
	Preference getGroups;
	/**
	 * Set from FLAG_DEBUGGABLE by setDebugflag on each onCreate; it is static, so it keeps its
	 * last value if the package lookup fails.
	 */
	static boolean debugflag = false;

	int debug = 0;
	/*
	 * Volume-key sequence that opens a prompt for a handle. If the entered
	 * handle matches, the debug screen is started.
	 */
	boolean one = false;
	boolean two = false;
	boolean three = false;
	boolean four = false;
	boolean five = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Settings onCreate()!");

		// Initializing default Orientation (Portrait)
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// A missing or false "orientation" gives portrait, and true follows the sensor; this is
		// set before super.onCreate.
		boolean Orientation = prefs.getBoolean("orientation", false);
		if (Orientation == false) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		super.onCreate(savedInstanceState);
		// May start Wallet and finish this activity; the rest of onCreate still runs.
		checkHistoryLaunch();

		setDebugflag();
		Log.d(TAG, prefs.getAll().keySet().toString());

		addPreferencesFromResource(R.xml.preferences);

		decodeInBackground = findPreference("DecodeInBackground");
		if (decodeInBackground == null) {
			Log.d(TAG, "WARNING!! Couldn't find preference decode_in_background.  UI setup is incomplete.");
		} else {
			decodeInBackground
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					// Re-reads the stored DecodeInBackground value so that start_on_boot is
					// enabled only while it is true.
					public boolean onPreferenceClick(Preference preference) {
							if (PreferenceManager.getDefaultSharedPreferences(
									getApplicationContext()).getBoolean(
									"DecodeInBackground", false)) {
								bootOption.setEnabled(true);
							} else {
								bootOption.setEnabled(false);
							}
						return true;
					}

				});
		}

		bootOption = findPreference("start_on_boot");
		if (bootOption == null) {
			Log.d(TAG,
					"WARNING!! Couldn't find preference start_on_boot.  UI setup is incomplete.");
		} else {
			// The initial enabled state mirrors the same preference the click listener watches.
			if (prefs.getBoolean("DecodeInBackground", false)) {
				bootOption.setEnabled(true);
			} else {
				bootOption.setEnabled(false);
			}

		}

		sleepOption = findPreference("SleepToggle");
		if (sleepOption == null) {
			Log.d(TAG, "WARNING!! Couldn't find preference start_on_boot.  UI setup is incomplete.");
		} else {
			sleepOption
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Log.d(TAG, "Sleep toggle changed");

					return true;
				}
			});
		}


		// Open the category settings on click

		groups = (PreferenceCategory) findPreference("Groups");
		if (groups == null) {
			Log.d(TAG, "WARNING!! Couldn't find preference Groups. UI setup is incomplete.");
		}

		getGroups = findPreference("getGroups");
		if (getGroups == null) {
			Log.d(TAG, "WARNING!! Couldn't find preference getGroups.  UI setup is incomplete.");
		} else {
			getGroups.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				public boolean onPreferenceClick(Preference preference) {
					
					// Opens the category editor whose saved result Register3 checks with
					// validateSavedCategories.
					Intent settingsCatActivity = new Intent(getApplicationContext(),SettingsCategories.class);
					Settings.this.startActivity(settingsCatActivity);
					
					return true;
				}
			});
		}
		
		configure = findPreference("Configure");
		if (configure == null) {
			Log.d(TAG, "WARNING!! Couldn't find preference getGroups.  UI setup is incomplete.");
		} else {
			configure.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				public boolean onPreferenceClick(Preference preference) {
					
					Intent settingsConfigureActivity = new Intent(getApplicationContext(),UpdateRegistration.class);
					Settings.this.startActivity(settingsConfigureActivity);
				
					return true;
				}
			});	
		}
		
		
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");
	
	}


	

	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent()");

		checkHistoryLaunch();

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");

		// The layout and navigation bar are rebuilt and BackgroundDecoder is started on every
		// resume; startService on a service that is already running only delivers another start
		// request.
		setContentView(R.layout.settings_menu);
		
		NavigationBar.setup(this);

		Log.d(TAG, "Starting background decoder.");
		startService(new Intent(getApplicationContext(), BackgroundDecoder.class));
	
	}

	@Override
	public void onStart() {
		super.onStart();

	
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is consumed after finishing, so it never reaches the key sequence below.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG, "back button was clicked.");
			finish();

			return true;
		}

		else {
			// The prompt is built for every other key but shown only once five is set.
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("This is not the menu you're looking for.");
			alert.setMessage("Please Enter QRS's handle");

			// Set an EditText view to get user input
			final EditText input = new EditText(this);
			alert.setView(input);

			alert.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Log.d(TAG, "Input is: " + input);
							// Only an exact, case-sensitive match starts the debug activity; any
							// other entry just closes the prompt.
							if (input.getText().toString().equals("qrs_handle")) {
								Toast
										.makeText(Settings.this, "You win!",
												Toast.LENGTH_LONG).show();
								Intent myIntent = new Intent(
										getApplicationContext(), debug.class);
								startActivity(myIntent);
							}
						}
					});

			alert.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Canceled.
						}
					});

			// Branches are tried from the last step back, so the accepted order is volume up,
			// down, up, down, down; once three is set, a later up no longer restarts at one. Any
			// other key clears all five flags, as does the first key pressed after the prompt
			// appears.
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && four && !five) {
				five = true;
				Log.d(TAG, "5");
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && three && !four) {
				four = true;
				Log.d(TAG, "4");
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && two && !three) {
				three = true;
				Log.d(TAG, "3");
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && one && !four && !five) {
				two = true;
				Log.d(TAG, "2");
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && !three) {
				one = true;
				Log.d(TAG, "1");
			} else {
				one = false;
				two = false;
				three = false;
				four = false;
				five = false;
			}
			if (five) {
				alert.show();
			}
		}
		// Every non-back key is still passed to super after the sequence is updated.
		return super.onKeyDown(keyCode, event);
	}

	// //////////////////////////////

	private void setDebugflag() {
		// Only the FLAG_DEBUGGABLE bit of the app's own flags decides the result; a failed lookup
		// leaves debugflag unchanged.
		try {
			PackageInfo myPackageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			int flags = myPackageInfo.applicationInfo.flags;
			if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				debugflag = true;
			} else {
				debugflag = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log
					.d(TAG,
							"WARNING!! Unable to determine debug status. Defaulting to non-debug mode.");
		}
	}

	private void checkHistoryLaunch() {
		// check if this activity was launched from the recent apps menu:
		Intent myIntent = getIntent();
		// Launches from the recent-apps list go to Wallet instead, and this activity is finished.
		if ((myIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) { // launched from recent apps?
			Log
					.d(TAG,
							"This activity was launched from the 'recent apps menu' Restarting at main activity.");
			Intent mainActivity = new Intent(this, Wallet.class);
			startActivity(mainActivity);
			finish(); // close this activity
		}
	}

	

}
