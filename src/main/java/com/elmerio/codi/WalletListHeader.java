/*
 * Holds one list group in one of three shapes: a day (headerDate), a category (pos, id, title) or
 * a search (pos, query). Fields that a constructor leaves unset keep their defaults, for example a
 * null headerDate.
 */
package com.elmerio.codi;

import android.text.format.Time;

class WalletListHeader {
    public Time headerDate;
    public int pos;
    public String query, id, title;

    WalletListHeader(int year, int month, int date) {
        headerDate = new Time();
        headerDate.year = year;
        headerDate.month = month;
        headerDate.monthDay = date;
    }
    

    WalletListHeader(int pId, String catId, String catTitle) {
        this.pos = pId;
        this.id = catId;
        this.title = catTitle;
    }
    
    WalletListHeader(int position, String searchQuery) {
        this.pos = position;
        this.query = searchQuery;
    }

}
