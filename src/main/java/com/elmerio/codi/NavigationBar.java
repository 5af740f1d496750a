/*
 * Wires the navigation image buttons of whichever activity calls setup, keeping that activity and
 * its buttons in static fields shared by the click handlers and by batchMode. The button for the
 * current screen is disabled; the current screen is found by comparing getLocalClassName with
 * "Wallet", "Settings" or "Help". Each other button gets a listener that starts its target
 * activity. batchMode swaps the navigation buttons for the batch button, or back, and records the
 * mode in OfferAdapter.BatchMode. setup has to run before batchMode or any click, since both read
 * the static button fields.
 */
package com.elmerio.codi;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

public class NavigationBar {
	private final static String TAG = "NavigationBar";
	
	/**
	 * Static, so these point at the views of the last activity passed to setup.
	 */
	private static ImageButton help_btn;
	private static ImageButton wallet_btn;
	private static ImageButton set_btn;
	private static ImageButton batch_btn;

	/**
	 * Listeners read this when clicked, not when they were attached.
	 */
	private static Activity myActivity;

	private NavigationBar() {
	}
	public void onStart(){
		Log.d(TAG, "ONSTART with nav bar");
	}

	public static void setup(Activity myAct){
		myActivity = myAct;
		
		//nav bar
		set_btn = (ImageButton) myActivity.findViewById(R.id.navigation_settings);
		help_btn = (ImageButton) myActivity.findViewById(R.id.navigation_info);
		wallet_btn = (ImageButton) myActivity.findViewById(R.id.navigation_wallet);
		
		// getLocalClassName is relative to the package, so com.elmerio.codi.Wallet yields
		// "Wallet".
		if (myActivity.getLocalClassName().equals("Wallet")){
			//wallet selected, hence disable
			help_btn.setEnabled(true);
			wallet_btn.setEnabled(false);					
			set_btn.setEnabled(true);		
		}
		else {
			wallet_btn.setSelected(false);
			wallet_btn.setPressed(false);
			wallet_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d(TAG, "wallet button was clicked." );
					Intent walletActivity = new Intent(myActivity, Wallet.class);
					myActivity.startActivity(walletActivity);
					// The wallet screen is kept on the back stack while any other screen is
					// finished, so back from a later screen returns to the wallet.
					if (myActivity.getLocalClassName().equals("Wallet")){		
					}
					else{
					myActivity.finish();
					}
				}
			});
		}
		if (myActivity.getLocalClassName().equals("Settings")){
			//settings selected, hence disable
			help_btn.setEnabled(true);
			wallet_btn.setEnabled(true);					
			set_btn.setEnabled(false);		

		}
		else {
			set_btn.setSelected(false);
			set_btn.setPressed(false);
			set_btn.setSelected(false);
			set_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d(TAG, "settings button was clicked." );
					Intent settingsActivity = new Intent(myActivity, Settings.class);
					myActivity.startActivity(settingsActivity);
					// Same rule as the wallet button: leaving the wallet keeps it, leaving any
					// other screen finishes it.
					if (myActivity.getLocalClassName().equals("Wallet")){	
					}
					else{
					myActivity.finish();
					}			}
			});		
		}
		if (myActivity.getLocalClassName().equals("Help")){
			//help selected, hence disable
			help_btn.setEnabled(false);
			wallet_btn.setEnabled(true);					
			set_btn.setEnabled(true);
			
		}
		else{
			//this button is assumed to not be selected at this time
			help_btn.setSelected(false);
			help_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d(TAG, "help button was clicked." );
					Intent helpActivity = new Intent(myActivity, Help.class);
					myActivity.startActivity(helpActivity);
					if (myActivity.getLocalClassName().equals("Wallet")){				

					}
					else{
						myActivity.finish();
					}
				}
			});	
		}	
		
	}
	
	/**
	 * true hides the three navigation buttons and shows batch_btn; false does the reverse.
	 */
	public static void batchMode(boolean bool){
		if(bool){
			//batch  mode = true
			OfferAdapter.BatchMode = true;
			
			//toggle navigation buttons
			wallet_btn.setVisibility(View.GONE);
			set_btn.setVisibility(View.GONE);
			help_btn.setVisibility(View.GONE);
			
			batch_btn.setVisibility(View.VISIBLE);
			
		}else{
			//batch mode = off
			OfferAdapter.BatchMode = false;

			//toggle navigation buttons
			wallet_btn.setVisibility(View.VISIBLE);
			set_btn.setVisibility(View.VISIBLE);
			help_btn.setVisibility(View.VISIBLE);

			batch_btn.setVisibility(View.GONE);
			
			
		}
	}

	
	/**
	 * Returning true marks the back key as consumed after finishing the stored activity; false
	 * lets other keys pass on.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// close the current activity
				myActivity.finish();
			 return true;
		}
		// other keys are not handled here
		return false;
	}
	
}
