/*
 * Builds an expandable wallet list with one group per day on which offers were heard and one child
 * per offer from that day. getHeaders walks all offers once to derive the day headers. Child
 * counts, rows and group captions then re-query AdManager by each header's year, month and day,
 * each query held under AdManager.offersReadLock and closed before unlock. The adapter keeps the
 * application context, and getNumberOffers decides whether an empty-wallet notice replaces the day
 * groups.
 */
package com.elmerio.codi;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Typeface;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

class WalletDateListAdapter extends BaseExpandableListAdapter {
	private static final String TAG = "WalletDateListAdapter"; 
	private AdManager adMan;
    private Context mContext;

    private ArrayList<WalletListHeader> headersArrayList;


    public WalletDateListAdapter(Context pContext) {
        super();
        Log.d(TAG, "WalletListAdapter(): ");
        mContext = pContext.getApplicationContext();
        adMan = AdManager.getAdManager(mContext.getApplicationContext());

        getHeaders();
    }

	/**
	 * Adds a header whenever a row's heard_year, heard_month or heard_date differs from the last
	 * header added, so only consecutive rows are merged: dates A, A, B, A produce headers A, B, A.
	 * The pos==0 test forces a header for the first row even when its date fields are all 0.
	 */
	private void getHeaders() {
	    Cursor it;
		Time date;
		headersArrayList = new ArrayList<WalletListHeader>();
		AdManager.offersReadLock.lock();
		try{
			it = adMan.getAllOffers();
		    int pos=0;
		    int year=0, month=0, monthDay=0;
		    if (it.getCount()!=0) {
			    it.moveToFirst();
		        year = 0;
		        month = 0;
		        monthDay = 0;
			    while (!it.isAfterLast()) {
			    	if (pos==0 ||  
			    		year!=it.getInt(it.getColumnIndex("heard_year")) ||
				    	month!=it.getInt(it.getColumnIndex("heard_month")) ||
				    	monthDay!=it.getInt(it.getColumnIndex("heard_date"))) {
			    		
			    		year = it.getInt(it.getColumnIndex("heard_year"));
			    		month = it.getInt(it.getColumnIndex("heard_month"));
			    		monthDay = it.getInt(it.getColumnIndex("heard_date"));
			    		
		    		    headersArrayList.add(new WalletListHeader(year, month, monthDay));
			    	    pos++;
			    	    Log.d(TAG, "added header "+year+"/"+month+"/"+monthDay+"/");
			    	}
			        it.moveToNext();
			    }

		    } else {
			    // With no offers, a single header for the current day is added, so group 0 exists
			    // to carry the empty-wallet notice.
			    date = new Time();
			    date.setToNow();
			    headersArrayList.add(new WalletListHeader(date.year, date.month, date.monthDay));
			    
			    Log.d(TAG, "added header "+date.format3339(true));
			    Log.d(TAG, "size "+getChildrenCount(0));
		    }
		    it.close();
		} finally {
			AdManager.offersReadLock.unlock();
	    }
	}
 

    public int getGroupCount () {
        return headersArrayList.size();
    }

 
    /**
     * Counts the offers for the header's year, month and day. Any exception, such as a position
     * beyond the headers, is caught, the cursor is closed if it was opened, and 0 is returned.
     */
    public int getChildrenCount (int groupPosition) {
    	Cursor itemsCursor = null;
    	int itemsCount = 0; 
    	AdManager.offersReadLock.lock();

    	try{
			itemsCursor=adMan.getOffersByDate(headersArrayList.get(groupPosition).headerDate.year, headersArrayList.get(groupPosition).headerDate.month,
			    headersArrayList.get(groupPosition).headerDate.monthDay);
			itemsCount = itemsCursor.getCount();
			itemsCursor.close();
    	} catch (Exception e) {
    		if (itemsCursor != null)
    			itemsCursor.close();
    	}	finally {
    		AdManager.offersReadLock.unlock();
    	}
        return itemsCount;
    }


    public Object getGroup (int groupPosition) {
        return headersArrayList.get(groupPosition);
    }


    /**
     * Group and child ids are simply their positions, and hasStableIds returns false.
     */
    public long getGroupId (int groupPosition) {
        return groupPosition;
    }

