/*
 * Collects a year of birth, a country and either a city or a ZIP code, asks the user to accept the
 * terms in a dialog, and on acceptance runs RegistrationWork off the UI thread. That task stores
 * the profile in the default SharedPreferences and sends one signup through the shared RpcHandler.
 * It then polls the preferences until a session_token appears and the saved categories validate,
 * for at most 30 seconds from registeredTime. onPostExecute closes the screen on success, or shows
 * a connection message and resets the static flags. Because sentSignup and registeredTime are
 * static, a task cancelled by onPause can be resumed from onResume without a second signup.
 */
package com.elmerio.codi;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.belnelor.gen.DateTime;
import com.belnelor.gen.Gender;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

public class Register3 extends Activity {

	/**
	 * Start of the 30000 ms budget shared by both polling loops in doInBackground; set after each
	 * signup call that returns, and otherwise kept across tasks and activity instances.
	 */
	private static Date registeredTime;

	/**
	 * True once rpc.signup has returned in doInBackground; while set, later tasks only wait for
	 * the token instead of signing up again. onPostExecute clears it when registration did not
	 * complete.
	 */
	private static boolean sentSignup = false;
	/**
	 * Cleared in onCreate, onResume and after a failed registration.
	 */
	private static boolean pressedOk;

	int yobInt;
	String name;
	String pass;
	protected RpcHandler rpc;
	/**
	 * Current terms dialog; it is static, so onPause cancels and nulls it to keep it from
	 * outliving this activity.
	 */
	private static Dialog dialog;

	private static final String TAG = "register3";
	static Object groupsSynchronizer = new Object();
	static String dob_temp;
	static String zip_temp;
	String[] sexes;
	String[] countries;
	String[] cities;
	String chosenCountry;
	String chosenCity;
	String chosenSex;
	RegistrationWork myRegistrationWork;

	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pressedOk = false;
		Log.d(TAG, "onCreate()");

		// instantiate an RPC handler.
		rpc = RpcHandler.getRpcHandler(this);

		// Signup info
		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Device label sent as the signup name: product and model, then ANDROID_ID and the
		// telephony device ID appended with no separator, each only when non-null; e.g. product p,
		// model m, ID abc and no device ID gives "Android p m abc".
		name = "Android " + Build.PRODUCT + " " + Build.MODEL + " ";

