/*
 * Queues offer-related requests as Bundles tagged with an "action" code and sends them to a Thrift
 * server over HTTP from one background thread. The public wrapper methods on the singleton build a
 * Bundle, call start() so the worker is running, and add the Bundle to the static RpcQueue, most
 * of them while holding callsSynchronizer. RpcThread loops while the cached connection flag is
 * set. It passes each unsent high-priority call to handle_call with up to 15 tries and a squared
 * back-off, and each low-priority call once. It stops after about 10 seconds idle or offline and
 * then writes what is left to disk as marshalled Parcels, which start() loads back. Broadcast
 * receivers track connectivity and shut the handler down, and an hourly alarm queues category,
 * offer and precache fetches when their stored timestamps are more than two hours old.
 */
package com.elmerio.codi;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.belnelor.gen.Category;
import com.belnelor.gen.DateTime;
import com.belnelor.gen.Gender;
import com.belnelor.gen.Geolocation;
import com.belnelor.gen.HeardConnType;
import com.belnelor.gen.Offer_Icon;
import com.belnelor.gen.WhimBeamMobileClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.THttpClient;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Queues the Offer related RPCs and sends them to the server on a
 * background thread. Exposes all of the Offer related RPCs as wrapper functions.
 */

public class RpcHandler {
	
	public static boolean isForground = false;
	
	/**
	 * Action codes stored under the "action" key of every queued Bundle; handle_call switches on
	 * these values to pick the RPC to send.
	 */
	public static final short SIGNUP = 1;
	public static final short SIGNIN = 2;
	public static final short HEARD = 3;
	public static final short GET_OFFERS = 4;
	public static final short GET_PRECACHE_OFFERS = 5;
	public static final short LIKE = 6;
	public static final short DELETEOFFER = 7;
	public static final short OPENEDOFFER = 8;
	public static final short ACKDOWNLOAD = 9;
	public static final short GET_CATEGORIES = 10;
	public static final short ADD_CATEGORIES = 11;
	public static final short SET_CATEGORIES = 12;
	public static final short CACHE_SINGLE_IMAGE = 13;
	public static final short SET_CATEGORIES_TRUE = 14;
	public static final short HEARD_REPORT = 15;
	public static final short UPDATE_REGISTRATION = 16;
	private static final String TAG = "RpcThread";
	/**
	 * Log tag for the messages written around queue access in openedoffer and runThroughRpcQueue.
	 */
	private static final String calls_access_TAG = "calls_access";
	/*********************************************************************
	 * SINGLETON FUNCTIONS												 *
	 *********************************************************************/
	
	private static Context myContext;
	/**
	 * Singleton set by the private constructor and cleared by close(); the receivers and
	 * startIfThereAreThingsToProcess check it to see whether a handler is running.
	 */
	private static RpcHandler instance = null;
	/**
	 * Guards RpcThread.runFlag, which close() clears so the worker loop exits the next time it
	 * re-reads the flag.
	 */
	private static Object runFlagSynchronizer = new Object();
	/**
	 * Returns an instance of an RpcHandler. If a handler has not been started,
	 * a new one will be created.
	 *  
	 * @return 			instance of RpcHandler
	 */
	public static RpcHandler getRpcHandler(Context c) {
	    // The check and the create are not done under a lock. Building the handler loads the
	    // token, schedules fetches, registers the alarm and receivers and starts the worker, so
	    // the first call here has all of those side effects.
	    if(instance == null) {
	    	instance = new RpcHandler(c);
	    }
		return instance;
	}
	/**
	 * Stops the singleton instance.
	 */
	public static void close(Context c) {
		// Clearing runFlag only asks the worker to stop: it leaves its loop at the next flag
		// check, then disconnects and writes its queue to disk, and this method does not wait for
		// that.
		Log.d("RpcThread", "called close()");
		synchronized(runFlagSynchronizer) {
			RpcThread.runFlag = false;
		}
		// With no instance, ConnectionReciever and startIfThereAreThingsToProcess ignore events
		// until getRpcHandler builds a new handler.
		instance = null;

		// Cancelling the alarm and disabling both receivers stops the system from delivering their
		// broadcasts; DONT_KILL_APP keeps the process running while the component state changes.
		cancelSyncAlarm(c);
		ComponentName receiver = new ComponentName(c, ConnectionReciever.class);
		PackageManager pm = c.getPackageManager();
		pm.setComponentEnabledSetting(receiver,
		        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
		        PackageManager.DONT_KILL_APP);
		// Turn off the ShutdownReceiver
		ComponentName receiver1 = new ComponentName(c, ShutdownReceiver.class);
		c.getPackageManager().setComponentEnabledSetting(receiver1,
		        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
		        PackageManager.DONT_KILL_APP); 
		
		
	}

	/**
	 * Worker thread that owns the server connection and drains the shared queue. A Thread object
	 * cannot be started twice, so start() creates a new RpcThread each time the previous one has
	 * died.
	 */
	private static  class RpcThread extends Thread {
		private WhimBeamMobileClient.Client client;
		private TProtocol protocol;
		private TTransport transport;
		private final String TAG = "RpcThread";
		/**
		 * Set only by connect() on success and cleared by disconnect(); run() reconnects whenever
		 * this is false or the transport has closed.
		 */
		private boolean connected = false;
		private Context myContext;
		/**
		 * Static, so the queue outlives each worker thread; every producer and every RpcThread
		 * instance share this one queue.
		 */
		public static RpcQueue calls = new RpcQueue();
		/**
		 * Number of calls written to disk by saveBuffer, reset by loadBuffer, so
		 * startIfThereAreThingsToProcess can restart the worker when work exists only in the
		 * on-disk buffers.
		 */
		public static int combinedCallSize = 0;
		/**
		 * Loop control shared with close(); always read and written under runFlagSynchronizer.
		 */
		public static boolean runFlag;
		Time curTime;
		/**
		 * Call currently being handled; overwritten on each pass of run().
		 */
		Bundle call = null;
		SharedPreferences prefs;
		
		/**
		 * ANDROID_ID of the device, sent with signup, heard and ackdownload.
		 */
		String device_id;
		String device_type;
		
