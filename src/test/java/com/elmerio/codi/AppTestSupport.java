package com.elmerio.codi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import offerserver.OfferServer;

/**
 * Shared by the tests: the offer server's stand-in on 127.0.0.1:8880, waiting on the app's own
 * threads, and clearing the app's static singletons, which outlive a test inside Robolectric's
 * sandbox.
 */
public class AppTestSupport {

	public static OfferServer startServer() throws Exception {
		return new OfferServer(Paths.get(System.getProperty("offerserver.data"))).start(OfferServer.PORT);
	}

	public static Context context() {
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

	/** Stops the RPC thread and forgets every singleton, as a new process would. */
	public static void resetApp() throws Exception {
		if (get(RpcHandler.class, "instance") != null) {
			RpcHandler.close(context());
		}
		Thread rpcThread = (Thread) get(RpcHandler.class, "rpcThread");
		if (rpcThread != null) {
			rpcThread.join(5000);
		}
		set(RpcHandler.class, "instance", null);
		set(RpcHandler.class, "rpcThread", null);
		Class<?> rpcThreadClass = Class.forName("com.elmerio.codi.RpcHandler$RpcThread");
		Object calls = get(rpcThreadClass, "calls");
		if (calls != null) {
			calls.getClass().getMethod("clearAllCalls").invoke(calls);
		}
		set(rpcThreadClass, "combinedCallSize", 0);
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
