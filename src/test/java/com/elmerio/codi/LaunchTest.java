package com.elmerio.codi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the launcher does, with no account yet.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@After
	public void tearDown() throws Exception {
		AppTestSupport.resetApp();
	}

	@Test
	public void launcherOpensWalletThenSplashAndRegistration() throws Exception {
		Intent launch = AppTestSupport.context().getPackageManager()
				.getLaunchIntentForPackage(AppTestSupport.context().getPackageName());
		assertNotNull(launch);
		ActivityController<Wallet> wallet = Robolectric.buildActivity(Wallet.class, launch).setup();

		// Robolectric hands back the latest start first: the registration opened on resume, then
		// the splash opened on create.
		Intent registerIntent = shadowOf(wallet.get()).getNextStartedActivity();
		assertEquals(Register3.class.getName(), registerIntent.getComponent().getClassName());
		Intent splashIntent = shadowOf(wallet.get()).getNextStartedActivity();
		assertEquals(splash.class.getName(), splashIntent.getComponent().getClassName());

		splash splashScreen = Robolectric.buildActivity(splash.class, splashIntent).setup().get();
		assertNotNull(splashScreen.findViewById(android.R.id.content));

		Register3 register = Robolectric.buildActivity(Register3.class, registerIntent).setup().get();
		assertNotNull(register.findViewById(R.id.yob_field));
		// Registration opens with the privacy statement to agree to.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull((Button) ShadowDialog.getLatestDialog().findViewById(R.id.dialogButton2));
	}
}
