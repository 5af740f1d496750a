package com.elmerio.codi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belnelor.gen.DateTime;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Date;
import java.util.function.BooleanSupplier;

import offerserver.OfferServer;

/**
 * Shared by the tests: the offer server's stand-in on 127.0.0.1:8880, waiting on the app's own
 * threads, and clearing the app's static singletons, which outlive a test inside Robolectric's
 * sandbox.
 */
public class AppTestSupport {

	/**
	 * Robolectric's clock starts at 1970 and stands still; the app's sync rules compare
	 * android.text.format.Time with the time of the last sync, so the clock is set to the real
	 * time first.
	 */
	public static OfferServer startServer() throws Exception {
		SystemClock.setCurrentTimeMillis(new Date().getTime());
		return new OfferServer(Paths.get(System.getProperty("offerserver.data"))).start(OfferServer.PORT);
	}

	public static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, failing after the timeout. */
	public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** Runs the main looper for a while, for work that must not happen. */
	public static void settle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String text(int id) {
		return context().getString(id);
	}

	/** Rows in one of the app's offer tables. */
	public static int rows(String table) {
		Cursor c = AdManager.offersDB.query(table, null, null, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context());
	}

	/**
	 * Starts the app from its launcher intent and agrees to the privacy statement on the
	 * registration screen it opens; returns once that screen has finished, signed up.
	 */
	public static ActivityController<Wallet> signUp() throws Exception {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		ActivityController<Wallet> wallet = Robolectric.buildActivity(Wallet.class, launch).setup();
		Intent register = shadowOf(wallet.get()).getNextStartedActivity();
		final Register3 registration = Robolectric.buildActivity(Register3.class, register).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButton2).performClick();
		waitFor("registration to finish", 30000, () -> registration.isFinishing());
		return wallet;
	}

	public static void waitForFirstSync() throws InterruptedException {
		waitFor("the first sync", 20000, () -> prefs().getLong("lastSync", 0) > 0
				&& prefs().getLong("lastGetPrecache", 0) > 0 && prefs().getLong("lastGetCategories", 0) > 0);
	}

	/**
	 * Signs up, lets the first sync and the thumbnails finish, puts three heard offers into the
	 * account's wallet on the server (two on 10 March, one on 5 February) and syncs them here.
	 * Returns the wallet, not yet back in front.
	 */
	public static ActivityController<Wallet> walletWithOffers(OfferServer server) throws Exception {
		ActivityController<Wallet> wallet = signUp();
		waitForFirstSync();
		waitFor("the thumbnails", 15000, () -> cachedThumbnails() == 5);
		String token = prefs().getString("session_token", "");
		server.heard(token, 22793509, "", new DateTime(2026, (byte) 3, (byte) 10, (byte) 9, (byte) 0), (short) 0, 0, null, null, (short) 0, "");
		server.heard(token, 1118481, "", new DateTime(2026, (byte) 3, (byte) 10, (byte) 11, (byte) 30), (short) 0, 0, null, null, (short) 0, "");
		server.heard(token, 262170, "", new DateTime(2026, (byte) 2, (byte) 5, (byte) 8, (byte) 0), (short) 0, 0, null, null, (short) 0, "");
		RpcHandler.getRpcHandler(context()).getOffers();
		waitFor("the wallet sync", 15000, () -> prefs().getLong("lastSync", 0) > 0);
		return wallet;
	}

	/** Thumbnails fully downloaded into the cache (a download in progress ends in .part). */
	public static int cachedThumbnails() {
		return context().getDir("thumbs", 0).list((dir, name) -> name.endsWith(".png")).length;
	}

	/** Brings the wallet back to the front, as when the screen on top of it closes. */
	public static Wallet resume(ActivityController<Wallet> wallet) throws InterruptedException {
		wallet.pause().resume();
		final ExpandableListView list = wallet.get().findViewById(R.id.walletList);
		waitFor("the wallet list", 10000, () -> list.getExpandableListAdapter() != null);
		settle(200);
		return wallet.get();
	}

	/** The text of a group header, or of the notice in its place, as the list shows it. */
	public static String groupText(Wallet wallet, int group) {
		ExpandableListView list = wallet.findViewById(R.id.walletList);
		View v = list.getExpandableListAdapter().getGroupView(group, true, null, list);
		TextView header = v.findViewById(R.id.headerTitle);
		return header != null ? header.getText().toString() : ((TextView) ((ViewGroup) v).getChildAt(0)).getText().toString();
	}

	public static TextView childTitle(Wallet wallet, int group, int child) {
		ExpandableListView list = wallet.findViewById(R.id.walletList);
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list).findViewById(R.id.offerTitle);
	}

	/** Stops the RPC thread and forgets every singleton, as a new process would. */
	public static void resetApp() throws Exception {
		// A wallet left resumed would take refreshes, and with them new singletons, from the
		// test's remaining background work.
		set(Wallet.class, "thisWallet", null);
		// A heard code reaches RpcHandler up to a second later (AdManager's random delay).
		settle(1100);
		boolean hadHandler = get(RpcHandler.class, "instance") != null;
		if (hadHandler) {
			RpcHandler.close(context());
		}
		Thread rpcThread = (Thread) get(RpcHandler.class, "rpcThread");
		if (rpcThread != null) {
			// Cuts short a retry back-off; the thread then sees its run flag cleared.
			rpcThread.interrupt();
			rpcThread.join(10000);
			if (rpcThread.isAlive()) {
				throw new IllegalStateException("the RPC thread did not stop");
			}
		}
		settle(300);
		set(RpcHandler.class, "instance", null);
		set(RpcHandler.class, "rpcThread", null);
		if (hadHandler) {
			// Only then is RpcThread initialised; its initialiser needs a handler.
			Class<?> rpcThreadClass = Class.forName("com.elmerio.codi.RpcHandler$RpcThread");
			Object calls = get(rpcThreadClass, "calls");
			calls.getClass().getMethod("clearAllCalls").invoke(calls);
			set(rpcThreadClass, "combinedCallSize", 0);
		}
		if (AdManager.offersDB != null) {
			AdManager.offersDB.close();
		}
		AdManager.offersDB = null;
		set(AdManager.class, "instance", null);
		set(Wallet.class, "displayMode", 1);
		set(Wallet.class, "needListRebuild", true);
		set(Wallet.class, "groupOpened", 0);
		set(Wallet.class, "lastestSearch", "");
		set(Register2.class, "sentSignup", false);
		set(Register3.class, "sentSignup", false);
		set(SettingsCategories.class, "isChecking", false);
		RpcHandler.isForground = false;
	}

	static Object get(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