		if (android.provider.Settings.Secure.getString(this
				.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID) != null) {
			name += android.provider.Settings.Secure.getString(this
					.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		}

		if (tm.getDeviceId() != null) {
			name += tm.getDeviceId();
		}

		// Only the AeSimpleSHA1.SHA1 hash of this value is passed to signup.
		pass = "aaaaaa";

		// End of Signup info

		setContentView(R.layout.register3);

		// Register button
		Button finishedRegistrationButton = (Button) findViewById(R.id.finishRegistrationButton);
		finishedRegistrationButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Opens the terms dialog only when none is showing, so repeated taps do not stack
				// dialogs.
				if (dialog == null || !dialog.isShowing())
					skip();
			}
		});

		sexes = getResources().getStringArray(R.array.register2_sexes);
		Spinner sex_spinner = (Spinner) findViewById(R.id.spinner_sex);
		ArrayAdapter<String> sex_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, sexes);
		sex_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sex_spinner.setAdapter(sex_adapter);
		sex_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				chosenSex = parent.getItemAtPosition(pos).toString(); // Sets chosenSex to the data selected
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing.

			}

		});
		
		final EditText zipField = (EditText) findViewById(R.id.zipcode_field);
		final Spinner country_spinner = (Spinner) findViewById(R.id.country_spinner);
		final Spinner city_spinner = (Spinner) findViewById(R.id.city_spinner);

	    countries = getResources().getStringArray(R.array.register2_countries);
		ArrayAdapter<String> country_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, countries);
		country_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		country_spinner.setAdapter(country_adapter);
		country_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				chosenCountry = parent.getItemAtPosition(pos).toString();

				// Position 0 hides both the city and ZIP inputs, position 4 reloads cities and
				// shows the city spinner, and every other country shows the ZIP field.
				if (chosenCountry.equals(parent.getItemAtPosition(0).toString())) {
					city_spinner.setVisibility(View.GONE);
					zipField.setVisibility(View.GONE);
				} else if (chosenCountry.equals(parent.getItemAtPosition(4).toString())) {
					cities = getResources().getStringArray(R.array.israel_cities);
					city_spinner.setVisibility(View.VISIBLE);
					zipField.setVisibility(View.GONE);
				} else {
					city_spinner.setVisibility(View.GONE);
					zipField.setVisibility(View.VISIBLE);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing.

			}
		});
		
		cities = getResources().getStringArray(R.array.israel_cities);
		ArrayAdapter<String> city_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, cities);
		city_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		city_spinner.setAdapter(city_adapter);
		city_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				chosenCity = parent.getItemAtPosition(pos).toString(); // Sets chosenCity to the data selected
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing.

			}

		});

	}

	@Override
	public void onResume() {

		super.onResume();

		Log.d(TAG, "onResume()");

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Each lookup uses a different default, so the token counts as missing when it is absent,
		// empty, "0" or "ERROR"; an invalid saved category set also keeps the user here.
		if (prefs.getString("session_token", "").equals("")
				|| prefs.getString("session_token", "0").equals("0")
				|| prefs.getString("session_token", "ERROR").equals("ERROR")
				|| !SettingsCategories.validateSavedCategories(getApplicationContext())) {

			// Not registered yet (or categories missing): stay here, ask for
			// the terms and resume a signup that was already sent.
			skip();

			pressedOk = false;

			// A signup already sent by an earlier, cancelled task is not repeated; the new task
			// only waits, still measured from the old registeredTime, so little of the 30 s may
			// remain.
			if (sentSignup) {
				myRegistrationWork = new RegistrationWork();
				myRegistrationWork.execute();
			}

		} else {

			finish();
		}

	}

	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");

		// skip builds a fresh dialog on the next onResume, so the old one is dropped here.
		if (dialog != null) {
			dialog.cancel();
			dialog = null;
		}

		if (myRegistrationWork != null) {
			// cancel(false) does not interrupt the sleep; both loops in doInBackground check
			// isCancelled every 250 ms and stop. A cancelled task ends in onCancelled rather than
			// onPostExecute, so sentSignup stays set for onResume.
			myRegistrationWork.cancel(false);

			Log.d(TAG, "onPause() canceled? " + myRegistrationWork.isCancelled());

		}
	}

	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		if (myRegistrationWork != null) {
			Log.d(TAG, "onDestroy() canceled? " + myRegistrationWork.isCancelled());

		}
	}

	private boolean validLogin() {

		boolean correctFlag = false;
		EditText yobField = (EditText) findViewById(R.id.yob_field);
		final EditText zipField = (EditText) findViewById(R.id.zipcode_field);

		dob_temp = yobField.getText().toString();
		zip_temp = zipField.getText().toString();

		dob_temp = getOnlyNumerics(dob_temp);

		// checking yob: an invalid year is replaced with 1066.
		if (dob_temp.length() == 4)
			yobInt = Integer.valueOf(dob_temp);
		else
			yobInt = 1066;

		if (chosenCountry.equals(countries[0])) {
			Toast.makeText(this, R.string.register2_invalid_country_msg,
					Toast.LENGTH_SHORT).show();
		} else {

			// checking zip code: without a valid ZIP the chosen city is used,
			// otherwise "0".
			if (zip_temp.equals("") || zip_temp.length() != 5) {
				if (chosenCity == null || chosenCity.equals(cities[0])) {
					zip_temp = "0";
				} else {
					zip_temp = chosenCity;
				}
			}

			correctFlag = true;

			// Dialogue menu to agree to terms before proceeding
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog);
			dialog.setCancelable(true);
			dialog.show();

			// Accept Button dialogue
			Button okButton = (Button) dialog.findViewById(R.id.dialogButton2);
			okButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					if (!pressedOk) {
						pressedOk = true;

						myRegistrationWork = new RegistrationWork();
						myRegistrationWork.execute();

						dialog.cancel();
					}
				}
			});

			// Decline Button dialogue
			Button cancelButton = (Button) dialog
					.findViewById(R.id.dialogButton3);
			cancelButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					Toast.makeText(Register3.this,
							R.string.register2_canceled_privacy_statement,
							Toast.LENGTH_SHORT).show();

					dialog.cancel();

				}

			});
		}

		return correctFlag;
	}

	/**
	 * Reads the fields, normalises them and opens the terms dialog. The year keeps only its digits
	 * and must be four digits within 1896 to 2005, else it becomes 1066: "19a85" gives 1985,
	 * "2010" gives 1066. A ZIP of any length other than five becomes "0"; the chosen city is not
	 * used here. RegistrationWork reads yobInt and zip_temp, so this must run before the task
	 * starts.
	 */
	private void skip() {

		rpc = RpcHandler.getRpcHandler(this);

		// Can go ahead and skip instead, need to check blanks

		EditText yob = (EditText) findViewById(R.id.yob_field);
		EditText zip = (EditText) findViewById(R.id.zipcode_field);

		dob_temp = yob.getText().toString();
		zip_temp = zip.getText().toString();
		Log.d(TAG, zip_temp);

		// checking yob
		dob_temp = getOnlyNumerics(dob_temp);
		if (dob_temp.equals("") || dob_temp.length() != 4)
			yobInt = 1066;
		else if (Integer.valueOf(dob_temp) < 1896 || Integer.valueOf(dob_temp) > 2005)
			yobInt = 1066;
		else
			yobInt = Integer.valueOf(dob_temp);

		// checking zip code
		if (zip_temp.equals("") || zip_temp.length() != 5)
			zip_temp = "0";

		// Dialogue menu to agree to terms before proceeding
		dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog);
		dialog.setCancelable(true);
		dialog.show();

		// Accept Button dialogue
		Button okButton = (Button) dialog.findViewById(R.id.dialogButton2);
		// Each press starts a new RegistrationWork and closes the dialog; the task itself skips
		// the signup when sentSignup is set or a token is stored.
		okButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				myRegistrationWork = new RegistrationWork();
				myRegistrationWork.execute();

				dialog.cancel();
			}
		});

		// Decline Button dialogue
		Button cancelButton = (Button) dialog.findViewById(R.id.dialogButton3);
		// Declining only closes the dialog; since back is ignored, the user stays here and can
		// reopen it with the finish button.
		cancelButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Toast.makeText(Register3.this,
						"You must agree to the terms of use",
						Toast.LENGTH_SHORT).show();

				dialog.cancel();
			}
		});

	}

	/**
	 * The back button is ignored on this screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Consuming the back key keeps this screen open until onResume or onPostExecute finishes
		// it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Keeps, in order, the characters for which Character.isDigit is true: "a1-2" gives "12", null
	 * gives null and an empty string gives "". Non-ASCII decimal digits also pass, and
	 * Integer.valueOf parses them as well.
	 */
	public static String getOnlyNumerics(String text) {

		if (text == null) {
			return null;
		}

		StringBuffer strBuff = new StringBuffer();

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);

			if (Character.isDigit(c)) {
				strBuff.append(c);
			}
		}

		return strBuff.toString();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.d(TAG, "onConfigurationChanged()");
	}

	
	/**
	 * One registration attempt: onPreExecute and the result callbacks run on the UI thread, the
	 * signup and polling in doInBackground. It reads the outer fields name, pass, yobInt, zip_temp
	 * and chosenCountry, which must be set before execute.
	 */
	protected class RegistrationWork extends AsyncTask<Void, Void, Void> {

		ProgressDialog loadingDiag;

		@Override
		protected Void doInBackground(Void... params) {

			RpcHandler.start();
			Log.d(TAG, "RegistrationWork: doInBackground()");

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());

			// Only the year comes from the user; month, day, hour and minute are fixed at 1.
			DateTime dob = new DateTime();
			dob.month = 1;
			dob.date = 1;
			dob.hours = 1;
			dob.minutes = 1;
			dob.year = yobInt;
			Gender myGender = Gender.DECLINE;

			// The signup is skipped when one was already sent in this cycle or a token is already
			// stored, which covers a task restarted by onResume.
			if (!isCancelled()
					&& !sentSignup
					&& prefs.getString("session_token", "").equals("")) {

				try {

					// empty group list
					ArrayList<String> groups1 = new ArrayList<String>();

					// Profile values are committed before the network call, so they stay stored
					// even if the signup throws.
					prefs.edit().putInt("birth_year", yobInt).commit();
					prefs.edit().putString("gender", myGender + "")
							.commit();
					prefs.edit().putString("zipcode", zip_temp).commit();
					prefs.edit().putString("country", chosenCountry)
							.commit();

					rpc.signup(name, groups1, dob, myGender, "0", "null",
							AeSimpleSHA1.SHA1(pass));
					// Reached only when signup returns normally; a hashing exception skips both
					// assignments, so the wait is measured from the earlier registeredTime or from
					// now.
					sentSignup = true;
					registeredTime = new Date();

				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}

			// A token saved before this screen sent no signup here: the waits start now.
			if (registeredTime == null) {
				registeredTime = new Date();
			}

			// check not to block the thread indefinitely.
			String checkme = prefs.getString("session_token", "");

			Log.d(TAG, "session_token: " + prefs.getString("session_token", ""));
			// Polls every 250 ms until any non-empty token appears, the task is cancelled, or
			// 30000 ms have passed since registeredTime; e.g. a token stored 1.2 s after signup
			// ends the loop after about five polls.
			while (!isCancelled() && checkme.equals("")
					&& new Date().getTime() - registeredTime.getTime() < 30000L) {

				checkme = prefs.getString("session_token", "");

				Log.d(TAG, "session_token: "
						+ prefs.getString("session_token", "") + "    time waiting: " + (new Date().getTime() - registeredTime.getTime()));
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					Log.d(TAG, "returned");
					return null;
				}
			}

			Log.d(TAG, "session_token: " + prefs.getString("session_token", ""));
			// The category wait shares the same deadline, so both waits together last at most
			// about 30 s from registeredTime; any exception, interruption included, ends it
			// silently and onPostExecute decides the outcome.
			if (!isCancelled()
					&& !prefs.getString("session_token", "").equals("")) {

				Log.d(TAG, "Register passed");

				try {
					while (!isCancelled()
							&& !SettingsCategories
									.validateSavedCategories(getApplicationContext())
							&& new Date().getTime() - registeredTime.getTime() < 30000L) {
						Thread.sleep(250);
					}
				} catch (Exception e) {
					

				}
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The progress dialog opens before doInBackground and is closed in onCancelled or
			// onPostExecute, whichever runs.
			Log.d(TAG, "RegistrationWork: onPreExecute()");
			// Loading dialogue with progress bar
			loadingDiag = ProgressDialog.show(Register3.this, "",
					getString(R.string.register2_loading_dialog), true);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			Log.d(TAG, "RegistrationWork: onCancelled()");
			Log.d(TAG, "RegistrationWork: onCancelled() canceled? " + isCancelled());

			try {
				if (loadingDiag != null) {
					loadingDiag.dismiss();
					loadingDiag = null;
				}
			} catch (Exception e) {
			}

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			Log.d(TAG, "RegistrationWork: onPostExecute()");
			Log.d(TAG, "RegistrationWork: onPostExecute() canceled? " + isCancelled());
			try {
				if (loadingDiag != null) {
					loadingDiag.dismiss();
					loadingDiag = null;
				}
			} catch (Exception e) {
			}

			if (!isCancelled()) {

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());

				// Success needs the same two conditions onResume checks, except that any non-empty
				// token counts here. Otherwise the RPC queues are cleared and both flags reset, so
				// the next accepted dialog sends a fresh signup and restarts the 30 s budget.
				if (!prefs.getString("session_token", "").equals("")
						&& SettingsCategories
								.validateSavedCategories(getApplicationContext())) {
					finish();
				} else {

					Toast.makeText(Register3.this,
							R.string.register2_ConnectionProblemMessage,
							5).show();
					rpc.clearQueues();

					pressedOk = false;
					sentSignup = false;
				}
			}

		}

	}

}
