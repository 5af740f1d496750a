package com.elmerio.codi;

import static com.elmerio.codi.AppTestSupport.context;
import static com.elmerio.codi.AppTestSupport.rows;
import static com.elmerio.codi.AppTestSupport.prefs;
import static com.elmerio.codi.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import offerserver.OfferServer;

/**
 * The debug menu reached from Settings, and the heard-codes list it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugTest {
	private OfferServer server;
	private ServiceController<BackgroundDecoder> decoder;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
	}

	@After
	public void tearDown() throws Exception {
		try {
			if (decoder != null) {
				decoder.destroy();
			}
			ShadowAudioRecord.clearSource();
			AppTestSupport.resetApp();
		} finally {
			server.stop();
		}
	}

	private static void choose(debug menu, int position) {
		menu.getListView().performItemClick(null, position, position);
	}

	@Test
	public void menuHearsDeletesAndSyncsTheWallet() throws Exception {
		AppTestSupport.signUp();
		AppTestSupport.waitForFirstSync();
		final OfferServer.Account account = server.accountWithToken(prefs().getString("session_token", ""));
		debug menu = Robolectric.buildActivity(debug.class).setup().get();

		choose(menu, 6); // Hear me some ads: three of its codes are in the catalogue, one expired
		waitFor("the heard offers on the server", () -> account.wallet.size() == 3);
		waitFor("the heard offers here", () -> rows("OffersTable") == 3);

		AppTestSupport.finishCalls();
		choose(menu, 10); // Clear local Wallet
		assertEquals(0, rows("OffersTable"));
		choose(menu, 9); // SyncWallet
		waitFor("the wallet from the server", () -> rows("OffersTable") == 3);

		choose(menu, 8); // Delete all offers
		waitFor("the wallet to empty", () -> rows("OffersTable") == 0 && account.wallet.isEmpty());
	}

	@Test
	public void menuTogglesLandscapeAndManagesPrecacheQueueAndImages() throws Exception {
		AppTestSupport.signUp();
		AppTestSupport.waitForFirstSync();
		waitFor("the thumbnails", () -> AppTestSupport.cachedThumbnails() == 5);
		debug menu = Robolectric.buildActivity(debug.class).setup().get();

		choose(menu, 5);
		assertTrue(prefs().getBoolean("orientation", false));
		assertEquals("Disable Landscape", menu.getListAdapter().getItem(5));
		choose(menu, 5);
		assertFalse(prefs().getBoolean("orientation", true));
		assertEquals("Enable Landscape", menu.getListAdapter().getItem(5));

		choose(menu, 7);
		assertEquals(debugList.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		choose(menu, 12); // Delete Precache
		assertEquals(0, rows("PrecacheTable"));
		choose(menu, 11); // Update Precache
		waitFor("the precache", () -> rows("PrecacheTable") == 5);
		// Fetched once: moving Robolectric's standing clock on shows any later fetch by its time.
		AppTestSupport.finishCalls();
		final long later = System.currentTimeMillis() + 60000;
		SystemClock.setCurrentTimeMillis(later);
		AppTestSupport.settle(1500);
		assertTrue(prefs().getLong("lastGetPrecache", 0) < later - 1000);
		choose(menu, 9); // SyncWallet still goes out after it
		waitFor("the sync after it", () -> prefs().getLong("lastSync", 0) > later - 1000);

		File buffered = new File(context().getDir("buffer", 0), "0");
		assertTrue(buffered.createNewFile());
		choose(menu, 13); // Wipe RPC Queue
		assertFalse(buffered.exists());
		assertEquals(0, prefs().getLong("lastSync", -1));

		choose(menu, 14); // Delete Cached Images
		assertEquals(0, context().getDir("thumbs", 0).list().length);
	}

	@Test
	public void debugListCountsHeardBuffersPerCodeWhileListening() throws Exception {
		HearingTest.Microphone microphone = new HearingTest.Microphone();
		ShadowAudioRecord.setSource(microphone);
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		Robolectric.buildActivity(Wallet.class, launch).setup();
		final debugList screen = Robolectric.buildActivity(debugList.class).setup().get();
		decoder = Robolectric.buildService(BackgroundDecoder.class).create().startCommand(0, 1);

		screen.startListening(null);
		waitFor("the no-code row", () -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 1);
		microphone.playing = 1118481;
		waitFor("the code's row", () -> screen.getListAdapter().getCount() == 2);

		screen.stopListening(null);
		microphone.playing = 262170;
		// The rows are rebuilt with every buffer heard while listening; they are read once the
		// decoder's thread has handled a buffer of the new code, after the stop, and read on.
		final int reads = microphone.reads;
		waitFor("the decoder to read on", () -> microphone.reads >= reads + 3);
		AppTestSupport.settle(0);
		assertEquals(2, screen.getListAdapter().getCount());
		String row = (String) screen.getListAdapter().getItem(0);
		assertTrue(row, row.startsWith("Offer Code: 1118481; \nCount: "));
		assertTrue(row, row.contains("Minimum DB: ") && row.contains("Maximum DB: ") && row.contains("Average DB: "));
		assertTrue(((String) screen.getListAdapter().getItem(1)).startsWith("-------NO CODE------"));

		screen.clearList(null);
		AppTestSupport.settle(0);
		assertEquals(0, screen.getListAdapter().getCount());
	}
}
