/*
 * Keeps a local SQLite store of offers in three tables with the same columns, and moves rows
 * between them as codes are heard, opened, deleted or resynced from the server. The single
 * instance built by getAdManager opens the database, wipes it when the stored schema version is
 * old, and fills the static fields (application context, notification manager, RPC handler) that
 * the static methods use, so it has to exist before any of them run. Hearing a code can show a
 * notification from PrecacheTable, copies the matching row into OffersTable, and reports the
 * hearing to the server after a short random delay. rebuildDatabase replaces OffersTable with the
 * server's list and then runs the RPC handler's queue against it. Most reads and writes of
 * OffersTable and PrecacheTable take separate read-write locks, while the transaction-based
 * rebuild methods take none.
 */
package com.elmerio.codi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.database.sqlite.SQLiteTransactionListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import com.belnelor.gen.Offer_Icon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AdManager {

	private static final String TAG = "AdManager";
	/**
	 * Application context, stored by getAdManager only after the constructor returns;
	 * showAdNotification, areOurCategoriesSelected and the RPC calls read it, so they depend on
	 * getAdManager having run first.
	 */
	private static Context myContext;
	private static AdManager instance; //singleton reference
	/**
	 * Used by showAdNotification to post and by offerOpened and delete to cancel; all three derive
	 * the notification id from the offer id in the same way, so a cancel hits the notification
	 * that was posted.
	 */
	private static NotificationManager notifMan;

	/**
	 * One connection to MyCodeDB, shared by every method here and public to other classes; the
	 * locks below do not stop direct use of it and only order the callers that take them.
	 */
	public static SQLiteDatabase offersDB;
	private static RpcHandler rpc;
	/**
	 * Compiled again on every rebuildDatabase call and kept here; it holds the INSERT ... SELECT
	 * that copies ServerTable into OffersTable.
	 */
	private static SQLiteStatement createOffersTable;

	/**
	 * Log tag that brackets database accesses with (start) and (stop) messages, so overlapping
	 * accesses can be followed in the log.
	 */
	public static final String offersDB_access_TAG = "offersDB_access";
	
	public static double latest_lat = 180;
	public static double latest_lon = 180;

	/**
	 * Upper bound in milliseconds for the sleep in HeardDelayer: Math.random() times 1000, cast to
	 * int, gives 0 to 999.
	 */
	public static final int MAX_RANDOM_DELAY = 1000;

	//some lock mechanics
	public static final ReentrantReadWriteLock offersLock = new ReentrantReadWriteLock();
	/**
	 * The offers read lock is shared by lookups such as haveOffer and the cursor helpers;
	 * writeOffer, offerOpened and delete take the write lock, which excludes all readers of
	 * OffersTable.
	 */
	public static final Lock offersReadLock = offersLock.readLock();
	public static final Lock offersWriteLock = offersLock.writeLock();

	/**
	 * Plays the same role for PrecacheTable; writeOffer takes the offers write lock and this write
	 * lock one after the other, never both together.
	 */
	public static final ReentrantReadWriteLock precacheLock = new ReentrantReadWriteLock();
	public static final Lock precacheReadLock = precacheLock.readLock();
	public static final Lock precacheWriteLock = precacheLock.writeLock();
	
	public static final ReentrantReadWriteLock tempTableLock = new ReentrantReadWriteLock();
	public static final Lock tempTableReadLock = tempTableLock.readLock();
	public static final Lock tempTableWriteLock = tempTableLock.writeLock();


	/**
	 * Runs once for the singleton: sets up the shared static state, asks the server for categories
	 * when the saved ones fail validation, drops the whole database when the stored schema version
	 * is below 484, then opens it and creates any missing tables.
	 */
	private AdManager(Context c){
		instance = this;
		notifMan = (NotificationManager) c.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);


		rpc = RpcHandler.getRpcHandler(c);

		Log.d(TAG, "======= MAKING A NEW AD MANAGER =======");

		/*DELETEING THE DATABASE WHEN NEW APP VERSION */ 
		//if they update the app, we erase all their data due to change in structure. 
		//the symptom is sql complaining about missing columns
		final SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());

		SettingsCategories.readSelectedCategories(c.getApplicationContext()); // put categories into memory
		// The three getString calls use different defaults, so together they pass only when the
		// key exists and its value is none of "", "0" and "ERROR": a missing key returns "" from
		// the first call and fails there. Categories are fetched only when the saved selection is
		// invalid and such a session token is present.
		if (!SettingsCategories.validateSavedCategories(c.getApplicationContext()) && !prefs.getString("session_token", "").equals("") && !prefs.getString("session_token", "0").equals("0") &&  !prefs.getString("session_token", "ERROR").equals("ERROR")){
			Log.d(TAG, "AdMan Create: grabbing categories from server");
			rpc.getCategories();
		}

		// A stored version below 484, including the default 0 on a first run, deletes the database
		// file before it is opened below, so the CREATE statements then build fresh tables with
		// the current columns.
		if(prefs.getInt("myDbVersion", 0) < 484){
			c.deleteDatabase("MyCodeDB");

			// Writing 484 makes later constructions skip the wipe; the three sync timestamps are
			// reset to 0 along with it, each in its own synchronous commit.
			prefs.edit().putInt("myDbVersion", 484).commit();
			prefs.edit().putLong("lastGetCategories", 0).commit();
			prefs.edit().putLong("lastSync", 0).commit();
			prefs.edit().putLong("lastGetPrecache", 0).commit();
			Log.d(TAG, "clearing database since its the first install");
		}
		/* MY_CODE_TABLE*/
		offersDB = c.openOrCreateDatabase("MyCodeDB", Context.MODE_PRIVATE, null);
		offersDB.setLockingEnabled(true);
		
		//create our three tables which will be identical if they do not already exist
		offersWriteLock.lock();
		// All three tables share one column layout, which lets writeOffer put the same
		// ContentValues into OffersTable and PrecacheTable and lets rebuildDatabase copy
		// ServerTable into OffersTable column for column. offer_id is the primary key in each, so
		// replace-on-conflict inserts overwrite by offer id.
		try{
			offersDB.execSQL(
					"CREATE TABLE IF NOT EXISTS OffersTable ("
							+"offer_id TEXT PRIMARY KEY, "
							+"company TEXT, "
							+"title TEXT, "
							+"text TEXT, "
							+"effective_year INT, "
							+"effective_month INT, "
							+"effective_date INT, "
							+"expires_year INT, "
							+"expires_month INT, "
							+"expires_date INT, "
							+"thumb_url TEXT, "
							+"link_url TEXT, "
							+"categories TEXT, "
							+"opened INT, "
							+"offer_code INT, "
							+"language_code TEXT, "
							+"heard_year INT, "
							+"heard_month INT, "
							+"heard_date INT, "
							+"heard_hour INT, "
							+"heard_minute INT" +
							");"
					);
			offersDB.execSQL(
					"CREATE TABLE IF NOT EXISTS PrecacheTable ("
							+"offer_id TEXT PRIMARY KEY, "
							+"company TEXT, "
							+"title TEXT, "
							+"text TEXT, "
							+"effective_year INT, "
							+"effective_month INT, "
							+"effective_date INT, "
							+"expires_year INT, "
							+"expires_month INT, "
							+"expires_date INT, "
							+"thumb_url TEXT, "
							+"link_url TEXT, "
							+"categories TEXT, "
							+"opened INT, "
							+"offer_code INT, "
							+"language_code TEXT, "
							+"heard_year INT, "
							+"heard_month INT, "
							+"heard_date INT, "
							+"heard_hour INT, "
							+"heard_minute INT" +
							");"
					);
			offersDB.execSQL(
					"CREATE TABLE IF NOT EXISTS ServerTable ("
							+"offer_id TEXT PRIMARY KEY, "
							+"company TEXT, "
							+"title TEXT, "
							+"text TEXT, "
							+"effective_year INT, "
							+"effective_month INT, "
							+"effective_date INT, "
							+"expires_year INT, "
							+"expires_month INT, "
							+"expires_date INT, "
							+"thumb_url TEXT, "
							+"link_url TEXT, "
							+"categories TEXT, "
							+"opened INT, "
							+"offer_code INT, "
							+"language_code TEXT, "
							+"heard_year INT, "
							+"heard_month INT, "
							+"heard_date INT, "
							+"heard_hour INT, "
							+"heard_minute INT" +
							");"
					);
		 } finally{
			offersWriteLock.unlock();
		}
	}

	/**
	 * Creates the instance lazily on the first call; the Context passed on later calls is ignored.
	 * myContext is set from the first caller's application context only after construction, so
	 * code run inside the constructor cannot use it.
	 */
	public static AdManager getAdManager(Context c){

		if(instance == null){
			instance = new AdManager(c);
			myContext = c.getApplicationContext();

		}
		return instance;
	}

	/* ========================== WHEN WE HEAR A CODE ==========================
	/* ========================== WHEN WE HEAR A CODE ==========================
	/* ========================== WHEN WE HEAR A CODE ==========================
	 ===========================================================================*/

	/*
	 * This method takes in the full adategory id and adecides what to do with it.
	 */

	public void heardOffer(int offer_code){
		// Handles one heard code in three steps: a notification when the code is not yet in the
		// wallet, a copy from PrecacheTable into OffersTable unless an expired row was seen, and a
		// report to the server on a background thread.
		Log.d("heard", "AdManager "+offer_code);

		Log.d(TAG, "Just heard:   "+offer_code);

		Calendar rightNow = Calendar.getInstance();
		int hour = rightNow.get(Calendar.HOUR_OF_DAY);
		int date = rightNow.get(Calendar.DATE);
		int month = rightNow.get(Calendar.MONTH);
		month = month +1;
		int year = rightNow.get(Calendar.YEAR);
		// Set once any matching precache row is past its expiry and never cleared, so one expired
		// row suppresses notifications for the rows after it and skips the move into the wallet.
		boolean expired = false;
		GregorianCalendar now = new GregorianCalendar(year,month,date);


		/* BEFORE WEVE ADD IT TO THE WALLET, SHOW THE AD NOTIFICATION
		 * 
		 * if we dont have this offer in the offering db, show notification
		 */

		String[] whereArgs = {Integer.toString(offer_code)};
		// Only codes not yet in OffersTable notify, so hearing a code already stored does not
		// repost its notification. The precache lookup may return several rows for one code, and
		// each is checked on its own.
		if(!haveOfferCode(offer_code)){
			precacheReadLock.lock();
			try{
				Cursor curs = offersDB.query("PrecacheTable", null, "offer_code" + " = ?", whereArgs, null, null, null);
				for (int i = 0 ; i<curs.getCount(); i++){
					curs.moveToPosition(i);
	
	
					Log.d("heardOffer", ""+curs.getString(curs.getColumnIndex("offer_id")));
					Log.d("heardOffer", ""+curs.getString(1));
					Log.d("heardOffer", ""+curs.getString(2));
					String precachedCategories = curs.getString(curs.getColumnIndex("categories"));
					int offer_year = curs.getInt(curs.getColumnIndex("expires_year"));
					int offer_month = curs.getInt(curs.getColumnIndex("expires_month"));
					int offer_day= curs.getInt(curs.getColumnIndex("expires_date"));
	
					GregorianCalendar expires = new GregorianCalendar(offer_year,offer_month,offer_day);
	
					if(now.after(expires)){
	
						expired = true;
					}
	
					// A row needs a selected category as well as being unexpired; with no valid
					// category selection areOurCategoriesSelected returns true, so expiry alone
					// decides.
					if((areOurCategoriesSelected(precachedCategories)&& !expired)){
	
						showAdNotification(curs.getString(curs.getColumnIndex("title")),
								curs.getString(curs.getColumnIndex("text")),
								curs.getString(curs.getColumnIndex("offer_id")));
					}
	
	
				}
				curs.close();
			}finally{
				precacheReadLock.unlock();
			}

		} 


		// Also runs when the code was already in the wallet; in that case the move step compares
		// thumbnails and may rewrite the stored row instead of adding one.
		if(!expired){
			moveOfferFromPrecacheIfWeHaveIt(offer_code);
		}

		// RANDOM DELAY to be pro-social
		Runnable delayer = new HeardDelayer(myContext, offer_code);
		// The report goes through HeardDelayer on a new thread, so heardOffer returns without
		// waiting for the 0 to 999 ms sleep or the RPC call.
		new Thread(delayer).start();


	}

	/**
	 * Sleeps a random 0 to 999 ms before reporting one heard code; an interrupt only cuts the
	 * sleep short and the report is still sent. As a non-static inner class it keeps the AdManager
	 * instance reachable until it finishes.
	 */
	private class HeardDelayer implements Runnable{
		Context context;
		int offerCode;

		public HeardDelayer(Context context, int offerCode) {
			super();
			this.context = context;
			this.offerCode = offerCode;
		}

		@Override
		public void run() {
			try {
				Thread.sleep((int)(Math.random()*MAX_RANDOM_DELAY));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			rpc.heard(context, offerCode);
		}
	}

	/**
	 * Forwards a summary of a listening period to the RPC handler with the stored application
	 * context; nothing is written locally.
	 */
	public void heardReport(int adtegory, int num_codes, int durationInSec){
		rpc.heardReport(myContext, adtegory, num_codes, durationInSec);

		return;

	}

	/* ========================== MANAGING 'MY WALLET' ==========================
	/* ========================== MANAGING 'MY WALLET' ==========================
	/* ========================== MANAGING 'MY WALLET' ==========================
	 ===========================================================================*/

	public void offerOpened(String offer_id){

		// Marks the wallet row as opened, cancels its notification, tells the server and refreshes
		// any open wallet list. An offer_id that is not in OffersTable updates no row but is still
		// sent to the server.
		String[] returnStringID = {"offer_id"};
		String whereStringID = "offer_id" + " = ?";
		String[] whereArgsID = {offer_id};
		// we only need to open the offer if it is part of our data base
		ContentValues newVal = new ContentValues();
		// ContentValues stores the boolean true, which SQLite keeps as 1; the readers in this
		// class treat only opened == 1 as true.
		newVal.put("opened", true);
		offersWriteLock.lock();
		try{
		Log.d(offersDB_access_TAG, "AdManager(start): opened offer");
		offersDB.update("OffersTable", newVal, whereStringID, whereArgsID);
		Cursor cursor = offersDB.query("OffersTable", returnStringID, whereStringID, whereArgsID, null, null, null);

		Log.d(TAG, "opening: "+offer_id+ " found " + cursor.getCount()+" results");

		int offer_code = 0;
		if(cursor.getCount()!=0){
			cursor.moveToFirst();
			offer_code =  cursor.getInt(0);
		}
		cursor.close();
		Log.d(offersDB_access_TAG, "AdManager(stop): opened offer finished");

		} finally {
			offersWriteLock.unlock();
		}
		//remove the notification
		// This uses the same id derivation as showAdNotification, so the notification it posted is
		// the one cancelled.
		int offer_id_substring = Integer.parseInt(offer_id.substring(12),16);
		// Example: an offer id whose characters from index 12 onward are "00ff" gives id 255. An
		// id of 12 characters or fewer, or a tail that is not hex or exceeds Integer.MAX_VALUE,
		// makes the parse above throw, so the server is not told.
		notifMan.cancel(offer_id_substring);
		
		rpc.openedoffer(offer_id);

		// send a notification to wallet
		
		Wallet.refreshWalletListIfWeHaveOne();
	}

	/**
	 * Tells the server first, then removes the row from OffersTable under the write lock; the
	 * notification is cancelled only when the row exists. PrecacheTable is left alone, so hearing
	 * the code again can bring the offer back through moveOfferFromPrecacheIfWeHaveIt.
	 */
	public void delete(String offer_id){
		rpc.deleteoffer(offer_id);

		String[] returnString = {"offer_code"};

		String whereStringCode = "offer_id" + " = ?";
		String[] whereArgsCode = {offer_id};

		//remove the notification
		offersWriteLock.lock();
		try{
		Log.d(offersDB_access_TAG, "AdManager(start): delete");
		Cursor cursorCode = offersDB.query("OffersTable", returnString, whereStringCode, whereArgsCode, null, null, null);
		cursorCode.moveToFirst();
		if(!cursorCode.isAfterLast()){//if the record exists then we cancel and delete from DB
			int offer_id_substring = Integer.parseInt(offer_id.substring(12),16);
			notifMan.cancel(offer_id_substring);
		}
		cursorCode.close();
		// delete from the database
		offersDB.delete("OffersTable", whereStringCode, whereArgsCode);
		} finally {
			offersWriteLock.unlock();
			Log.d(offersDB_access_TAG, "AdManager(stop): delete");

		}
		Log.d(TAG, "deleting " +offer_id);


		// send a notification to wallet
		Wallet.refreshWalletListIfWeHaveOne();
	}

	/* ========================== MANAGING 'MY WALLET' ==========================
	/* ========================== MANAGING 'MY WALLET' ==========================
	/* ========================== MANAGING 'MY WALLET' ==========================
	 ===========================================================================*/

	static void showAdNotification( String title, String text, String offer_id){
		// the icon must be small
		Notification notification = new Notification(R.drawable.icon, text, System.currentTimeMillis());
		// if we tap a notification it will take us to the ad

		Intent i = new Intent(myContext, OffersDisplay.class);
		// The offer id is appended to the action because PendingIntent matching ignores extras:
		// with request code 0 for every offer, equal actions would make later notifications reuse
		// the first offer's intent and its offer_id. Being static, this method relies on myContext
		// and notifMan set by getAdManager.
		i.setAction(Intent.ACTION_VIEW + offer_id );

		// this stores the offer id into the extras
		Bundle bun = new Bundle();
		bun.putString("offer_id", offer_id);
		i.putExtras(bun);
		// we store the pending intent that points at the ad within the notification
		PendingIntent contentIntent = PendingIntent.getActivity(myContext, 0, i, 0);
		// Tapping the notification removes it; offerOpened also cancels it by id when the offer is
		// opened from elsewhere.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		//Add a sound, based on preference
		final SharedPreferences sharedPrefs;
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(myContext.getApplicationContext());
		// Sound is on unless the play_sound_on_heard preference is stored as false.
		Boolean playSoundOnHeard = sharedPrefs.getBoolean("play_sound_on_heard", true);
		if(playSoundOnHeard){
			notification.defaults |= Notification.DEFAULT_SOUND;
		}

		notification.setLatestEventInfo(myContext, title, text, contentIntent);

		// Using the same id for the same offer means a second notification for that offer replaces
		// the first rather than stacking beside it.
		int offer_id_substring = Integer.parseInt(offer_id.substring(12),16);
		notifMan.notify(offer_id_substring, notification);//the id is the hex tail of the offer id
	}


	//if we already have an adtegory in the wallet with the ID
	public static boolean haveOffer(String offer_id){
		
		// Counts OffersTable rows with this offer_id under the read lock; offer_id is the primary
		// key, so the count is 0 or 1.
		String[] returnString = {"offer_id"};
		String whereString = "offer_id" + " = ?";
		String[] whereArgs = {offer_id};
		int num_offers;
		// check for the occurence of an offer within the data base before adding an offer

		offersReadLock.lock();
		try{
			Cursor offers_curs = offersDB.query("OffersTable", returnString, whereString, whereArgs, null, null, null);
			num_offers = offers_curs.getCount();
			offers_curs.close();
		} finally{
			offersReadLock.unlock();
		}
		boolean result;
		if(num_offers>0){

			result =  true;
		} else{
			result=false;
		}
		return result;
	}

	/**
	 * Same check as haveOffer but by offer_code, which is not a key, so the count can exceed 1;
	 * any count above 0 gives true.
	 */
	public static boolean haveOfferCode(int offer_code){

		String[] returnString = {"offer_code"};
		String whereString = "offer_code" + " = ?";
		String[] whereArgs = {Integer.toString(offer_code)};
		int num_offers;
		// check for the occurence of an offer within the data base before adding an offer

		offersReadLock.lock();
		try{
			Cursor offers_curs = offersDB.query("OffersTable", returnString, whereString, whereArgs, null, null, null);
			num_offers = offers_curs.getCount();
			offers_curs.close();
		} finally{
			offersReadLock.unlock();
		}
		
		boolean result;
		if(num_offers>0){

			result =  true;
		} else{
			result = false;
		}
		return result;
	}

	/**
	 * Same check against PrecacheTable under the precache read lock; in this class only writeOffer
	 * and writeOfferToPrecache insert into that table.
	 */
	public static boolean haveOfferPrecached(int offer_code){

		String[] returnString = {"offer_code"};
		String whereString = "offer_code" + " = ?";
		String[] whereArgs = {Integer.toString(offer_code)};
		int num_offers;
		// check for the occurence of an offer within the data base before adding an offer
		
		precacheReadLock.lock();
		try{
		Cursor precache_curs = offersDB.query("PrecacheTable", returnString, whereString, whereArgs, null, null, null);
		num_offers = precache_curs.getCount();
		precache_curs.close();
		} finally{
			precacheReadLock.unlock();
		}
		boolean result;
		if(num_offers>0){

			result =  true;
		} else{
			result = false;
		}
		return result;
	}

	/**
	 * Copies or refreshes the wallet entry for a heard code from PrecacheTable. If OffersTable has
	 * no row for the code, each precache row in a selected category is written with the current
	 * time as heard time. Otherwise each precache row is compared with each wallet row and, where
	 * the ids match but thumbnails differ, the precache content is written over the wallet row
	 * while the wallet's opened flag and heard time are kept. With no precache row nothing is
	 * written in either branch.
	 */
	public static void moveOfferFromPrecacheIfWeHaveIt(int offer_code){
		String whereStringCode = "offer_code" + " = ?";
		String[] whereArgsCode = {Integer.toString(offer_code)};

		// have an get an id
		int num_offers;
		// check for the occurence of an offer within the data base before adding an offer
		Log.d(offersDB_access_TAG, "AdMan(start): adding offer to from precache");
		offersReadLock.lock();
		try{
		// This count picks the branch; the lock covers only the count, and each later step takes
		// its own lock.
		Cursor offers_curs = offersDB.query("OffersTable", null, whereStringCode, whereArgsCode, null, null, null);
		num_offers = offers_curs.getCount();
		offers_curs.close();
		}finally {
			offersReadLock.unlock();
		}
		if(num_offers==0){
			Log.d(TAG, "moveFromPrecache: we dont have this offer in wallet ");

			String offer_id = null;
			String company = null;
			String title = null;
			String text = null;
			int ef_year = 0;
			int ef_month = 0;
			int ef_date = 0;
			int ex_year = 0;
			int ex_month = 0;
			int ex_date = 0;
			String thumb = null;
			String link = null;
			boolean opened = false;
			String language_code = null;

			// Time.setToNow gives local time; its month counts January as 0 and monthDay is the
			// day of the month, and these become the new row's heard time.
			Time now = new Time();
			now.setToNow();
			String precachedCategories = null;
			
			// check for the occurence of an offer within the data base before adding an offer
			int num_precached_offers;
			// The row count and the cursor come from two separate queries; the count bounds the
			// loop and getCount on the cursor guards each read.
			precacheReadLock.lock();
			try{
			Cursor precache_curs = offersDB.query("PrecacheTable", null, whereStringCode, whereArgsCode, null, null, null);
			num_precached_offers = precache_curs.getCount();
			precache_curs.close();
			}finally {
				precacheReadLock.unlock();
			}
		
			// CACHE CHECK
			precacheReadLock.lock();
			// The cursor is opened under the read lock and then read row by row later, each read
			// under a fresh acquisition of the same lock.
			Cursor precache_curs = offersDB.query("PrecacheTable", null, whereStringCode, whereArgsCode, null, null, null);
			precacheReadLock.unlock();

			for(int i = 0; i < num_precached_offers; i++){
				Log.d(TAG, "moveFromPrecache: we have this offer in our precache ");// we know how many offers with the same adID we have. lets assume we have only one.

				precacheReadLock.lock();
				try{
					if(precache_curs.getCount() !=0){
						Log.d(TAG, "moveFromPrecache: its in our precache. I is "+i);
						precache_curs.moveToPosition(i);
						offer_id		=	precache_curs.getString(precache_curs.getColumnIndex("offer_id"));
						company 		= 	precache_curs.getString(precache_curs.getColumnIndex("company"));
						title 			=	precache_curs.getString(precache_curs.getColumnIndex("title"));
						text 			=	precache_curs.getString(precache_curs.getColumnIndex("text"));
						ef_year 		= 	precache_curs.getInt(precache_curs.getColumnIndex("effective_year"));
						ef_month 		= 	precache_curs.getInt(precache_curs.getColumnIndex("effective_month"));
						ef_date 		= 	precache_curs.getInt(precache_curs.getColumnIndex("effective_date"));
						ex_year  		=	precache_curs.getInt(precache_curs.getColumnIndex("expires_year"));
						ex_month 		= 	precache_curs.getInt(precache_curs.getColumnIndex("expires_month"));
						ex_date 		= 	precache_curs.getInt(precache_curs.getColumnIndex("expires_date"));
						thumb 			= 	precache_curs.getString(precache_curs.getColumnIndex("thumb_url"));
						link	 		= 	precache_curs.getString(precache_curs.getColumnIndex("link_url"));
						int temp_open = precache_curs.getInt(precache_curs.getColumnIndex("opened"));
						// opened is stored as an integer; only 1 maps to true, so a NULL, which
						// getInt reads as 0, gives false.
						if(temp_open==1){
							opened = true;	
						} else {opened = false;}
						language_code = precache_curs.getString(precache_curs.getColumnIndex("language_code"));
						precachedCategories = precache_curs.getString(precache_curs.getColumnIndex("categories"));
					}
				}finally{
					precacheReadLock.unlock();
				}
				// Rows outside the selected categories are not added to the wallet.
				if((areOurCategoriesSelected(precachedCategories))){
					Log.d(TAG, "moveFromPrecache: our categories are selected");

					// write the offer
					try {
						// writeOffer replaces by offer_id in both OffersTable and PrecacheTable,
						// so the precache row is rewritten too, now with the heard time filled in.
						AdManager.writeOffer(offer_id, company, title, text, ef_year, ef_month, ef_date, ex_year, ex_month, ex_date, thumb, link, precachedCategories, opened,offer_code,language_code,now.year, now.month, now.monthDay, now.hour, now.minute);
					} catch (IOException e) {
						Log.d(TAG, "moveFromPrecache: "+e.getMessage());
						e.printStackTrace();
					}

				}

			}
			precache_curs.close();

			// send a notification to wallet
			Wallet.refreshWalletListIfWeHaveOne();

		} else{ //IF WE HAVE IT IN THE WALLET, THEN WE NEED TO INDUCE CHANGES TO HEARD DATE
			// The wallet already has this code: nothing new is added, but a changed thumbnail in
			// PrecacheTable is carried over into the wallet row.
			Log.d(TAG, "moveFromPrecache: we already have this offer in wallet, checking for differences.");
			String offer_id = null;
			String company = null;
			String title = null;
			String text = null;
			int ef_year = 0;
			int ef_month = 0;
			int ef_date = 0;
			int ex_year = 0;
			int ex_month = 0;
			int ex_date = 0;
			String thumb = null;
			String link = null;
			String language_code = null;

			Time now = new Time();
			now.setToNow();
			String precachedCategories = null;

			// check for the occurence of an offer within the data base before adding an offer
			int num_precached_offers;
			
			precacheReadLock.lock();
			try{
			Cursor precache_curs = offersDB.query("PrecacheTable", null, whereStringCode, whereArgsCode, null, null, null);
			num_precached_offers = precache_curs.getCount();
			precache_curs.close();
			} finally 
			{
				precacheReadLock.unlock();
			}
			precacheReadLock.lock();
			Cursor precache_curs = offersDB.query("PrecacheTable", null, whereStringCode, whereArgsCode, null, null, null);
			precacheReadLock.unlock();
			for(int i = 0; i < num_precached_offers; i++){
				Log.d(TAG, "moveFromPrecache: we have this offer in our precache ");
				// we know how many offers with the same adID we have. lets assume we have only one.


				precacheReadLock.lock();
				try{
					// Reads row i only when the cursor has more than i rows; any exception while
					// reading is logged and the loop goes on with whatever values the fields
					// already hold.
					if(precache_curs.getCount() > i){
						precache_curs.moveToPosition(i);
						offer_id		=	precache_curs.getString(precache_curs.getColumnIndex("offer_id"));
						company 		= 	precache_curs.getString(precache_curs.getColumnIndex("company"));
						title 			=	precache_curs.getString(precache_curs.getColumnIndex("title"));
						text 			=	precache_curs.getString(precache_curs.getColumnIndex("text"));
						ef_year 		= 	precache_curs.getInt(precache_curs.getColumnIndex("effective_year"));
						ef_month 		= 	precache_curs.getInt(precache_curs.getColumnIndex("effective_month"));
						ef_date 		= 	precache_curs.getInt(precache_curs.getColumnIndex("effective_date"));
						ex_year  		=	precache_curs.getInt(precache_curs.getColumnIndex("expires_year"));
						ex_month 		= 	precache_curs.getInt(precache_curs.getColumnIndex("expires_month"));
						ex_date 		= 	precache_curs.getInt(precache_curs.getColumnIndex("expires_date"));
						thumb 			= 	precache_curs.getString(precache_curs.getColumnIndex("thumb_url"));
						link	 		= 	precache_curs.getString(precache_curs.getColumnIndex("link_url"));
						precache_curs.getInt(precache_curs.getColumnIndex("opened"));
						language_code = precache_curs.getString(precache_curs.getColumnIndex("language_code"));
						precachedCategories = precache_curs.getString(precache_curs.getColumnIndex("categories"));
					}
				}catch(Exception e){
					Log.d(TAG, "moveFromPrecache: "+e.getMessage());
					e.printStackTrace();
				}
				finally{
					precacheReadLock.unlock();

				}
				String offer_id_offer = null;
				String company_offer = null;
				String title_offer= null;
				String text_offer = null;
				int ef_year_offer = 0;
				int ef_month_offer = 0;
				int ef_date_offer = 0;
				int ex_year_offer = 0;
				int ex_month_offer = 0;
				int ex_date_offer = 0;
				String thumb_offer = null;
				String link_offer = null;
				String language_code_offer = null;
				boolean opened_offer = false;
				int heard_hour = 0;
				int heard_minute = 0;
				int heard_date = 0;
				int heard_month = 0;
				int heard_year = 0;

				// we want to check if the offer is in the wallet as well as the precache. if it is, grab the values and write a new offer, which
				// will override the old
				// the wallet count bounds the inner loop
				int num_wallet_offers;
				offersReadLock.lock();
				try{
					Cursor offers_curs = offersDB.query("OffersTable", null, whereStringCode, whereArgsCode, null, null, null);
					num_wallet_offers = offers_curs.getCount();
					offers_curs.close();
				}finally{
					offersReadLock.unlock();
				}
				offersReadLock.lock();
				Cursor offer_curs = offersDB.query("OffersTable", null, whereStringCode, whereArgsCode, null, null, null);
				offersReadLock.unlock();

				// Every wallet row with this code is compared against precache row i, so n
				// precache rows and m wallet rows give up to n times m comparisons and writes.
				for(int j = 0; j < num_wallet_offers; j++){
					Log.d(TAG, "moveFromPrecache: we have this offer in our offers table as well. Loop count "+j + " " +i);

					offersReadLock.lock();
					try{
						if(offer_curs.getCount() !=0){
							Log.d(TAG, "moveFromPrecache: its in our offers table, reading values");
							offer_curs.moveToPosition(j);
							offer_id_offer		 		=	offer_curs.getString(offer_curs.getColumnIndex("offer_id"));
							company_offer 				=	offer_curs.getString(offer_curs.getColumnIndex("company"));
							title_offer 				=	offer_curs.getString(offer_curs.getColumnIndex("title"));
							text_offer 					=	offer_curs.getString(offer_curs.getColumnIndex("text"));
							ef_year_offer 				= 	offer_curs.getInt	(offer_curs.getColumnIndex("effective_year"));
							ef_month_offer 				= 	offer_curs.getInt	(offer_curs.getColumnIndex("effective_month"));
							ef_date_offer 				= 	offer_curs.getInt	(offer_curs.getColumnIndex("effective_date"));
							ex_year_offer 				=	offer_curs.getInt	(offer_curs.getColumnIndex("expires_year"));
							ex_month_offer 				= 	offer_curs.getInt	(offer_curs.getColumnIndex("expires_month"));
							ex_date_offer 				= 	offer_curs.getInt	(offer_curs.getColumnIndex("expires_date"));
							thumb_offer 				= 	offer_curs.getString(offer_curs.getColumnIndex("thumb_url"));
							link_offer	 				= 	offer_curs.getString(offer_curs.getColumnIndex("link_url"));
							int temp_open_offer 		= 	offer_curs.getInt(offer_curs.getColumnIndex("opened"));
							if(temp_open_offer == 1){
								opened_offer			=	 true;	
							} else {opened_offer = false;}
							language_code_offer 		= 	offer_curs.getString(offer_curs.getColumnIndex("language_code"));
							String precachedCategories_offer = 	offer_curs.getString(offer_curs.getColumnIndex("categories"));

							heard_hour					=	offer_curs.getInt(offer_curs.getColumnIndex("heard_hour"));
							heard_date					=	offer_curs.getInt(offer_curs.getColumnIndex("heard_date"));
							heard_minute					=	offer_curs.getInt(offer_curs.getColumnIndex("heard_minute"));
							heard_month					=	offer_curs.getInt(offer_curs.getColumnIndex("heard_month"));
							heard_year					=	offer_curs.getInt(offer_curs.getColumnIndex("heard_year"));


						}
					}finally{
						offersReadLock.unlock();
					}
					// if they are the same offer and the thumbnail differs, then overwrite

					boolean equal = true;
					// equal starts true and is cleared only when the ids match and the thumbnails
					// differ, so rows for different offers sharing a code never trigger a write.
					// Example: precache thumb_url a.png against wallet b.png for the same offer_id
					// gives a rewrite; equal URLs leave the row as it is.
					if(offer_id_offer.equals(offer_id)){
						if(!thumb.equals(thumb_offer)){
							equal = false;
							Log.d(TAG, "Check of offers in wallet vs. precachace, updated image. Updating tables.");
							Log.d(TAG, "Offer table="+thumb_offer + "Precache table= "+ thumb);
						}
					}

					// The rewrite takes the precache content but the wallet's heard time and
					// opened flag, so the offer keeps its place in heard-time order and its opened
					// state. Example: a wallet row heard at hour 14, minute 5 is rewritten still
					// at 14:05.
					if((areOurCategoriesSelected(precachedCategories)) && !equal){
						Log.d(TAG, "moveFromPrecache: our categories are selected");

						// write the offer
						try {
							//where we restore the date the offer was heard, if it was already in our wallet. 
							AdManager.writeOffer(offer_id, company, title, text, ef_year, ef_month, ef_date, ex_year, ex_month, ex_date, thumb, link, precachedCategories, opened_offer,offer_code,language_code,heard_year,heard_month,heard_date,heard_hour,heard_minute);
						} catch (IOException e) {
							Log.d(TAG, "moveFromPrecache: "+e.getMessage());
							e.printStackTrace();
						}
					}
				}
				offer_curs.close();
			}
			precache_curs.close();
		}
		// send a notification to wallet
		Wallet.refreshWalletListIfWeHaveOne();
		
		Log.d(offersDB_access_TAG, "AdMan(stop):");
	}
	
	/**
	 * Acts only when OffersTable already has the code and never adds a row. Unlike
	 * moveOfferFromPrecacheIfWeHaveIt it does not compare offer_id, so any wallet row with this
	 * code whose thumbnail differs from precache row i is overwritten with that row's content,
	 * keeping the wallet row's heard time and opened flag.
	 */
	public static void checkOfferAgainstPrecache(int offer_code){ //basically the same as above, except we dont add to wallet
		String whereStringCode = "offer_code" + " = ?";
		String[] whereArgsCode = {Integer.toString(offer_code)};
		
		Log.d(offersDB_access_TAG, "AdMan(start): Cross checking precache");
		int num_offers;
		// check for the occurence of an offer within the data base before adding an offer
		
		offersReadLock.lock();
		try{
			Cursor offers_curs = offersDB.query("OffersTable", null, whereStringCode, whereArgsCode, null, null, null);
			num_offers = offers_curs.getCount();
			offers_curs.close();
		}finally {
			offersReadLock.unlock();
		}
		if(num_offers!=0){
		
			Log.d(TAG, "moveFromPrecache: we already have this offer in wallet, checking for differences.");

			String offer_id = null;
			String company = null;
			String title = null;
			String text = null;
			int ef_year = 0;
			int ef_month = 0;
			int ef_date = 0;
			int ex_year = 0;
			int ex_month = 0;
			int ex_date = 0;
			String thumb = null;
			String link = null;
			String language_code = null;

			Time now = new Time();
			now.setToNow();
			String precachedCategories = null;
			// check for the occurence of an offer within the data base before adding an offer
			int num_precached_offers;
			
			precacheReadLock.lock();
			try{
				Cursor precache_curs = offersDB.query("PrecacheTable", null, whereStringCode, whereArgsCode, null, null, null);
				num_precached_offers = precache_curs.getCount();
				precache_curs.close();
			} finally 
			{
				precacheReadLock.unlock();
			}
			for(int i = 0; i < num_precached_offers; i++){
				Log.d(TAG, "moveFromPrecache: we have this offer in our precache ");
				// we know how many offers with the same adID we have. lets assume we have only one.


				precacheReadLock.lock();
				try{
					// Reopened on every pass and moved to row i, so the lock covers both the query
					// and the read.
					Cursor precache_curs = offersDB.query("PrecacheTable", null, whereStringCode, whereArgsCode, null, null, null);
					if(precache_curs.getCount() !=0){
						Log.d(TAG, "moveFromPrecache: its in our precache");
						precache_curs.moveToPosition(i);
						offer_id		=	precache_curs.getString(precache_curs.getColumnIndex("offer_id"));
						company 		= 	precache_curs.getString(precache_curs.getColumnIndex("company"));
						title 			=	precache_curs.getString(precache_curs.getColumnIndex("title"));
						text 			=	precache_curs.getString(precache_curs.getColumnIndex("text"));
						ef_year 		= 	precache_curs.getInt(precache_curs.getColumnIndex("effective_year"));
						ef_month 		= 	precache_curs.getInt(precache_curs.getColumnIndex("effective_month"));
						ef_date 		= 	precache_curs.getInt(precache_curs.getColumnIndex("effective_date"));
						ex_year  		=	precache_curs.getInt(precache_curs.getColumnIndex("expires_year"));
						ex_month 		= 	precache_curs.getInt(precache_curs.getColumnIndex("expires_month"));
						ex_date 		= 	precache_curs.getInt(precache_curs.getColumnIndex("expires_date"));
						thumb 			= 	precache_curs.getString(precache_curs.getColumnIndex("thumb_url"));
						link	 		= 	precache_curs.getString(precache_curs.getColumnIndex("link_url"));
						language_code = precache_curs.getString(precache_curs.getColumnIndex("language_code"));
						precachedCategories = precache_curs.getString(precache_curs.getColumnIndex("categories"));
						precache_curs.close();
					}
				}finally{
					precacheReadLock.unlock();
				}
				String offer_id_offer = null;
				String company_offer = null;
				String title_offer= null;
				String text_offer = null;
				int ef_year_offer = 0;
				int ef_month_offer = 0;
				int ef_date_offer = 0;
				int ex_year_offer = 0;
				int ex_month_offer = 0;
				int ex_date_offer = 0;
				String thumb_offer = null;
				String link_offer = null;
				String language_code_offer = null;
				boolean opened_offer = false;
				int heard_hour = 0;
				int heard_minute = 0;
				int heard_date = 0;
				int heard_month = 0;
				int heard_year = 0;

				// we want to check if the offer is in the wallet as well as the precache. if it is, grab the values and write a new offer, which
				// will override the old
				// the wallet count bounds the inner loop
				int num_wallet_offers;
				offersReadLock.lock();
				try{
					Cursor offers_curs = offersDB.query("OffersTable", null, whereStringCode, whereArgsCode, null, null, null);
					num_wallet_offers = offers_curs.getCount();
					offers_curs.close();
				}finally{
					offersReadLock.unlock();
				}
				// The wallet cursor is likewise reopened for each wallet row, one query per pass
				// inside the read lock.
				for(int j = 0; j < num_wallet_offers; j++){
					Log.d(TAG, "moveFromPrecache: we have this offer in our precache ");

					offersReadLock.lock();
					try{
						Cursor offer_curs = offersDB.query("OffersTable", null, whereStringCode, whereArgsCode, null, null, null);
						if(offer_curs.getCount() !=0){
							Log.d(TAG, "moveFromPrecache: its in our precache");
							offer_curs.moveToPosition(j);
							offer_id_offer		 		=	offer_curs.getString(offer_curs.getColumnIndex("offer_id"));
							company_offer 				=	offer_curs.getString(offer_curs.getColumnIndex("company"));
							title_offer 				=	offer_curs.getString(offer_curs.getColumnIndex("title"));
							text_offer 					=	offer_curs.getString(offer_curs.getColumnIndex("text"));
							ef_year_offer 				= 	offer_curs.getInt	(offer_curs.getColumnIndex("effective_year"));
							ef_month_offer 				= 	offer_curs.getInt	(offer_curs.getColumnIndex("effective_month"));
							ef_date_offer 				= 	offer_curs.getInt	(offer_curs.getColumnIndex("effective_date"));
							ex_year_offer 				=	offer_curs.getInt	(offer_curs.getColumnIndex("expires_year"));
							ex_month_offer 				= 	offer_curs.getInt	(offer_curs.getColumnIndex("expires_month"));
							ex_date_offer 				= 	offer_curs.getInt	(offer_curs.getColumnIndex("expires_date"));
							thumb_offer 				= 	offer_curs.getString(offer_curs.getColumnIndex("thumb_url"));
							link_offer	 				= 	offer_curs.getString(offer_curs.getColumnIndex("link_url"));
							int temp_open_offer 		= 	offer_curs.getInt(offer_curs.getColumnIndex("opened"));
							if(temp_open_offer == 1){
								opened_offer			=	 true;	
							} else {opened_offer = false;}
							language_code_offer 		= 	offer_curs.getString(offer_curs.getColumnIndex("language_code"));
							String precachedCategories_offer = 	offer_curs.getString(offer_curs.getColumnIndex("categories"));

							heard_hour					=	offer_curs.getInt(offer_curs.getColumnIndex("heard_hour"));
							heard_date					=	offer_curs.getInt(offer_curs.getColumnIndex("heard_date"));
							heard_minute					=	offer_curs.getInt(offer_curs.getColumnIndex("heard_minute"));
							heard_month					=	offer_curs.getInt(offer_curs.getColumnIndex("heard_month"));
							heard_year					=	offer_curs.getInt(offer_curs.getColumnIndex("heard_year"));
							offer_curs.close();

						}
					}finally{
						offersReadLock.unlock();
					}
					// if the thumbnail differs, then overwrite

					boolean equal = true;

						if(!thumb.equals(thumb_offer)){
							equal = false;
							Log.d(TAG, "Check of offers in wallet vs. precachace, updated image. Updating tables.");
						}


					if((areOurCategoriesSelected(precachedCategories)) && !equal){
						Log.d(TAG, "moveFromPrecache: our categories are selected");

						// write the offer
						try {
							//where we restore the date the offer was heard, if it was already in our wallet. 
							AdManager.writeOffer(offer_id, company, title, text, ef_year, ef_month, ef_date, ex_year, ex_month, ex_date, thumb, link, precachedCategories, opened_offer,offer_code,language_code,heard_year,heard_month,heard_date,heard_hour,heard_minute);
						} catch (IOException e) {
							Log.d(TAG, "moveFromPrecache: "+e.getMessage());
							e.printStackTrace();
						}
					}
				}
			}
			// The wallet list is refreshed whenever the code was found in OffersTable, whether or
			// not anything was rewritten.
			Wallet.refreshWalletListIfWeHaveOne();
		}
		Log.d(offersDB_access_TAG, "AdMan(stop):");
	}

	/**
	 * Stores a full offer row in OffersTable, then the same values in PrecacheTable, each with
	 * replace-on-conflict by offer_id: an existing row with that id is deleted and the new one
	 * inserted, so writing the same id twice leaves one row holding the newer values. The two
	 * writes are not in one transaction and take the two write locks one after the other.
	 */
	public static void writeOffer(	
			String offer_id, String company, String title, String text,
			int effective_year, int effective_month, int effective_date,
			int expires_year, int expires_month, int expires_date,
			String thumb_url, String link_url, 
			String categories, boolean opened, int offer_code,
			String language_code, int heard_year, int heard_month, int heard_date, int heard_hour, int heard_minute) throws IOException {

		ContentValues newOffer = new ContentValues();
		newOffer.put("offer_id", offer_id);
		newOffer.put("company", company);
		newOffer.put("title", title);
		newOffer.put("text", text);
		newOffer.put("effective_year", effective_year);
		newOffer.put("effective_month", effective_month);
		newOffer.put("effective_date", effective_date);
		newOffer.put("expires_year", expires_year);
		newOffer.put("expires_month", expires_month);
		newOffer.put("expires_date", expires_date);
		newOffer.put("thumb_url", thumb_url);
		newOffer.put("link_url", link_url);
		newOffer.put("categories", categories);
		newOffer.put("opened", opened);
		newOffer.put("offer_code", offer_code);
		newOffer.put("language_code", language_code);
		newOffer.put("heard_year", heard_year);
		newOffer.put("heard_month", heard_month);
		newOffer.put("heard_date", heard_date);
		newOffer.put("heard_hour", heard_hour);
		newOffer.put("heard_minute", heard_minute);

		// we issue an insert with conflict. this means if the offer already exists, it will be replaced.
		offersWriteLock.lock();
		try{
			offersDB.insertWithOnConflict("OffersTable",
					null, 
					newOffer, 
					SQLiteDatabase.CONFLICT_REPLACE);
		}
		finally{
			offersWriteLock.unlock();
		}
		precacheWriteLock.lock();
		try{
		//the precache gets overwritten as well (so that it will get updated with those server values which may change, eg, thumbnail).
		offersDB.insertWithOnConflict("PrecacheTable",
				null, 
				newOffer, 
				SQLiteDatabase.CONFLICT_REPLACE);  
		}finally {
			precacheWriteLock.unlock();
		}
		// Logs only the first twelve columns; categories, opened, the codes and the heard time are
		// left out.
		Log.i(TAG, "INSERT INTO OffersTable and PrecacheTable Values ('"+offer_id+"','"+company+"','"+title+"','"+text+"',"
				+effective_year+","+effective_month+","+effective_date+","+
				expires_year+","+expires_month+","+expires_date+",'"+
				thumb_url+"','"+link_url+"',);");
	}

	/**
	 * Stores server values in PrecacheTable only, without the heard-time columns, so they are NULL
	 * in the new row. Because replace deletes the old row, a precache row to which writeOffer had
	 * given a heard time loses it when the same offer_id is written here. No lock is taken, and an
	 * SQLiteException reaching the catch is logged and not passed on.
	 */
	public static void writeOfferToPrecache(	
			Context c, 
			String offer_id, String company, String title, String text,
			int effective_year, int effective_month, int effective_date,
			int expires_year, int expires_month, int expires_date,
			String thumb_url, String link_url, 
			String categories, boolean opened, int offer_code, String language_code) {

		try{ 
			ContentValues newOffer = new ContentValues();

			newOffer.put("offer_id", offer_id);
			newOffer.put("company", company);
			newOffer.put("title", title);
			newOffer.put("text", text);
			newOffer.put("effective_year", effective_year);
			newOffer.put("effective_month", effective_month);
			newOffer.put("effective_date", effective_date);
			newOffer.put("expires_year", expires_year);
			newOffer.put("expires_month", expires_month);
			newOffer.put("expires_date", expires_date);
			newOffer.put("thumb_url", thumb_url);
			newOffer.put("link_url", link_url);
			newOffer.put("categories", categories);
			newOffer.put("opened", opened);
			newOffer.put("offer_code", offer_code);
			newOffer.put("language_code", language_code);

			// the precache gets fresh only values so we can check to see if something has changes
			offersDB.insertWithOnConflict("PrecacheTable",
					 null, 
					 newOffer, 
					 SQLiteDatabase.CONFLICT_REPLACE);  //this replaces row if it exists
		}catch(SQLiteException e){
			Log.d(TAG, e.toString());
			return;
		}
	}

	/**
	 * Logs the row counts of the three tables and every column value of each OffersTable and
	 * ServerTable row, sorted by offer_id; PrecacheTable gets only its count. Everything runs
	 * under the offers read lock, which does not hold off PrecacheTable writers.
	 */
	private static void printOffersDB() {
		offersReadLock.lock();
		try{
			String[] 	columns 	= null;
			String		sorter			= "offer_id";
			String 		spacer 			= "  ";

			Cursor curs = offersDB.query("OffersTable", columns, null, null, null, null, null);
			Log.d(TAG, "OffersDB: "+ curs.getCount());
			curs.close();
			Log.d(TAG, spacer);
			curs = offersDB.query("OffersTable", columns, null, null, null, null, sorter);
			curs.moveToFirst();
			while(!curs.isAfterLast()){
				for(int i = 0; i < curs.getColumnCount(); i++){
					Log.d(TAG, "OfferTable: "+curs.getString(i));
				}
				curs.moveToNext();
			}
			curs.close();
	
			curs = offersDB.query("PrecacheTable", columns, null, null, null, null, null);
			Log.d(TAG, "Precache: "+ curs.getCount());
			curs.close();
			Log.d(TAG, spacer);
			
			curs = offersDB.query("ServerTable", columns, null, null, null, null, null);
			Log.d(TAG, "SERVER_TABLE: "+ curs.getCount());
			curs.close();
			Log.d(TAG, spacer);
			curs = offersDB.query("ServerTable", columns, null, null, null, null, sorter);
			curs.moveToFirst();
			while(!curs.isAfterLast()){
				for(int i = 0; i < curs.getColumnCount(); i++){
					Log.d(TAG, "SERVER_TABLE: "+curs.getString(i));
				}
				curs.moveToNext();
			}
			curs.close();
		}finally{
			offersReadLock.unlock();
		}
	
		
	}


	/* ========================== ACCESSING 'MY WALLET' ==========================
	/* ========================== ACCESSING 'MY WALLET' ==========================
	/* ========================== ACCESSING 'MY WALLET' ==========================
	 ===========================================================================*/

	public SQLiteCursor getAllOffers(){
		// Returns every wallet row, most recently heard first, ordered by the five heard columns
		// in turn. The lock covers only the query call; the caller reads and closes the cursor
		// after it is released.
		String[] returnStrings = null;// note - a null table returns every column
		String order = "heard_year DESC, heard_month DESC, heard_date DESC, heard_hour DESC, heard_minute DESC";
		String where = null;
		String[] whereArgs = null;

		offersReadLock.lock();
		try{
			return (SQLiteCursor) offersDB.query("OffersTable", returnStrings, where, whereArgs, null, null, order);
		} finally{
			offersReadLock.unlock();
		}
	}

	/**
	 * Matches one exact heard day. month follows the stored convention: rows written from Time use
	 * 0 for January, and rows from the server hold one less than the server sent.
	 */
	public SQLiteCursor getOffersByDate(int year, int month, int date){
		String[] returnStrings = null;// note - a null table returns every column
		String order = "heard_hour DESC, heard_minute DESC";
		String where = "heard_year = ? AND heard_month = ? AND heard_date = ?";
		String[] whereArgs = {Integer.toString(year), Integer.toString(month), Integer.toString(date) };
		
		offersReadLock.lock();
		try{
			return (SQLiteCursor) offersDB.query("OffersTable", returnStrings, where, whereArgs, null, null, order);
		}finally{
			offersReadLock.unlock();
		}
	}

	/**
	 * Looks up the category id at categoryPos in the saved list of all categories and matches it
	 * as a substring of the space-separated categories column. Example: id 1 matches a row stored
	 * as " 3 12" through 12. A categoryPos outside the list throws IndexOutOfBoundsException.
	 */
	public SQLiteCursor getOffersByCategory(Context c, int categoryPos) {
		Bundle bun_allCat = SettingsCategories.readAllCategories(c);
		ArrayList<String> allCategories = bun_allCat.getStringArrayList("allCategoriesIds");

		String[] returnStrings = null;
		String where = "categories LIKE ?";
		String[] whereArgs = {"%"+allCategories.get(categoryPos)+"%"};
		String order = "heard_year DESC, heard_month DESC, heard_date DESC, heard_hour DESC, heard_minute DESC";

		offersReadLock.lock();
		try{
			return (SQLiteCursor) offersDB.query("OffersTable", returnStrings, where, whereArgs, null, null, order);
		} finally{
			offersReadLock.unlock();
		}
	}

	/**
	 * The term is bound as an argument wrapped in % on both sides and matched against company,
	 * title and text; any % or _ in it acts as a LIKE wildcard, and SQLite's LIKE ignores ASCII
	 * case.
	 */
	public SQLiteCursor getOffersByTextQueury(String searchTerm) {
		String[] returnStrings = null;
		String where = "company LIKE ? OR title LIKE ? OR text LIKE ?";
		String[] whereArgs = {"%"+searchTerm+"%", "%"+searchTerm+"%", "%"+searchTerm+"%"};
		String order = "heard_year DESC, heard_month DESC, heard_date DESC, heard_hour DESC, heard_minute DESC";

		offersReadLock.lock();
		try{
			return (SQLiteCursor) offersDB.query("OffersTable", returnStrings, where, whereArgs, null, null, order);
		}finally{
			offersReadLock.unlock();
		}
	}

	/**
	 * Reads the offer_id at a row position in OffersTable's unsorted query order, which need not
	 * match the heard-time order of getAllOffers. A position past the last row throws when the
	 * column is read.
	 */
	public String getOfferIdByIndex(int position){ 
		String[] returnString = {"offer_id"};

		offersReadLock.lock();
		try{
			Cursor offers_curs = offersDB.query("OffersTable", returnString , null, null, null, null, null);
			offers_curs.moveToPosition(position);
			String offer_id = offers_curs.getString(0);
			offers_curs.close();

			return offer_id;
		} finally{
			offersReadLock.unlock();
		}
	}

	/**
	 * Same positional lookup as getOfferIdByIndex, for the title column.
	 */
	public String getOfferTitleByIndex(int position){ 
		String[] returnString = {"title"};

		offersReadLock.lock();
		try {
			Cursor offers_curs = offersDB.query("OffersTable", returnString , null, null, null, null, null);
			offers_curs.moveToPosition(position); 
			String title = offers_curs.getString(0);
			offers_curs.close();
			return title;
		}finally{
			offersReadLock.unlock();
		}
	}

	/**
	 * Replaces the wallet with the server's list inside one transaction: ServerTable is emptied
	 * and refilled, then OffersTable is emptied and refilled from it by one INSERT ... SELECT. If
	 * anything throws before setTransactionSuccessful, endTransaction rolls all of it back and
	 * OffersTable keeps its previous rows. After the commit the RPC handler's queue is run against
	 * the new table.
	 */
	public static void rebuildDatabase(List<Offer_Icon>offers){  

		// Begins the one transaction that covers both table clears and both refills.
		offersDB.beginTransactionWithListener(new RebuildDatabaseTransactionListener());

		try{
			//clear the server table before writing the new offers into it
			offersDB.delete("ServerTable", null, null);

			for(int i = 0; i < offers.size(); i++){ //writes all of the offers onto ServerTable
				Log.d(TAG, "offer id =  "+offers.get(i).offer_id);
				// Category ids are joined with a space before each, so categories 4 and 9 become "
				// 4 9"; an empty list leaves an empty string.
				String categories_string = "";
				for(int j = 0; j < offers.get(i).categories.size(); j++ ){
					categories_string = categories_string+" "+offers.get(i).categories.get(j);
				}
				ContentValues newOffer = new ContentValues();
				newOffer.put("offer_id", offers.get(i).offer_id);
				newOffer.put("company", offers.get(i).company);
				newOffer.put("title", offers.get(i).title);
				newOffer.put("text", offers.get(i).text);
				newOffer.put("effective_year", offers.get(i).effective.year);
				newOffer.put("effective_month", offers.get(i).effective.month);
				Log.d(TAG, "moveFromPrecache: we have this offer in our precache ");
				newOffer.put("effective_date", offers.get(i).effective.date);
				newOffer.put("expires_year", offers.get(i).expires.year);
				newOffer.put("expires_month", offers.get(i).expires.month);
				newOffer.put("expires_date", offers.get(i).expires.date);
				newOffer.put("thumb_url", offers.get(i).thumb_url);
				newOffer.put("link_url", offers.get(i).link_url);
				newOffer.put("categories", categories_string);
				newOffer.put("opened", offers.get(i).opened);
				newOffer.put("offer_code", offers.get(i).offer_code);
				// Every server offer is stored with language code en, whatever the server row
				// held.
				newOffer.put("language_code", "en");
				newOffer.put("heard_year", offers.get(i).heard_time.year);
				// The month is stored one less than the server sent it; locally heard rows store
				// Time.month, which counts January as 0. The log line below prints the unadjusted
				// value.
				newOffer.put("heard_month", offers.get(i).heard_time.month - 1);
				newOffer.put("heard_date", offers.get(i).heard_time.date);
				newOffer.put("heard_hour", offers.get(i).heard_time.hours);
				newOffer.put("heard_minute", offers.get(i).heard_time.minutes);

				// Plain insert: a second server offer with the same offer_id breaks the primary
				// key, and SQLiteDatabase.insert logs that and returns -1 rather than throwing, so
				// the first row is kept.
				offersDB.insert(
							"ServerTable",
							null, 
							newOffer);
				
				Log.d(TAG, "Server heard time: " + offers.get(i).title + "\n  " + 
						"heard time y/m/d/h/m: " + offers.get(i).heard_time.year + "/" + offers.get(i).heard_time.month + "/" + offers.get(i).heard_time.date + "/" + offers.get(i).heard_time.hours + "/" + offers.get(i).heard_time.minutes);
			}
			//from ServerTable, we refill the offers table, keeping its offer_id primary key
			offersDB.execSQL("DELETE FROM OffersTable;");
			// With no column list on the INSERT side, the selected columns land in OffersTable's
			// declared order, so this list has to keep that order.
			createOffersTable = offersDB.compileStatement("INSERT INTO OffersTable " +
								"SELECT "+ 
								" offer_id, company, title, text, effective_year, effective_month, effective_date, expires_year," + 
								" expires_month, expires_date, thumb_url, link_url, categories, opened, offer_code, language_code, heard_year, heard_month, heard_date, heard_hour, heard_minute " +
								"FROM ServerTable;"
						);

			// executeInsert returns the row id of the last inserted row, or -1; the value is only
			// logged.
			long retValue = createOffersTable.executeInsert();
			Log.d(TAG, "Return value from create offers table is "+ retValue);
			//set successful and then end transaction. if any errors are encountered, the data saved into OffersTable will roll back to the most recent complete
			offersDB.setTransactionSuccessful();
		}finally{
			offersDB.endTransaction();
		}

		// Reached only when no exception escaped the transaction, so it logs the committed tables.
		printOffersDB();//for debugging
		// Queued local operations run only after the new OffersTable is committed, so they act on
		// the server's list instead of being wiped by the DELETE above.
		rpc.runThroughRpcQueue(myContext);//we create the queued ops to modify the newly populated offers table
		// send a notification to wallet
		Wallet.refreshWalletListIfWeHaveOne();
	}

	/**
	 * Adds wallet rows for a code from PrecacheTable when OffersTable has none, using the current
	 * time as heard time and copying only rows whose categories are selected. It uses a
	 * transaction instead of the offers locks, and a code already in the wallet leaves the table
	 * unchanged.
	 */
	public static void rebuildingFromRpcQueueAdd(Context c, int offer_code) {
		String whereStringOC = "offer_code" + " = ?";
		String[] whereArgsOC = {Integer.toString(offer_code)};
		//check to see if we have an offer in our database 
		Cursor offers_curs = offersDB.query("OffersTable", null, whereStringOC, whereArgsOC, null, null, null);
		Log.d(TAG, "adding from RPC");

		/* if we already have an offer in the wallet, nothing will happen.
		 * */
		if(offers_curs.getCount() == 0){
			offers_curs.close();
			offersDB.beginTransaction();
			try{
				Log.d(offersDB_access_TAG, "AdManager(start): queueAdd");
				Cursor precache_curs = offersDB.query("PrecacheTable", null, whereStringOC, whereArgsOC, null, null, null);
				precache_curs.moveToFirst();
				Time now = new Time();
				now.setToNow();

				String precachedCategories;
				// With no precache rows the loop does not run and the transaction commits with no
				// changes.
				for(int i = 0; precache_curs.getCount() != 0 && i < precache_curs.getCount(); i++){
					//check to see if our categories are selected
					precachedCategories = precache_curs.getString(precache_curs.getColumnIndex("categories"));
					if((areOurCategoriesSelected(precachedCategories))){			

						ContentValues newOffer = new ContentValues();
						newOffer.put("offer_id",			precache_curs.getString(precache_curs.getColumnIndex("offer_id")));
						newOffer.put("company",				precache_curs.getString(precache_curs.getColumnIndex("company")));
						newOffer.put("title",				precache_curs.getString(precache_curs.getColumnIndex("title")));
						newOffer.put("text",				precache_curs.getString(precache_curs.getColumnIndex("text")));
						newOffer.put("effective_year",		precache_curs.getInt(precache_curs.getColumnIndex("effective_year")));
						newOffer.put("effective_month",		precache_curs.getInt(precache_curs.getColumnIndex("effective_month")));
						newOffer.put("effective_date",		precache_curs.getInt(precache_curs.getColumnIndex("effective_date")));
						newOffer.put("expires_year",		precache_curs.getInt(precache_curs.getColumnIndex("expires_year")));
						newOffer.put("expires_month",		precache_curs.getInt(precache_curs.getColumnIndex("expires_month")));
						newOffer.put("expires_date",		precache_curs.getInt(precache_curs.getColumnIndex("expires_date")));
						newOffer.put("thumb_url",			precache_curs.getString(precache_curs.getColumnIndex("thumb_url")));
						newOffer.put("link_url",			precache_curs.getString(precache_curs.getColumnIndex("link_url")));
						newOffer.put("categories",			precachedCategories);
						newOffer.put("opened",				precache_curs.getInt(precache_curs.getColumnIndex("opened")));
						newOffer.put("offer_code",			precache_curs.getInt(precache_curs.getColumnIndex("offer_code")));
						newOffer.put("language_code",		precache_curs.getString(precache_curs.getColumnIndex("language_code")));
						newOffer.put("heard_year",			now.year);
						newOffer.put("heard_month",			now.month);
						newOffer.put("heard_date",			now.monthDay);
						newOffer.put("heard_hour",			now.hour);
						newOffer.put("heard_minute",		now.minute);

						Log.d("Database", "1");
						// Plain insert rather than replace: if the offer_id is already in
						// OffersTable under a different code, SQLiteDatabase.insert logs the
						// conflict and returns -1, and the old row stays.
						offersDB.insert("OffersTable", 
								null, 
								newOffer);	
						Log.d("Database", "2");

					}
					precache_curs.moveToNext();
				}
				precache_curs.close();
				offersDB.setTransactionSuccessful();

			}finally {
				Log.d(offersDB_access_TAG, "AdManager(stop): queueAdd");
				offersDB.endTransaction();
			}
		} else {
			offers_curs.close();
		}
	}

	/**
	 * Deletes the wallet row by offer_id with no lock or transaction; an unknown id deletes
	 * nothing, and the notification and PrecacheTable are left as they are.
	 */
	public static void rebuildingFromRpcQueueDelete(Context c, String id) {
		String whereStringOC = "offer_id" + " = ?";
		String[] whereArgsOC = {id};
		Log.d(TAG, "deleting from RPC");
		Log.d(offersDB_access_TAG, "AdManager(start): queueDelete");
		offersDB.delete("OffersTable", whereStringOC, whereArgsOC);	
	}

	/**
	 * Decides whether an offer's category string matches the user's selection. An invalid saved
	 * selection, a missing bundle or a missing id list all count as a match, so filtering happens
	 * only when a selection is present. Each selected id is tested with String.contains, so a
	 * selected 2 matches " 3 12"; an empty selection list gives false.
	 */
	private static boolean areOurCategoriesSelected(String precachedCategories){ 
		//the check: for each category id which is selected and enabled, does it appear in the precached ads?
		if( !SettingsCategories.validateSavedCategories(myContext) ){
			//when there is no category selection, we 
			//	* return true
			return true;
		} else{
			SettingsCategories.readSelectedCategories(myContext);
			Bundle bun_selCat = SettingsCategories.readSelectedCategories(myContext);

			if(bun_selCat==null){ return true; } 

			ArrayList<String> selectedCategoriesIds = bun_selCat.getStringArrayList("selectedCategoriesIds");
			if(selectedCategoriesIds==null){ return true; }

			int numOfCategories = selectedCategoriesIds.size();	//the number of selected and enabled categories.

			//if any of our categories are selected, notify. 
			for(int i =0; i < numOfCategories; i ++){
				if(precachedCategories.contains(selectedCategoriesIds.get(i))){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Attached by rebuildDatabase; it only logs, so a failed rebuild shows up as onRollBack in the
	 * log without changing the outcome.
	 */
	private static class RebuildDatabaseTransactionListener implements SQLiteTransactionListener{
		@Override
		public void onBegin() {
			Log.d(TAG, "Rebuild Transaction begin");
		}

		@Override
		public void onCommit() {
			Log.d(TAG, "Rebuild Transaction onCommit");
		}

		@Override
		public void onRollback() {
			Log.d(TAG, "Rebuild Transaction onRollBack");
		}
	  }
}
