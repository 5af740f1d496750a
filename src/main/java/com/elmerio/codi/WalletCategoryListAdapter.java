/*
 * Builds an expandable wallet list with one group per offer category and one child per offer in
 * that category. Category ids and descriptions are read from SettingsCategories at construction
 * and again in refreshWalletList. Child counts and rows are queried from AdManager on every call,
 * each query run while holding AdManager.offersReadLock, and its cursor is closed before the lock
 * is released. getGroupView uses getNumberOffers to decide whether an empty-wallet notice replaces
 * the category groups.
 */
package com.elmerio.codi;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

class WalletCategoryListAdapter extends BaseExpandableListAdapter {
	private static final String TAG = "WalletCategoryListAdapter"; 
	private AdManager adMan;
    private Context mContext;

    private ArrayList<WalletListHeader> headersArrayList;


    public WalletCategoryListAdapter(Context pContext) {
        super();
        Log.d(TAG, "WalletListAdapter(): ");
        this.mContext = pContext;
        adMan = AdManager.getAdManager(pContext.getApplicationContext());
        getHeaders();
    }
    
	/**
	 * Rebuilds headersArrayList from two parallel lists in the settings bundle, pairing them by
	 * index, so header i gets pos i, the i-th id and the i-th description. The loop runs over ids,
	 * so desc must have at least as many entries.
	 */
	private void getHeaders() {
		Bundle b = SettingsCategories.readAllCategories(mContext);
		ArrayList<String> ids = b.getStringArrayList("allCategoriesIds");
		ArrayList<String> desc = b.getStringArrayList("allCategoriesDesc");

		headersArrayList = new ArrayList<WalletListHeader>();
		for (int i=0;i<ids.size();i++) {
			headersArrayList.add(new WalletListHeader(i, ids.get(i), desc.get(i)));
		}
	}
 

    public int getGroupCount () {
        return headersArrayList.size();
    }

 
    /**
     * The group position itself is passed to the category query, and only the row count of the
     * result is kept.
     */
    public int getChildrenCount (int groupPosition) {
    	int itemsCount=0;
    	Cursor itemsCursor = null;
    	AdManager.offersReadLock.lock();
    	try{
    		Log.d("offersDB_access", "WalletCategoryListAdapter(start): getChild");
    			itemsCursor = adMan.getOffersByCategory(mContext, groupPosition);
    			itemsCount = itemsCursor.getCount();
			itemsCursor.close();
			Log.d("offersDB_access", "WalletCategoryListAdapter(stop): ");
    	} finally {
    		AdManager.offersReadLock.unlock();
    	}
        return itemsCount;
    }


    /**
     * Returns null while there are no headers, and getGroupId turns that into id 0.
     */
    public Object getGroup (int groupPosition) {
    	if (headersArrayList == null || headersArrayList.size() == 0)
    		return null;
        return headersArrayList.get(groupPosition);
    }

    public long getGroupId (int groupPosition) {
    	return getGroup(groupPosition) != null ?  ((WalletListHeader)getGroup(groupPosition)).pos  :  0;
    }

    /**
     * Reopens the category query and reads the row at childPosition. A position past the end
     * raises CursorIndexOutOfBoundsException, which closes the cursor and returns null. The lock
     * is released in finally on both paths.
     */
    public Object getChild (int groupPosition, int childPosition) {
    	String text=null, title=null, company=null, offer_id=null;
    	boolean opened=false;
    	int offer_code=0;
    	
		AdManager.offersReadLock.lock();
    	try {
        	Cursor it=adMan.getOffersByCategory(mContext, groupPosition);
        	WalletListItem item;
			try {
				it.moveToPosition(childPosition);
				offer_id = it.getString(it.getColumnIndex("offer_id"));
				company = it.getString(it.getColumnIndex("company"));
				title = it.getString(it.getColumnIndex("title"));
				text = it.getString(it.getColumnIndex("text"));
				offer_code = it.getInt(it.getColumnIndex("offer_code"));
				opened = it.getInt(it.getColumnIndex("opened")) == 1;
				
				// The child position becomes the item's pos, which getChildId returns.
				item = new WalletListItem(groupPosition, childPosition, offer_id, company, title, text, offer_code, opened);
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
    	return ((WalletListItem)getChild(groupPosition, childPosition)).pos;
    }

    public boolean hasStableIds () {
        return false;
    }

    /**
     * A fresh layout is built on every call, and convertView is not reused.
     */
    public View getGroupView (int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        WalletListHeader header = (WalletListHeader)getGroup(groupPosition);
        LinearLayout ll;

	    // When the wallet has at least one offer, a category with offers gets a header such as
	    // "Food (3)" for a title of Food and three offers. An empty category gets a bare layout
	    // with no content.
	    if (getNumberOffers() != 0) {
	        int childCount = getChildrenCount(groupPosition);
	        if (childCount != 0) {
	            ll = new LinearLayout(mContext);
	
	            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(R.layout.wallet_list_header, ll, true);
	            
	            String headertitle = header.title;
		        TextView textTV = (TextView)ll.findViewById(R.id.headerTitle);
				if (textTV != null)
					textTV.setText(headertitle+" ("+childCount+")");
				else
					Log.d(TAG, "textTV == null   "+header.title);
	        } else {
	        	ll = new LinearLayout(mContext);
	        }
	    } else {
	    	// When the wallet has no offers, the first group shows the empty-wallet layout and
	    	// every other group is hidden, so the notice appears once.
	    	if (groupPosition==0) { //Wallet is empty
	            ll = new LinearLayout(mContext);
	
	            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            vi.inflate(R.layout.wallet_empty, ll, true);
	        } else {
	        	ll = new LinearLayout(mContext);
	    		ll.setVisibility(View.GONE);
	        }    	
	    }
	    return ll;
	}

    /**
     * If getChild returns null, the inflated or recycled row is returned without being filled in.
     */
    public View getChildView (int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        LinearLayout ll;
        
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
    
    /**
     * Headers are reread before notifyDataSetChanged so that the list sees the new group count.
     */
    public void refreshWalletList() {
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
