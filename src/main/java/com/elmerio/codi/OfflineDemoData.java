/*
 * Holds a fixed, in-memory catalog of demo offers so they can be shown without a server. The four
 * filled arrays (ids, notifStrs, walletStrs, urls) each have 22 entries, and entries at the same
 * index describe the same brand, so index i picks one offer across all of them. The three int
 * arrays are empty, and the offers map starts empty. All fields are per-instance, so every new
 * OfflineDemoData gets its own copies.
 */
package com.elmerio.codi;

import android.os.Bundle;

import java.util.HashMap;

//
// Store the data necessary to display all the offers locally on the phone.
//
public class OfflineDemoData {
  /**
   * Declared with no elements, so its length is 0 and any index into it throws
   * ArrayIndexOutOfBoundsException.
   */
  public final int[] offer_images = new int[] {};
  
  /**
   * Like spageres below, this has length 0 and is not index-aligned with the 22-entry arrays.
   */
  public final int[] pageres = new int[] {  };
  public final int[] spageres = new int[] {  };

  /**
   * Offer identifiers in catalog order. Index 0 here lines up with index 0 of notifStrs,
   * walletStrs and urls. The values are not sorted and include small ones (1, 2) next to
   * eight-digit ones. Boxed Integer values make them usable directly as keys of the offers map.
   */
  public final Integer [] ids = new Integer [] { 22793501, 22793496, 22793504, 22793510, 22793508,
                                          1, 22793511, 22793484,
                                          2, 22793509, 19477005,
                                          19477006, 19477004, 19477011,
                                          10101011, 10101012, 4531328, 22793497, 22793485,
                                          17048371, 20529202, 20529203 };


  /**
   * Notification text per offer, in the same order as ids. Several brands appear more than once,
   * each time with different trailing punctuation, so the strings stay distinct while naming the
   * same sender.
   */
  public final String [] notifStrs = new String[] { "You have a gift from Tide",
                                              "You have a gift from Charmin",
                                              "You have a gift from Verizon",
                                              "You have a gift from Maybelline",
                                              "You have a gift from Claritin",
                                              "You have a gift from Colgate",
                                              "You have a gift from Burger King",
                                              "You have a gift from Sam Adams! ",
                                              "You have a gift from Advansted Surgical Institue",
                                              "You have a gift from Cialis",
                                              "You have a gift from Fanta!",
                                              "You have a gift from IKEA!",
                                              "You have a gift from MetLife",
                                              "You have a gift from TD Ameritrade",
                                              "You have a gift from American Express.",
                                              "You have a gift from American Express",
                                              "You have a gift from Thurber",
                                              "You have a gift from Charmin.",
                                              "You have a gift from Sam Adams.",
                                              "You have a gift from Chase!",
                                              "You have a gift from Chase",
                                              "You have a gift from Chase."};
  /**
   * Short wallet labels per offer, in the same order as ids. Repeated brands are told apart by a
   * suffix such as " 2" or a different tagline.
   */
  public final String[] walletStrs = new String[] {
    "Tide -- Save $3",
    "Charmin -- Funniest Baby",
    "Verizon -- Best Network. Better Price",
    "Maybelline -- Vote for the next Maybelline Girl",
    "Claritin -- Feel more like yourself again",
    "Colgate -- Free trial!",
    "Burger King -- Ready to Serve You",
    "Sam Adams -- Free Mug!",
    "Advanced Surgical Institute",
    "Cialis -- Free Product Trial",
    "Fanta -- More Fanta Less Serious",
    "IKEA -- Sweet Dreams, Sweet Prices",
    "MetLife -- A simple affordable package",
    "TD Ameritrade -- Trade Commission Free",
    "American Express -- Curtain",
    "American Express -- Glass Blowing",
    "Thurber -- Treats for patient dogs",
    "Charmin -- Funniest Baby 2",
    "Sam Adams -- Free Mug 2",
    "Chase -- Freedom",
    "Chase -- Ink",
    "Chase -- Sapphire",
  };

  /**
   * Landing page per offer, in the same order as ids. Unlike the label arrays, the same URL
   * appears at more than one index, so a URL does not identify a single offer.
   */
  public final String[] urls = new String[] { "http://www.tide.com",
                                            "http://www.charmin.com",
                                            "http://www.verizon.com",
                                            "http://www.maybelline.com",
                                            "http://www.claritin.com",
                                            "http://www.colgate.com",
                                            "http://www.bk.com",
                                            "http://www.samueladams.com",
                                            "http://www.advancedsurgicalinstitute.net",
                                            "http://www.cialis.com",
                                            "http://www.fanta.com",
                                            "http://www.ikea.com/us/en/",
                                            "http://www.metlife.com",
                                            "http://www.tdameritrade.com",
                                            "https://www.americanexpress.com/",
                                            "https://www.americanexpress.com/",
                                            "https://www.vendor.example",
                                            "https://www.charmin.com",
                                            "https://www.samueladams.com",
                                            "https://www.chase.com",
                                            "https://www.chase.com",
                                            "https://www.chase.com",
	};
  /**
   * Not final and created empty, so it holds only what callers put into it. A put with an existing
   * key replaces the earlier Bundle.
   */
  public HashMap<Integer, Bundle> offers = new HashMap<Integer, Bundle>();
}
