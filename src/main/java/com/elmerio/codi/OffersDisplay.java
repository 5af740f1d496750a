/*
 * Shows one stored offer at a time as a full-screen image and lets the user swipe between offers,
 * tap to open the offer's link, read its text, share it or delete it. The offer list comes from
 * AdManager and is chosen by displayMode: all offers, one category or a text query. pos indexes
 * into that list, and each list query here holds AdManager.offersReadLock. RefreshWork loads the
 * row at pos into the text fields, then shows the cached thumbnail or starts DownloadImageWork to
 * fetch it. DeleteWork removes the current offer and then starts a new RefreshWork, while the
 * refreshing flag keeps taps from opening links during dialogs and reloads.
 */
package com.elmerio.codi;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;

/**
 * The activity is its own gesture listener: onTouchEvent feeds each touch to gestureScanner, which
 * calls back onFling for swipes and onSingleTapUp for taps.
 */
public class OffersDisplay extends Activity implements
        GestureDetector.OnGestureListener {

    private AdManager adMan;
    /**
     * Minimum horizontal fling speed, in pixels per second as GestureDetector reports it, for a
     * swipe to change offers; slower flings do nothing.
     */
    private static final int FLING_THRESHOLD = 700;
    private static final String TAG = "OffersDisplay";
    /**
     * Identifier of the offer on screen; RefreshWork overwrites it from the row at pos, and
     * getPositionOfOfferId maps it back to an index.
     */
    private String offer_id;
    private Dialog moreInfo_dialog;
    public ViewFlipper imageFlipper;
    private GestureDetector gestureScanner;
    public ProgressDialog dialog;
    /**
     * Index into the current offer list; a swipe or delete can push it out of range, and
     * RefreshWork wraps it back in.
     */
    private int pos;
    private int offer_code;
    private int group;
    private ImageView ad_image;
    private File imageFile;
    private String text, title, company, link_url, thumb_url, query;
    FrameLayout delete_btn, redeem_btn, moreInfo_btn;
    protected boolean opened;
    /**
     * Selects the list source: 2 is one category (categoryPos), 1 is all offers, and any other
     * value runs the text query held in query.
     */
    private int displayMode;
    private int categoryPos;
    /**
     * True while a dialog, delete or reload is in progress, so onSingleTapUp ignores taps.
     */
    private boolean refreshing = false;
    ImageView shareme;
    DownloadImageWork myDownloadImageWork;
    RefreshWork myRefreshWork;
    DeleteWork myDeleteWork;

    // ################## Lifecycle Management ###########################

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Advertisement: onCreate()");
        setContentView(R.layout.offerdisplay);
        
        //screen orientation lock
      		SharedPreferences prefs = PreferenceManager
      				.getDefaultSharedPreferences(getApplicationContext());
      		// When the "orientation" preference is false or absent the screen is locked to
      		// portrait, otherwise it follows the sensor; onResume repeats this so a changed
      		// preference applies on return.
      		boolean Orientation = prefs.getBoolean("orientation", false);
      		if(Orientation==false){
      			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      		}else{
      			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
      		}
        

        Log.d(TAG, "Advert:");

        // initialize globals, prefs
        adMan = AdManager.getAdManager(this);
        imageFlipper = (ViewFlipper) findViewById(R.id.a_viewFlipper);
        gestureScanner = new GestureDetector(this);

        Log.d(TAG, "Displaying Wallet Offers");
        Intent i = getIntent();
        Bundle bun = i.getExtras();
        // The launching intent has to carry extras, since bun is read without a null check.
        offer_id = bun.getString("offer_id");
        // Only the filter value for the chosen mode is read; the other filter fields keep their
        // defaults of 0 or null.
        displayMode = bun.getInt("displayMode", 1);
        if (displayMode == 2) {
            categoryPos = bun.getInt("categoryPos");
        } else if (displayMode == 3) {
            query = bun.getString("query");
        } else if (displayMode == 1) {
            group = bun.getInt("group");
        }
        if (bun.containsKey("pos")) {
            Log.d(TAG, "position = " + bun.getInt("pos"));
            pos = bun.getInt("pos");
        } else {
            pos = getPositionOfOfferId(offer_id);
        }
        // pos is recomputed from offer_id in the list the mode selects, so the list order decides
        // which offer opens first.
        pos = getPositionOfOfferId(offer_id);

        // ### set up bottom bar buttons
        redeem_btn = (FrameLayout) findViewById(R.id.redeemButtonFrame);
        redeem_btn.setVisibility(View.INVISIBLE);
        moreInfo_btn = (FrameLayout) findViewById(R.id.moreInfoButtonFrame);
        moreInfo_btn.setVisibility(View.VISIBLE);
        moreInfo_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While refreshing is true, onSingleTapUp does not follow the offer link. Closing
                // this dialog, or RefreshWork's onPostExecute or onCancelled, sets it back to false.
                refreshing = true;
                moreInfo_dialog = new Dialog(OffersDisplay.this);
                moreInfo_dialog.setContentView(R.layout.more_info_dialog);
                moreInfo_dialog.setTitle(company);
                TextView titleTextView = (TextView) moreInfo_dialog
                        .findViewById(R.id.moreInfo_title);
                TextView textTextView = (TextView) moreInfo_dialog.findViewById(R.id.moreInfo_text);
                titleTextView.setText(title);
                textTextView.setText(text);

                moreInfo_dialog.setCancelable(true);
                moreInfo_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface d) {
                        refreshing = false;
                    }
                });
                moreInfo_dialog.show();
            }
        });

        delete_btn = (FrameLayout) findViewById(R.id.deleteButtonFrame);
        delete_btn.setVisibility(View.VISIBLE);
        delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshing = true;
                // The next image slides in from the right, as after a left swipe, because the
                // following offer moves into pos once this one is gone.
                imageFlipper
                        .setInAnimation(AnimationUtils.loadAnimation(OffersDisplay.this,
                                R.anim.push_left_in));
                // Disabled so a second delete cannot start while one runs; RefreshWork's
                // onPostExecute makes it clickable again.
                delete_btn.setClickable(false);
                myDeleteWork = new DeleteWork();
                myDeleteWork.execute();

            }
        });

        // ### Sharing Button Management
        shareme = (ImageView) findViewById(R.id.shareButton);
        shareme.setOnClickListener(new View.OnClickListener() {
	    	    
            public void onClick(View v) {
                Log.d("offersDB_access", "WalletOffersBar(start): Sharing");
                Intent sharingIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The shared text is the prefix string, then "company: text", a newline and the
                // link.
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        OffersDisplay.this.getString(R.string.offerDisplay_shareText) + 
                        company + ": " + text + "\n " + link_url);
                startActivity(Intent.createChooser(sharingIntent,
                        OffersDisplay.this
                                .getString(R.string.offerDisplay_share_msg)));
                Log.d("offersDB_access", "WalletOffersBar(start): Sharing");
            }

        });
    }

    /**
     * Reuses this activity for a newly requested offer: only displayMode and offer_id come from
     * the new extras, so categoryPos and query keep their earlier values when the position is
     * looked up.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG, "Advertisement: onNewIntent()");
        Bundle bun = intent.getExtras();
        displayMode = bun.getInt("displayMode", 1);
        offer_id = bun.getString("offer_id");
        pos = getPositionOfOfferId(offer_id);

        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();

    	//screen orientation lock
 		SharedPreferences prefs = PreferenceManager
 				.getDefaultSharedPreferences(getApplicationContext());
 		boolean Orientation = prefs.getBoolean("orientation", false);
 		if(Orientation==false){
 			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
 		}else{
 			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
 		}
        
        Log.d(TAG, "Advertisement: onResume()");
        // Each return to the foreground reloads the offer at pos, so a list changed in the
        // meantime is shown as it now is.
        refresh();
        Log.d(TAG, "Starting background decoder.");
        startService(new Intent(getApplicationContext(),
                BackgroundDecoder.class));
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "Advertisement: onPause()");
        // Stores the current offer's index so the refresh in onResume reopens the same offer even
        // if rows before it were added or removed.
        pos = getPositionOfOfferId(offer_id);

        if (myRefreshWork != null) {
            // Refresh and download tasks may be interrupted; the delete task is cancelled without
            // interruption, so a running delete still completes but AsyncTask calls its
            // onCancelled instead of onPostExecute and no chained refresh follows.
            myRefreshWork.cancel(true);
        }

        if (myDownloadImageWork != null) {
            myDownloadImageWork.cancel(true);
        }

        if (myDeleteWork != null) {
            myDeleteWork.cancel(false);
        }


    }

    /*
     * Back button was pressed. Exiting the wallet view.
     */
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "wallet button was clicked.");
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, msg);
        }
    }

    // ################### Internal logic ###################

    public void refresh() {
        // Each call starts a new RefreshWork; only the latest handle is kept for onPause to
        // cancel.
        myRefreshWork = new RefreshWork();
        myRefreshWork.execute();

    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        return gestureScanner.onTouchEvent(me);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true from onDown lets GestureDetector go on to report flings and taps for the
        // same touch.
        return true;
    }

    /*
     * Swiping left, right
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // Counts the offers in the current list under the read lock; with zero or one offer a
        // swipe changes nothing.
        int count = 0;
        AdManager.offersReadLock.lock();
        try {
            SQLiteCursor myCursor;
            if (displayMode == 2) {
                myCursor = adMan.getOffersByCategory(this, categoryPos);
            } else if (displayMode == 1) {
                myCursor = adMan.getAllOffers();
            } else {
                myCursor = adMan.getOffersByTextQueury(query);
            }
            count = myCursor.getCount();
            myCursor.close();
        } finally {
            AdManager.offersReadLock.unlock();
        }

        if (count > 1) {
            // Re-syncs pos with the offer on screen before stepping from it.
            pos = getPositionOfOfferId(offer_id);
            if (velocityX > FLING_THRESHOLD) {
                // Left to Right Swipe action
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pos--;
                        imageFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                                R.anim.push_right_in));
                    }
                });
                refresh();
            } else if (velocityX < -FLING_THRESHOLD) {
                // Right to Left Swipe action
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With 5 offers, pos 4 becomes 5 here, which RefreshWork wraps to 0, the
                        // first offer.
                        pos++;
                        imageFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                                R.anim.push_left_in));
                    }
                });
                refresh();
            }
        }

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Log.d(TAG, "Long press");
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /*
     * When the ad is tapped we follow whatever link is associated with the ad.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        // Links open only when no dialog, delete or reload is in progress.
        if (refreshing == false) {
            Log.d(TAG, "Refreshing = " + refreshing);
            if (link_url != null) {
                Log.d(TAG, "link_url = " + link_url);
                // Facebook links go to the Facebook app when it is installed, and fall back to the
                // browser when the app is missing or nothing handles the fb URI.
                if (link_url.startsWith("https://www.facebook.com/")
                        || link_url.startsWith("http://www.facebook.com/")
                        || link_url.startsWith("www.facebook.com/")) {
                    try {
                        getPackageManager().getApplicationInfo(
                                "com.facebook.katana", 0);
                        Log.d(TAG, "has facebook = true");
                        String facebookPageId = link_url.substring(
                                link_url.lastIndexOf("/"), link_url.length());
                        String uri = "fb://page" + facebookPageId;
                        Log.d(TAG, "uri = " + uri);
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(uri));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException fnfe) {
                            Log.d(TAG,
                                    "WARNING: Activity for facebook not found");

                            // Open the facebook link in browser
                            intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(link_url));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException nf) {
                                Log.d(TAG,
                                        "WARNING: Activity for web browsing not found");
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e1) {
                        Log.d(TAG, "has facebook = false");
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(link_url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException nf) {
                            Log.d(TAG,
                                    "WARNING: Activity for web browsing not found");
                        }
                    }
                } else if (PhoneNumberUtils.isGlobalPhoneNumber(link_url)) {
                    // Initiate Phone Call
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + link_url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException nf) {
                        Log.d(TAG,
                                "WARNING: Activity for calls not found");
                    }
                    // Open the video link in application
                } else if (link_url.endsWith(".mp4")) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(link_url), "video/mp4");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException nf) {
                        Log.d(TAG,
                                "WARNING: Activity for videos not found");
                    }
                } else {
                    // Open the link in browser
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(link_url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException nf) {
                        Log.d(TAG,
                                "WARNING: Activity for web browsing not found");
                    }

                }
            }
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return true;
    }

    /**
	 * Get the position of offer_id in the list
	 */
	public int getPositionOfOfferId(String id) {
		int i;
		AdManager.offersReadLock.lock();
		try {
			SQLiteCursor myCursor;
			if (displayMode == 2) {
				myCursor = adMan.getOffersByCategory(OffersDisplay.this,
						categoryPos);
			} else if (displayMode == 1) {
				myCursor = adMan.getAllOffers();
			} else {
				myCursor = adMan.getOffersByTextQueury(query);
			}
			myCursor.moveToFirst();
			for (i = 0; i < myCursor.getCount(); i++) {
				if (myCursor
						.getString(myCursor.getColumnIndex("offer_id"))
						.equals(id)) {
					break;
				}
				myCursor.moveToNext();
			}
			myCursor.close();
		} finally {
			AdManager.offersReadLock.unlock();
		}
		return i;
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Downloads the current offer's thumbnail when it is missing from the thumbs directory;
     * RefreshWork starts it with imageFile, thumb_url and ad_image already set for that offer.
     */
    protected class DownloadImageWork extends
            AsyncTask<Context, Integer, Boolean> {
        Bitmap bmap;
        protected ProgressDialog loadingDiag;

        protected Boolean doInBackground(Context... params) {
            boolean result;
            // The result is true whenever no exception is thrown, even if decoding gives a null
            // bitmap, in which case the image view shows nothing.
            try {

                Log.d(TAG, "Image was not precached. Downloading the image "
                        + imageFile.getPath() + " from " + thumb_url);
                Log.d(TAG, "Starting dl.");
                // Passes the same file name that RefreshWork's cache check built, then decodes the
                // file at imageFile.
                ImageOperations.saveImageFromUrl(OffersDisplay.this, thumb_url,
                        imageFile.getName());

                bmap = BitmapFactory
                        .decodeFile(imageFile.getAbsolutePath());

                Log.d(TAG, "finished");
                if (bmap == null) {
                    Log.d(TAG, "image == null. :(");
                }
                bmap = BitmapFactory
                        .decodeFile(imageFile.getAbsolutePath());
                result = true;
            } catch (Exception e) {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // show progress dialog
            loadingDiag = ProgressDialog
                    .show(OffersDisplay.this,
                            "",
                            getString(R.string.offerDisplay_download_dialog),
                            true);
        }

        /**
         * Dismissal errors are swallowed so cancelling never throws from here.
         */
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
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                ad_image.setImageBitmap(bmap);
                // The offer is marked opened only once its image is shown, here or in
                // RefreshWork's cached branch.
                adMan.offerOpened(offer_id);
            } else {
                Toast.makeText(
                        OffersDisplay.this.getApplicationContext(),
                        R.string.offerDisplay_downloadError,
                        Toast.LENGTH_SHORT).show();
                ad_image.setImageDrawable(null);
            }
            try {
                if (loadingDiag != null) {
                    loadingDiag.dismiss();
                    loadingDiag = null;
                }
            } catch (Exception e) {
            }
            // The flipper holds only the new image view, so setDisplayedChild(0) shows it with the
            // in-animation set by the last swipe or delete.
            imageFlipper.removeAllViews();
            imageFlipper.addView(ad_image);
            imageFlipper.setDisplayedChild(0);
        }

    }

    /**
     * Loads the offer at pos in the background, then on the UI thread shows its image from the
     * cache or starts a download; when it finishes it re-enables delete and clears refreshing.
     */
    protected class RefreshWork extends AsyncTask<Void, Void, Void> {
        protected ProgressDialog loadingDiag;
        boolean outOfAds = false;
        SQLiteCursor myCursor;

        protected Void doInBackground(Void... params) {
            AdManager.offersReadLock.lock();
            try {
                Log.d("offersDB_access", "OfferDisplay(start): Refreshing");
				if (displayMode == 2) {
					myCursor = adMan.getOffersByCategory(OffersDisplay.this,
							categoryPos);
				} else if (displayMode == 1) {
					myCursor = adMan.getAllOffers();
				} else {
					myCursor = adMan.getOffersByTextQueury(query);
				}
				Log.d(TAG, "pos " + pos);
                // An empty list closes the activity, and outOfAds tells onPostExecute to skip all
                // image work.
                if (myCursor.getCount() == 0) {
                    // No more ads left.
                    // back to wallet list view
                    outOfAds = true;
                    myCursor.close();
                    finish();
                } else {
                    // Wraps pos into 0..count-1: with 5 offers, -1 becomes 4 and 5 becomes 0; the
                    // addition is needed because Java's % keeps the sign of its left operand.
                    if (pos < 0) {
                        pos = pos + myCursor.getCount();
                    }
                    pos = pos % myCursor.getCount();
                    myCursor.moveToPosition(pos);
					offer_code = myCursor.getInt(myCursor.getColumnIndex("offer_code"));
	                offer_id = myCursor.getString(myCursor.getColumnIndex("offer_id"));
	                company = myCursor.getString(myCursor.getColumnIndex("company"));
	                text = myCursor.getString(myCursor.getColumnIndex("text"));
	                // opened is derived from the offer_code column being non-zero.
	                opened = myCursor.getInt(myCursor.getColumnIndex("offer_code")) != 0;
					link_url = myCursor.getString(myCursor.getColumnIndex("link_url"));
					thumb_url = myCursor.getString(myCursor.getColumnIndex("thumb_url"));
					title = myCursor.getString(myCursor.getColumnIndex("title"));
					myCursor.close();
                }
            } finally {
                AdManager.offersReadLock.unlock();
            }
            Log.d("offersDB_access", "OfferDisplay(stop): Done refreshing");
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // show progress dialog
            loadingDiag = ProgressDialog
                    .show(OffersDisplay.this,
                            "",
                            getString(R.string.offerDisplay_refreshing_msg),
                            true);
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
            // A cancel, as in onPause, also clears refreshing, so taps work again even if the load
            // never completed.
            refreshing = false;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!outOfAds) {
                String filenamemod = thumb_url.replace("/", "_");

                imageFile = new File(getDir("thumbs", MODE_PRIVATE)
                        .getAbsolutePath(), filenamemod);

                // A fresh ImageView per refresh; DownloadImageWork fills this same view when a
                // download is needed.
                ad_image = new ImageView(OffersDisplay.this);

                if (imageFile.exists()) {
                    // Image is cached; decode and display it
                    Log.d(TAG, "image exists");
                    Log.d(TAG,
                            "Had Image cached: " + imageFile.getPath() + " Size of "
                                    + imageFile.length() + " bytes.");
                    try {
                        // Attempt quick read and display instead of
                        // downloading the image again.
                        Log.d(TAG, "Displaying the precached image.");
                        Bitmap bmap = BitmapFactory
                                .decodeFile(imageFile.getAbsolutePath());
                        ad_image.setImageBitmap(bmap);

                        // Change views
                        imageFlipper.removeAllViews();
                        imageFlipper.addView(ad_image);
                        imageFlipper.setDisplayedChild(0);
                        adMan.offerOpened(offer_id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    // Without a connection, an error toast and an empty image replace the previous
                    // offer's image instead of a download.
                    if (RpcHandler.hasConnection(OffersDisplay.this)) {
                        Log.d(TAG,
                                "Weird, the image file doesn't exist. Our check was "
                                        + imageFile);
                        myDownloadImageWork = new DownloadImageWork();
                        myDownloadImageWork.execute();
                    } else if (!RpcHandler.hasConnection(OffersDisplay.this)) {
                        Toast.makeText(
                                OffersDisplay.this,
                                R.string.offerDisplay_downloadError,
                                Toast.LENGTH_SHORT).show();
                        ad_image.setImageDrawable(null);

                        imageFlipper.removeAllViews();
                        imageFlipper.addView(ad_image);
                        imageFlipper.setDisplayedChild(0);
                    }

                }

                Log.d(TAG, "Refreshing ad: Canceling notif for: " + title);
            }

            try {
                if (loadingDiag != null) {
                    loadingDiag.dismiss();
                    loadingDiag = null;
                }
            } catch (Exception e) {
            }
            // This runs once the image step has been started, not when a download ends.
            delete_btn.setClickable(true);
            refreshing = false;
        }
    }

    /**
     * Deletes the offer in offer_id in the background, then starts a new RefreshWork. pos is left
     * unchanged, so the offer after the deleted one moves into view, or the list wraps to the
     * first offer when the last one was removed.
     */
    protected class DeleteWork extends AsyncTask<Void, Void, Void> {
        protected ProgressDialog loadingDiag;
        boolean outOfAds = false;
        SQLiteCursor myCursor;

        @Override
        protected Void doInBackground(Void... params) {
        		adMan.delete(offer_id);
            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingDiag = ProgressDialog.show(
            		OffersDisplay.this, "",
            		getString(R.string.wallet_delete_msg), true);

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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            // Refresh the view after deleting the offer.
            new RefreshWork().execute();
            
            try {
                if (loadingDiag != null) {
                    loadingDiag.dismiss();
                    loadingDiag = null;
                }
            } catch (Exception e) {
            }

        }
    }
}
