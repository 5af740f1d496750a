package com.elmerio.codi;

import static com.elmerio.codi.AppTestSupport.context;
import static com.elmerio.codi.AppTestSupport.text;
import static com.elmerio.codi.AppTestSupport.prefs;
import static com.elmerio.codi.AppTestSupport.signUp;
import static com.elmerio.codi.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import offerserver.OfferServer;

/**
 * The jobs that talk to the offer server: registration, sign-in and the registration update.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	private OfferServer server;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
	}

	@After
	public void tearDown() throws Exception {
		AppTestSupport.resetApp(server);
	}

	@Test
	public void register3SignsUpAndStoresTokenAndCategories() throws Exception {
		signUp();
		String token = prefs().getString("session_token", "");
		assertNotNull(server.accountWithToken(token));
		assertTrue(SettingsCategories.validateSavedCategories(context()));

		// Once registered, the screen closes as it starts, without asking for the terms.
		int dialogs = ShadowDialog.getShownDialogs().size();
		assertTrue(Robolectric.buildActivity(Register3.class).setup().get().isFinishing());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void register3DeclineShowsToastAndStays() throws Exception {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		Wallet wallet = Robolectric.buildActivity(Wallet.class, launch).setup().get();
		ActivityController<Register3> controller = Robolectric.buildActivity(Register3.class,
				shadowOf(wallet).getNextStartedActivity()).setup();
		Register3 registration = controller.get();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButton3).performClick();
		assertEquals("You must agree to the terms of use", ShadowToast.getTextOfLatestToast());
		assertFalse(registration.isFinishing());
		assertEquals("", prefs().getString("session_token", ""));

		// The register button asks again, once however often it is pressed; pausing closes it.
		registration.findViewById(R.id.finishRegistrationButton).performClick();
		registration.findViewById(R.id.finishRegistrationButton).performClick();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		controller.pause();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void register3WithASavedTokenWaitsForTheCategories() throws Exception {
		// A new process (no signup sent in it) finds the token saved but no categories yet.
		AppTestSupport.set(Register3.class, "registeredTime", null);
		prefs().edit().putString("session_token", server.signup("alice", "", null, null, null, null, "0")).commit();
		final Register3 registration;
		// While the test holds the server, it answers nothing, so the categories come late.
		synchronized (server) {
			Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
			Robolectric.buildActivity(Wallet.class, launch).setup();
			registration = Robolectric.buildActivity(Register3.class).setup().get();
			ShadowDialog.getLatestDialog().findViewById(R.id.dialogButton2).performClick();
			AppTestSupport.settle(1000);
			assertFalse(ShadowToast.showedToast(text(R.string.register2_ConnectionProblemMessage)));
		}
		waitFor("registration to finish", () -> registration.isFinishing());
	}

	@Test
	public void register1ChecksItsFieldsThenOpensRegister2OrLogin() throws Exception {
		Register1 screen = Robolectric.buildActivity(Register1.class).setup().get();
		EditText name = screen.findViewById(R.id.name_field);
		EditText pass = screen.findViewById(R.id.password_field);
		EditText pass2 = screen.findViewById(R.id.password2_field);

		screen.findViewById(R.id.nextButton).performClick();
		assertEquals(text(R.string.register1_invalid_username_msg), ShadowToast.getTextOfLatestToast());
		name.setText("alice");
		screen.findViewById(R.id.nextButton).performClick();
		assertEquals(text(R.string.register1_blank_password_msg), ShadowToast.getTextOfLatestToast());
		pass.setText("secret");
		pass2.setText("other");
		screen.findViewById(R.id.nextButton).performClick();
		assertEquals(text(R.string.register1_password_mismatch_msg), ShadowToast.getTextOfLatestToast());
		pass2.setText("secret");
		screen.findViewById(R.id.nextButton).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(Register2.class.getName(), next.getComponent().getClassName());
		assertEquals("alice", next.getStringExtra("nameString"));

		Register1 again = Robolectric.buildActivity(Register1.class).setup().get();
		again.findViewById(R.id.loginLink).performClick();
		assertEquals(Login.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void register2RejectsNoCountryAndSignsUpWithTheChosenCity() throws Exception {
		// The app's process has its wallet, and so its database, before any registration screen.
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		Robolectric.buildActivity(Wallet.class, launch).setup();
		Intent fromRegister1 = new Intent(context(), Register2.class).putExtra("nameString", "alice")
				.putExtra("passString", "secret");
		final Register2 screen = Robolectric.buildActivity(Register2.class, fromRegister1).setup().get();
		screen.findViewById(R.id.finishRegistrationButton).performClick();
		assertEquals(text(R.string.register2_invalid_country_msg), ShadowToast.getTextOfLatestToast());

		((Spinner) screen.findViewById(R.id.country_spinner)).setSelection(4);
		AppTestSupport.settle(100);
		((Spinner) screen.findViewById(R.id.city_spinner)).setSelection(2);
		AppTestSupport.settle(100);
		screen.findViewById(R.id.finishRegistrationButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButton2).performClick();
		waitFor("registration to finish", () -> screen.isFinishing());
		OfferServer.Account account = server.accountWithToken(prefs().getString("session_token", ""));
		assertEquals(context().getResources().getStringArray(R.array.israel_cities)[2], account.zipcode);
	}

	@Test
	public void loginSignsInAnAccountAndRefusesAnUnknownName() throws Exception {
		String token = server.signup("alice", "", null, null, null, null, "0");
		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.name_field)).setText("nobody");
		((EditText) login.findViewById(R.id.password_field)).setText("pw");
		login.findViewById(R.id.signInButton).performClick();
		waitFor("the sign-in answer",
				() -> text(R.string.login_invalidLogin).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());

		((EditText) login.findViewById(R.id.name_field)).setText("alice");
		login.findViewById(R.id.signInButton).performClick();
		waitFor("sign-in to finish", () -> login.isFinishing());
		assertEquals(token, prefs().getString("session_token", ""));
	}

	@Test
	public void updateRegistrationFillsTheFormChecksTheYearAndSendsTheUpdate() throws Exception {
		signUp();
		prefs().edit().putInt("birth_year", 1980).putString("gender", "FEMALE")
				.putString("country", "Canada").putString("zipcode", "54321").commit();
		final UpdateRegistration screen = Robolectric.buildActivity(UpdateRegistration.class).setup().get();
		EditText year = screen.findViewById(R.id.yob_field);
		EditText zip = screen.findViewById(R.id.zipcode_field);
		assertEquals("1980", year.getText().toString());
		assertEquals(2, ((Spinner) screen.findViewById(R.id.spinner_sex)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) screen.findViewById(R.id.country_spinner)).getSelectedItemPosition());
		assertEquals("54321", zip.getText().toString());

		year.setText("1800");
		screen.findViewById(R.id.finishRegistrationButton).performClick();
		assertEquals(text(R.string.register2_invalid_birthyear_msg), ShadowToast.getTextOfLatestToast());
		year.setText("198");
		screen.findViewById(R.id.finishRegistrationButton).performClick();
		assertTrue(ShadowToast.showedToast(text(R.string.register2_invalid_year_msg)));

		year.setText("1985");
		zip.setText("90210");
		screen.findViewById(R.id.finishRegistrationButton).performClick();
		final OfferServer.Account account = server.accountWithToken(prefs().getString("session_token", ""));
		waitFor("the update to reach the server", () -> "90210".equals(account.zipcode));
		// The stand-in writes the account's fields under its lock, the zipcode first.
		synchronized (server) {
			assertEquals(1985, account.birthYear);
		}
	}
}