    /**
     * Reads the row at childPosition from that day's query, taking the heard date from the row
     * rather than from the header. An out-of-range position closes the cursor and returns null.
     */
    public Object getChild (int groupPosition, int childPosition) {
    	Cursor it;
    	int year=-1, month=-1, date=-1;
    	String text=null, title=null, company=null, offer_id=null;
    	boolean opened=false;
    	int offer_code=0;
    	
    	AdManager.offersReadLock.lock();
    	try {
    		it=adMan.getOffersByDate(headersArrayList.get(groupPosition).headerDate.year, 
    				headersArrayList.get(groupPosition).headerDate.month, headersArrayList.get(groupPosition).headerDate.monthDay);
    		WalletListItem item;
		    try {
			    it.moveToPosition(childPosition);
			    year = it.getInt(it.getColumnIndex("heard_year"));
			    month = it.getInt(it.getColumnIndex("heard_month"));
			    date = it.getInt(it.getColumnIndex("heard_date"));
			    
			    offer_id = it.getString(it.getColumnIndex("offer_id"));
		        company = it.getString(it.getColumnIndex("company"));
		        title = it.getString(it.getColumnIndex("title"));
		        text = it.getString(it.getColumnIndex("text"));
			    offer_code = it.getInt(it.getColumnIndex("offer_code"));
			    opened = it.getInt(it.getColumnIndex("opened")) == 1;
			    
	            item = new WalletListItem(year, month, date, offer_id, company, title, text, offer_code, opened);
		    } catch (CursorIndexOutOfBoundsException e) {
		    	it.close();
		    	return null;
		    }
		    it.close();
		    return item;
		} finally {
			AdManager.offersReadLock.unlock();
		}    	
    }

    public long getChildId (int groupPosition, int childPosition) {
        return childPosition;
    }

    public boolean hasStableIds () {
        return false;
    }

    /**
     * Any exception is logged, and whatever ll holds at that moment is returned, or a hidden
     * row when it holds nothing.
     */
    public View getGroupView (int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LinearLayout ll = null;
    	try {
	        WalletListHeader header = (WalletListHeader)getGroup(groupPosition);
    	
    	    // With at least one offer in the wallet, a day with offers gets a titled header and a
    	    // day without offers is hidden.
    	    if (getNumberOffers() != 0) {
	        	if (getChildrenCount(groupPosition) != 0) {
			        // A recycled hidden row or empty-wallet notice has no header title to relabel.
			        if (convertView == null || convertView.findViewById(R.id.headerTitle) == null) {
			            ll = new LinearLayout(mContext);
			
			            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			            vi.inflate(R.layout.wallet_list_header, ll, true);
			        } else {
			            ll = (LinearLayout) convertView;
			        }
			        
			        // format3339(true) formats only the date part, so a caption reads like
			        // "YYYY-MM-DD (2)" for two offers.
			        String headertitle = header.headerDate.format3339(true);
			        TextView textTV = (TextView)ll.findViewById(R.id.headerTitle);
			        // getChildrenCount runs its query a second time here for the caption.
			        textTV.setText(headertitle+" ("+getChildrenCount(groupPosition)+")");
	        	} else {
		            ll = new LinearLayout(mContext);
		            ll.setVisibility(View.GONE);	        		
	        	}
	        } else {
		    	// With no offers at all, group 0 holds the empty-wallet layout and any other group
		    	// is hidden.
		    	if (groupPosition==0) { //Wallet is empty
		            ll = new LinearLayout(mContext);
		
		            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            vi.inflate(R.layout.wallet_empty, ll, true);
		        } else {
		        	ll = new LinearLayout(mContext);
		    		ll.setVisibility(View.GONE);
		        }    	
		    }
    	} catch (Exception e) {
    		Log.e(TAG, "getGroupView", e);
    		if (ll == null) {
    			ll = new LinearLayout(mContext);
    			ll.setVisibility(View.GONE);
    		}
    	}
        return ll;
    }

    public View getChildView (int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        LinearLayout ll;
        // If getChild returns null, the inflated or recycled row is returned without being filled
        // in.
        WalletListItem item = (WalletListItem)getChild(groupPosition, childPosition);
        if (convertView == null) {
            ll = new LinearLayout(mContext);

            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi.inflate(R.layout.wallet_list_item, ll, true);

        } else {
            ll = (LinearLayout) convertView;
        }

        if (item != null) {
            TextView tv = (TextView)ll.findViewById(R.id.offerTitle);
            tv.setText(item.company);
            // The company name of an unopened offer is shown in bold.
            if (!item.opened) {
                tv.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                tv.setTypeface(Typeface.DEFAULT);
            }
            tv = (TextView)ll.findViewById(R.id.secondLine);
            tv.setText(item.title);
            ImageView iv = (ImageView)ll.findViewById(R.id.icon_small_list);
            iv.setImageResource(R.drawable.icon_small);
        }
        return ll;
    }

    public boolean isChildSelectable (int groupPosition, int childPosition) {
        return true;
    }
    
    public void addDate(Time date) {
    }
    
    /**
     * The log call runs getChildrenCount(0) against the old headers, before getHeaders rebuilds
     * them.
     */
    public void refreshWalletList() {
    	Log.d(TAG, "refreshed walletDateList   headersize:"+headersArrayList.size()+
    			"   1st children count:"+this.getChildrenCount(0));
		getHeaders();
    	notifyDataSetChanged();
    }

	/**
	 * Counts every stored offer under the read lock, closing the cursor before the lock is
	 * released.
	 */
	public int getNumberOffers() {
    	Cursor it;
    	int count=0;
    	AdManager.offersReadLock.lock();
    	try {
    		it = adMan.getAllOffers();
			count = it.getCount();
			it.close();
    	} finally {
    		AdManager.offersReadLock.unlock();
    	}
		return count;
	}
}
