/*
 * Carries one offer row for display and extends WalletListHeader, so each adapter builds it with
 * its own header shape: by heard date, by category and child position, or by search position and
 * query. The title field declared here hides the header's own title field.
 */
package com.elmerio.codi;

class WalletListItem extends WalletListHeader {
    public String offer_id;
    public String company;
    public String title;
    public String text; //Body text
    public int offer_code;
    public boolean opened;
    public int categoryId;

    WalletListItem(int year, int month, int date,
    			String mOffer_id, String mCompany, String mTitle, String mText, int mOffer_code, boolean mOpened) {
        super(year, month, date);
        this.title = mTitle;
        this.offer_id = mOffer_id;
        this.company = mCompany;
        this.text = mText;
        this.offer_code = mOffer_code;
        this.opened = mOpened;
    }
    
    /**
     * pos is set from pId, the child position, and the category adapter's getChildId returns it.
     */
    WalletListItem(int pCatId, int pId,
			String mOffer_id, String mCompany, String mTitle, String mText, int mOffer_code, boolean mOpened) {
	    super(pId, 
	    		mOffer_id,
	    	    mText);
        this.categoryId = pCatId;
        this.offer_id = mOffer_id;
        this.company = mCompany;
        this.title = mTitle;
        this.text = mText;
        this.offer_code = mOffer_code;
        this.opened = mOpened;
	}

    WalletListItem (int position, String searchQuery,
			String mOffer_id, String mCompany, String mTitle, String mText, boolean mOpened) {
		super(position, searchQuery);
	    this.offer_id = mOffer_id;
	    this.company = mCompany;
	    this.title = mTitle;
	    this.text = mText;
	    this.opened = mOpened;
	}
}
