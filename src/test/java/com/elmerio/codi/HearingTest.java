package com.elmerio.codi;

import static com.elmerio.codi.AppTestSupport.context;
import static com.elmerio.codi.AppTestSupport.rows;
import static com.elmerio.codi.AppTestSupport.prefs;
import static com.elmerio.codi.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import offerserver.OfferServer;

/**
 * Hearing offers from the microphone to the wallet, and AdManager's rules on what is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class HearingTest {
	private OfferServer server;
	private ServiceController<BackgroundDecoder> decoder;

	/**
	 * The microphone: 20 ms buffers of a steady level, carrying the code that plays, if any, in
	 * the form the decoder's stand-in reads.
	 */
	static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		volatile int playing = OfferCodeDecoder.NO_CODE;
		/** Buffers served so far. */
		volatile int reads;
		/** When set, each buffer waits for a permit, so the test decides when one is heard. */
		Semaphore gate;

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
			try {
				if (gate == null) {
					Thread.sleep(20);
				} else if (!gate.tryAcquire(20, TimeUnit.MILLISECONDS)) {
					return 0;
				}
			} catch (InterruptedException e) {
				return 0;
			}
			Arrays.fill(data, offset, offset + size, (short) 1000);
			int code = playing;
			if (code != OfferCodeDecoder.NO_CODE) {
				data[offset] = OfferCodeDecoder.MARKER;
				data[offset + 1] = (short) (code >>> 16);
				data[offset + 2] = (short) code;
			}
			reads++;
			return size;
		}
	}

	final Microphone microphone = new Microphone();

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		ShadowAudioRecord.setSource(microphone);
	}

	@After
	public void tearDown() throws Exception {
		try {
			if (decoder != null) {
				decoder.destroy();
			}
			ShadowAudioRecord.clearSource();
		} finally {
			AppTestSupport.resetApp(server);
		}
	}

	/** Starts the decoder service the way the wallet asks for it. */
	private void startDecoder(Wallet wallet) {
		Intent started = shadowOf(wallet).getNextStartedService();
		assertEquals(BackgroundDecoder.class.getName(), started.getComponent().getClassName());
		decoder = Robolectric.buildService(BackgroundDecoder.class, started).create().startCommand(0, 1);
	}

	private static NotificationManager notifications() {
		return (NotificationManager) context().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The text of the first row that the wallet's list shows, once its window is laid out as the
	 * platform's next frame would (Robolectric's standing clock brings no frame by itself).
	 */
	private static String firstShownRow(ExpandableListView list) {
		View window = list.getRootView();
		window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
		window.layout(window.getLeft(), window.getTop(), window.getRight(), window.getBottom());
		return ((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getText().toString();
	}

	@Test
	public void aHeardCodeNotifiesEntersTheWalletAndReachesTheServer() throws Exception {
		Wallet wallet = AppTestSupport.resume(AppTestSupport.signUp());
		AppTestSupport.waitForFirstSync();
		startDecoder(wallet);
		final OfferServer.Account account = server.accountWithToken(prefs().getString("session_token", ""));
		final ExpandableListView list = wallet.findViewById(R.id.walletList);
		assertEquals(AppTestSupport.text(R.string.wallet_emptyWalletNotice), firstShownRow(list));

		// Robolectric's clock stands still: moved on a minute, it tells the syncs from here on
		// (android.text.format.Time keeps whole seconds).
		final long playedAt = System.currentTimeMillis() + 60000;
		SystemClock.setCurrentTimeMillis(playedAt);
		microphone.playing = 22793509;
		waitFor("the notification", () -> shadowOf(notifications()).getNotification(0x11) != null);
		Notification n = shadowOf(notifications()).getNotification(0x11);
		assertEquals("Two for one", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Two pizzas for the price of one, every Tuesday.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
		// The row is written just after the notification, on the decoder's thread.
		waitFor("the offer's row", () -> rows("OffersTable") == 1);
		Cursor row = AdManager.getAdManager(context()).getAllOffers();
		row.moveToFirst();
		Time now = new Time();
		now.setToNow();
		assertEquals("codi-offer--00000011", row.getString(row.getColumnIndex("offer_id")));
		assertEquals(now.monthDay, row.getInt(row.getColumnIndex("heard_date")));
		row.close();

		waitFor("the heard call", () -> account.wallet.containsKey("codi-offer--00000011"));
		waitFor("the sync after it", () -> prefs().getLong("lastSync", 0) > playedAt - 1000);
		assertEquals(1, rows("OffersTable"));
		// The open wallet relabels the row that held the empty notice with the offer's day.
		waitFor("the day's header", () -> (now.format3339(true) + " (1)").equals(firstShownRow(list)));

		microphone.playing = OfferCodeDecoder.NO_CODE;
		// Read under the stand-in's lock, as the server thread adds to the list.
		waitFor("the heard report", () -> {
			synchronized (server) {
				return account.heardNumCodes.stream().anyMatch(c -> c > 0);
			}
		});

		// Tapping the notification opens that offer.
		n.contentIntent.send();
		AppTestSupport.settle(0);
		Intent tapped = shadowOf(context()).getNextStartedActivity();
		assertEquals(OffersDisplay.class.getName(), tapped.getComponent().getClassName());
		OffersDisplay display = Robolectric.buildActivity(OffersDisplay.class, tapped).setup().get();
		AppTestSupport.finishScreenWork();
		display.findViewById(R.id.moreInfoButtonFrame).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Two for one", ((TextView) info.findViewById(R.id.moreInfo_title)).getText().toString());
	}

	@Test
	public void expiredUnselectedOrKnownCodesGiveNoNotification() throws Exception {
		AppTestSupport.signUp();
		AppTestSupport.waitForFirstSync();
		AdManager adMan = AdManager.getAdManager(context());

		adMan.heardOffer(5657090);
		assertNull(shadowOf(notifications()).getNotification(0x14));
		assertEquals(0, rows("OffersTable"));

		SettingsCategories.saveSelectedCategories(context(), new ArrayList<String>(Collections.singletonList("2")),
				new ArrayList<String>(Collections.singletonList("Fashion")));
		adMan.heardOffer(22793509);
		assertNull(shadowOf(notifications()).getNotification(0x11));
		assertEquals(0, rows("OffersTable"));

		adMan.heardOffer(1118481);
		assertNotNull(shadowOf(notifications()).getNotification(0x12));
		assertEquals(1, rows("OffersTable"));
		notifications().cancelAll();
		adMan.heardOffer(1118481);
		assertNull(shadowOf(notifications()).getNotification(0x12));
		assertEquals(1, rows("OffersTable"));
	}

	/** An unopened offer in the precache, in the first of the server's categories. */
	private static void precache(String offerId, int code, String thumb) {
		AdManager.writeOfferToPrecache(context(), offerId, "Shop", "Offer", "Text", 2026, 1, 1, 2099, 12, 31, thumb,
				"http://www.example.com/", " 1", false, code, "en");
	}

	/** The wallet's rows of the code, as offer id, thumbnail and opened flag. */
	private static List<String> walletRows(int code) {
		Cursor c = AdManager.offersDB.query("OffersTable", new String[] {"offer_id", "thumb_url", "opened"},
				"offer_code = ?", new String[] {Integer.toString(code)}, null, null, "offer_id");
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getInt(2));
		}
		c.close();
		return rows;
	}

	@Test
	public void offersSharingACodeEachKeepOneWalletRow() throws Exception {
		AppTestSupport.signUp();
		// The first sync has rebuilt the wallet table from the server's.
		AppTestSupport.waitForFirstSync();
		AppTestSupport.finishCalls();
		precache("codi-a", 777, "x.png");
		precache("codi-b", 777, "x.png");

		// A queued add replays every precache row of the code.
		AdManager.rebuildingFromRpcQueueAdd(context(), 777);
		assertEquals(Arrays.asList("codi-a x.png 0", "codi-b x.png 0"), walletRows(777));

		// With more precache rows than wallet rows, each wallet row is compared once.
		AdManager.rebuildingFromRpcQueueDelete(context(), "codi-b");
		AdManager.checkOfferAgainstPrecache(777);
		AdManager.moveOfferFromPrecacheIfWeHaveIt(777);
		assertEquals(Arrays.asList("codi-a x.png 0"), walletRows(777));
		precache("codi-a", 777, "y.png");
		AdManager.moveOfferFromPrecacheIfWeHaveIt(777);
		assertEquals(Arrays.asList("codi-a y.png 0"), walletRows(777));

		// A new thumbnail keeps the wallet's opened flag.
		precache("codi-c", 778, "x.png");
		AdManager.rebuildingFromRpcQueueAdd(context(), 778);
		ContentValues opened = new ContentValues();
		opened.put("opened", 1);
		AdManager.offersDB.update("OffersTable", opened, "offer_id = ?", new String[] {"codi-c"});
		precache("codi-c", 778, "y.png");
		AdManager.checkOfferAgainstPrecache(778);
		assertEquals(Arrays.asList("codi-c y.png 1"), walletRows(778));
	}
}
