/*
 * Shows the user's saved offers in an expandable list and lets them sort by date or category,
 * search, open or delete an offer. Activity callbacks set the static fields displayMode,
 * needListRebuild and groupOpened, then call setupListView. That method starts a RefreshWork task,
 * which builds the adapter for the current mode off the UI thread and attaches and expands it on
 * the UI thread. onResume sends users without a usable session token to registration, and it runs
 * the background decoder service, the list build and location tracking only for registered users.
 * The static thisWallet reference is set while the activity is in the foreground and cleared in
 * onPause, so outside callers can request a refresh.
 */
package com.elmerio.codi;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Locale;

public class Wallet extends Activity {

	/**
	 * Context-menu item ids; onContextItemSelected switches on them.
	 */
	private static final int MENU_DELETE = 0;
	private static final int MENU_OPEN = 1;
	protected static final String TAG = "Wallet";
	private static Dialog dialog;
	/**
	 * Non-null only between onResume or onNewIntent and onPause, so refreshWalletListIfWeHaveOne
	 * does nothing while the screen is hidden.
	 */
	private static Activity thisWallet = null;

	private LocationListener locationListener;
	private Button sortByCategoryButton;
	private Button sortByDateButton;
	private Button searchButton;

	private static ExpandableListView walletView;
	/**
	 * Whichever of the three typed adapters below matches displayMode; child clicks and context
	 * menus read items through this reference.
	 */
	private static BaseExpandableListAdapter walletListAdapter = null;
	private static WalletCategoryListAdapter categoryListAdapter = null;
	private static WalletDateListAdapter dateListAdapter = null;
	private static WalletSearchResultsListAdapter searchResultsListAdapter = null;
	/**
	 * The last search query, kept so a rebuild in search mode and the OffersDisplay screen can
	 * rerun the same search.
	 */
	private static String lastestSearch = "";

	private static int displayMode = 1; // 1 = date sorted, 2 = category sorted, 3 = search results

	/**
	 * When true, the next RefreshWork creates a fresh adapter, shows a progress dialog and expands
	 * every group. It is cleared only after a refresh finishes without an exception, so a failed
	 * refresh rebuilds again next time.
	 */
	private static boolean needListRebuild = true;

	/**
	 * Group to re-expand after a refresh that is not a rebuild; reset to 0 when the mode changes
	 * and set to the group of the last offer opened.
	 */
	private static int groupOpened = 0;

	SharedPreferences prefs;
	
	private AdManager adMan;
	
