/*
 * Shows the results of one text search as an expandable list with a single group whose children
 * are the matching offers. The query string is set at construction. Every child count and every
 * child row re-runs AdManager's text query under AdManager.offersReadLock, closing the cursor
 * before the lock is released. getGroupView labels the group with the query or with a no-results
 * message, depending on that count.
 */
package com.elmerio.codi;

import android.content.Context;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

class WalletSearchResultsListAdapter extends BaseExpandableListAdapter {
	private static final String TAG = "WalletSearchResultsListAdapter"; 
	/**
	 * This text is passed to every getOffersByTextQueury call and is set once, in the constructor.
	 */
	String query;
	AdManager adMan;
    private Context mContext;

    private ArrayList<WalletListHeader> headersArrayList;


    /**
     * The header list gets its one entry here and is not changed anywhere else, so getGroupCount
     * returns 1.
     */
    public WalletSearchResultsListAdapter (Context pContext, String q) {
        super();
        Log.d(TAG, "WalletListAdapter(): ");
        mContext = pContext;
        headersArrayList = new ArrayList<WalletListHeader>();
		headersArrayList.add(new WalletListHeader(0, query));
        this.query = q;
        adMan = AdManager.getAdManager(pContext.getApplicationContext());
    }
 

    public int getGroupCount () {
        return headersArrayList.size();
    }

 
    /**
     * groupPosition is ignored: the single group's count is the number of rows matched by the
     * query, which is rerun on each call.
     */
    public int getChildrenCount (int groupPosition) {
    	SQLiteCursor cur=null;
    	int returnSize = 0;
    	AdManager.offersReadLock.lock();
    	try {
	        cur=adMan.getOffersByTextQueury(query);
	        returnSize = cur.getCount();
	        cur.close();
    	} finally {
    		AdManager.offersReadLock.unlock();
    	}
        return returnSize;
    }


    public Object getGroup (int groupPosition) {
        return headersArrayList.get(groupPosition);
    }

    /**
     * Returns the header's pos, which is 0 for the single header.
     */
    public long getGroupId (int groupPosition) {
    	return ((WalletListHeader)getGroup(groupPosition)).pos;
    }

    /**
     * The return inside the inner try reads every column and builds the item first; only then does
     * the inner finally close the cursor and the outer finally unlock. An out-of-range position
     * skips to return null after the same cleanup.
     */
    public Object getChild (int groupPosition, int childPosition) {
    	SQLiteCursor cur;
	    AdManager.offersReadLock.lock();
    	try {
	        cur=adMan.getOffersByTextQueury(query);
	        try {
		        cur.moveToPosition(childPosition);
		        return new WalletListItem(childPosition, query, 
		        		cur.getString(cur.getColumnIndex("offer_id")),
		        		cur.getString(cur.getColumnIndex("company")),
		        		cur.getString(cur.getColumnIndex("title")),
		        		cur.getString(cur.getColumnIndex("text")),
		        		cur.getInt(cur.getColumnIndex("opened")) == 1);
	        } catch (CursorIndexOutOfBoundsException e) {
	        } finally {
	        	cur.close();
	        }
	    } finally {
	    	AdManager.offersReadLock.unlock();
	    }
	    return null;
    }

    public long getChildId (int groupPosition, int childPosition) {
        return childPosition;
    }

    public boolean hasStableIds () {
        return false;
    }

    /**
     * Both branches inflate or reuse the header layout, and only the caption differs. With
     * matches, it shows the wallet_ResultsDialog string followed by the query in single quotes;
     * otherwise it shows the wallet_NoResults string.
     */
    public View getGroupView (int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LinearLayout ll;

    	if (getChildrenCount(groupPosition) != 0) {
	        if (convertView == null) {
	            ll = new LinearLayout(mContext);
	
	            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            vi.inflate(R.layout.wallet_list_header, ll, true);
	        } else {
	            ll = (LinearLayout) convertView;
	        }
            
	        TextView textTV = (TextView)ll.findViewById(R.id.headerTitle);
	        textTV.setText(mContext.getString(R.string.wallet_ResultsDialog)+" '"+query+"'");        	
        }
        else {
            if (convertView == null) {
	            ll = new LinearLayout(mContext);
	
	            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            vi.inflate(R.layout.wallet_list_header, ll, true);
	        } else {
	            ll = (LinearLayout) convertView;
	        }
            TextView textTV = (TextView)ll.findViewById(R.id.headerTitle);
	        textTV.setText(R.string.wallet_NoResults);        	        	
        }
    	
        return ll;
    }

    public View getChildView (int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        LinearLayout ll;

        // If getChild returns null, the row is returned as inflated or as its recycled content
        // last showed it.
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
     * Only notifies the list; the query is unchanged, so later counts and rows come from rerunning
     * the same search.
     */
    public void refreshWalletList() {
    	notifyDataSetChanged();
    }
}
