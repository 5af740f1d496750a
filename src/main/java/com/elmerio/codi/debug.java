/*
 * A debug menu whose rows each run one maintenance or test action, chosen by the tapped row's
 * position in names. The landscape toggle stores the "orientation" preference, which onCreate
 * reads to set the starting orientation and the row label. Other rows start background tasks
 * through AdManager, open debugList, call RpcHandler to sync or clear, empty database tables or
 * delete thumbnail files. The two inner AsyncTasks do their AdManager work off the UI thread and
 * do nothing before or after it.
 */
package com.elmerio.codi;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;

public class debug extends ListActivity 
{
	RpcHandler rpc;
	
	/**
	 * Row labels; onListItemClick switches on the row index, so reordering these entries changes
	 * which action each row runs.
	 */
	private String names[] = { "**Print Precache", 
			"**Print Wallet Contents",
			"**Print Selected Categories",
			"**Print all categories",
			"**Print user info", 
			"Enable Landscape",
			"Hear me some ads",
			"Ad Debug Test",
			"Delete all offers", 
			"SyncWallet", 
			"Clear local Wallet", 
			"Update Precache", 
			"Delete Precache", 
			"Wipe RPC Queue", 
			"Delete Cached Images" };
	

	private AdManager adMan;
	
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		
		rpc = RpcHandler.getRpcHandler(getApplicationContext());
		
		setListAdapter( new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names) );
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean Orientation = prefs.getBoolean("orientation", false);
		// The preference defaults to false, so portrait is used until landscape is enabled; when
		// it is on, row 5's label is flipped to match.
		if (!Orientation)
		{
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		} else {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
			names[5] = "Disable Landscape";
		}
		// Static handle to the most recently created instance of this menu.
		thisDebug = this;
	}

	static ListActivity thisDebug = null;
	
	
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean Orientation = prefs.getBoolean("orientation", false);
		switch(position) {
		case 5: 
			if (!Orientation) {
				// commit() writes the preference immediately, so onCreate here and splash see the
				// new value on their next read.
				prefs.edit().putBoolean("orientation", true).commit();
				setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
				Toast.makeText(this, "Sensor", Toast.LENGTH_LONG).show();
				names[5] = "Disable Landscape";
			} else {
				prefs.edit().putBoolean("orientation", false).commit();
				setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
				Toast.makeText(this, "Portrait", Toast.LENGTH_LONG).show();
				names[5] = "Enable Landscape";
			}
			((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
			break;
		case 6:
			HeardWork heard = new HeardWork();
			heard.execute();
			break;
		case 7:
			startActivity(new Intent(getApplicationContext(), debugList.class));
			break;
		case 8: 
			DeleteWork delete = new DeleteWork();
			delete.execute();
			break;
		case 9: 
			rpc.getOffers();
			break;
		case 10: 
			// A null where clause deletes every row in the table.
			AdManager.offersDB.delete("OffersTable", null, null );
			break;
		case 11: 
			rpc.getPrecache();
			break;
		case 12:
			AdManager.offersDB.delete("PrecacheTable", null, null );
			break;
		case 13:
			rpc.clearQueues();
			break;
		case 14:
			File dir = this.getDir("thumbs", MODE_PRIVATE);
			if (dir.isDirectory()) {
				// Deletes only the files directly inside the thumbs directory, one by one.
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++) 
				{
					new File(dir, children[i]).delete();
				}
			}
			break;
		}
	}
	
	
	
	
	
	protected class DeleteWork extends AsyncTask<Void, Void, Void>
	{
		protected ProgressDialog loadingDiag;

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Void doInBackground(Void...params)
		{	
			// Re-queries after each deletion and removes the offer at index 0, so the loop ends
			// only once getAllOffers returns an empty cursor; each delete must shrink the result
			// or this never stops.
			adMan = AdManager.getAdManager(debug.this);
			Cursor curs = adMan.getAllOffers();
			while (curs.getCount() != 0) 
			{
				String id = adMan.getOfferIdByIndex(0);
				adMan.delete(id);
				curs.close();
				curs = adMan.getAllOffers();
			}
			// Closes the final, empty cursor; cursors from earlier rounds are closed inside the
			// loop.
			curs.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
		}
		
	}
	
	

	
	

	protected class HeardWork extends AsyncTask<Void, Void, Void>
	{
		protected ProgressDialog loadingDiag;

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Void doInBackground(Void...params)
		{	
			// Reports a fixed list of offer ids as heard, on the background thread so AdManager
			// work stays off the UI thread.
			adMan = AdManager.getAdManager(debug.this);
			
			adMan.heardOffer(22793509);
			adMan.heardOffer(22793510);
			adMan.heardOffer(22793484);
			adMan.heardOffer(1118481);
			adMan.heardOffer(5657090);
			adMan.heardOffer(262170);
			adMan.heardOffer(5654834);
			adMan.heardOffer(263190);
			adMan.heardOffer(262167);
			adMan.heardOffer(262166);
			adMan.heardOffer(262165);
			adMan.heardOffer(262164);
			adMan.heardOffer(262163);
			adMan.heardOffer(262162);
			adMan.heardOffer(262161);
			adMan.heardOffer(262160);
			adMan.heardOffer(262159);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
		}
		
	}
	
	
	
	
	
	
	
}