	RefreshWork myRefreshWork;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "Wallet: onCreate()");

		Log.d(TAG, "Locale: " + Locale.getDefault().toString());

		// The splash activity is started before this layout is set, so it opens on top of the
		// wallet screen.
		Intent splash = new Intent(getApplicationContext(), splash.class);
		startActivity(splash);

		setContentView(R.layout.wallet);

		thisWallet = this;

		// A local variable that hides the prefs field; the field is assigned in onResume, which
		// runs before any refresh reads it.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		prefs.edit().putBoolean("orientation", false).commit();

		// The value was written as false on the line above, so this read returns false and the
		// portrait branch is taken.
		boolean Orientation = prefs.getBoolean("orientation", false);

		if (Orientation == false) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		adMan = AdManager.getAdManager(this);
		
		NavigationBar.setup(this);

		sortByDateButton = (Button) findViewById(R.id.SortByDateButton);
		// Date order is the default mode, so its button starts disabled; onResume resets both
		// buttons from displayMode.
		sortByDateButton.setEnabled(false);
		sortByDateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Changing the mode forces a full rebuild and resets groupOpened, because group
				// positions from the old grouping mean nothing in the new one.
				displayMode = 1;
				needListRebuild = true;
				groupOpened = 0;
				sortByDateButton.setEnabled(false);
				sortByCategoryButton.setEnabled(true);
				setupListView();
			}
		});

		sortByCategoryButton = (Button) findViewById(R.id.SortByCategoryButton);
		sortByCategoryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displayMode = 2;
				needListRebuild = true;
				groupOpened = 0;
				sortByDateButton.setEnabled(true);
				sortByCategoryButton.setEnabled(false);
				setupListView();
			}
		});

		searchButton = (Button) findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSearchRequested();
			}
		});

		Intent intent = getIntent();
		// A search that launches the activity only stores the query and switches to mode 3.
		// onResume sets needListRebuild and builds the list, because the buttons and list view are
		// not yet wired to a refresh here.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			Log.d(TAG, "search: " + query);
			lastestSearch = query;
			displayMode = 3;
			searchResultsListAdapter = new WalletSearchResultsListAdapter(getApplicationContext(), query);
			groupOpened = 0;
		}
	}

	/**
	 * For a search delivered to a running instance, onResume follows this call, so setting
	 * needListRebuild here is enough for the search results to be shown.
	 */
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		thisWallet = this;

		Log.d(TAG, "Wallet: onNewIntent()");

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			Log.d(TAG, "search: " + query);
			lastestSearch = query;
			displayMode = 3;
			searchResultsListAdapter = new WalletSearchResultsListAdapter(getApplicationContext(), query);
			groupOpened = 0;
			needListRebuild = true;

			// Neither sort is active in search mode, so both buttons are enabled to let the user
			// leave it.
			sortByDateButton.setEnabled(true);
			sortByCategoryButton.setEnabled(true);

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		thisWallet = this;
		// Every return to the foreground rebuilds the list, which picks up offers that changed
		// while the screen was hidden.
		needListRebuild = true;

		Log.d(TAG, "Wallet: onResume()");

		RpcHandler.startIfThereAreThingsToProcess();
		RpcHandler.checkForSync(this);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		boolean question = prefs.getBoolean("question", false);
		boolean Orientation = prefs.getBoolean("orientation", false);

		if (Orientation == false) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		String session_token = prefs.getString("session_token", "");

		Log.d(TAG, "session_token present: " + !session_token.equals(""));
		boolean do_registration = true;
		// An empty token, "0" or "ERROR" each count as not registered, and the list is not built
		// in that case.
		if (session_token.equals("") || session_token.equals("0") || session_token.equals("ERROR")) {
			Log.d(TAG, "Launching Registration screen");
			Intent register = new Intent(getApplicationContext(), Register3.class);
			startActivity(register);

			adMan = AdManager.getAdManager(this);
		} else {
			do_registration = false;
		}

		if (!do_registration) {
			// The update-info dialog is shown only once, because the "question" flag is saved as
			// true right after it appears.
			if (!question) {
				dialog = new Dialog(Wallet.this);
				dialog.setContentView(R.layout.dialog_updateinfo);
				dialog.setCancelable(true);
				dialog.show();

				prefs.edit().putBoolean("question", true).commit();

				Button okButton = (Button) dialog.findViewById(R.id.dialogButton2);
				// if button is clicked, open the update screen and close the custom dialog
				okButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent updateregistration = new Intent(getApplicationContext(), UpdateRegistration.class);
						startActivity(updateregistration);
						dialog.cancel();
					}
				});
				Button cancelButton = (Button) dialog.findViewById(R.id.dialogButton3);
				// if button is clicked, close the custom dialog
				cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.cancel();
					}
				});

				Log.d(TAG, "Starting background decoder.");
				Intent decoder = new Intent(getApplicationContext(), BackgroundDecoder.class);
				startService(decoder);

				// Button states are restored from the static displayMode, because that mode can
				// outlive this activity instance.
				if (displayMode == 1) {
					sortByDateButton.setEnabled(false);
					sortByCategoryButton.setEnabled(true);
				} else if (displayMode == 2) {
					sortByDateButton.setEnabled(true);
					sortByCategoryButton.setEnabled(false);
				} else if (displayMode == 3) {
					sortByDateButton.setEnabled(true);
					sortByCategoryButton.setEnabled(true);
				}

				setupListView();

				Intent it = new Intent(getApplicationContext(), BackgroundDecoder.BroughtToForegroundReciever.class);
				sendBroadcast(it);

				// This branch calls setUpLocationService again at the end of onResume, and the
				// second call removes the first listener before registering a new one.
				if (prefs.getBoolean("allow_location_checking", false) == true) {
					setUpLocationService();
				}
			} else {
				Log.d(TAG, "Starting background decoder.");
				Intent decoder = new Intent(getApplicationContext(), BackgroundDecoder.class);
				startService(decoder);

				if (displayMode == 1) {
					sortByDateButton.setEnabled(false);
					sortByCategoryButton.setEnabled(true);
				} else if (displayMode == 2) {
					sortByDateButton.setEnabled(true);
					sortByCategoryButton.setEnabled(false);
				} else if (displayMode == 3) {
					sortByDateButton.setEnabled(true);
					sortByCategoryButton.setEnabled(true);
				}

				setupListView();

				Intent it = new Intent(getApplicationContext(), BackgroundDecoder.BroughtToForegroundReciever.class);
				sendBroadcast(it);
			}
		}

		if (prefs.getBoolean("allow_location_checking", false) == true) {
			setUpLocationService();
		}
	}

	private void setupListView() {

		Log.d(TAG, "Wallet: setupListView()");

		// Every call installs a fresh child-click listener for the current mode. The listeners
		// read walletListAdapter when they are clicked, so they work with whatever adapter the
		// async refresh has attached by then.
		walletView = (ExpandableListView) findViewById(R.id.walletList);
		walletView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		refreshWalletList();

		registerForContextMenu(walletView);

		if (displayMode == 2) {
			walletView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
						long id) {
					// In category mode the offer is identified to OffersDisplay only by its
					// category and child positions.
					Bundle b = new Bundle();
					Intent it = new Intent(getApplicationContext(), OffersDisplay.class);
					b.putInt("displayMode", 2); // 2 is sort by category mode
					b.putInt("categoryPos", groupPosition);
					b.putInt("pos", childPosition);
					it.putExtras(b);
					startActivity(it);

					groupOpened = groupPosition;
					// Returning false leaves the click unconsumed, so the list's default
					// child-click handling still runs.
					return false;
				}
			});
		} else if (displayMode == 1) {
			walletView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
						long id) {
					Bundle b = new Bundle();
					Intent it = new Intent(getApplicationContext(), OffersDisplay.class);
					// In date mode the offer id is passed along with the positions.
					b.putInt("displayMode", 1); // 1 is sort by date mode
					b.putInt("pos", childPosition);
					b.putInt("group", groupPosition);
					b.putString("offer_id", ((WalletListItem) walletListAdapter.getChild(groupPosition, childPosition)).offer_id);
					it.putExtras(b);
					startActivity(it);
					groupOpened = groupPosition;
					return false;
				}
			});
		} else {
			walletView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
						long id) {
					Bundle b = new Bundle();
					Intent it = new Intent(getApplicationContext(), OffersDisplay.class);
					b.putInt("displayMode", 3); // 3 is search results mode
					b.putString("query", lastestSearch);
					b.putInt("pos", childPosition);
					b.putString("offer_id", ((WalletListItem) walletListAdapter.getChild(groupPosition, childPosition)).offer_id);
					it.putExtras(b);
					startActivity(it);
					groupOpened = groupPosition;
					return false;
				}
			});
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this activity directly and does not go through the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void onPause() {
		super.onPause();
		Log.d(TAG, "Wallet: onPause()");
		thisWallet = null;
		if(myRefreshWork != null){
			// With cancel(true), onCancelled runs instead of onPostExecute, so the progress dialog
			// is dismissed and no adapter is attached to a paused screen.
			myRefreshWork.cancel(true);
		}
		// onResume registers it again while location checking is allowed.
		if (locationListener != null) {
			((LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
			locationListener = null;
		}
	}

	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "Wallet: onDestroy()");
	}

	// builds/rebuilds the wallet list
	private void refreshWalletList() {
		// A new task each time, because an AsyncTask can run only once; the reference is kept so
		// onPause can cancel it.
		myRefreshWork = new RefreshWork();
		myRefreshWork.execute();
	}

	/**
	 * doInBackground only builds the adapter. Attaching it to the list, refreshing it and
	 * expanding groups happen in onPostExecute on the UI thread, because the view must be changed
	 * there.
	 */
	protected class RefreshWork extends AsyncTask<Void, Void, Void> {

		protected ProgressDialog loadingDiag;

		@Override
		protected Void doInBackground(Void... arg0) {
			if (needListRebuild) {
				if (displayMode == 2) {
					categoryListAdapter = new WalletCategoryListAdapter(getApplicationContext());
					walletListAdapter = categoryListAdapter;
					Log.d(TAG, "Category View");
				} else if (displayMode == 1) {
					// The date adapter is given the activity itself, while the other two adapters
					// are given the application context.
					dateListAdapter = new WalletDateListAdapter(Wallet.this);
					walletListAdapter = dateListAdapter;
					Log.d(TAG, "Date View");
				} else if (displayMode == 3) {
					searchResultsListAdapter = new WalletSearchResultsListAdapter(getApplicationContext(), lastestSearch);
					walletListAdapter = searchResultsListAdapter;
					Log.d(TAG, "Search View");
				}
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			try {
				if (loadingDiag != null) {
					loadingDiag.dismiss();
					loadingDiag = null;
				}
			} catch (Exception e) {
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (needListRebuild) {
				// The dialog is shown only for rebuilds; a plain refresh updates the list without
				// it.
				loadingDiag = ProgressDialog.show(Wallet.this, "", getString(R.string.wallet_loading_dialog), true);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (loadingDiag != null) {
					loadingDiag.dismiss();
					loadingDiag = null;
				}
			} catch (Exception e) {
			}

			if (walletView == null) {
				Log.d(TAG, "walletView is null");
			}
			if (walletListAdapter == null) {
				Log.d(TAG, "walletListAdapter is null");
			} else {
				if (walletView != null) {
					if (needListRebuild) {
						// Only a rebuild swaps the adapter; otherwise the adapter already attached
						// is kept and refreshed in place.
						walletView.setAdapter(walletListAdapter);
					}

					try {
						if (displayMode == 2) {
							// The typed reference is used because refreshWalletList is not part of
							// BaseExpandableListAdapter.
							categoryListAdapter.refreshWalletList();
						} else if (displayMode == 1) {
							dateListAdapter.refreshWalletList();
						} else if (displayMode == 3) {
							searchResultsListAdapter.refreshWalletList();
						}
						if (needListRebuild) {
							// After a rebuild every group is opened; after a plain refresh only
							// the group the user last opened is re-expanded.
							expandAll();
						} else {
							if (groupOpened != -1) {
								walletView.expandGroup(groupOpened);
							}
						}
						needListRebuild = false;
					} catch (Exception e) {
						Log.e(TAG, "refreshing the wallet list failed", e);
					}
				}
			}

			// Runs after every completed refresh, even when the list itself could not be attached.
			updateCacheIcon();
		}
	}

	/**
	 * Static entry point for code outside this activity. The work is posted to the UI thread
	 * because RefreshWork must be started there, and it is skipped when no wallet is in the
	 * foreground.
	 */
	public static void refreshWalletListIfWeHaveOne() {
		Log.d(TAG, "Wallet: refreshWalletListIfWeHaveOne()");
		if (thisWallet != null) {
			Log.d(TAG, "Wallet: refreshWalletListIfWeHaveOne(): We have one and are refreshing it");
			thisWallet.runOnUiThread(new Runnable() {
				public void run() {
					((Wallet) thisWallet).refreshWalletList();
				}
			});
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.walletList) {
			// There may be a better way to do this, but we want to display the
			// company name of the currently selected offer
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
			// The packed position holds both the type and the group and child indices; the child
			// index is only meaningful for child rows.
			int type = ExpandableListView.getPackedPositionType(info.packedPosition);
			int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
			// Long-pressing a group header adds no menu items.
			if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				// The menu header shows the offer's company name, and a null company becomes an
				// empty title.
				String headerTitle = ((WalletListItem) walletListAdapter.getChild(group, child)).company;
				if (headerTitle == null) {
					headerTitle = "";
				}
				menu.setHeaderTitle(headerTitle);
				menu.add(0, MENU_OPEN, 0, R.string.Open);
				menu.add(0, MENU_DELETE, 0, R.string.Delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuItem.getMenuInfo();
		// These stay 0 when the menu came from a group row, so group 0, child 0 is used in that
		// case.
		int group = 0;
		int child = 0;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			child = ExpandableListView.getPackedPositionChild(info.packedPosition);
		}
		switch (menuItem.getItemId()) {
		case MENU_OPEN:
			// Opening an offer mirrors the child-click listeners in setupListView: category mode
			// passes positions, and the other two modes pass the offer id.
			if (displayMode == 2) {
				Bundle b = new Bundle();
				Intent it = new Intent(getApplicationContext(), OffersDisplay.class);
				b.putInt("displayMode", displayMode); // 2
				b.putInt("categoryPos", group);
				b.putInt("pos", child);
				it.putExtras(b);
				startActivity(it);

				groupOpened = group;

			} else if (displayMode == 1) {
				Bundle b = new Bundle();
				Intent it = new Intent(getApplicationContext(), OffersDisplay.class);
				b.putInt("displayMode", displayMode); // 1
				b.putString("offer_id", ((WalletListItem) walletListAdapter.getChild(group, child)).offer_id);
				Log.d(TAG, "Offer id is " + ((WalletListItem) walletListAdapter.getChild(group, child)).offer_id);
				it.putExtras(b);
				startActivity(it);
				groupOpened = group;
			} else if (displayMode == 3) {
				Bundle b = new Bundle();
				Intent it = new Intent(getApplicationContext(), OffersDisplay.class);
				b.putInt("displayMode", displayMode);
				b.putString("offer_id", ((WalletListItem) walletListAdapter.getChild(group, child)).offer_id);
				Log.d(TAG, "Offer id is " + ((WalletListItem) walletListAdapter.getChild(group, child)).offer_id);
				b.putString("query", lastestSearch);
				it.putExtras(b);
				startActivity(it);
				groupOpened = group;
			}
			return true;
		case MENU_DELETE:
			// Deletion goes by offer id through the AdManager; a null id is passed on as an empty
			// string.
			String offer_id = ((WalletListItem) walletListAdapter.getChild(group, child)).offer_id;
			if(offer_id == null){
				offer_id = "";
			}
			adMan.delete(offer_id);
			return true;
		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Static because it uses only the static list view and adapter; both must already be set,
	 * which onPostExecute ensures before calling it.
	 */
	private static void expandAll() {
		int numGroups = walletListAdapter.getGroupCount();
		for (int i = 0; i < numGroups; i++) {
			walletView.expandGroup(i);
		}
	}

	/**
	 * Green when both the precache and the sync times are at most two hours old (1000 * 60 * 60 *
	 * 2 = 7,200,000 ms). Yellow when both have been recorded at least once but one is older. Red
	 * when either was never recorded. For example, a sync three hours ago with a precache one hour
	 * ago gives yellow.
	 */
	private void updateCacheIcon() {
		ImageView cacheStatus = (ImageView) findViewById(R.id.cacheStatus);
		Time curTime = new Time();
		curTime.setToNow();
		if (((curTime.toMillis(false) - prefs.getLong("lastGetPrecache", 0)) <= 1000 * 60 * 60 * 2)
				&& ((curTime.toMillis(false) - prefs.getLong("lastSync", 0)) <= 1000 * 60 * 60 * 2)) {
			// Green Status
			cacheStatus.setImageResource(R.drawable.green_button);
		} else if ((prefs.getLong("lastGetPrecache", 0) != 0) && (prefs.getLong("lastSync", 0) != 0)) {
			cacheStatus.setImageResource(R.drawable.yellow_button);
		} else {
			cacheStatus.setImageResource(R.drawable.red_button);
		}
	}

	/**
	 * Any earlier listener is removed before a new one is created, so repeated calls from onResume
	 * leave only one registration.
	 */
	private void setUpLocationService() {
		Log.d(TAG, "Starting location Manager");
		LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(
				Context.LOCATION_SERVICE);

		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				Log.d(TAG, "got location! " + location.toString());
				// Each fix is stored in static AdManager fields rather than kept in this activity.
				AdManager.latest_lat = location.getLatitude();
				AdManager.latest_lon = location.getLongitude();
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
				Log.d(TAG, "location: status changed! ");

			};

			public void onProviderEnabled(String provider) {
				Log.d(TAG, "location: provider established! ");

			};

			public void onProviderDisabled(String provider) {
				Log.d(TAG, "location: provider disabled! ");

			};
		};

		// Network provider, updates at most every 10 minutes (600,000 ms) and only after 2000 m of
		// movement; each call replaces the listener registered before.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10 * 60 * 1000, 2000, locationListener);
	}

	/**
	 * Only defers to the superclass, so a configuration change delivered here leaves the list and
	 * its state untouched.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
