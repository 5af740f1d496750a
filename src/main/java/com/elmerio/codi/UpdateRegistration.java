/*
 * Lets the user edit and resubmit registration details (year of birth, gender, country, and either
 * a city or a zip code), saves them to default shared preferences and sends them to the server.
 * onCreate builds a device name and wires three spinners whose listeners record the chosen labels
 * in fields, and onResume refills the form from the saved preferences. The finish button runs
 * validLogin, which checks the year, picks the zip-or-city value and starts RegistrationWork. That
 * task stores the values, calls rpc.update_reg, then polls for a session token and for saved
 * categories for up to 30 seconds before closing the activity or showing a connection error.
 * Pausing cancels the task and finishes the activity.
 */
package com.elmerio.codi;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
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

import java.util.Date;

public class UpdateRegistration extends Activity {

	protected RpcHandler rpc;

	String name;
	String pass;
	String chosenSex;
	String chosenCountry;
	String chosenCity;
	/**
	 * zip_temp is read by RegistrationWork after validLogin sets it, while dob_temp only holds the
	 * digits-only year text during validation.
	 */
	static String dob_temp;
	static String zip_temp;
	/**
	 * Year of birth sent to the server; it is 1066 when the field does not hold exactly four
	 * digits, and onResume treats that same value as no year saved.
	 */
	int yobInt;

	String[] cities;
	String[] countries;
	String[] sexes;

	private static final String TAG = "UpdateRegistration";

	private static boolean pressedOk;
	private static Dialog dialog;
	private static boolean sentSignup = false;
	RegistrationWork myRegistrationWork;
	/**
	 * Time of the last update_reg call; both polling loops in doInBackground measure their
	 * 30-second limit from it.
	 */
	static private Date registeredTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pressedOk = false;
		Log.d(TAG, "onCreate()");
		rpc = RpcHandler.getRpcHandler(UpdateRegistration.this);

