/*
 * Registration screen that gathers sex, country, city or zip code and year of birth, then signs
 * the device up through RpcHandler. Tapping the finish button runs validLogin, which normalises
 * the inputs and opens a privacy dialog. Its OK button starts RegistrationWork, which sends one
 * signup, polls default shared preferences for a non-empty session_token and then polls
 * SettingsCategories.validateSavedCategories, both within 30 seconds of the signup time. The
 * static flags pressedOk and sentSignup, the static registeredTime and the static dialog are
 * shared by every instance of the activity. Together they decide whether a resumed screen restarts
 * the waiting task or a retry sends a fresh signup.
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
import android.view.View;
import android.widget.AdapterView;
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

public class Register2 extends Activity
{
	private static final String TAG =  "register2";
	
	protected RpcHandler rpc;
	/**
	 * Set by the privacy dialog's OK button so that repeated taps start only one RegistrationWork;
	 * it is cleared on create, on resume and after a failed attempt.
	 */
	private static boolean pressedOk;
	/**
	 * True once a signup has gone out. It stops RegistrationWork from signing up twice, and it
	 * makes onResume restart the task to keep waiting for the result.
	 */
	private static boolean sentSignup=false;
	/**
	 * Start of the 30 second budget that both polling loops in RegistrationWork measure against;
	 * it is set only when a signup is actually sent.
	 */
	private static Date registeredTime;
	
	String chosenCountry, chosenCity, chosenSex;
	String name, pass;
	String[] countries;
	String[] cities; 
	String[] sexes;
	
	static String zip_temp;
	static String dob_temp;
	/**
	 * Year passed to the signup; it falls back to 1066 when the typed year does not have exactly
	 * four digits.
	 */
	int yobInt;
	
	private static Dialog dialog;  

        RegistrationWork myRegistrationWork;

	static Object groupsSynchronizer = new Object();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		pressedOk=false;
		

		Log.d(TAG, "onCreate()");
		
		// get a handle to the RpcHandler obj
		rpc=RpcHandler.getRpcHandler(this);
		
		// grab new user info (username = deviceid, pass = the password chosen in Register1)
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		// The username is built from the product and model, followed by the ANDROID_ID and then
		// the telephony device id, each appended only when non-null and with no separator between
		// the two ids.
		name = "Android " + Build.PRODUCT + " " + Build.MODEL + " ";
		// append the android id if it is available
		if (android.provider.Settings.Secure.getString(this.getContentResolver(), 
						    android.provider.Settings.Secure.ANDROID_ID )!=null)
		name += android.provider.Settings.Secure.getString(this.getContentResolver(), 
				        				    android.provider.Settings.Secure.ANDROID_ID);
		if (tm.getDeviceId()!=null)
		{
			name += tm.getDeviceId();
		}
		pass = getIntent().getStringExtra("passString");
		
		setContentView(R.layout.register2);
		
		
		// validate button
		Button finishedRegistrationButton = (Button) findViewById(R.id.finishRegistrationButton);
    	finishedRegistrationButton.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View view)
			{
				//prevent multiple clicks
				if(dialog==null ||  !dialog.isShowing())validLogin();
			}
    	});
    	
    	sexes = getResources().getStringArray(R.array.register2_sexes);
    	Spinner sex_spinner = (Spinner) findViewById(R.id.spinner_sex);
    	ArrayAdapter<String> sex_adapter = new ArrayAdapter<String>(this, 
    				android.R.layout.simple_spinner_item, sexes);
    	sex_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	sex_spinner.setAdapter(sex_adapter);
    	sex_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    	{
    		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
    		{	chosenSex = parent.getItemAtPosition(pos).toString();}
    		
    		public void onNothingSelected(AdapterView parent) 
    		{
    			// Do nothing.
    		}
    	});
  
    	final EditText zipField = (EditText) findViewById(R.id.zipcode_field);
    	final Spinner country_spinner = (Spinner) findViewById(R.id.country_spinner);
    	final Spinner city_spinner = (Spinner) findViewById(R.id.city_spinner);
    	countries = getResources().getStringArray(R.array.register2_countries);
    	    ArrayAdapter<String> country_adapter = new ArrayAdapter<String>(this, 
    	    			android.R.layout.simple_spinner_item, countries);
    	    	country_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	    	country_spinner.setAdapter(country_adapter);
    	    	country_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    	    	{
    	    		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
    	    		{	
    	    			chosenCountry = parent.getItemAtPosition(pos).toString();
    	    			// The first country entry hides both the city spinner and the zip field,
    	    			// and validLogin rejects that entry.
    	    			if (chosenCountry.equals(parent.getItemAtPosition(0).toString()))
    	    			{
    	    				city_spinner.setVisibility(View.GONE);
    	    				zipField.setVisibility(View.GONE);
    	    			}
    	    			else
    	    			{
    	    				// Only the entry at index 4 switches to the city spinner, loaded from
    	    				// the israel_cities array. Any other country shows the zip field
    	    				// instead.
    	    				if(chosenCountry.equals(parent.getItemAtPosition(4).toString()))
    		    			{
    	    					cities = getResources().getStringArray(R.array.israel_cities);
    	    					city_spinner.setVisibility(View.VISIBLE);
    	    					zipField.setVisibility(View.GONE);
    		    			}
    	    				else
    	    				{
    	    					city_spinner.setVisibility(View.GONE);
    	    					zipField.setVisibility(View.VISIBLE);
    	    				}
    	    			}
    	    		}
    	    		
    	    		public void onNothingSelected(AdapterView parent) 
    	    		{
    	    			// Do nothing.
    	    		}
    	    	});
    	    	
    	    	cities = getResources().getStringArray(R.array.israel_cities);
    	    	ArrayAdapter<String> city_adapter = new ArrayAdapter<String>(this, 
    	    				android.R.layout.simple_spinner_item, cities);
    	    	city_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	    	city_spinner.setAdapter(city_adapter);
    	    	
    	    	city_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    	    	{
    	    		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
    	    		{	
    	    			chosenCity = parent.getItemAtPosition(pos).toString();
    	    		}
    	    		
    	    		public void onNothingSelected(AdapterView parent) 
    	    		{
    	    			// Do nothing.
    	    		}
    	    	});
  
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume()");

		pressedOk=false;
		
		// A signup was already sent before the pause cancelled the task, so a new task only waits
		// again. registeredTime is not reset, so once 30 seconds have passed since the signup, the
		// loops end at once and onPostExecute judges the result.
		if(sentSignup)
		{
		       //start the registrationWork thread
		       myRegistrationWork =  new RegistrationWork();
		       myRegistrationWork.execute();

		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		Log.d(TAG, "onPause()");
		if(dialog!=null)
		{
			dialog.cancel();
			dialog = null;
		}
		if(myRegistrationWork != null) 
		{
			// cancel(false) does not interrupt the worker. The background loops check isCancelled
			// every 250 ms, so they stop within about a quarter second, and onCancelled then
			// dismisses the progress dialog.
			myRegistrationWork.cancel(false);
			Log.d(TAG, "onPause() canceled? " + myRegistrationWork.isCancelled());			
		}
	}
	

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		if(myRegistrationWork != null) Log.d(TAG, "onDestroy() canceled? " + myRegistrationWork.isCancelled());			
	}

	/**
	 * Reads the year of birth and zip code and, if a country was chosen,
	 * shows the privacy dialog. Returns true if the dialog was shown.
	 */
	private boolean validLogin()
	{
		boolean verify = false;
		
		final EditText yobField = (EditText) findViewById(R.id.yob_field);
		final EditText zipField = (EditText) findViewById(R.id.zipcode_field);
		
		dob_temp = yobField.getText().toString();
		zip_temp = zipField.getText().toString();
		// For example "19 85" becomes "1985" and gives yobInt 1985, while "85" has two digits and
		// gives 1066.
		dob_temp = getOnlyNumerics(dob_temp);
		if(dob_temp.length() == 4)yobInt = Integer.valueOf(dob_temp);
		else yobInt = 1066;
		
		if (chosenCountry.equals(countries[0]))Toast.makeText(Register2.this, R.string.register2_invalid_country_msg, Toast.LENGTH_SHORT).show();
		else
		{
			// A zip code is kept only if it is exactly 5 characters long. Otherwise the chosen
			// city is sent in its place, or "0" when no city or the first city entry is selected.
			// For example "1234" with no city gives "0".
			if(zip_temp.equals("") || zip_temp.length() != 5)
			{
				if (chosenCity == null || chosenCity.equals(cities[0])) zip_temp = "0";
				else zip_temp = chosenCity;
			}
			verify = true;
			
			dialog = new Dialog(Register2.this);
			dialog.setContentView(R.layout.dialog);
			dialog.setCancelable(true);		
			dialog.show();
		    
		    Button okButton = (Button) dialog.findViewById(R.id.dialogButton2);
		    okButton.setOnClickListener(new View.OnClickListener() 
		    {
				public void onClick(View v) 
				{

					if(!pressedOk)
					{
						pressedOk=true;
						myRegistrationWork =  new RegistrationWork();
						// execute runs onPreExecute right away, so the progress dialog is already
						// up when the privacy dialog is cancelled.
						myRegistrationWork.execute();
						dialog.cancel();	
					}					
				}
			});
		    
		    Button cancelButton = (Button) dialog.findViewById(R.id.dialogButton3);
		    cancelButton.setOnClickListener(new View.OnClickListener() 
			{
			public void onClick(View v) 
			{
				Toast.makeText(Register2.this, R.string.register2_canceled_privacy_statement, 
											Toast.LENGTH_SHORT).show();
				// Cancelling starts no task and leaves pressedOk false, so the user can tap finish
				// again and reach the dialog a second time.
				dialog.cancel();	
			}
			});
	}
		return verify;
	}
	
	
	/*
	 * removes non-numerics from the string
	 */

	public static String getOnlyNumerics(String str)
	{
	    // A null input gives null. An empty or digit-free input gives "", which validLogin treats
	    // as an invalid year.
	    if (str == null)
	    {
	        return null;
	    }
	    StringBuffer strBuff = new StringBuffer();
	    char c;
	    for (int i = 0; i < str.length() ; i++)
	    {
	        c = str.charAt(i);
	        // Character.isDigit also accepts non-ASCII Unicode digits, and Integer.valueOf in
	        // validLogin still parses them.
	        if (Character.isDigit(c))
	        {
	            strBuff.append(c);
	        }
	    }
	    return strBuff.toString();
	}
	
	@Override 
	  public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged()");
	} 

	


		/**
		 * Runs the signup and the two waiting loops off the UI thread. It shows a progress dialog
		 * for as long as it runs, and its result hooks either close the activity or reset the
		 * flags for a retry.
		 */
		protected class RegistrationWork extends AsyncTask<Void, Void, Void>
		{
			ProgressDialog loadingDiag; 
		
			protected Void doInBackground(Void...voids)
			{
				
				rpc.start();
				Log.d(TAG, "RegistrationWork: doInBackground()");
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				// send rpc 
				DateTime dob=new DateTime();
				// Only the year comes from the user; month, date, hours and minutes are all fixed
				// at 1, so a year of 1985 is sent as 1985-01-01 01:01.
				dob.month=1;
				dob.date=1;
				dob.hours=1;
				dob.minutes=1;
				dob.year=yobInt;
				
				
				Gender myGender;
				// Entries 1 and 2 of the sexes array map to MALE and FEMALE. No selection, entry
				// 0, entry 3 and any other value all map to DECLINE.
				if(chosenSex == null) myGender = Gender.DECLINE;
				else
				{
					if(chosenSex.equals(sexes[1]))myGender = Gender.MALE;
					else
					{
						if(chosenSex.equals(sexes[2]))myGender = Gender.FEMALE;
						else
						{
							if(chosenSex.equals(sexes[3]))myGender = Gender.DECLINE;
							else
							{								
								myGender = Gender.DECLINE;
							}
						}
					}
						
				}
				
				// A signup is sent only when the task is not cancelled, none was sent before and
				// no session token is stored yet. A stored token skips straight to the waiting
				// loops.
				if (!isCancelled() && !sentSignup && prefs.getString("session_token", "").equals("")) 
				{
					try
					{
						
						ArrayList<String> groups =  new ArrayList<String>();
						// The password is passed through AeSimpleSHA1.SHA1 before it is sent, and
						// the user gets an empty group list.
						rpc.signup(name, groups, dob, myGender, zip_temp, chosenCountry, AeSimpleSHA1.SHA1(pass));
						sentSignup=true;
						
						registeredTime=new Date(); 
						
					} catch (NoSuchAlgorithmException e)
					{
						e.printStackTrace();
					} catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
				}
				
				String session_token = prefs.getString("session_token", "");
				// Only whether the token is empty or set goes to the log, never its value.
				Log.d(TAG,"session_token: " + (prefs.getString("session_token", "").equals("") ? "empty" : "set"));
				// continue looping until the session_token is no longer empty,
				// wait a quarter of a second each loop
				while (!isCancelled() && session_token.equals("") && (new Date().getTime() - registeredTime.getTime() < 30000)) 
				{
					session_token = prefs.getString("session_token", "");
					Log.d(TAG, "session_token: " + (prefs.getString("session_token", "").equals("") ? "empty" : "set") + "    time waiting: " + (new Date().getTime() - registeredTime.getTime()));

					try 
					{
						Thread.sleep(250);
					}
					catch(InterruptedException e)
					{
						Log.d(TAG, "returned" );
						// An interrupt ends the task early, and unless the task was cancelled,
						// onPostExecute then reports failure because no token is stored.
						return null;
					}
				}
				
				Log.d(TAG,"session_token: " + (prefs.getString("session_token", "").equals("") ? "empty" : "set"));

				if(!isCancelled() && !prefs.getString("session_token", "").equals(""))
				{
				
					Log.d(TAG,  "Register passed");
					
					// continue looping until the group are validated
					while (!isCancelled() && !SettingsCategories.validateSavedCategories(getApplicationContext()) && (new Date().getTime() - registeredTime.getTime() < 30000)) 
					{

						try 
						{
							Thread.sleep(250);
						}
						catch(InterruptedException e)
						{
							return null;
						}
					}
				}
				return null;
			 }
			
			 protected void onPreExecute()
			 {
				 super.onPreExecute();
					Log.d(TAG, "RegistrationWork: onPreExecute()");
				 // An indeterminate progress dialog created on the UI thread before doInBackground
				 // starts; it is dismissed in onCancelled or onPostExecute.
				 loadingDiag = ProgressDialog.show(Register2.this, "",
							getString(R.string.register2_loading_dialog), true);				 
			 }
			 
			 protected void onCancelled()
			 {
				 super.onCancelled();
				 Log.d(TAG, "RegistrationWork: onCancelled()");
				 Log.d(TAG, "RegistrationWork: onCancelled() canceled? "+ isCancelled());
		
				try {
					if (loadingDiag != null)
					{
						loadingDiag.dismiss();
						loadingDiag = null;
					}
				} catch (Exception e) {
					// Nothing
				}
			 }
			 
			 protected void onPostExecute(Void result)
			 {
				 super.onPostExecute(result);
					Log.d(TAG, "RegistrationWork: onPostExecute()");
					Log.d(TAG, "RegistrationWork: onPostExecute() canceled? "+ isCancelled());
					
					
						try {
							if (loadingDiag != null)
							{
								loadingDiag.dismiss();
								loadingDiag = null;
							}
						} catch (Exception e) {
							// Nothing
						}

						if(!isCancelled())
						{
							//success, close the activity
							SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(getApplicationContext());
							// Success needs both a stored session token and validated categories.
							// Anything else counts as failure.
							if (!prefs.getString("session_token", "").equals("") && SettingsCategories.validateSavedCategories(getApplicationContext()))
							{
																// if the user got a session token, he is registered
								finish();
							}
							else
							{
								Toast.makeText(Register2.this,
									R.string.register2_ConnectionProblemMessage,
									Toast.LENGTH_LONG).show();
								// Clearing the RPC queues and resetting pressedOk and sentSignup
								// lets the next tap on OK send a fresh signup instead of only
								// waiting again.
								rpc.clearQueues();
								pressedOk = false;
								sentSignup=false;
							}
						}
						
			 }
		}
	}
