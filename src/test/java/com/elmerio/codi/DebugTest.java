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
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
		} finally {
			AppTestSupport.resetApp(server);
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

	/**
	 * Lets the decoder's thread hear that many more buffers and returns once it is done with them
	 * and waits for the next, then runs the main looper.
	 */
	private static void hear(HearingTest.Microphone microphone, int buffers) throws InterruptedException {
		hearOnly(microphone, buffers);
		AppTestSupport.settle(0);
	}

	/** As hear, but leaves the main looper, and with it the screen, as it was. */
	private static void hearOnly(HearingTest.Microphone microphone, int buffers) throws InterruptedException {
		int served = microphone.reads + buffers;
		microphone.gate.release(buffers);
		long end = System.currentTimeMillis() + AppTestSupport.WAIT_MS;
		while (microphone.reads < served || !microphone.gate.hasQueuedThreads()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the decoder");
			}
			Thread.sleep(5);
		}
	}

	private static List<Integer> codesListed() {
		List<Integer> codes = new ArrayList<Integer>();
		for (debugList.codeAudioData c = debugList.head.next; c != null; c = c.next) {
			codes.add(c.codeID);
		}
		return codes;
	}

	@Test
	public void debugListCountsHeardBuffersPerCodeWhileListening() throws Exception {
		HearingTest.Microphone microphone = new HearingTest.Microphone();
		microphone.gate = new Semaphore(0);
		ShadowAudioRecord.setSource(microphone);
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		Robolectric.buildActivity(Wallet.class, launch).setup();
		ActivityController<debugList> controller = Robolectric.buildActivity(debugList.class).setup();
		debugList screen = controller.get();
		decoder = Robolectric.buildService(BackgroundDecoder.class).create().startCommand(0, 1);

		screen.startListening(null);
		hear(microphone, 1);
		assertEquals(1, screen.getListAdapter().getCount());
		assertTrue(((String) screen.getListAdapter().getItem(0)).startsWith("-------NO CODE------"));
		microphone.playing = 1118481;
		hear(microphone, 1);
		assertEquals(2, screen.getListAdapter().getCount());
		String row = (String) screen.getListAdapter().getItem(0);
		assertTrue(row, row.startsWith("Offer Code: 1118481; \nCount: "));
		assertTrue(row, row.contains("Minimum DB: ") && row.contains("Maximum DB: ") && row.contains("Average DB: "));
		// The decoder's thread builds the next rows while the screen still lays out the shown ones.
		microphone.playing = 5657090;
		hearOnly(microphone, 1);
		// Its parent gives it one pixel more, as a resize of the screen above it would.
		ListView shown = screen.getListView();
		shown.layout(shown.getLeft(), shown.getTop(), shown.getRight(), shown.getBottom() + 1);
		AppTestSupport.settle(0);
		assertEquals(3, screen.getListAdapter().getCount());

		screen.stopListening(null);
		microphone.playing = 262170;
		hear(microphone, 1);
		assertEquals(3, screen.getListAdapter().getCount());
		// Recreated, as on a rotation, the screen keeps the codes in their order.
		screen = controller.recreate().get();
		assertEquals(Arrays.asList(5657090, 1118481, -31), codesListed());

		screen.clearList(null);
		AppTestSupport.settle(0);
		assertEquals(0, screen.getListAdapter().getCount());
	}
}
