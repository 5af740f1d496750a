package com.elmerio.codi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SettingsCategories extends PreferenceActivity {
	
	private static final String TAG = "SettingsCategories";
	public static CheckBoxPreference[] checkBoxes;
	static PreferenceCategory groups;
	
	public static final ReentrantReadWriteLock settingsCategoriesLock = new ReentrantReadWriteLock();
	public static final Lock settingsCategoriesReadLock = settingsCategoriesLock.readLock();
	public static final Lock settingsCategoriesWriteLock = settingsCategoriesLock.writeLock();
	
	static Activity mySelf = null;
	static boolean isChecking = false;
	private static boolean finishedGrabbingFromServer = false;
	// Flag set if we are runing in debug version.
	static boolean debugflag = false;
	
	ProgressBar progressSpinner;
	
	private RpcHandler rpc;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A static reference used by the fetch thread and onPause. It always points at the most
		// recently created instance.
		mySelf = this;
		
		Log.d(TAG,"SettingsCategories onCreate()!");
		setDebugflag();
		
		rpc = RpcHandler.getRpcHandler(this);
				
		// Printing out all existing shared preferences, can be used to debug problem with sharedPreferences.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Map<String, ?> tempMap = prefs.getAll();
		Log.d(TAG,tempMap.keySet().toString());
		
		addPreferencesFromResource(R.xml.preferences_cat);
		
		// Checkboxes are added to this category at runtime. The key must match the one in
		// preferences_cat.
		groups = (PreferenceCategory)findPreference("Group Prefs");
	
		setContentView(R.layout.settings_categories);
		progressSpinner = (ProgressBar)findViewById(R.id.spinner);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reset so that onPause saves nothing until the current fetch rebuilds the list.
		checkBoxes = null;
		groups.removeAll();
		
		// Starts at most one fetch thread across instances, because isChecking is static.
		if(!isChecking){
			isChecking = true;
			checkCategories();
		}
		
		// Before we go to the server, we bring up the last saved values from the server.
		readSelectedCategories(getApplicationContext());
		
		Log.d(TAG,"onResume()");
	
		// Starting the BackGroundDecoder Service.
		Log.d(TAG,"Starting background decoder.");
		
		Intent newServiceIntent = new Intent(getApplicationContext(), BackgroundDecoder.class);  
		startService(newServiceIntent); 

	}
	
	@Override
	public void onPause(){
		super.onPause();
		// checkBoxes is non-null only after a fetch has built the list, so leaving before that
		// saves and sends nothing.
		if(checkBoxes != null)
		{
			
			Bundle bun_allCat = readAllCategories(mySelf.getApplicationContext());
			try{
				ArrayList<String> selectedCategoriesIds = new ArrayList<String>();
				ArrayList<String> selectedCategoriesDesc = new ArrayList<String>();
					
				if(bun_allCat != null){
					ArrayList<String> allCategoriesIds = bun_allCat.getStringArrayList("allCategoriesIds");
					ArrayList<String> allCategoriesDesc = bun_allCat.getStringArrayList("allCategoriesDesc");

					if(allCategoriesIds != null && allCategoriesDesc != null){
						// Index i is used directly in allCategoriesIds, which must still match the
						// list the boxes were built from.
						for(int i = 0; i < checkBoxes.length; i++)
						{
							// Malformed categories leave an empty slot in checkBoxes.
							if(checkBoxes[i] != null && checkBoxes[i].isChecked())
							{
								String currCatDesc = (String)checkBoxes[i].getTitle();
								selectedCategoriesIds.add(allCategoriesIds.get(i));
								selectedCategoriesDesc.add(currCatDesc);
							}
						}
					
						// The selection is written to the local file first, then the same ids are
						// sent to the server.
						saveSelectedCategories(getApplicationContext(),selectedCategoriesIds,selectedCategoriesDesc);
						rpc.setCategories(getApplicationContext(),selectedCategoriesIds);
					}
				}			
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * Saves the selected categories information into a file. 
	 * The written data is expected to be a Bundle shuttling two lists of strings:
	 * 1. list of category descriptions i.e. "Drinks"
	 * 2. list of category ids for provider i.e. "5b86dd2a94bc34ca90feebd401a89f28"
	 */
	public static void saveSelectedCategories(
			Context c,
			ArrayList<String> selectectedCategoriesIds,
			ArrayList<String> selectectedCategoriesDesc)
	{
		// A null list skips the save entirely and keeps the previous file.
		if(selectectedCategoriesIds != null && selectectedCategoriesDesc != null)
		{
			Bundle bun = new Bundle();
			bun.putStringArrayList("selectedCategoriesIds", selectectedCategoriesIds);
			bun.putStringArrayList("selectedCategoriesDesc", selectectedCategoriesDesc);
			
			try {
				File dir = c.getDir("my_categories", Context.MODE_PRIVATE);
				File newFile = new File(dir.getAbsolutePath(), "my_categories");				
				// Any earlier file is removed first, so the file holds only this Bundle.
				newFile.delete();
				
				newFile.createNewFile();
				FileOutputStream fos = new FileOutputStream(newFile);
				
				Parcel p = Parcel.obtain();
				bun.writeToParcel(p,0);
				fos.write(p.marshall());
				
				fos.flush();
				fos.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			Log.w(TAG,"WARNING!!! SettingsCategory.java::saveSelectedCategories() - null parameter. Settings not saved.");
		}
	}
	
	/*
	 * Saves the received smartAgent categories information into a file.
	 * Will be later used by the SettingsCategories Activity to display the list of categories that
	 * a user can choose from.
	 * The written data is expected to be a Bundle shuttling two lists of strings: 
	 * 1. list of category description, i.e. "Drinks" 
	 * 2. list of category ids, i.e. "5b86dd2a94bc34ca90feebd401a89f28" 
	 * 
	 */
	public static void saveAllCategories(
			Context c,
			ArrayList<String> allCategoriesIds,
			ArrayList<String> allCategoriesDesc)
	{
			// Unlike saveSelectedCategories there is no null check. A null list is stored as a
			// null entry, and readers then treat the data as unusable.
			Bundle bun = new Bundle();
			bun.putStringArrayList("allCategoriesIds", allCategoriesIds);
			bun.putStringArrayList("allCategoriesDesc", allCategoriesDesc);
			
			try {
				File dir = c.getDir("all_categories", Context.MODE_PRIVATE);
				File newFile = new File(dir.getAbsolutePath(), "all_categories");
				
				newFile.delete();
				newFile.createNewFile();
				FileOutputStream fos = new FileOutputStream(newFile);
				
				Parcel p = Parcel.obtain();
				bun.writeToParcel(p,0);
				fos.write(p.marshall());
				
				fos.flush();
				fos.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	public static Bundle readSelectedCategories(Context c)
	{
		Bundle bun = null;
		// Only the selected-categories read takes this read lock. readAllCategories reads without
		// it.
		settingsCategoriesReadLock.lock();
		try {
			
			File dir = c.getDir("my_categories", Context.MODE_PRIVATE);
			File f = new File(dir.getAbsolutePath(), "my_categories");
			
			FileInputStream fis = new FileInputStream(f);
			byte[] buff = new byte[(int) f.length()];
			// One read of the whole file, which holds the marshalled Bundle. A missing file ends
			// in the catch and returns null.
			int length = fis.read(buff,0,buff.length);
			fis.close();

			Parcel p = Parcel.obtain();
			p.unmarshall(buff, 0, length);
			// unmarshall leaves the position at the end of the data. It must be rewound before
			// readBundle.
			p.setDataPosition(0);
			bun = p.readBundle();

		}catch (Exception e) {
			Log.w(TAG,"SettingsCategories.java:readSelectedCategories - error reading categories from file.");
		}		
		finally {
			settingsCategoriesReadLock.unlock();
		}
		return bun;
	}
	
	/*
	 * Read the complete categories information stored in file: all_categories.
	 * The expected data written (assuming the call to this function returns non-null) should be 
	 * a bundle containing two lists of strings:
	 * 1. list of category descriptions i.e. "Drinks"
	 * 2. list of category ids (the category is as service providet defines. this is not the category id in our DB) i.e. "5b86dd2a94bc34ca90feebd401a89f28"
	 * These categories are obviously categories that can be handle by us.
	 */
	public static Bundle readAllCategories(Context c)
	{
		Bundle bun = null;
		try
		{
			File dir = c.getDir("all_categories", Context.MODE_PRIVATE);
			File f = new File(dir.getAbsolutePath(), "all_categories");

			FileInputStream fis = new FileInputStream(f);
			byte[] buff = new byte[(int) f.length()];
			// The whole file in one read, as in readSelectedCategories. A missing file returns
			// null.
			int length = fis.read(buff, 0, buff.length);
			fis.close();

			Parcel p = Parcel.obtain();
			p.unmarshall(buff, 0, length);
			p.setDataPosition(0);
			bun = p.readBundle();

		} catch (Exception e) {
			Log.w(TAG,
					"SettingsCategories.java:readAllCategories - error reading categories from file.");
			e.printStackTrace();
		}

		return bun;
	}
	
	private void checkCategories(){
		new Thread( new Runnable(){
			public void run() {
					
					finishedGrabbingFromServer = false;
					rpc.getCategories();
					Date rpcStartTime = new Date();
					// We are going to wait for a while.
					while(!finishedGrabbingFromServer && ((new Date().getTime() - rpcStartTime.getTime()) < 10000)){
						// We are going to wait for 1 sec		
						synchronized(this){
							try {
								wait(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// If data from server didnt come back, there might be connection problem.
					if(!finishedGrabbingFromServer){
						finishedGrabbingFromServer = false;
						checkBoxes = null;
						
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								// Cleared here as well as in the failed branch, so no stale boxes
								// stay if the activity outlives finish().
								groups.removeAll();
								// For simplicity we choose to destroy this activity.
								Toast.makeText(SettingsCategories.this, R.string.SettingsCategories_ConnectionProblemMessage,Toast.LENGTH_SHORT).show();
								mySelf.finish();
							}							
						});
					}
						
					// Cleared only after the wait loop, so onResume cannot start a second fetch
					// thread while one is still polling.
					isChecking = false;
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if(progressSpinner != null)
								progressSpinner.setVisibility(View.GONE);
						}							
					});
					
					// If we have reached this point successfully, lets display the validation
					// we have received from the server.
					if(finishedGrabbingFromServer){
						Bundle bun_allCat = readAllCategories(mySelf.getApplicationContext());
						Bundle bun_selCat = readSelectedCategories(mySelf.getApplicationContext());
					
						if(bun_allCat != null && bun_selCat != null){
							@SuppressWarnings("unchecked")
							ArrayList<String> allCategoriesIds = bun_allCat.getStringArrayList("allCategoriesIds");
							@SuppressWarnings("unchecked")
							ArrayList<String> allCategoriesDesc = bun_allCat.getStringArrayList("allCategoriesDesc");
							@SuppressWarnings("unchecked")
							ArrayList<String> selectedCategoriesIds = bun_selCat.getStringArrayList("selectedCategoriesIds");
							@SuppressWarnings("unchecked")
							ArrayList<String> selectedCategoriesDesc = bun_selCat.getStringArrayList("selectedCategoriesDesc");
							
							// If all the vectors are valid, ready to display the data.
							if(allCategoriesIds != null && allCategoriesDesc != null && selectedCategoriesIds != null && selectedCategoriesDesc != null)
							{								
								// The preference hierarchy belongs to the UI thread, so the boxes
								// are built there.
								runOnUiThread(new Runnable(){
									@Override
									public void run() {
										int numOfCategorizes = allCategoriesDesc.size();
										// checkBoxes is indexed like allCategoriesIds and
										// allCategoriesDesc. onPause relies on index i naming the same
										// category in all three, so entries must not be compacted or
										// reordered.
										checkBoxes = new CheckBoxPreference[numOfCategorizes];
										groups.removeAll();
										for(int i = 0; i < numOfCategorizes;i++){
											String currDesc = allCategoriesDesc.get(i);
											String currId = allCategoriesIds.get(i);
											if(currDesc != null && currId != null){
												checkBoxes[i] = new CheckBoxPreference(SettingsCategories.this);
												checkBoxes[i].setTitle(allCategoriesDesc.get(i));
												// A box starts checked only if its id is found in the
												// saved selection. Saved ids no longer in the full list
												// are dropped on the next save.
												int amISelected = selectedCategoriesIds.indexOf(currId);
												if(amISelected > -1){
													checkBoxes[i].setChecked(true);
												}else{
													checkBoxes[i].setChecked(false);
												}
									
												groups.addPreference(checkBoxes[i]);
											}else{
												Log.w(TAG,"WARNING, Category["+currId+"]: "+currDesc +" is malformed. Ignoring it.");
											}
										}
									}
								});
							}	
							else{
								Log.e(TAG,"ERROR retrieving category information. Bundle information null. Unable to display categories.");
							}
						}
						else
						{
							Log.e(TAG,"ERROR retrieving category information. Bundle is null. Unable to display categories.");
						}
					}
			}
		}).start();
	}
	
	
	private void setDebugflag() {
		try {
			PackageInfo myPackageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			
			int flags = myPackageInfo.applicationInfo.flags;
			if((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
				debugflag = true;
			}else{
				debugflag = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.d(TAG,"WARNING!! Unable to determine debug status. Defaulting to non-debug mode.");
		}
	}

	/*
	 * Called back by the getCategories request.
	 */
	public static void callback_finishedGrabbingFromServer(boolean b){
		// A result is recorded only while a fetch is polling. Once isChecking is cleared after the
		// wait, late callbacks are ignored.
		if(isChecking)
			finishedGrabbingFromServer = b;
	}
	
	/*
	 * Returns true if there is all all_categories and my_categories information
	 * loaded correctly from file.
	 */
	public static boolean validateSavedCategories(Context c){
		Bundle bun_allCat = readAllCategories(c);
		Bundle bun_selCat = readSelectedCategories(c);
	
		if(bun_allCat != null && bun_selCat != null){
			@SuppressWarnings("unchecked")
			ArrayList<String> allCategoriesIds = bun_allCat.getStringArrayList("allCategoriesIds");
			@SuppressWarnings("unchecked")
			ArrayList<String> allCategoriesDesc = bun_allCat.getStringArrayList("allCategoriesDesc");
			@SuppressWarnings("unchecked")
			ArrayList<String> selectedCategoriesIds = bun_selCat.getStringArrayList("selectedCategoriesIds");
			@SuppressWarnings("unchecked")
			ArrayList<String> selectedCategoriesDesc = bun_selCat.getStringArrayList("selectedCategoriesDesc");
			
			// If all the vectors are valid, ready to display the data.
			if(allCategoriesIds != null && allCategoriesDesc != null && selectedCategoriesIds != null && selectedCategoriesDesc != null)
			{	
				Log.d(TAG,"validateSavedCategories - true, ready for reading");
				return true;
			}	
			else{
				Log.d(TAG,"validateSavedCategories - false, one of more of the budled information was null");
				return false;
			}
		}
		else
		{
			Log.d(TAG,"validateSavedCategories - false, one of more of the budles was null");
			return false;
		}
	}
}
