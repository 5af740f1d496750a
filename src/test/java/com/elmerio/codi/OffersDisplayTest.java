package com.elmerio.codi;

import static com.elmerio.codi.AppTestSupport.childTitle;
import static com.elmerio.codi.AppTestSupport.context;
import static com.elmerio.codi.AppTestSupport.prefs;
import static com.elmerio.codi.AppTestSupport.resume;
import static com.elmerio.codi.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import offerserver.OfferServer;

/**
 * One offer's screen, opened from the wallet list. The wallet holds, newest first, Style Co
 * (a phone number link), Pizza Roma (a web link) and Gadget Hub (an .mp4 link).
 */
@RunWith(RobolectricTestRunner.class)
public class OffersDisplayTest {
	private OfferServer server;
	private ActivityController<Wallet> walletController;
	private ActivityController<OffersDisplay> displayController;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		walletController = AppTestSupport.walletWithOffers(server);
	}

	@After
	public void tearDown() throws Exception {
		AppTestSupport.resetApp(server);
	}

	/** Taps the offer at that row of the first day's group and opens the screen it starts. */
	private OffersDisplay open(int child) throws Exception {
		Wallet wallet = resume(walletController);
		((ExpandableListView) wallet.findViewById(R.id.walletList)).performItemClick(null, 1 + child, 0);
		Intent shown = shadowOf(wallet).getNextStartedActivity();
		displayController = Robolectric.buildActivity(OffersDisplay.class, shown).setup();
		OffersDisplay display = displayController.get();
		waitForImage(display, null);
		return display;
	}

	/** Waits until the screen shows an image other than the one given. */
	private static ImageView waitForImage(OffersDisplay display, ImageView previous) throws InterruptedException {
		final ViewFlipper flipper = display.findViewById(R.id.a_viewFlipper);
		waitFor("the offer's image", () -> flipper.getChildCount() == 1 && flipper.getChildAt(0) != previous);
		return (ImageView) flipper.getChildAt(0);
	}

	private static String moreInfoTitle(OffersDisplay display) {
		display.findViewById(R.id.moreInfoButtonFrame).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		String title = ((TextView) info.findViewById(R.id.moreInfo_title)).getText().toString();
		String text = ((TextView) info.findViewById(R.id.moreInfo_text)).getText().toString();
		info.dismiss();
		return title + " / " + text;
	}

	private static int opened(String offerId) {
		Cursor c = AdManager.offersDB.query("OffersTable", new String[] {"opened"}, "offer_id = ?",
				new String[] {offerId}, null, null, null);
		c.moveToFirst();
		int opened = c.getInt(0);
		c.close();
		return opened;
	}

	@Test
	public void showsTheCachedThumbnailAndMarksTheOfferOpened() throws Exception {
		Wallet wallet = resume(walletController);
		assertEquals(Typeface.DEFAULT_BOLD, childTitle(wallet, 0, 0).getTypeface());
		ImageView image = waitForImage(open(0), null);
		assertNotNull(image.getDrawable());
		assertEquals(1, opened("codi-offer--00000012"));
		final OfferServer.Account account = server.accountWithToken(prefs().getString("session_token", ""));
		waitFor("the server to record it", () -> account.opened.contains("codi-offer--00000012"));
		wallet = resume(walletController);
		assertEquals(Typeface.DEFAULT, childTitle(wallet, 0, 0).getTypeface());
	}

	@Test
	public void downloadsAThumbnailThatIsNotCached() throws Exception {
		File cached = new File(context().getDir("thumbs", 0), "http:__rpc-server.example:8880_thumbs_codi-offer--00000011.png");
		assertTrue(cached.delete());
		OffersDisplay display = open(1);
		ImageView image = waitForImage(display, null);
		waitFor("the downloaded image", () -> image.getDrawable() != null);
		assertTrue(cached.length() > 0);
		assertEquals(1, opened("codi-offer--00000011"));
	}

	@Test
	public void flingMovesBetweenOffersWrappingAtTheEndsAndMoreInfoShowsTheOffer() throws Exception {
		OffersDisplay display = open(0);
		assertEquals("Summer sale / Forty percent off all summer clothes.", moreInfoTitle(display));
		ImageView image = waitForImage(display, null);
		display.onFling(null, null, 1000, 0);
		image = waitForImage(display, image);
		assertEquals("Headphones deal / Wireless headphones at half price.", moreInfoTitle(display));
		display.onFling(null, null, -1000, 0);
		image = waitForImage(display, image);
		assertEquals("Summer sale / Forty percent off all summer clothes.", moreInfoTitle(display));
		display.onFling(null, null, -1000, 0);
		waitForImage(display, image);
		assertEquals("Two for one / Two pizzas for the price of one, every Tuesday.", moreInfoTitle(display));
	}

	@Test
	public void deleteShowsTheNextOfferAndClosesWhenNoneIsLeft() throws Exception {
		final OffersDisplay display = open(0);
		final OfferServer.Account account = server.accountWithToken(prefs().getString("session_token", ""));
		ImageView image = waitForImage(display, null);
		display.findViewById(R.id.deleteButtonFrame).performClick();
		image = waitForImage(display, image);
		assertEquals("Two for one / Two pizzas for the price of one, every Tuesday.", moreInfoTitle(display));
		display.findViewById(R.id.deleteButtonFrame).performClick();
		waitForImage(display, image);
		display.findViewById(R.id.deleteButtonFrame).performClick();
		waitFor("the screen to close", () -> display.isFinishing());
		waitFor("the server's wallet to empty", () -> account.wallet.isEmpty());
	}

	@Test
	public void pausedDuringADeleteTheScreenClosesItsProgressDialog() throws Exception {
		open(0).findViewById(R.id.deleteButtonFrame).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		displayController.pause();
		AppTestSupport.finishScreenWork();
		assertFalse(progress.isShowing());
	}

	@Test
	public void shareSendsTheOfferAndATapFollowsItsLink() throws Exception {
		OffersDisplay display = open(0);
		// A closed info dialog leaves taps working.
		moreInfoTitle(display);
		AppTestSupport.settle(0);
		display.onSingleTapUp(null);
		Intent dial = shadowOf(display).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+15555550123", dial.getDataString());

		display.findViewById(R.id.shareButton).performClick();
		Intent chooser = shadowOf(display).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(context().getString(R.string.offerDisplay_shareText)
				+ "Style Co: Forty percent off all summer clothes.\n +15555550123", send.getStringExtra(Intent.EXTRA_TEXT));

		ImageView image = waitForImage(display, null);
		display.onFling(null, null, -1000, 0);
		image = waitForImage(display, image);
		display.onSingleTapUp(null);
		Intent web = shadowOf(display).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.example.com/pizza", web.getDataString());

		display.onFling(null, null, -1000, 0);
		waitForImage(display, image);
		display.onSingleTapUp(null);
		Intent video = shadowOf(display).getNextStartedActivity();
		assertEquals("video/mp4", video.getType());
		assertEquals("http://media.example.com/headphones.mp4", video.getDataString());
	}
}
