package com.elmerio.codi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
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
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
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

	/** How long a wait lasts before it fails: long enough for a shared, busy machine. */
	static final long WAIT_MS = 60000;

	/** Runs the main looper until the condition holds, failing after WAIT_MS. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT_MS;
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

	/**
	 * Runs the main looper until nothing is queued on it, no AsyncTask is queued or running and no
	 * other thread runs the app's code, the threads of the classes named aside.
	 */
	public static void finishWork(String... longLived) throws InterruptedException {
		List<String> skipped = Arrays.asList(longLived);
		waitFor("the app's background work", () -> !asyncTaskPending() && busyThreads(skipped).isEmpty()
				&& shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Lets the work of the screens in front finish; the RPC and decoder threads go on. */
	public static void finishScreenWork() throws InterruptedException {
		finishWork(RPC_THREAD, DECODER_THREAD);
	}

	/** Lets the app's background work finish and the RPC thread send every call queued by then. */
	public static void finishCalls() throws Exception {
		finishScreenWork();
		final Object calls = get(Class.forName(RPC_THREAD), "calls");
		final Method firstUnsent = calls.getClass().getMethod("firstUnsentElement");
		waitFor("the queued calls to be sent", () -> {
			try {
				return firstUnsent.invoke(calls) == null;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	static final String RPC_THREAD = "com.elmerio.codi.RpcHandler$RpcThread";
	static final String DECODER_THREAD = "com.elmerio.codi.BackgroundDecoder$DecoderThread";

	/**
	 * AsyncTask runs its tasks one at a time through its serial executor, which keeps a task as
	 * its active one until the task's work is done and its result posted to the main looper.
	 */
	private static boolean asyncTaskPending() {
		Executor serial = AsyncTask.SERIAL_EXECUTOR;
		synchronized (serial) {
			try {
				Field active = serial.getClass().getDeclaredField("mActive");
				active.setAccessible(true);
				return active.get(serial) != null;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Other threads that run the app's code, or that were just started and have not reached it
	 * yet (an unnamed thread whose stack holds no more than Thread.run).
	 */
	private static List<String> busyThreads(List<String> skipped) {
		List<String> busy = new ArrayList<String>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread t = e.getKey();
			List<StackTraceElement> stack = Arrays.asList(e.getValue());
			if (t != Thread.currentThread() && !skipped.contains(t.getClass().getName())
					&& (stack.stream().anyMatch(f -> f.getClassName().startsWith("com.elmerio.codi."))
							|| t.getName().startsWith("Thread-")
									&& stack.stream().allMatch(f -> f.getClassName().equals("java.lang.Thread")))) {
				busy.add(t.getName());
			}
		}
		return busy;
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
		waitFor("registration to finish", () -> registration.isFinishing());
		return wallet;
	}

	public static void waitForFirstSync() throws InterruptedException {
		waitFor("the first sync", () -> prefs().getLong("lastSync", 0) > 0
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
		waitFor("the thumbnails", () -> cachedThumbnails() == 5);
		String token = prefs().getString("session_token", "");
		server.heard(token, 22793509, "", new DateTime(2026, (byte) 3, (byte) 10, (byte) 9, (byte) 0), (short) 0, 0, null, null, (short) 0, "");
		server.heard(token, 1118481, "", new DateTime(2026, (byte) 3, (byte) 10, (byte) 11, (byte) 30), (short) 0, 0, null, null, (short) 0, "");
		server.heard(token, 262170, "", new DateTime(2026, (byte) 2, (byte) 5, (byte) 8, (byte) 0), (short) 0, 0, null, null, (short) 0, "");
		RpcHandler.getRpcHandler(context()).getOffers();
		waitFor("the wallet sync", () -> prefs().getLong("lastSync", 0) > 0);
		return wallet;
	}

	/** Thumbnails fully downloaded into the cache (a download in progress ends in .part). */
	public static int cachedThumbnails() {
		return context().getDir("thumbs", 0).list((dir, name) -> name.endsWith(".png")).length;
	}

	/** Brings the wallet back to the front, as when the screen on top of it closes. */
	public static Wallet resume(ActivityController<Wallet> wallet) throws InterruptedException {
		wallet.pause().resume();
		finishScreenWork();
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

	/** Resets the app, then stops the offer server's stand-in, if any, whatever failed before. */
	public static void resetApp(OfferServer server) throws Exception {
		try {
			resetApp();
		} finally {
			if (server != null) {
				server.stop();
			}
		}
	}

	/** Stops the RPC thread and forgets every singleton, as a new process would. */
	public static void resetApp() throws Exception {
		boolean hadHandler = get(RpcHandler.class, "instance") != null;
		// The RPC thread stops first: a heard code that reaches RpcHandler (after AdManager's
		// random delay) waits for the calls' lock, which the thread keeps through a retry
		// back-off. A code that comes after the stop starts the thread again; it stops again.
		Thread rpcThread;
		do {
			rpcThread = (Thread) get(RpcHandler.class, "rpcThread");
			if (hadHandler || rpcThread != null && rpcThread.isAlive()) {
				RpcHandler.close(context());
			}
			if (rpcThread != null) {
				// Cuts short a retry back-off; the thread then sees its run flag cleared.
				rpcThread.interrupt();
				rpcThread.join(WAIT_MS);
				if (rpcThread.isAlive()) {
					throw new IllegalStateException("the RPC thread did not stop");
				}
			}
			// The rest ends while a resumed wallet still takes its refreshes, the ones that the
			// RPC thread's last calls posted among them.
			finishWork(RPC_THREAD);
			rpcThread = (Thread) get(RpcHandler.class, "rpcThread");
		} while (rpcThread != null && rpcThread.isAlive());
		set(Wallet.class, "thisWallet", null);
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