		/**
		 * Sets runFlag before the thread starts so that the flag already reads true when start()
		 * returns.
		 */
		public RpcThread(Context c) {
			synchronized(runFlagSynchronizer) {
				runFlag = true;
			}
			Log.d(TAG, "created DecoderThread");
			// Keeps only the application context, so the thread does not hold on to a
			// shorter-lived caller context such as an Activity.
			this.myContext = c.getApplicationContext();
			connected = false;

			device_id = android.provider.Settings.Secure.getString(myContext.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
			device_type = Build.MODEL;
			prefs = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
			curTime = new Time();
		}
		
		
		@Override
		public void run() {
		    // loop over the call queues and send the calls to the server
			synchronized(runFlagSynchronizer) {
				// Set again here, so a close() that arrives between construction and the thread
				// starting does not stop a newly started worker.
				runFlag = true;
			}
			boolean _runFlag;
			int size;
			int lowpri_size;
			Log.d(TAG, "started RpcThread");
			// Time of the last pass that had work; both the 10-second idle timeout and the
			// 10-second offline timeout are measured from it.
			Date latestCall = new Date();
			_runFlag = true;
			while(_runFlag) {
				// Reads the flag cached by the receivers and getInitialConnetionStatus; it does
				// not query the network itself.
				if(hasConnection(myContext)) {
					size = calls.highSize();
					lowpri_size = calls.lowSize();

					if(calls.nextToSend < 0) {
						// deliberately crash when the queue index went negative
						Bundle crashBundle = null;
						crashBundle.getString("blah");
					}
					// Builds space-separated lists of action codes for the log. It loops over
					// copies so that concurrent adds from other threads cannot break the
					// iteration.
					String highPriActions = "";
					for(Bundle call : new ArrayList<Bundle>(calls.highPriority)) {
						highPriActions += call.getInt("action") + " ";
					}
					String lowPriActions = "";
					for(Bundle call : new ArrayList<Bundle>(calls.lowPriority)) {
						lowPriActions += call.getInt("action") + " ";
					}
					Log.d(TAG," " + calls.nextToSend + " " + size + " " + lowpri_size);
					Log.d(TAG, "High: " + highPriActions);
					Log.d(TAG, "Low:  " + lowPriActions);
					
					// Entries before nextToSend have been sent but stay queued until a successful
					// get_offers removes them, so high-priority work exists only past that index.
					// Example: size 3 and nextToSend 3 fall through to the low-priority branch.
					if( size != 0 && size > calls.nextToSend ) {
						Log.d(TAG, "starting this iteration (" + size + " left to process)");
						
						// if we're not connected, connect
	    				if(connected == false || transport.isOpen() == false) {
	    					connect();
	    					if(connected == false) {
	    						Log.d(TAG, "Could not connect, continuing");
	    						continue;
	    					}
	    				}
	    				Log.d(TAG, "we are connected");
	    				// remember when we last had work
						latestCall = new Date();

						// Holds the queue lock while picking and sending a call, so producers that
						// insert at nextToSend cannot shift the entry under the worker in the
						// middle of a call.
						synchronized(callsSynchronizer) {
							// Because size > nextToSend here, this returns
							// highPriority[nextToSend].
							call = calls.firstUnsentElement();
							Log.d(TAG, "Popped priority call: " + call.getInt("action"));
							if(call == null) {
								Log.d(TAG, "Call == NULL!!!!");
							} else {
								// Keeps the most recent get_offers call in the static lastSync.
								if(call.getInt("action") == GET_OFFERS) {
									lastSync = call;
								}
								Log.d(TAG, "Action: " + call.getInt("action"));
								Log.d(TAG, "Try count: " + call.getInt("tries",0));
								// After 15 attempts the call is skipped by moving nextToSend past
								// it; it stays in the vector until popAllSentHighPriority removes
								// it.
								if(call.getInt("tries", 0) >= 15) { // we're out of tries, give up
									calls.incrementNextToSend();
								} else { //still more tries
									// The attempt is counted before sending, so the handlers'
									// checks for tries == 15 fire on the final attempt itself.
									call.putInt("tries", call.getInt("tries",0) + 1);
									// Handlers move nextToSend forward themselves on success; on
									// failure the index stays, so the same call is picked again on
									// the next pass.
									handle_call(call, true);
									// first try, don't sleep (especially like for heard) but subsequest retries w/ exponential backoff
									if(!(call.getInt("tries") == 1)) {
										// wait the calulated time, not to exceed two minutes
										try {
											// The back-off is tries squared in seconds: tries 2
											// waits 4 s, tries 5 waits 25 s, and tries 11 would
											// wait 121 s but is capped at 120 s. It runs after
											// every attempt from the second on, whatever the
											// result.
											int time = (int) (1000 * Math.pow(call.getInt("tries", 0),2));
											if (time > 120*1000) {time = (120*1000);}

											// if it's been longer than timeout, disconnect
											if(connected == true && ( time > 10*1000 )  ) {
												Log.d(TAG, "Disconnecting - " + " timeout.");
												disconnect();
											}				
											// wait releases the calls lock, so callers can queue during the back-off
											callsSynchronizer.wait(time);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
		
								}
							}
						}
	    				
	    				Log.d(TAG, "processed RPC");
					} else if( calls.lowSize() > 0 ) {
						// Reached only when every high-priority call has been sent. Low-priority
						// calls get no try count and are handled once per pass.
						latestCall = new Date();
						Log.d(TAG, "processing lower priority items ("+lowpri_size+" left to process)");
    					if(connected == false || transport.isOpen() == false) {
        					connect();
        					if(connected == false) {
        						Log.d(TAG, "Could not connect, continuing");
        						continue;
        					}
        				}
    					// With nothing unsent in high priority, this returns the head of the
    					// low-priority vector.
    					call = calls.firstUnsentElement();
    					Log.d(TAG, "popped low pri: " + call.getInt("action"));
    					// Only cacheImage removes the head of the low-priority vector, and it does
    					// so whether or not the download worked.
    					handle_call(call, false);
    					latestCall = new Date();
					} else {
    					// Connected but idle for more than 10 s ends the thread; while not
    					// connected and idle, it just polls every second.
    					if(connected == true && ( ( new Date().getTime() - latestCall.getTime() ) > 10000 ) ) {
    						Log.d(TAG, "Closing RpcThread. No calls for timeout duration."); 
    						synchronized(runFlagSynchronizer) {
    							runFlag = false;
    						}
    						break;
    					}
    					try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					// Offline branch: drops any open transport, then sleeps a second before
					// checking the timeout.
					if(connected) {
						Log.d(TAG, "Disconnecting - no connection.");
						disconnect();
					} else {
						Log.d(TAG, "Disconnected.");
					}
					
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					
					// stop the thread if there has been no connection for 10 seconds
					if( (new Date().getTime() - latestCall.getTime()) > 10000 ) {
						Log.d(TAG, "Closing RpcThread. No connection for timeout duration."); 
						synchronized(runFlagSynchronizer) {
							runFlag = false;
						}
						break;
					}
				}
				// Re-reads the shared flag here, which is where a close() from another thread
				// takes effect.
				synchronized(runFlagSynchronizer) {
					_runFlag = runFlag;
				}
			}
			Log.d(TAG, "Stopped RPC Thread.");
			// After the loop the connection is closed, and every queued call, sent or not, goes to
			// disk so the next start() can load it back.
			disconnect();
			saveBuffer();
		}
		
		/**
		 * Dispatches on the action code. An action with no case here does nothing and leaves
		 * nextToSend unchanged, so run() picks the same high-priority call again until its 15
		 * tries are used up.
		 */
		private void handle_call(Bundle call, boolean queue) {
			Log.d(TAG, "handling call: " + call.getInt("action"));
			switch(call.getInt("action")) {
		    case SIGNUP:
		    	Log.d(TAG, "Retrieved Signup from queue!");
		    	this.signup(call,queue);
			    break;
		    case SIGNIN:
		    	Log.d(TAG, "Retrieved Signin from queue!");
		    	this.signin(call,queue);
		    	break;
		    case HEARD:
		    	Log.d(TAG, "Retrieved Heard from queue!");
		    	this.heard(call,queue);
				Log.d(TAG, "heard completed");
		    	break;
		    case GET_OFFERS:
		    	Log.d(TAG, "Retrieved Get_Offers from queue!");
		    	this.get_offers(call,queue);
				Log.d(TAG, "Get_Offers completed");
		    	break;
		    case GET_PRECACHE_OFFERS:
		    	Log.d(TAG, "Retrieved GetPrecachedOffers from queue!");
		    	this.getPrecachedOffers(call,queue);
				Log.d(TAG, "getPrecache completed");
		    	break;
		    case DELETEOFFER:
		    	Log.d(TAG, "Retrieved Delete from queue!");
		    	this.delete(call,queue);
				Log.d(TAG, "delete completed");
		    	break;
		    case OPENEDOFFER:
		    	Log.d(TAG, "Retrieved Opened from queue!");
		    	this.opened(call,queue);
				Log.d(TAG, "opened completed");
		    	break;
		    case GET_CATEGORIES:
		    	Log.d(TAG, "Retrieved Get_Categories from queue!");
		    	this.getCategories(call,queue);
				Log.d(TAG, "Get_Categories completed");
		    	break;
		    case SET_CATEGORIES:
		    	Log.d(TAG, "Retrieved Set_Categories from queue!");
		    	this.setCategories(call,queue);
				Log.d(TAG, "Set_Categories completed");
		    	break;
		    case CACHE_SINGLE_IMAGE:
		    	this.cacheImage(call,queue);
		    	break;
		    case SET_CATEGORIES_TRUE:
		    	this.setAllCategoriesTrue(call,queue);
		    	break;
		    case HEARD_REPORT:
		    	this.heardReport(call,queue);
		    	break;
		    case UPDATE_REGISTRATION:
		    	Log.d(TAG, "Retrieved registration update from queue!");
		    	this.updateReg(call,queue);
		    	break;
		    }
		}
		
		/**
		 * Moves nextToSend past the call just handled; the call itself stays in highPriority. The
		 * log line needs firstUnsentElement to return a non-null Bundle.
		 */
		private void priority_call_success(Bundle call) {
			// we succeeded, move past it in the queue
			Log.d(TAG, "Removing call 0 " + calls.firstUnsentElement().getInt("action"));
			calls.incrementNextToSend();
		}
		
		private void priority_call_fail(Bundle call) {
			
		}
		
		private void handle_thrift_exception(Bundle call) {
			
		}
		
		
	    /**
	     * Each call builds a new HTTP transport with 30 s connect and read timeouts. A failure to
	     * open is only logged, and the result comes back through the return value and the
	     * connected flag.
	     */
	    private boolean connect() {
	        // open an HTTP transport to the offer server
	        try {
	    	    THttpClient base_transport = new THttpClient( "http://rpc-server.example:8880/" );
				transport = base_transport;
	            int timeout = 30000;
	            base_transport.setConnectTimeout(timeout);
	            base_transport.setReadTimeout(timeout);
	            
				transport.open();
			} catch (TTransportException e) {
				Log.d(TAG, "could not open connection");
			}
			// The protocol and client are built even when open() failed; the isOpen check below
			// decides whether the connection counts as made.
			protocol = new TBinaryProtocol(transport);
			client = new WhimBeamMobileClient.Client(protocol);
			
			if( client != null && protocol != null && transport.isOpen()) {

				Log.d(TAG, "connected!");
				connected = true;
			} else {
				Log.d(TAG, "failed to connect!");
				connected = false;
			}
			return connected;
		}
		
	    /**
	     * Nulls the client, protocol and transport and clears connected; transport is
	     * null-checked, so calling it when already disconnected does nothing more.
	     */
	    private void disconnect() {
	    	client = null;
			protocol = null;
			if( transport != null ) {
				transport.close();
			}
			transport = null;
	    	
			connected = false;
		}
	    
	    /**
		 * Sends the signup RPC for a queued signup call and stores the
		 * returned session token.
		 * @param signup_call		the queued call holding the signup data
		 */
		private void signup(Bundle signup_call, boolean queue) {
			// Rebuilds the signup arguments from the Bundle. Any gender value other than MALE or
			// FEMALE becomes DECLINE, and the birth time is fixed at 00:00.
			Log.d(TAG,"signup()");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myContext.getApplicationContext());
			Geolocation geoloc = new Geolocation();
			geoloc.lat = signup_call.getDouble("geoloc_lat");
			geoloc.lon = signup_call.getDouble("geoloc_lon");
			int g = signup_call.getInt("gender");
			Gender gender;
			if(g == Gender.MALE.getValue()) {
				gender = Gender.MALE;
			} else if(g == Gender.FEMALE.getValue()) {
				gender = Gender.FEMALE;
			} else {
				gender = Gender.DECLINE;
			}
			DateTime dob = new DateTime();
			dob.month = signup_call.getByte("month");
			dob.date = signup_call.getByte("date");
			dob.hours = 0;
			dob.minutes = 0;
			dob.year = signup_call.getInt("year");
			List<String> groups = signup_call.getStringArrayList("groups");
			try {
				Log.d(TAG,  "Signup info: \n" +
						"  email: " + signup_call.getString("email") + "\n" +
						"  deviceId: " + device_id + "\n" +
						"  groups: " + groups + "\n" +
						"  geoloc: " + geoloc + "\n" + 
						"  dob: " + dob.year + "\n" +
						"  gender: " + gender + "\n" +
						"  zip: " + signup_call.getString("zipcode")  + "\n" +
						"  country: " + signup_call.getString("country")  + "\n" +
						"  deviceType: " + device_type);
				// The token goes both into the static session_token used by every later RPC and
				// into preferences, where checkForSync and the next constructor read it.
				session_token = client.signup(signup_call.getString("email"), device_id, groups, geoloc, dob, gender, signup_call.getString("zipcode"));
				prefs.edit().putString("session_token", session_token).commit();
				
				// An empty token leaves nextToSend in place, so run() sends the signup again after
				// its back-off.
				if(!session_token.equals("")) {
					priority_call_success(signup_call);
				}
				// With a token now stored, checkForSync can queue the first category, offer and
				// precache fetches.
				checkForSync(myContext);
			} catch (TException t) {
				t.printStackTrace();
				Log.d(TAG, "TException signup(): " + t.getMessage());
				// Clearing the stored token makes checkForSync skip scheduling until a later
				// signup or signin succeeds.
				prefs.edit().putString("session_token", "").commit();
				handle_thrift_exception(signup_call);
			}
		}

		/**
		 * Sends a queued registration update through the signup RPC.
		 * @param reg_call			the queued call holding the registration data
		 */
		private void updateReg(Bundle reg_call, boolean queue) {
			// Sends the registration update through the signup RPC with an empty groups list; the
			// call's "customer_id" and "device_id" entries are not read, and the thread's own
			// device_id is sent instead.
			Log.d(TAG,"updateRegistration()");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myContext.getApplicationContext());
			Geolocation geoloc = new Geolocation();
			geoloc.lat = reg_call.getDouble("geoloc_lat");
			geoloc.lon = reg_call.getDouble("geoloc_lon");
			int g = reg_call.getInt("gender");
			Gender gender;
			if(g == Gender.MALE.getValue()) {
				gender = Gender.MALE;
			} else if(g == Gender.FEMALE.getValue()) {
				gender = Gender.FEMALE;
			} else {
				gender = Gender.DECLINE;
			}
			DateTime dob = new DateTime();
			dob.month = reg_call.getByte("month");
			dob.date = reg_call.getByte("date");
			dob.hours = 0;
			dob.minutes = 0;
			dob.year = reg_call.getInt("year");
			List<String> groups = new ArrayList<String>();
			try {
				Log.d(TAG,  "Signup info: \n" +
						"  email: " + reg_call.getString("email") + "\n" +
						"  deviceId: " + device_id + "\n" +
						"  groups: " + groups + "\n" +
						"  geoloc: " + geoloc + "\n" + 
						"  dob: " + dob.year + "\n" +
						"  gender: " + gender + "\n" +
						"  zip: " + reg_call.getString("zipcode")  + "\n" +
						"  country: " + reg_call.getString("country")  + "\n" +
						"  deviceType: " + device_type + "\n" +
						"  pass: " + reg_call.getString("password"));
				String success = client.signup(reg_call.getString("email"), device_id, groups, geoloc, dob, gender, reg_call.getString("zipcode"));
				// Stores the static session_token again; the signup result is only used for the
				// null check below.
				prefs.edit().putString("session_token", session_token).commit();
				
				if(success != null) {
					priority_call_success(reg_call);
				}
				checkForSync(myContext);
			} catch (TException t) {
				t.printStackTrace();
				Log.d(TAG, "TException signup(): " + t.getMessage());
				prefs.edit().putString("session_token", "").commit();
				handle_thrift_exception(reg_call);
			}
		}
		
		/**
		 * Sends the signin RPC for a queued signin call and stores the
		 * returned session token.
		 * @param signup_call		the queued call holding the signin data
		 */
		private void signin(Bundle signup_call, boolean queue) {
			// Signin success is judged by a non-null token. On a Thrift error the stored token
			// becomes "ERROR", whereas signup clears it to an empty string.
			Log.d(TAG,"signin()");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myContext.getApplicationContext());
			try {
				session_token = client.signin(signup_call.getString("email"),signup_call.getString("password") );
				prefs.edit().putString("session_token", session_token).commit();
				Log.d(TAG, "session_token received: " + (session_token != null));
				if( session_token != null ) {
					priority_call_success(signup_call);
				}
				
			} catch (TException t) {
				t.printStackTrace();
				Log.d(TAG, "TException signup(): " + t.getMessage());
				prefs.edit().putString("session_token", "ERROR").commit();
				handle_thrift_exception(signup_call);
			}
		}
		
		/**
		 * Sends the heard RPC for a queued heard call and queues a sync afterwards.
		 * @param heard_call			the queued call holding the offer code, time,
		 * 								connection type and geolocation
		 */
		private void heard(Bundle heard_call, boolean queue) {
			// Heard calls send a fixed duration of 1, zero codes and "up" for the accelerometer,
			// whatever the Bundle holds for those keys.
			int offer_code = heard_call.getInt("offer_code");
			Log.d("heard", "RpcThread " + offer_code);

			DateTime heard_datetime = new DateTime();
			heard_datetime.year = heard_call.getInt("year");
			heard_datetime.month = (byte) heard_call.getInt("month");
			heard_datetime.date = (byte) heard_call.getInt("date");
			heard_datetime.hours = (byte) heard_call.getInt("hours");
			heard_datetime.minutes = (byte) heard_call.getInt("minutes");
			
			HeardConnType conn_type = HeardConnType.findByValue(heard_call.getInt("conn_type"));
			double signal_strength = heard_call.getDouble("signal_strength");
			short heard_duration = 1;
			short num_codes = 0;
			Geolocation geoloc = new Geolocation();
			geoloc.lat = heard_call.getDouble("geoloc_lat");
			geoloc.lon = heard_call.getDouble("geoloc_lon");
			
			try {
				String accelerometer = "up";
				Log.d(TAG, "sending heard RPC");
				Log.d(TAG, "Heard Info: \n" +
						"  offer_code: " + offer_code + "\n" +
						"  heard time y/m/d/h/m: " + heard_datetime.year + "/" + heard_datetime.month + "/" + heard_datetime.date + "/" +
						heard_datetime.hours + "/" + heard_datetime.minutes);
				boolean weShouldDownload = client.heard(session_token, offer_code, device_id, heard_datetime, heard_duration, signal_strength, conn_type, geoloc, num_codes, accelerometer);
				Log.d(TAG, "finished heard RPC, result = " + weShouldDownload);
				// The call is counted as sent whatever the server answers; a false answer is only
				// logged.
				priority_call_success(heard_call);
				if(!weShouldDownload) {
					Log.d(TAG, "heard failed! we should not download/display this");
				}	
				// Queues a get_offers at the end of the high-priority vector, so the offer list is
				// refreshed after the other pending calls.
				sync();
			
			} catch (TException e) {
				Log.d(TAG, "TException heard()");
				handle_thrift_exception(heard_call);
			}
			Log.d(TAG, "Leaving Heard()");
		}
		
		/**
		 * Sends the heard RPC for a queued heard report. If the server says the
		 * offer should not be shown, its notification is cancelled.
		 * @param heard_call			the queued call holding the offer code, time,
		 * 								duration, number of codes, connection type and geolocation
		 */
		private void heardReport(Bundle heard_call, boolean queue) {
			// Unlike heard, reads heard_duration and num_codes from the Bundle, narrowing them to
			// short, and queues no sync afterwards.
			int offer_code = heard_call.getInt("offer_code");
			Log.d("heard", "RpcThread " + offer_code);

			DateTime heard_datetime = new DateTime();
			heard_datetime.year = heard_call.getInt("year");
			heard_datetime.month = (byte) heard_call.getInt("month");
			heard_datetime.date = (byte) heard_call.getInt("date");
			heard_datetime.hours = (byte) heard_call.getInt("hours");
			heard_datetime.minutes = (byte) heard_call.getInt("minutes");
			HeardConnType conn_type = HeardConnType.findByValue(heard_call.getInt("conn_type"));
			double signal_strength = heard_call.getDouble("signal_strength");
			short heard_duration = (short) heard_call.getInt("heard_duration");
			short num_codes = (short) heard_call.getInt("num_codes");
			Geolocation geoloc = new Geolocation();
			geoloc.lat = heard_call.getDouble("geoloc_lat");
			geoloc.lon = heard_call.getDouble("geoloc_lon");
			String accelerometer = "up";
			
			// the first two characters of the locale string are logged as the country
			String country = Locale.getDefault().toString().substring(0, 2);
			
			try {
				Log.d(TAG, "sending heard RPC");
				Log.d(TAG, "Heard REPORT Info: \n" +
						"  heard time y/m/d/h/m: " + heard_datetime.year + "/" + heard_datetime.month + "/" + heard_datetime.date + "/" +
						heard_datetime.hours + "/" + heard_datetime.minutes + "\n" +
						"  device_id: " + device_id + "\n" +
						"  heard_datetime: " + heard_datetime + "\n" +
						"  heard_duration: " + heard_duration + "\n" +
						"  signal_strength: " + signal_strength + "\n" +
						"  conn_type: " + conn_type + "\n" +
						"  geoloc: " + geoloc + "\n" + 
						"  num_codes: " + num_codes + "\n" +
						"  accelerometer: " + accelerometer + "\n" +
						"  country: " + country);
				boolean weShouldDownload = client.heard(session_token, offer_code, device_id, heard_datetime, heard_duration, signal_strength, conn_type, geoloc, num_codes, accelerometer);
				Log.d(TAG, "finished heard RPC, result = " + weShouldDownload);
				priority_call_success(heard_call);
				if(!weShouldDownload) {
					Log.d(TAG, "heard failed! we should not download/display this");
					// Notifications here are keyed by the offer code, so a false answer removes
					// the one shown for this offer.
					NotificationManager notifMan = (NotificationManager) myContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
					notifMan.cancel(offer_code);

				}
			} catch (TException e) {
				Log.d(TAG, "TException heard()");
				// On a Thrift error nextToSend stays put, so run() retries this report.
				priority_call_fail(heard_call);
			}
			Log.d(TAG, "Leaving HeardReport()");
		}
		
		
		/**
		 * Wrapper function to get the entire set of offers the user should have
		 * and rebuild the offer database from it.
		 */
		private void get_offers(Bundle get_offers_call, boolean queue) {
			// Asks first for the offer count, then fetches that many offers from offset 0 in a
			// single get_offers call.
			try {
							
				int numOffers = client.get_num_offers(session_token);
				// A count of -1 means failure. lastSync is then set to 0 so the next checkForSync
				// finds it more than two hours old and queues a new sync.
				if(numOffers != -1) {
					List<Offer_Icon> offers = client.get_offers(session_token, (short) numOffers, (short) 0);
					ArrayList<String> offer_ids = new ArrayList<String>();
					if(offers != null) {
						if(offers.size() != 0) {
							// Only the first offer's id is acknowledged and looked up in the
							// precache.
							offer_ids.add(offers.get(0).offer_id);
							AdManager.moveOfferFromPrecacheIfWeHaveIt(offers.get(0).offer_code);
						}
						AdManager.rebuildDatabase(offers);
						ackdownload(offer_ids,true);
						curTime.setToNow();
						// Writing the current time replaces the -1 pending mark and starts the
						// two-hour interval again.
						prefs.edit().putLong("lastSync", curTime.toMillis(false)).commit();
						
						Log.d(TAG, "Removing call 0 " + calls.firstUnsentElement().getInt("action"));
						// Moving the index and then popping drops every sent call up to and
						// including this get_offers, since the sync result covers them; see
						// popAllSentHighPriority for a worked example.
						priority_call_success(get_offers_call);
						calls.popAllSentHighPriority();
						
						Log.d(TAG, "test to see if we get a null pointer: " + lastSync.getInt("action"));

					} else {
						ackdownload(offer_ids,false);
						Log.d(TAG, "get_offers failed! trying later...");
						priority_call_fail(get_offers_call);//NOT IMPLEMENTED FULLY
					}
				} else {
					Log.d(TAG, "get_num_offers failed! trying later...");
					priority_call_fail(get_offers_call);
					prefs.edit().putLong("lastSync", 0).commit();  //hack, force sync
				}
			} catch (TException e) {
				Log.d(TAG, "get_offers failed! trying later...");
				priority_call_fail(get_offers_call);//NOT IMPLEMENTED FULLY
				// tries is counted before the send, so 15 means this was the final attempt;
				// stamping lastSync then lets checkForSync schedule a new sync two hours later
				// instead of keeping the -1 pending mark.
				if(get_offers_call.getInt("tries") == 15) { // this is the last retry!
					curTime.setToNow();
					prefs.edit().putLong("lastSync", curTime.toMillis(false)).commit();
				}
			}
		}
		
		/**
		 * Wrapper function for the ackdownload RPC to let the server know we downloaded
		 * the offer that was <code>heard</code>
		 * @param offer_ids			list of all offer IDs that were downloaded
		 * @param fail				if true, this does NOT report a failure and try again later
		 * 								(i.e. if this was unused, fail = false)
		 * @return					the state of ackdownload()
		 */		
		public boolean ackdownload(List<String> offer_ids, boolean fail) {
			// Runs right away on the current connection instead of being queued. It returns false
			// when offline or when the RPC throws, and the caller sends no retry.
			boolean result = false;
			if(hasConnection(myContext)) {
				Log.d(TAG, "sending ackdownload()");
				try {
					result = client.ackdownload(session_token, device_id, offer_ids, fail);
				} catch (TException e) {
					Log.d(TAG, "TException  ackdownload()");
					
				}
			} else {
				Log.d(TAG, "ackdownload(): No Connection.");
			}
			return result;
		}
		/**
		 * Wrapper function for the deleteoffer RPC to let the server know
		 * when an offer has been deleted.
		 * @param 	delete_call			the queued call holding the offer ID and time
		 */
		private void delete(Bundle delete_call, boolean queue) {
			// Only offer_id is sent to the server; the deletion time read into deleted_datetime is
			// not passed to the RPC.
			String offer_id = delete_call.getString("offer_id");
			DateTime deleted_datetime = new DateTime();
			deleted_datetime.year = delete_call.getInt("year");
			deleted_datetime.month = (byte) delete_call.getInt("month");
			deleted_datetime.date = (byte) delete_call.getInt("date");
			deleted_datetime.hours = (byte) delete_call.getInt("hours");
			deleted_datetime.minutes = (byte) delete_call.getInt("minutes");
			
			try {
				boolean res = client.deleteoffer(session_token, offer_id);
				Log.d(TAG, "delete result = " + res);
				// Queues the follow-up sync before moving past the delete; sync appends, so the
				// refresh runs after the other pending calls.
				sync();
				priority_call_success(delete_call);
			} catch (TException e) {
				Log.d(TAG, "TException  deleteoffer()");
				handle_thrift_exception(delete_call);
			}
		}
		
		/**
		 * Wrapper function for the opened RPC to let the server know
		 * when an offer has been opened.
		 * @param 	opened_call			the queued call holding the offer ID and time
		 */
		private void opened(Bundle opened_call, boolean queue) {
			// Counted as sent as soon as the RPC returns without throwing.
			String offer_id = opened_call.getString("offer_id");
			DateTime opened_datetime = new DateTime();
			opened_datetime.year = opened_call.getInt("year");
			opened_datetime.month = (byte) opened_call.getInt("month");
			opened_datetime.date = (byte) opened_call.getInt("date");
			opened_datetime.hours = (byte) opened_call.getInt("hours");
			opened_datetime.minutes = (byte) opened_call.getInt("minutes");
			try {
				client.openedoffer(session_token, offer_id);
				priority_call_success(opened_call);
			} catch (TException e) {
				Log.d(TAG, "TException openedoffer()");
				handle_thrift_exception(opened_call);
			}
		}

		/**
		 * saveBuffer names files 0 to n-1, and this reads them by index up to the directory's file
		 * count, so the files must be numbered without gaps. Each file is one marshalled Parcel
		 * holding one Bundle, added back in index order so the queue keeps its order.
		 */
		private void loadBuffer() {
			String[] buffered = myContext.getDir("buffer", Context.MODE_PRIVATE).list();
			Log.d(TAG, "loading buffer of size " + buffered.length);
			
			for(int i = 0; i < buffered.length; i++) {
				try {
					File f = new File(myContext.getDir("buffer", Context.MODE_PRIVATE).getAbsolutePath(), Integer.toString(i));
					FileInputStream fis = new FileInputStream(f);
					byte[] buff = new byte[(int) f.length()];
					int length = fis.read(buff,0,buff.length);
					fis.close();
					Parcel p = Parcel.obtain();
					p.unmarshall(buff, 0, length);
					p.setDataPosition(0);
					Bundle b = p.readBundle();
					// Reading any key makes the Bundle unpack its parcelled contents now; the
					// value read for "a" is discarded.
					b.getInt("a");
					Log.d(TAG," " + b);
					calls.add(b);
					// The file is deleted only after its Bundle is queued, so a read failure
					// leaves the file on disk for a later load.
					f.delete();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			buffered = myContext.getDir("bestEffortBuffer", Context.MODE_PRIVATE).list();
			Log.d(TAG, "loading best effort buffer of size " + buffered.length);
			
			for(int i = 0; i < buffered.length; i++) {
				try {
					File f = new File(myContext.getDir("bestEffortBuffer", Context.MODE_PRIVATE).getAbsolutePath(), Integer.toString(i));
					FileInputStream fis = new FileInputStream(f);
					byte[] buff = new byte[(int) f.length()];
					int length = fis.read(buff,0,buff.length);
					fis.close();
					Parcel p = Parcel.obtain();
					p.unmarshall(buff, 0, length);
					p.setDataPosition(0);
					Bundle b = p.readBundle();
					b.getInt("a");
					Log.d(TAG," " + b);
					calls.addLow(b);
					f.delete();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The saved calls are back in memory, so the disk count no longer applies.
			combinedCallSize = 0;
		}
		
		public void saveBuffer() {
			
			// Recorded before the vectors are emptied, so startIfThereAreThingsToProcess knows
			// calls are waiting on disk.
			combinedCallSize = calls.highSize() + calls.lowSize();

			int s;
			s = calls.highSize();
			Log.d(TAG,"saving buffer of size " + s);
			// Each pass writes the current head to file i and then removes it, so files 0 to s-1
			// hold the vector in its original order; files with the same index are overwritten.
			for(int i = 0; i < s; i++) {
				try {
					File newFile = new File(myContext.getDir("buffer", Context.MODE_PRIVATE).getAbsolutePath(), Integer.toString(i));
					newFile.createNewFile();
					Log.d(TAG, " " + calls.firstUnsentElement());
					FileOutputStream fos = new FileOutputStream(newFile);
					
					Parcel p = Parcel.obtain();
					calls.highPriority.firstElement().writeToParcel(p, 0);
					calls.highPriority.remove(0);
					fos.write(p.marshall());
					fos.flush();
					fos.close();
					Log.d(TAG, " " + p);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}		
			s = calls.lowSize();
			Log.d(TAG,"saving best effort buffer of size " + s);
			for(int i = 0; i < s; i++) {
				try {
					File newFile = new File(myContext.getDir("bestEffortBuffer", Context.MODE_PRIVATE).getAbsolutePath(), Integer.toString(i));
					newFile.createNewFile();
					Log.d(TAG, " " + calls.firstUnsentElement());
					FileOutputStream fos = new FileOutputStream(newFile);
					
					Parcel p = Parcel.obtain();
					calls.lowPriority.firstElement().writeToParcel(p, 0);
					calls.lowPriority.remove(0);
					fos.write(p.marshall());
					fos.flush();
					fos.close();
					Log.d(TAG, " " + p);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
			/**
			 * Fetches the precache offers from the server, writes them to the precache
			 * table, queues their thumbnails for download and acknowledges the download.
			 */
			private void getPrecachedOffers(Bundle precache_call, boolean queue) {
				try {
					Log.d(TAG, "sending getPrecachedOffers()");
					List<Offer_Icon> precache = client.get_precache_offers(session_token);
					Log.d(TAG, "finished precache RPC");
					ArrayList<String> offer_ids = new ArrayList<String>();
					if( precache != null ) {
						// All offers are written in one database transaction under the precache
						// lock. If a write throws, finally ends the transaction without marking it
						// successful, so it is rolled back, and the lock is still released.
						AdManager.precacheWriteLock.lock();
						AdManager.offersDB.beginTransaction();
						
						try {
							for( int i = 0; i < precache.size(); i++ ) {
								offer_ids.add(precache.get(i).offer_id);
								// Category ids are joined with a leading space each, so categories
								// [3, 7] become " 3 7".
								String categories_string = "";
								for(int j = 0; j < precache.get(i).categories.size(); j++) {
									categories_string += " " + precache.get(i).categories.get(j);
								}
								Log.d(TAG, "" + precache.get(i).toString());
								AdManager.writeOfferToPrecache(myContext,
									precache.get(i).offer_id,					//offer id
									precache.get(i).company,					//company
									precache.get(i).title,						//title
									precache.get(i).text,						//offer text
									precache.get(i).effective.year,				// starts
									precache.get(i).effective.month,			//
									precache.get(i).effective.date,				//
									precache.get(i).expires.year,				// expires
									precache.get(i).expires.month, 				//
									precache.get(i).expires.date,				//
									precache.get(i).thumb_url,		    		/*thumb_url*/
									precache.get(i).link_url,					/*link_url*/
									categories_string, 							/*categories string (space delimited)*/
									precache.get(i).opened,						/*opened*/
									precache.get(i).offer_code,					/*offer code*/
									"en"										/*locale*/
									);	
								Log.d(TAG, "precached offer!");
								Log.d(TAG, "   offer_id: " + precache.get(i).offer_id + "   company: " + precache.get(i).company);
								
								Bundle b = new Bundle();
								b.putInt("action", CACHE_SINGLE_IMAGE);
								b.putString("thumb_url", precache.get(i).thumb_url);
								b.putString("offer_id", precache.get(i).offer_id);
								// Each thumbnail job is inserted at the front of the low-priority
								// vector, so the last offer's image is downloaded first.
								calls.addLow(0,b);
							}
							AdManager.offersDB.setTransactionSuccessful();
						} finally {
							AdManager.offersDB.endTransaction();
							AdManager.precacheWriteLock.unlock();
						}
						
						curTime.setToNow();
						prefs.edit().putLong("lastGetPrecache",curTime.toMillis(false)).commit();
						
						ackdownload(offer_ids,true);
						Log.d(TAG, "Removing call 0 " + calls.firstUnsentElement().getInt("action"));
						priority_call_success(precache_call);
					} else {
						// A null list is acknowledged with fail = false and nextToSend stays put,
						// so run() requests the precache again.
						ackdownload(offer_ids,false);
					}
				} catch (TException e) {
					e.printStackTrace();
					Log.d(TAG, "TException precached()");
					if(precache_call.getInt("tries") == 15) { // this is the last retry!
						curTime.setToNow();
						prefs.edit().putLong("lastGetPrecache",curTime.toMillis(false)).commit();
					}
				}
				// A sync is queued after every outcome, including a Thrift error.
				sync();
			}
			
				
				
			/**
			 * Loads the category list in the device language, saves all categories and the
			 * selected ones, notifies the settings screen, and moves past the call on success.
			 */
			private void getCategories(Bundle getCategoriesCall, boolean queue){
				try {
					Log.d(TAG, "sending getCategories()");
					// the language is passed as its two-letter ISO 639-1 code
					String locale = Locale.getDefault().getLanguage();
					
					// map the old ISO 639 code for Hebrew to the current one
					if(locale.equals("iw")) {
						locale = "he"; 
					}
							
					Log.d(TAG, "  language: " + locale);
					
					List<Category> customerCategories = client.get_categories_language(session_token,locale);
					Log.d(TAG, "  customerCategories = " + customerCategories);
					ArrayList<String> allCategoriesIds = new ArrayList<String>();
					ArrayList<String> allCategoriesDesc = new ArrayList<String>();
					
					ArrayList<String> selectedCategoriesIds = new ArrayList<String>();
					ArrayList<String> selectedCategoriesDesc = new ArrayList<String>();
					
					// One pass fills both the full lists and the selected lists, keeping ids and
					// descriptions at matching indexes.
					if (customerCategories != null && customerCategories.size() != 0) {
						for(int i = 0; i < customerCategories.size(); i++) {
							allCategoriesIds.add(customerCategories.get(i).category_id);
							allCategoriesDesc.add(customerCategories.get(i).descr);
							if(customerCategories.get(i).selected) {
								selectedCategoriesIds.add(customerCategories.get(i).category_id);
								selectedCategoriesDesc.add(customerCategories.get(i).descr);
							}
						}
						SettingsCategories.saveSelectedCategories(myContext, selectedCategoriesIds, selectedCategoriesDesc);
						SettingsCategories.saveAllCategories(myContext, allCategoriesIds, allCategoriesDesc);
						SettingsCategories.callback_finishedGrabbingFromServer(true);
						
						curTime.setToNow();
						prefs.edit().putLong("lastGetCategories",curTime.toMillis(false)).commit();
						Log.d(TAG, "Removing call 0 " + calls.firstUnsentElement().getInt("action"));
						// Same effect as priority_call_success: the call stays queued but counts
						// as sent.
						calls.incrementNextToSend();
					} else if(customerCategories != null && customerCategories.size() == 0) {
						// A null or empty list leaves nextToSend in place, so the call is retried
						// until its tries run out.
						Log.w(TAG, "WARNING!! The server returned a category list of length 0");
					} else {
						Log.w(TAG, "WARNING!! The server returned null for getCategories()");
					}
				} catch (TException e) {
					e.printStackTrace();
					// Only the final failed attempt stamps the time, which clears the -1 pending
					// mark so checkForSync can try again two hours later.
					if(getCategoriesCall.getInt("tries") == 15) { // this is the last retry!
						curTime.setToNow();
						prefs.edit().putLong("lastGetCategories",curTime.toMillis(false)).commit();
					}
				}
			}	
			
			/**
			 * Sends the selected category ids. A true result shows a toast, queues a sync and
			 * moves past the call; a false result or a Thrift error leaves it to be retried.
			 */
			private void setCategories(Bundle setCategoriesCall, boolean queue) {
				ArrayList<String> selectedCategories = setCategoriesCall.getStringArrayList("selectedCategories");
				try {
					Log.d(TAG, "sending setCategories()");
					if(selectedCategories == null) {
						Log.w(TAG, "WARNING!! selectedCategories is null in setCategories().");
					}
					boolean rc = client.set_categories(session_token, selectedCategories);
					Log.d(TAG, " set_categories returned with " + rc);
					if( rc == false ) {
						Log.d(TAG, "setCategories return code was false");
					} else {
						Log.d(TAG, "setCategories was successful.");
						// The toast goes through the settings Activity only while that Activity is
						// set; otherwise it is skipped and only logged.
						Activity tempAct = SettingsCategories.mySelf;
						if(tempAct == null) {
							Log.d(TAG, "WARNING!! Activity == null in setCategories 1, unable to toast SetCategories_Success");
						} else {
							// Toasts must be shown on the UI thread, so the toast is posted
							// through runOnUiThread.
							tempAct.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(myContext, R.string.SetCategories_Success, Toast.LENGTH_SHORT).show();  
								}
							});
						}
						sync();
						Log.d(TAG, "Removing call 0 " + calls.firstUnsentElement().getInt("action"));
						calls.incrementNextToSend();
					}
				} catch (TException e) {
					e.printStackTrace();
					Log.d(TAG, "TException in setCategories()");
				}
			}
			private void setAllCategoriesTrue(Bundle setAllCategoriesTrueCall, boolean queue) {
			
			}
			
			private void cacheImage(Bundle cacheImageCall, boolean queue) {
				
				// The cache file name is the URL with each '/' replaced by '_', so "img/a.png"
				// becomes "img_a.png"; a file that already exists is not downloaded again.
				String hyperlinkmod = cacheImageCall.getString("thumb_url").replace("/", "_");
				File imageFile = new File(myContext.getDir("thumbs", Context.MODE_PRIVATE).getAbsolutePath(), hyperlinkmod);
				if(!imageFile.exists()) {
					ImageOperations.saveImageFromUrl(myContext, cacheImageCall.getString("thumb_url"), hyperlinkmod);
				}
				
				
				// Removes the head of the low-priority vector, which run() took this call from,
				// whether or not the download worked.
				calls.popLowPriority();
			}
			
			// queues a get_offers call
			private void sync()
			{
				// Appends a get_offers call to the end of the high-priority vector; callers here
				// run on the worker thread.
				Bundle get_offers_call = new Bundle();
				get_offers_call.putInt("action", GET_OFFERS);
				calls.add(get_offers_call);
			}	
		}
		
	/**
	 * Keeps the cached connection flag current while a handler exists. When a connection appears
	 * it restarts the worker if calls are waiting in memory or on disk.
	 */
	public static class ConnectionReciever extends BroadcastReceiver {

		private static final String TAG = "ConnectionReciever";

		@Override
		public void onReceive(Context c, Intent arg1) {
			if(instance != null) {
				ConnectivityManager conMan = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInf = conMan.getActiveNetworkInfo();
				if(netInf != null && netInf.isConnected()) {
					Log.d(TAG, "just got connection! ");
					synchronized(hasConnectionSynchronizer) { 
						hasConnection = true;
					}
					startIfThereAreThingsToProcess();
				} else {
					Log.d(TAG, "no connection! ");
					synchronized(hasConnectionSynchronizer) { 	
						hasConnection = false;
					}

				}
			}
		}

	}
	
	/**
	 * Enabled by the constructor and disabled by close(); any broadcast it receives shuts the
	 * handler down.
	 */
	public static class ShutdownReceiver extends BroadcastReceiver {

		private static String TAG = "RpcHandler_" + ShutdownReceiver.class.getSimpleName();

		@Override
		public void onReceive(Context c, Intent arg1) {
			Log.d(TAG, "shutting down, calling close()");
			RpcHandler.close(c.getApplicationContext());
		}

	}
	
	/**
	 * Returns {@code true} if {@link ConnectionReciever}
	 * found data connectivity.
	 * @return	A boolean, true if we have data network connectivitiy
	 */
	private static Object hasConnectionSynchronizer = new Object();
	
	/**
	 * Written by ConnectionReciever and getInitialConnetionStatus, read by the worker; always
	 * accessed under hasConnectionSynchronizer.
	 */
	private static boolean hasConnection = false;
	
	/**
	 * Returns the cached flag under its lock; it reflects the last receiver event or the initial
	 * check, not a live query, and the Context argument is not read.
	 */
	public static boolean hasConnection(Context c) {
		synchronized(hasConnectionSynchronizer) {
			return hasConnection;
		}	
	}
	
	/*********************************************************************
	 * NON-SINGLETON FUNCTIONS											 *
	 *********************************************************************/
	
	static SharedPreferences prefs;
	/**
	 * Token sent with every RPC. The constructor loads it from preferences, and signup and signin
	 * replace it.
	 */
	static String session_token;
	static RpcThread rpcThread;
	/**
	 * Guards the queue for producers and for the worker's high-priority send; the worker's wait()
	 * during back-off releases it so calls can still be queued.
	 */
	private static Object callsSynchronizer = new Object();
	/**
	 * Makes the alive-check and thread creation in start() atomic, so two callers cannot launch
	 * two workers.
	 */
	private static Object startingSynchronizer = new Object();
	static Bundle lastSync = new Bundle();
	static Bundle nextToSend = new Bundle();
	int conn_active;
	int conn_live;
	int conn_seq;
	
	/**
	 * Creates the singleton. Any service that uses an RpcHandler
	 * <b>must</b> call {@link RpcHandler#getRpcHandler(Context)}!
	 */
	private RpcHandler(Context c) {
		// Set first so the instance is already published while the rest of the constructor runs.
		instance = this;

		myContext = c.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
		session_token = prefs.getString("session_token", "");
		
		// Runs before the worker starts, so any fetches that are due are already queued for its
		// first pass.
		checkForSync(myContext);
		
		//register the interval sync alarm/reciever
		setupSyncAlarm(c);
		
		//register for connectivity status
		ComponentName receiver = new ComponentName(c, ConnectionReciever.class);
	    
		PackageManager pm = c.getPackageManager();
	
		pm.setComponentEnabledSetting(receiver,
	        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
	        PackageManager.DONT_KILL_APP);
		
		// only turned off in close()
		ComponentName receiver1 = new ComponentName(c, ShutdownReceiver.class);
	
		c.getPackageManager().setComponentEnabledSetting(receiver1,
	        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
	        PackageManager.DONT_KILL_APP);
		
		// Must come before start() so the worker's first pass sees the real connectivity instead
		// of the default false.
		getInitialConnetionStatus(c);
		start();
		
		//HACK to make sure that we check for these on occasion. 
		if(prefs.getLong("lastGetPrecache", 0) == -1) {
			prefs.edit().putLong("lastGetPrecache",0).commit();
		}
		//HACK to make sure that we check for these on occasion. 
		if(prefs.getLong("lastGetCategories", 0) == -1) {
			prefs.edit().putLong("lastGetCategories",0).commit();
		}
		//HACK to make sure that we check for these on occasion. 
		if(prefs.getLong("lastSync", 0) == -1) {
			prefs.edit().putLong("lastSync",0).commit();
		}
	}
	
	/**
	 * Creates a worker only if none exists or the last one has died. loadBuffer runs on the
	 * caller's thread before the thread starts, so saved calls are back in the queue before the
	 * first loop pass.
	 */
	public static void start() {
		synchronized (startingSynchronizer) {
			Log.d(TAG, "start()");
			if(rpcThread == null || (rpcThread.isAlive() == false)) {
				Log.d(TAG, "started a new RpcThread");
				rpcThread = new RpcThread(myContext.getApplicationContext());
				rpcThread.loadBuffer();
				rpcThread.start();
			}
		}
	}
	/**
	 * Counts combinedCallSize too, so calls that exist only in the on-disk buffers still trigger a
	 * restart.
	 */
	public static void startIfThereAreThingsToProcess() {
		Log.d(TAG, "start()");
		if(instance != null) {
			if((RpcThread.calls != null) && 
				(RpcThread.calls.highSize() != 0 || RpcThread.calls.lowSize() != 0 || RpcThread.combinedCallSize != 0)) {
				
				instance.start();
			}
		}
	}
	
	public void signup(String email, List<String> groups, DateTime dob, Gender gender, String zipcode, String country, String sha_password) {
		Log.d(TAG, "put signup on queue");
	    Bundle signupCall = new Bundle();
	    signupCall.putInt("action", SIGNUP);
	    signupCall.putString("email", email);
	    signupCall.putStringArrayList("groups", new ArrayList<String>(groups));
	    // The month is stored one higher than dob.month, so 0 becomes 1.
	    signupCall.putByte("month", (byte) (dob.month+1));
	    signupCall.putByte("date", dob.date);
	    signupCall.putInt("year", dob.year);
	    signupCall.putDouble("geoloc_lat", AdManager.latest_lat);
	    signupCall.putDouble("geoloc_lon", AdManager.latest_lon);
	    signupCall.putInt("gender", gender.getValue());
	    signupCall.putString("zipcode", zipcode);
	    signupCall.putString("country", country);
	    signupCall.putString("password", sha_password);
		// The worker is started before the call is queued; it may already be polling, so the
		// insert is done under the queue lock.
		start();
		synchronized(callsSynchronizer) {
			// first among the calls not yet sent, after those sent and still queued
			RpcThread.calls.add(Math.min(RpcThread.calls.getNextToSend(), RpcThread.calls.highSize()), signupCall);
		}
	}
	
	/**
	 * Queues a registration update at the head of the unsent calls, the same way signup does; no
	 * password is stored in this call.
	 */
	public void update_reg(String cust_id, String email, String device_id, DateTime dob, Gender gender, String zipcode, String country) {
		Log.d(TAG, "put signup on queue");
	    Bundle updateRegCall = new Bundle();
	    updateRegCall.putInt("action", UPDATE_REGISTRATION);
	    updateRegCall.putString("customer_id", cust_id);
	    updateRegCall.putString("email", email);
	    updateRegCall.putString("device_id", device_id);
	    updateRegCall.putByte("month", (byte) (dob.month+1));
	    updateRegCall.putByte("date", dob.date);
	    updateRegCall.putInt("year", dob.year);
	    updateRegCall.putDouble("geoloc_lat", AdManager.latest_lat);
	    updateRegCall.putDouble("geoloc_lon", AdManager.latest_lon);
	    updateRegCall.putInt("gender", gender.getValue());
	    updateRegCall.putString("zipcode", zipcode);
	    updateRegCall.putString("country", country);
		start();
		synchronized(callsSynchronizer) {
			// first among the calls not yet sent, after those sent and still queued
			RpcThread.calls.add(Math.min(RpcThread.calls.getNextToSend(), RpcThread.calls.highSize()), updateRegCall);
		}
	}
	
	public void signin(String email, String sha_password) {
		Bundle signinCall = new Bundle();
		signinCall.putInt("action", SIGNIN);
		signinCall.putString("email", email);
		signinCall.putString("password", sha_password);
		start();
		synchronized(callsSynchronizer) {
			// Unlike signup, signin is appended after any calls already waiting.
			RpcThread.calls.add(signinCall);
		}
	}
	
	public void heard(Context c,int offer_code) {
		Log.d("heard", "RpcHandler " + offer_code);

		Bundle heardCall = new Bundle();
		heardCall.putInt("action", HEARD);
		heardCall.putInt("offer_code", offer_code);
		Time now = new Time();
		now.setToNow();
		// Records the current local time; month is stored one higher, so January becomes 1.
		heardCall.putInt("year", now.year); /// java month is zero sensitive
		heardCall.putInt("month", now.month+1);
		heardCall.putInt("date", now.monthDay);
		heardCall.putInt("hours",now.hour);
		heardCall.putInt("minutes",now.minute);
		TelephonyManager telephonyManager = ( TelephonyManager ) c.getSystemService(Context.TELEPHONY_SERVICE);
		int networkType = telephonyManager.getNetworkType();
		// Only GPRS, EDGE and UMTS are mapped; any other mobile type leaves conn_type unset here.
		switch ( networkType ) {
		    //connection type is not wifi
		    case TelephonyManager.NETWORK_TYPE_GPRS:
		        heardCall.putInt("conn_type", HeardConnType.GPRS.getValue());
		        break;
		    case TelephonyManager.NETWORK_TYPE_EDGE:
		    	heardCall.putInt("conn_type", HeardConnType.EDGE.getValue());
		    	break;
		    case TelephonyManager.NETWORK_TYPE_UMTS:
		    	heardCall.putInt("conn_type", HeardConnType.UMTS.getValue());    
		    	break;
		    default:
		}
		WifiManager wifiMan = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
		// This checks only that Wi-Fi is switched on, not that it is connected, and when it is on,
		// WIFI replaces any mobile type.
		if(wifiMan.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			heardCall.putInt("conn_type", HeardConnType.WIFI.getValue());
		} else {
			Log.d(TAG, "networkType: " + networkType);
			// Keeps the mobile type set above or falls back to OTHER; an LTE network with Wi-Fi
			// off, for example, is reported as OTHER.
			heardCall.putInt("conn_type", heardCall.getInt("conn_type", HeardConnType.OTHER.getValue()));
		}
		
		// The signal strength is always 100, and heard duration and code count are 0.
		double signal_strength = 100;
		heardCall.putDouble("signal_strength", signal_strength);
		
		short heard_duration = 0;
		heardCall.putInt("heard_duration", heard_duration);
		
		short num_codes = 0;
		heardCall.putInt("num_codes", num_codes);
		heardCall.putDouble("geoloc_lat", AdManager.latest_lat);
		heardCall.putDouble("geoloc_lon", AdManager.latest_lon);
		String accelerometer = "up";
		heardCall.putString("accelerometer", accelerometer);
		heardCall.putString("language", Locale.getDefault().toString());
		start();
		synchronized(callsSynchronizer) {
			RpcThread.calls.add(heardCall);
		}
	}
	
	/**
	 * Same capture as heard, but the duration and code count come from the caller and the call is
	 * queued as HEARD_REPORT.
	 */
	public void heardReport(Context c,int offer_code, int num_codes, int durationInSec) {
		Log.d("heard", "RpcHandler " + offer_code);

		Bundle heardCall = new Bundle();
		heardCall.putInt("action", HEARD_REPORT);
		heardCall.putInt("offer_code", offer_code);
		Time now = new Time();
		now.setToNow();
		heardCall.putInt("year", now.year); /// java month is zero sensitive
		heardCall.putInt("month", now.month+1);
		heardCall.putInt("date", now.monthDay);
		heardCall.putInt("hours",now.hour);
		heardCall.putInt("minutes",now.minute);
		TelephonyManager telephonyManager = ( TelephonyManager ) c.getSystemService(Context.TELEPHONY_SERVICE);
		int networkType = telephonyManager.getNetworkType();
		switch ( networkType ) {
		    //connection type is not wifi
		    case TelephonyManager.NETWORK_TYPE_GPRS:
		        heardCall.putInt("conn_type", HeardConnType.GPRS.getValue());
		        break;
		    case TelephonyManager.NETWORK_TYPE_EDGE:
		    	heardCall.putInt("conn_type", HeardConnType.EDGE.getValue());
		    	break;
		    case TelephonyManager.NETWORK_TYPE_UMTS:
		    	heardCall.putInt("conn_type", HeardConnType.UMTS.getValue());    
		    	break;
		    default:
		}
		WifiManager wifiMan = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
		if(wifiMan.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			heardCall.putInt("conn_type", HeardConnType.WIFI.getValue());
		} else {
			Log.d(TAG, "networkType: " + networkType);
			heardCall.putInt("conn_type", heardCall.getInt("conn_type", HeardConnType.OTHER.getValue()));
		}
		
		double signal_strength = 100;
		heardCall.putDouble("signal_strength", signal_strength);
		
		heardCall.putInt("heard_duration", durationInSec);
		
		heardCall.putInt("num_codes", num_codes);
		heardCall.putDouble("geoloc_lat", AdManager.latest_lat);
		heardCall.putDouble("geoloc_lon", AdManager.latest_lon);
		String accelerometer = "up";
		heardCall.putString("accelerometer", accelerometer);
		heardCall.putString("language", Locale.getDefault().toString());
		start();
		synchronized(callsSynchronizer) {
			RpcThread.calls.add(heardCall);
		}
	}
	
	public void getPrecache() {
		Bundle precacheCall = new Bundle();
		precacheCall.putInt("action", GET_PRECACHE_OFFERS);
		start();
		synchronized(callsSynchronizer) {
			RpcThread.calls.add(precacheCall);
		}
	}
	
	
	/**
	 * Appends without calling start() and without the queue lock, so the call is only sent once
	 * something else starts the worker.
	 */
	public void like(Context c, String offer_id, boolean like_dislike) {
		Bundle likeCall = new Bundle();
		likeCall.putInt("action", LIKE);
		likeCall.putString("offer_id", offer_id);
		likeCall.putBoolean("like_dislike", like_dislike);
		Time now = new Time();
		now.setToNow();
		likeCall.putInt("year", now.year); /// java month is zero sensitive
		likeCall.putInt("month", now.month+1);
		likeCall.putInt("date", now.monthDay);
		likeCall.putInt("hours",now.hour);
		likeCall.putInt("minutes",now.minute);
		
		RpcThread.calls.add(likeCall);
	}
	
	public void deleteoffer(String offer_id) {
		Bundle deleteCall = new Bundle();
		deleteCall.putInt("action", DELETEOFFER);
		deleteCall.putString("offer_id", offer_id);
		Time now = new Time();
		now.setToNow();
		deleteCall.putInt("year", now.year); /// java month is zero sensitive
		deleteCall.putInt("month", now.month+1);
		deleteCall.putInt("date", now.monthDay);
		deleteCall.putInt("hours",now.hour);
		deleteCall.putInt("minutes",now.minute);
		start();
		synchronized(callsSynchronizer) {
			RpcThread.calls.add(deleteCall);
		}
	}
	
	public void openedoffer(String offer_id) {
		Bundle openedCall = new Bundle();
		openedCall.putInt("action", OPENEDOFFER);
		openedCall.putString("offer_id", offer_id);
		Time now = new Time();
		now.setToNow();
		openedCall.putInt("year", now.year); /// java month is zero sensitive
		openedCall.putInt("month", now.month+1);
		openedCall.putInt("date", now.monthDay);
		openedCall.putInt("hours",now.hour);
		openedCall.putInt("minutes",now.minute);
		Log.d(calls_access_TAG, "RpcHandler(starting): openedoffer");
		start();
		synchronized(callsSynchronizer) {
			RpcThread.calls.add(openedCall);
		}
	}
	
	/**
	 * Queued at low priority and handled once; cacheImage removes it whether or not the download
	 * works.
	 */
	public void downloadSingleImage(String offer_id, String thumb_url) {
		Bundle cacheImageCall = new Bundle();
		cacheImageCall.putInt("action", CACHE_SINGLE_IMAGE);
		cacheImageCall.putString("offer_id", offer_id);
		cacheImageCall.putString("thumb_url", thumb_url);
		start();
		synchronized(callsSynchronizer) {
			RpcThread.calls.addLow(cacheImageCall);
		}
	}
	
	/**
	 * Marks lastSync as -1 so checkForSync does not queue a second get_offers while this one is
	 * pending.
	 */
	public void getOffers() {
		prefs = PreferenceManager.getDefaultSharedPreferences(myContext.getApplicationContext());
		prefs.edit().putLong("lastSync", -1).commit();
	    Bundle getOffersCall = new Bundle();
	    getOffersCall.putInt("action", GET_OFFERS);
	    RpcThread.calls.add(getOffersCall);
		start();
	}
	
	public void getCategories() {
	    Bundle getCategoriesCall = new Bundle();
    	getCategoriesCall.putInt("action", GET_CATEGORIES);
    	start();
    	synchronized(callsSynchronizer) {
	    	RpcThread.calls.add(getCategoriesCall);
    	}
	}
	
	public void setCategories(Context c, ArrayList<String> selectedCategories) {
    	Bundle setCatagoriesCall = new Bundle();
    	setCatagoriesCall.putInt("action", SET_CATEGORIES);
    	setCatagoriesCall.putStringArrayList("selectedCategories", selectedCategories);
    	start();
    	synchronized(callsSynchronizer) {
    		RpcThread.calls.add(setCatagoriesCall);
    	}
	}
	
	public void setAllCategoriesTrue(Context c) {
	}
	  
	/**
	 * Counts as connected only when an active network exists and is both available and connected.
	 */
	private void getInitialConnetionStatus(Context c) {
		ConnectivityManager conMgr = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		synchronized(hasConnectionSynchronizer) {

			if (netInfo == null){
				hasConnection = false;
			} else if(!netInfo.isAvailable()) {
				hasConnection = false;
			} else if(!netInfo.isConnected()) {
				hasConnection = false;
			} else {
				hasConnection = true;
			}
		}
	}

	/**
	 * Walks all high-priority calls, sent or not, and applies pending heard and delete calls to
	 * the local offer database. The lock keeps producers from changing the queue during the walk,
	 * though the worker's back-off wait() releases it.
	 */
	public void runThroughRpcQueue(Context c) {
		Log.d(calls_access_TAG, "RpcHandler(starting): runThroughRpcQueue");
		synchronized(callsSynchronizer) {
			Log.d(calls_access_TAG, "RpcHandler(started): runThroughRpcQueue");
			for(int i = 0; i < RpcThread.calls.highSize(); i++) {
				if(RpcThread.calls.peek(i).getInt("action") == HEARD) { // ADD TO DATABASES!
					AdManager.rebuildingFromRpcQueueAdd(c,RpcThread.calls.peek(i).getInt("offer_code"));

				} else if(RpcThread.calls.peek(i).getInt("action") == DELETEOFFER) { // REMOVE FROM DATABASES!
					AdManager.rebuildingFromRpcQueueDelete(c, RpcThread.calls.peek(i).getString("offer_id"));
				}
			}
			Log.d(calls_access_TAG, "RpcHandler(stop): runThroughRpcQueue");
		}
	}
	
	/**
	 * Sets the static prefs, then checks each of the three timestamps. -1 means that fetch is
	 * already queued; any other value older than two hours (7,200,000 ms) queues the fetch and
	 * stores -1. Example: a last sync at 10:00 checked at 12:01 is queued and marked -1.
	 */
	public static void checkForSync(Context myContext) {
		Log.d(TAG, "Checking for interval Sync");
 		Time curTime = new Time();
 		prefs = PreferenceManager.getDefaultSharedPreferences(myContext.getApplicationContext());
 		//check to see if current time is much later than the lastSyncTime
 		curTime.setToNow();
 		// An empty token, a token of "0", or an offers database that is not open means nothing is
 		// scheduled.
 		if(prefs.getString("session_token", "").equals("") ||
			  prefs.getString("session_token", "").equals("0") ||
			  AdManager.offersDB == null) {
			// do nothing, we don't have a valid session_token
 		} else {
 			Log.d(TAG, "We have a valid session_token");
 			Log.d(TAG, "times " + prefs.getLong("lastGetCategories",0) + " " + prefs.getLong("lastSync",0) + " " + prefs.getLong("lastGetPrecache",0));
			if(prefs.getLong("lastGetCategories", 0) != -1) {
				if((curTime.toMillis(false)-prefs.getLong("lastGetCategories", 0)) > (1000*60*60*2)) { // it has been 2 hours since the last successful get_categories
					Log.d(TAG, "Scheduled time to Get Categories");
					prefs.edit().putLong("lastGetCategories", -1).commit();
					Bundle getCategoriesCall = new Bundle();
			    	getCategoriesCall.putInt("action", GET_CATEGORIES);
			    	RpcThread.calls.add(getCategoriesCall);
				}
			}
			if(prefs.getLong("lastSync", 0) != -1) {
				if((curTime.toMillis(false)-prefs.getLong("lastSync", 0)) > (1000*60*60*2)) { // it has been two hours since the last successful get_offers
					Log.d(TAG, "Scheduled time to Sync");
					prefs.edit().putLong("lastSync", -1).commit();
					Bundle get_offers_call = new Bundle();
			    	get_offers_call.putInt("action", GET_OFFERS);
			    	RpcThread.calls.add(get_offers_call);
				}
			}
			if(prefs.getLong("lastGetPrecache", 0) != -1) {
				if((curTime.toMillis(false)-prefs.getLong("lastGetPrecache", 0)) > (1000*60*60*2)) { // it has been 2 hours since the last successful get_precache_offers
					Log.d(TAG, "Scheduled time to Precache");
					prefs.edit().putLong("lastGetPrecache", -1).commit();
					Bundle precacheCall = new Bundle();
					precacheCall.putInt("action", GET_PRECACHE_OFFERS);
			    	RpcThread.calls.add(precacheCall);
				}
			}			
		}
	}
	
	
	/**
	 * Fires on the hourly alarm. It builds the handler if there is none, which itself checks for
	 * syncs and starts the worker, then checks again and starts the worker so the queued fetches
	 * are sent.
	 */
	public static class IntervalSyncReciever extends BroadcastReceiver {

		private static final String TAG = "IntervalSyncReciever";

		@Override
		public void onReceive(Context c, Intent arg1) {
			
			Log.d(TAG, "Alarm kicked us off, checking for syncs...");
			
			RpcHandler.getRpcHandler(c);
			checkForSync(c);
			
			if(RpcHandler.instance != null) {
				RpcHandler.start();
			}
			
		}
		
	}
	
	/**
	 * Inexact repeating alarm on elapsed time that first fires an hour after setup and then about
	 * hourly; ELAPSED_REALTIME does not wake the device.
	 */
	private void setupSyncAlarm(Context c) {		
		AlarmManager alarmMan = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 and the same explicit Intent let cancelSyncAlarm build a matching
		// PendingIntent to cancel this alarm.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(c, 0, new Intent(c, IntervalSyncReciever.class), 0);
		alarmMan.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 
				       (1*1000*60*60),
				       (1*1000*60*60), 
				       alarmIntent);
		ComponentName receiver = new ComponentName(c, IntervalSyncReciever.class);
	    
		PackageManager pm = c.getPackageManager();
	
		pm.setComponentEnabledSetting(receiver,
	        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
	        PackageManager.DONT_KILL_APP);
	}
	
	private static void cancelSyncAlarm(Context c) {
		AlarmManager alarmMan = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(c, 0, new Intent(c, IntervalSyncReciever.class), 0);
		alarmMan.cancel(alarmIntent);
		ComponentName receiver = new ComponentName(c, IntervalSyncReciever.class);
		c.getPackageManager().setComponentEnabledSetting(receiver,
		        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
		        PackageManager.DONT_KILL_APP); 
	}
	
	/**
	 * Empties both in-memory queues and deletes buffer files 0 to n-1. It relies on the static
	 * prefs, which checkForSync assigns and the constructor runs.
	 */
	public void clearQueues() {
		RpcThread.calls.clearAllCalls();
		String[] buffered = myContext.getDir("buffer", Context.MODE_PRIVATE).list();
		for(int i = 0; i < buffered.length; i++) { 
			File f = new File(myContext.getDir("buffer", Context.MODE_PRIVATE).getAbsolutePath(), Integer.toString(i));
			f.delete();
		}
		buffered = myContext.getDir("bestEffortBuffer", Context.MODE_PRIVATE).list();
		for(int i = 0; i < buffered.length; i++) {
			File f = new File(myContext.getDir("bestEffortBuffer", Context.MODE_PRIVATE).getAbsolutePath(), Integer.toString(i));
			f.delete();
		}
		// Zeroing the timestamps makes all three fetches due at the next checkForSync.
		prefs.edit().putLong("lastGetCategories",0).commit();
		prefs.edit().putLong("lastSync",0).commit();
		prefs.edit().putLong("lastGetPrecache",0).commit();
	}
    /**
     * Two vectors of call Bundles. nextToSend splits highPriority into sent calls, kept until a
     * successful get_offers, and unsent ones; lowPriority is always taken from its head.
     */
    protected static class RpcQueue {
		private Vector<Bundle> highPriority = new Vector<Bundle>();
		private Vector<Bundle> lowPriority = new Vector<Bundle>();
		/**
		 * Only returned by getLastSync; nothing in this class changes it.
		 */
		private int lastSync = 0;
		private int nextToSend = 0;
		
		public void add(Bundle bundle) {
			highPriority.add(bundle);
		}
		
		/**
		 * Vector.add throws when pos is greater than the current size.
		 */
		public void add(int pos, Bundle bundle) {
			highPriority.add(pos, bundle);
		}

		public void addLow(Bundle bundle) {
			lowPriority.add(bundle);
		}
		
		public void addLow(int pos, Bundle bundle) {
			lowPriority.add(pos, bundle);
		}
		
		public int highSize() {
			return highPriority.size();
		}
		
		public int lowSize() {
			return lowPriority.size();
		}
		
		/**
		 * Prefers the high-priority entry at nextToSend, falls back to the head of low priority,
		 * and returns null when neither has work.
		 */
		public Bundle firstUnsentElement() {
			if(highPriority.size() > 0 && (highPriority.size() > nextToSend)) {
				if(nextToSend >= 0) {
					Log.d(TAG, "A");
					return highPriority.get(nextToSend);
				} else {
					Log.d(TAG, "B");
					return highPriority.firstElement();
				}
			} else if(lowPriority.size() > 0) {
				Log.d(TAG, "C");
				return lowPriority.firstElement();
			} else {
				Log.d(TAG, "firstUnsentElement: nothing to send, returning null");
				return null;
			}
		}
		
		public void popAllSentHighPriority() {
			// Drops leading entries while the index is positive, stopping at the first get_offers,
			// then drops that get_offers too; a Bundle without "action" counts as get_offers.
			// Example: [HEARD, DELETE, GET_OFFERS, OPENED] with nextToSend 3 becomes [OPENED] with
			// nextToSend 0.
			while(highPriority.size() > 0 && (nextToSend > 0) && (highPriority.get(0).getInt("action", GET_OFFERS) != GET_OFFERS)) {
				Log.d(TAG, "Removing: " + highPriority.get(0).getInt("action", -1) + " next:" + nextToSend);	
				nextToSend--;
				Log.d(TAG, " next:" + nextToSend);
				highPriority.remove(0);
			}
			if(highPriority.size() > 0 && (nextToSend > 0) && (highPriority.get(0).getInt("action", GET_OFFERS) == GET_OFFERS)) {
				nextToSend--;
				highPriority.remove(0);
			}
		}
		
		public void popLowPriority() {
			if(lowPriority.size() > 0) {
				lowPriority.remove(0);
			}
		}
		
		public Bundle peek(int pos) {
			// Returns null instead of throwing when pos is at or past the end.
			if(highPriority.size() == 0 || pos >= highPriority.size()) {
				return null;
			} else {
				return highPriority.get(pos);
			}
		}
		
		/**
		 * Swaps in new vectors, so copies a thread already made of the old ones keep their old
		 * contents.
		 */
		public void clearAllCalls() {
			highPriority = new Vector<Bundle>();
			lowPriority = new Vector<Bundle>();
			nextToSend = 0;
		}
		
		public int getLastSync() {
			return lastSync;
		}
		
		public int getNextToSend() {
			return nextToSend;
		}
		
		/**
		 * Returns the new index; the only bound on it is the check in run() against the vector
		 * size.
		 */
		public int incrementNextToSend() {
			nextToSend += 1; 
			return nextToSend;
		}
	}
}