		// Device name built from product, model, android id and device id
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(TELEPHONY_SERVICE);
		// The name is "Android <product> <model> " followed by the Android ID and then the
		// telephony device id, each added only when non-null, with no separator between those two.
		name = "Android " + Build.PRODUCT + " " + Build.MODEL + " ";
		if (Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) != null) {
			name = name + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (tm.getDeviceId() != null) {
			name = name + tm.getDeviceId();
		}
		pass = "aaaaaa";

		// Set view.
		setContentView(R.layout.update_registration);

		Button finishedRegistrationButton = (Button) findViewById(R.id.finishRegistrationButton);
		finishedRegistrationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap is ignored while the shared static dialog is showing.
				if ((dialog == null) || (!dialog.isShowing()))
					validLogin();
			}
		});

		// ///////////////// GENDER /////////////
		sexes = getResources().getStringArray(R.array.register2_sexes);
		Spinner sex_spinner = (Spinner) findViewById(R.id.spinner_sex);
		ArrayAdapter<String> sex_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sexes);
		sex_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sex_spinner.setAdapter(sex_adapter);
		//
		sex_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

				// chosenSex holds the label text, not the position; doInBackground maps it back to
				// a Gender by comparing it against the sexes array.
				chosenSex = parent.getItemAtPosition(pos).toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// ///////////////// COUNTRY ///////////
		final EditText zipField = (EditText) findViewById(R.id.zipcode_field);
		final Spinner country_spinner = (Spinner) findViewById(R.id.country_spinner);
		final Spinner city_spinner = (Spinner) findViewById(R.id.city_spinner);
		countries = getResources().getStringArray(R.array.register2_countries);
		ArrayAdapter<String> country_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countries);
		country_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		country_spinner.setAdapter(country_adapter);
		//
		country_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

				chosenCountry = parent.getItemAtPosition(pos).toString();
				// Position 0 means no country, so both city and zip inputs are hidden. Position 4
				// shows the city spinner and clears the zip field. Any other country shows the zip
				// field and resets the city to its first entry, so a value left over from the
				// other mode is not picked up by validLogin.
				if (chosenCountry.equals(parent.getItemAtPosition(0).toString())) { // no country chosen
					city_spinner.setVisibility(View.GONE);
					zipField.setVisibility(View.GONE);
				} else if (chosenCountry.equals(parent.getItemAtPosition(4).toString())) { // israel
					cities = getResources().getStringArray(R.array.israel_cities);
					city_spinner.setVisibility(View.VISIBLE);
					zipField.setVisibility(View.GONE);
					zipField.setText("");
				} else { // all other countries
					city_spinner.setVisibility(View.GONE);
					zipField.setVisibility(View.VISIBLE);
					city_spinner.setSelection(0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// ////////////////// CITY //////////////
		cities = getResources().getStringArray(R.array.israel_cities);
		ArrayAdapter<String> city_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cities);
		city_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		city_spinner.setAdapter(city_adapter);
		//
		city_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

				chosenCity = parent.getItemAtPosition(pos).toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Restores the saved registration details into the form.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");

		// Keys and formats must match what doInBackground writes: gender as the string form of a
		// Gender, zipcode holding either a five-digit zip or a city label, and "0" meaning nothing
		// saved.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String country = prefs.getString("country", "0");
		String city = prefs.getString("zipcode", "0");
		String gen = prefs.getString("gender", "0");
		//

		Spinner country_spinner = (Spinner) findViewById(R.id.country_spinner);
		Spinner city_spinner = (Spinner) findViewById(R.id.city_spinner);

		// //// YEAR OF BIRTH
		int bd = prefs.getInt("birth_year", 1066);
		EditText yobField = (EditText) findViewById(R.id.yob_field);
		if (bd != 1066) {
			yobField.setText(String.valueOf(bd));
		}

		// gender
		Spinner sex_spinner = (Spinner) findViewById(R.id.spinner_sex);
		Log.d("Birthyear", "About to set gender " + gen);
		// Positions 1 and 2 must match the order of the sexes array that doInBackground uses for
		// MALE and FEMALE; any other saved value selects position 0.
		if (gen.equals("MALE")) {
			sex_spinner.setSelection(1);
		} else if (gen.equals("FEMALE")) {
			sex_spinner.setSelection(2);
		} else {
			sex_spinner.setSelection(0);
		}

		// /////////// COUNTRY
		ArrayAdapter myCountryAdap = (ArrayAdapter) country_spinner.getAdapter();
		// For the default "0" or any saved country not in the adapter, getPosition finds no match
		// and returns -1.
		int countryPos = myCountryAdap.getPosition(country);
		country_spinner.setSelection(countryPos);

		// /////// CITY
		ArrayAdapter myCityAdap = (ArrayAdapter) city_spinner.getAdapter();
		// The saved zipcode value is first looked up as a city label; if it isn't one and isn't
		// the "0" default, it is a typed zip code and goes back into the zip field.
		int cityPos = myCityAdap.getPosition(city);
		Log.d("City", "Setting city= " + cityPos);
		if (cityPos != -1) {
			city_spinner.setSelection(cityPos);
		} else {
			if (!city.equals("0")) {
				EditText zipField = (EditText) findViewById(R.id.zipcode_field);
				zipField.setText(city);
			}
		}
		pressedOk = false;
	}

	/**
	 * Called as part of the activity lifecycle when an activity is about to go
	 * into the background as the result of user choice.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");
		// Leaving the screen closes any dialog, asks the running task to cancel without
		// interrupting it, and finishes the activity, so coming back builds a fresh instance
		// through onCreate.
		if (dialog != null) {
			dialog.cancel();
			dialog = null;
		}
		if (myRegistrationWork != null) {
			// With cancel(false) doInBackground keeps running until its loops see isCancelled on
			// their next 250 ms check; onCancelled then dismisses the progress dialog instead of
			// onPostExecute.
			myRegistrationWork.cancel(false);
			Log.d(TAG, "onPause() canceled? " + myRegistrationWork.isCancelled());
		}
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		if (myRegistrationWork != null) {
			Log.d(TAG, "onDestroy() canceled? " + myRegistrationWork.isCancelled());
		}
		finish();
	}

	// check what user filled in login screen
	private boolean validLogin() {
		boolean correctFlag = true;
		EditText yobField = (EditText) findViewById(R.id.yob_field);
		EditText zipField = (EditText) findViewById(R.id.zipcode_field);
		dob_temp = yobField.getText().toString();
		zip_temp = zipField.getText().toString();

		// Non-digits are stripped first, so "19a85" counts as "1985". Exactly four digits give the
		// year; anything else leaves yobInt at 1066.
		dob_temp = getOnlyNumerics(dob_temp); // get rid of any alphabet
		if (dob_temp.length() == 4) {
			yobInt = Integer.valueOf(dob_temp);
		} else {
			yobInt = 1066;
		}

		// check year of birth
		if (dob_temp.length() != 0 && dob_temp.length() != 4) {
			Toast.makeText(UpdateRegistration.this, R.string.register2_invalid_year_msg, Toast.LENGTH_SHORT).show();
			correctFlag = false;
		}

		// Accepted range is 1896 to 2005 inclusive; only a four-digit year is range-checked, and an
		// empty field skips both checks and leaves yobInt at 1066.
		if (dob_temp.length() == 4 && (Integer.valueOf(dob_temp) < 1896 || Integer.valueOf(dob_temp) > 2005)) {
			// year of birth out of range
			Toast.makeText(UpdateRegistration.this, R.string.register2_invalid_birthyear_msg, Toast.LENGTH_SHORT).show();
			correctFlag = false;
		}

		if (correctFlag) {
			// /// SET ZIP CODE TO CITY IF NOT SPECIFIED IN FIELD
			if (!zip_temp.equals("") && zip_temp.length() == 5) {
				; // zipcode has priority
			} else { // zipcode was not filled, use city if specified
				if (chosenCity != null && !chosenCity.equals(cities[0])) { // not NULL
					zip_temp = chosenCity;
				} else {
					zip_temp = "0";
				}
			}

			pressedOk = true;
			// A new task is created on each submit because an AsyncTask instance can be executed
			// only once.
			myRegistrationWork = new RegistrationWork();
			myRegistrationWork.execute();
		}

		return correctFlag;
	}// validLogin()

	/**
	 * Returns null for null input and an empty string when there are no digits; Character.isDigit
	 * also accepts non-ASCII digits, which Integer.valueOf parses as well.
	 */
	public static String getOnlyNumerics(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer strBuff = new StringBuffer();
		char c;
		for (int i = 0; i < text.length(); i++) {
			c = text.charAt(i);
			if (Character.isDigit(c)) {
				strBuff.append(c);
			}
		}
		return strBuff.toString();
	}

	static Object groupsSynchronizer = new Object();

	/**
	 * Runs the update off the UI thread: onPreExecute shows a progress dialog, doInBackground
	 * sends the request and polls, and onPostExecute or onCancelled dismisses the dialog.
	 */
	protected class RegistrationWork extends AsyncTask<Void, Void, Void> {
		ProgressDialog loadingDiag;

		@Override
		protected Void doInBackground(Void... params) {
			RpcHandler.start();
			Log.d(TAG, "RegistrationWork: doInBackground()");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Only the year comes from the form; month, day, hour and minute are fixed at 1.
			DateTime dob = new DateTime();
			dob.month = 1;
			dob.date = 1;
			dob.hours = 1;
			dob.minutes = 1;
			dob.year = yobInt;

			// A null label, or one matching no compared entry (such as sexes[0]), stays DECLINE.
			Gender myGender = Gender.DECLINE;
			if (chosenSex == null)
				myGender = Gender.DECLINE;
			else if (chosenSex.equals(sexes[1]))
				myGender = Gender.MALE;
			else if (chosenSex.equals(sexes[2]))
				myGender = Gender.FEMALE;
			else if (chosenSex.equals(sexes[3]))
				myGender = Gender.DECLINE;

			if (!isCancelled()) {
				try {
					String session_token = prefs.getString("session_token", "");

					// Values are saved before the RPC, so onResume shows them even if the call
					// throws; gender is stored as the string form of the Gender, which onResume
					// compares with "MALE" and "FEMALE".
					prefs.edit().putInt("birth_year", yobInt).commit();
					prefs.edit().putString("gender", "" + myGender).commit();
					prefs.edit().putString("zipcode", zip_temp).commit();

					Log.d(TAG, "zipcode: " + zip_temp);
					prefs.edit().putString("country", chosenCountry).commit();
					rpc.update_reg(session_token, name, "", dob, myGender, zip_temp, chosenCountry);

					sentSignup = true;
					registeredTime = new Date();
				} catch (Exception e1) {
					e1.printStackTrace();
				}

			}

			// block if not succesful signin and not cancelled
			String session_token = prefs.getString("session_token", "");
			Log.d(TAG, "session_token: " + prefs.getString("session_token", ""));
			// Polls the session token every 250 ms until it is set, the task is cancelled, or 30
			// seconds have passed since registeredTime; an interrupt ends the task at once.
			while (!isCancelled() && session_token.equals("")) {
				if ((new Date().getTime() - registeredTime.getTime()) < 30000) { // only wait 30 sec for authentication
					session_token = prefs.getString("session_token", "");
					Log.d(TAG, "session_token: " + prefs.getString("session_token", "") + "    time waiting: " + (new Date().getTime() - registeredTime.getTime()));
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						Log.d(TAG, "returned");
						return null;
					}
				} else {
					break;
				}
			}

			// ////////////////// THIS IS A BLOCK PERIOD ///////////////////////

			Log.d(TAG, "session_token: " + prefs.getString("session_token", ""));
			// Once a token exists, this waits the same way for validateSavedCategories to succeed,
			// sharing the 30-second limit counted from registeredTime rather than starting a new
			// one.
			if (!isCancelled() && !prefs.getString("session_token", "").equals("")) { // SUCCESSFUL LOGIN!
				Log.d(TAG, "Register passed");
				while (!isCancelled() && !SettingsCategories.validateSavedCategories(UpdateRegistration.this.getApplicationContext())) {
					if ((new Date().getTime() - registeredTime.getTime()) < 30000) { // only wait 30 sec for saved categories
						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
							return null;
						}
					} else
						break;
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d(TAG, "RegistrationWork: onPreExecute()");
			// SENDING LOGIN REQUEST - SHOW "loading" DIALOG
			loadingDiag = ProgressDialog.show(UpdateRegistration.this, "", getString(R.string.register2_loading_dialog), true);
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
			// Success needs both a session token and valid saved categories; otherwise a
			// connection message is shown, the RPC queues are cleared and the flags reset so the
			// form can be submitted again.
			if (!isCancelled()) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

				if (!prefs.getString("session_token", "").equals("") && SettingsCategories.validateSavedCategories(UpdateRegistration.this.getApplicationContext())) {
					finish();
				} else { // unsuccessful registration or connection problem
					Toast.makeText(UpdateRegistration.this, R.string.register2_ConnectionProblemMessage, Toast.LENGTH_LONG).show();
					rpc.clearQueues();
					pressedOk = false;
					sentSignup = false;
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged()");
	}
	
	
}
