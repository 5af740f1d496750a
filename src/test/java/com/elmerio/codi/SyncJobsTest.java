package com.elmerio.codi;

import static com.elmerio.codi.AppTestSupport.context;
import static com.elmerio.codi.AppTestSupport.rows;
import static com.elmerio.codi.AppTestSupport.prefs;
import static com.elmerio.codi.AppTestSupport.signUp;
import static com.elmerio.codi.AppTestSupport.waitFor;
import static com.elmerio.codi.AppTestSupport.waitForFirstSync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.belnelor.gen.DateTime;
import com.belnelor.gen.Gender;
import com.belnelor.gen.Offer_Icon;

import offerserver.OfferServer;

/**
 * Categories and sync with the offer server, and the RPC queue across a stopped thread.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
	private OfferServer server;

	@After
	public void tearDown() throws Exception {
		AppTestSupport.resetApp(server);
	}

	@Test
	public void settingsCategoriesShowsTheServerCategoriesAndSavesTheSelection() throws Exception {
		server = AppTestSupport.startServer();
		signUp();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		android.preference.Preference entry = settings.findPreference("getGroups");
		entry.getOnPreferenceClickListener().onPreferenceClick(entry);
		Intent open = shadowOf(settings).getNextStartedActivity();
		ActivityController<SettingsCategories> controller = Robolectric.buildActivity(SettingsCategories.class, open).setup();
		final PreferenceCategory groups = (PreferenceCategory) controller.get().findPreference("Group Prefs");
		waitFor("the categories", () -> groups.getPreferenceCount() == 3);
		for (int i = 0; i < 3; i++) {
			assertTrue(((CheckBoxPreference) groups.getPreference(i)).isChecked());
		}

		((CheckBoxPreference) groups.getPreference(0)).setChecked(false);
		controller.pause();
		assertEquals(Arrays.asList("2", "3"),
				SettingsCategories.readSelectedCategories(context()).getStringArrayList("selectedCategoriesIds"));
		final OfferServer.Account account = server.accountWithToken(prefs().getString("session_token", ""));
		waitFor("the server to store the selection",
				() -> context().getString(R.string.SetCategories_Success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("2", "3"), Arrays.asList(account.selectedCategories.toArray()));
	}

	@Test
	public void manyCategoriesAreReadBackWhole() throws Exception {
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<String> descriptions = new ArrayList<String>();
		for (int i = 0; i < 400; i++) {
			ids.add("category-" + i);
			descriptions.add("Category number " + i);
		}
		SettingsCategories.saveAllCategories(context(), ids, descriptions);
		SettingsCategories.saveSelectedCategories(context(), ids, descriptions);
		assertEquals(ids, SettingsCategories.readAllCategories(context()).getStringArrayList("allCategoriesIds"));
		assertEquals(ids, SettingsCategories.readSelectedCategories(context()).getStringArrayList("selectedCategoriesIds"));
	}

	@Test
	public void settingsCategoriesClosesWhenTheServerIsDown() throws Exception {
		final SettingsCategories screen = Robolectric.buildActivity(SettingsCategories.class).setup().get();
		waitFor("the screen to give up", () -> screen.isFinishing());
		assertEquals(context().getString(R.string.SettingsCategories_ConnectionProblemMessage),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void syncFillsWalletAndPrecacheAndCachesThumbnails() throws Exception {
		server = AppTestSupport.startServer();
		signUp();
		waitForFirstSync();
		assertEquals(5, rows("PrecacheTable"));
		assertEquals(0, rows("OffersTable"));
		final File thumbs = context().getDir("thumbs", 0);
		waitFor("the thumbnails", () -> AppTestSupport.cachedThumbnails() == 5);
		assertTrue(new File(thumbs, "http:__rpc-server.example:8880_thumbs_codi-offer--00000011.png").length() > 0);

		// Another device's heard offer lands in the server's wallet; the hourly alarm's sync
		// brings it here once the last sync is over two hours old.
		server.heard(prefs().getString("session_token", ""), 22793509, "", null, (short) 0, 0, null, null,
				(short) 0, "");
		prefs().edit().putLong("lastSync", System.currentTimeMillis() - 3 * 60 * 60 * 1000).commit();
		context().sendBroadcast(new Intent(context(), RpcHandler.IntervalSyncReciever.class));
		waitFor("the wallet to sync", () -> rows("OffersTable") == 1);
		assertEquals("codi-offer--00000011", AdManager.getAdManager(context()).getOfferIdByIndex(0));
	}

	@Test
	public void aSyncOfMoreOffersThanColumnsRebuildsTheWallet() throws Exception {
		server = AppTestSupport.startServer();
		signUp();
		waitForFirstSync();
		AppTestSupport.finishCalls();
		DateTime day = new DateTime();
		day.year = 2026;
		day.month = 3;
		day.date = 10;
		List<Offer_Icon> offers = new ArrayList<Offer_Icon>();
		for (int i = 0; i < 30; i++) {
			Offer_Icon offer = new Offer_Icon();
			offer.offer_id = "codi-" + i;
			offer.effective = day;
			offer.expires = day;
			offer.heard_time = day;
			offer.categories = Arrays.asList("1");
			offer.offer_code = i;
			offers.add(offer);
		}
		AdManager.rebuildDatabase(offers);
		assertEquals(30, rows("OffersTable"));
	}

	@Test
	public void queuedCallsAreSavedWhenTheThreadStopsAndSentAfterARestart() throws Exception {
		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.name_field)).setText("alice");
		login.findViewById(R.id.signInButton).performClick();
		// The server is down: the sign-in fails and stays queued.
		waitFor("the failed sign-in",
				() -> context().getString(R.string.login_invalidLogin).equals(ShadowToast.getTextOfLatestToast()));
		context().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		final Thread thread = (Thread) AppTestSupport.get(RpcHandler.class, "rpcThread");
		waitFor("the RPC thread to stop", () -> !thread.isAlive());
		assertEquals(1, context().getDir("buffer", 0).list().length);

		server = AppTestSupport.startServer();
		String token = server.signup("alice", "", null, null, null, null, "0");
		RpcHandler.getRpcHandler(context());
		waitFor("the saved sign-in to be sent", () -> token.equals(prefs().getString("session_token", "")));
		assertEquals(0, context().getDir("buffer", 0).list().length);
	}

	@Test
	public void connectionReceiverRestartsTheThreadWhenTheNetworkReturns() throws Exception {
		server = AppTestSupport.startServer();
		String token = server.signup("alice", "", null, null, null, null, "0");
		RpcHandler rpc = RpcHandler.getRpcHandler(context());
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.DISCONNECTED));
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppTestSupport.settle(0);
		rpc.signin("alice", AeSimpleSHA1.SHA1("pw"));
		final Thread thread = (Thread) AppTestSupport.get(RpcHandler.class, "rpcThread");
		// With no network the thread gives up after ten seconds, keeping the call on disk.
		waitFor("the RPC thread to stop", () -> !thread.isAlive());
		assertFalse(prefs().contains("session_token"));
		assertEquals(1, context().getDir("buffer", 0).list().length);

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("the call to be sent", () -> token.equals(prefs().getString("session_token", "")));
	}

	private static Bundle signin(String email, int tries) {
		Bundle call = new Bundle();
		call.putInt("action", RpcHandler.SIGNIN);
		call.putString("email", email);
		call.putString("password", "");
		call.putInt("tries", tries);
		return call;
	}

	/** Leaves the calls on disk as the RPC thread saves its queue when it stops. */
	private static void saveQueue(Bundle... calls) throws Exception {
		for (int i = 0; i < calls.length; i++) {
			Parcel p = Parcel.obtain();
			calls[i].writeToParcel(p, 0);
			Files.write(new File(context().getDir("buffer", 0), Integer.toString(i)).toPath(), p.marshall());
			p.recycle();
		}
	}

	@Test
	public void aCallOutOfTriesIsDroppedAndTheNextIsSent() throws Exception {
		server = AppTestSupport.startServer();
		String token = server.signup("alice", "", null, null, null, null, "0");
		saveQueue(signin("bob", 15), signin("alice", 0));
		RpcHandler.getRpcHandler(context());
		waitFor("the next call to be sent", () -> token.equals(prefs().getString("session_token", "")));
	}

	@Test
	public void callsAreQueuedWhileAFailedCallBacksOff() throws Exception {
		// The server is down: the eleventh try fails and the thread waits two minutes.
		saveQueue(signin("alice", 10));
		final RpcHandler rpc = RpcHandler.getRpcHandler(context());
		final Thread thread = (Thread) AppTestSupport.get(RpcHandler.class, "rpcThread");
		waitFor("the back-off", () -> thread.getState() == Thread.State.TIMED_WAITING);
		final Thread caller = new Thread(() -> rpc.openedoffer("codi-offer--00000011"), "caller");
		caller.start();
		waitFor("the call to be queued", () -> !caller.isAlive());
	}

	@Test
	public void aRegistrationUpdateAfterASentCallIsSent() throws Exception {
		server = AppTestSupport.startServer();
		String token = server.signup("alice", "", null, null, null, null, "0");
		RpcHandler rpc = RpcHandler.getRpcHandler(context());
		rpc.signin("alice", AeSimpleSHA1.SHA1("pw"));
		waitFor("the sign-in", () -> token.equals(prefs().getString("session_token", "")));
		// The sent sign-in stays queued until the next sync.
		DateTime dob = new DateTime();
		dob.year = 1990;
		rpc.update_reg(token, "alice", "", dob, Gender.FEMALE, "90210", "Canada");
		final OfferServer.Account account = server.account("alice");
		waitFor("the update to reach the server", () -> "90210".equals(account.zipcode));
	}
}
