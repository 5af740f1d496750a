/*
 * Builds list rows for offers from a database cursor by overriding getView directly, so rows are
 * filled straight from the cursor instead of through newView and bindView. Each row shows the
 * company in bold until opened is 1, the title beneath, a fixed icon, and carries offer_id as its
 * tag. updateOffers reruns the cursor's query and tells the list to redraw. BatchMode is a static
 * flag that NavigationBar.batchMode sets.
 */
package com.elmerio.codi;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class OfferAdapter extends CursorAdapter {

	Context myContext;
	Cursor cursor;
	
	public static boolean BatchMode;
	
	public OfferAdapter(Context context, Cursor c) {
		super(context, c);
		myContext = context;
		cursor = c;
		
	}
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	}
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused; a new one is inflated only when none is offered, with
		// attachToRoot false because the list adds it.
		if (view == null) {
			LayoutInflater vi = (LayoutInflater)myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.wallet_list_item, parent, false);
		}
		// The cursor is shared across rows, so it must be moved to this row before any column is
		// read.
		cursor.moveToPosition(position);
			TextView tvTitle = (TextView) view.findViewById(R.id.offerTitle);
			
			tvTitle.setText(cursor.getString(cursor.getColumnIndex("company")));
			// unopened offers are shown in bold
			if(1 != cursor.getInt(cursor.getColumnIndex("opened"))){
			    tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
			}
			else{
				// Resetting is needed because a recycled view may still be bold from an unopened
				// offer.
				tvTitle.setTypeface(Typeface.DEFAULT);
			}
			
			TextView tvSubtitle = (TextView) view.findViewById(R.id.secondLine );
			tvSubtitle.setText(cursor.getString(cursor.getColumnIndex("title")));
			
			ImageView iv_icon = (ImageView) view.findViewById(R.id.icon_small_list);
			iv_icon.setImageResource(R.drawable.icon_small);
			
			// The tag lets click handling read the offer id from the row view.
			view.setTag(cursor.getString(cursor.getColumnIndex("offer_id")));
		
		return view;
	}
	public void updateOffers() {
		cursor.requery();
		notifyDataSetChanged();
	}

}
