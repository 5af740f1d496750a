/*
 * Robolectric tests that drive the Wallet activity, its navigation bar into Settings and Help, and
 * the splash activity against a local OfferServer. Each test gets a server from setUp, builds a
 * signed-up wallet through AppTestSupport, resumes it, and reads the expandable list's group
 * headers and child rows through the shared helpers. Work the activity finishes later is awaited
 * by polling with waitFor rather than asserted at once. Server-side effects are checked on the
 * account found through the session token kept in the app's preferences.
 */
package com.elmerio.codi;

import static com.elmerio.codi.AppTestSupport.childTitle;
import static com.elmerio.codi.AppTestSupport.context;
import static com.elmerio.codi.AppTestSupport.text;
import static com.elmerio.codi.AppTestSupport.groupText;
import static com.elmerio.codi.AppTestSupport.prefs;
import static com.elmerio.codi.AppTestSupport.resume;
import static com.elmerio.codi.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.location.LocationManager;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import offerserver.OfferServer;

/**
 * The wallet screen, its navigation bar, the help screen and the splash screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
	/**
	 * Started anew before every test; tests read its accounts, and one stops it to simulate a lost
	 * connection.
	 */
	private OfferServer server;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
	}

	@After
	public void tearDown() throws Exception {
		// Runs after every test, failing ones included, so the next test does not inherit this
		// one's server or app state.
		AppTestSupport.resetApp(server);
	}

	@Test
	public void emptyWalletShowsItsNotice() throws Exception {
		Wallet wallet = resume(AppTestSupport.signUp());
		// With no offers heard, group 0 holds the empty-wallet notice instead of a day header.
		assertEquals(text(R.string.wallet_emptyWalletNotice), groupText(wallet, 0));
	}

	@Test
	public void walletGroupsOffersByHeardDayAndByCategory() throws Exception {
		Wallet wallet = resume(AppTestSupport.walletWithOffers(server));
		ExpandableListView list = wallet.findViewById(R.id.walletList);
		// Two heard days with 2 and 1 offers; the newer day comes first and the count follows in
		// parentheses.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertEquals("2026-03-10 (2)", groupText(wallet, 0));
		assertEquals("2026-02-05 (1)", groupText(wallet, 1));
		// A recycled hidden row still becomes the day's header.
		LinearLayout hidden = new LinearLayout(wallet);
		hidden.setVisibility(View.GONE);
		// The GONE row is passed as the convertView, so this covers the adapter reusing a row, not
		// only inflating a new one.
		View header = list.getExpandableListAdapter().getGroupView(0, true, hidden, list);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals("2026-03-10 (2)", ((TextView) header.findViewById(R.id.headerTitle)).getText().toString());
		// Newest first within the day.
		assertEquals("Style Co", childTitle(wallet, 0, 0).getText().toString());

		wallet.findViewById(R.id.SortByCategoryButton).performClick();
		// The regrouping is awaited rather than asserted straight after the click. The counts
		// 2+1+1 sum to 4 while the date view holds 3 offers, so an offer can count under more than
		// one category.
		waitFor("the category list", () -> list.getExpandableListAdapter().getGroupCount() == 3);
		assertEquals("Food (2)", groupText(wallet, 0));
		assertEquals("Fashion (1)", groupText(wallet, 1));
		assertEquals("Electronics (1)", groupText(wallet, 2));
		// The active sort's button is disabled while that sort is shown.
		assertFalse(wallet.findViewById(R.id.SortByCategoryButton).isEnabled());

		wallet.findViewById(R.id.SortByDateButton).performClick();
		waitFor("the date list", () -> list.getExpandableListAdapter().getGroupCount() == 2);
		assertEquals("2026-03-10 (2)", groupText(wallet, 0));
	}

	@Test
	public void searchListsMatchingOffersOrSaysThereAreNone() throws Exception {
		ActivityController<Wallet> controller = AppTestSupport.walletWithOffers(server);
		Wallet wallet = resume(controller);
		ExpandableListView list = wallet.findViewById(R.id.walletList);

		// The search reaches the running wallet as a new intent on the same controller, and the
		// results are expected only after the following resume.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "pizza"));
		resume(controller);
		waitFor("the search results", () -> groupText(wallet, 0).startsWith(text(R.string.wallet_ResultsDialog)));
		// The results header is the label, a space and the query in single quotes, e.g. label + "
		// 'pizza'".
		assertEquals(text(R.string.wallet_ResultsDialog) + " 'pizza'", groupText(wallet, 0));
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("Pizza Roma", childTitle(wallet, 0, 0).getText().toString());

		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bicycle"));
		resume(controller);
		// With no match, group 0 shows the no-results text instead of a results header.
		waitFor("the empty search", () -> groupText(wallet, 0).equals(text(R.string.wallet_NoResults)));
	}

	/** A context-menu choice on a wallet row, as a long press on it gives. */
	private static RoboMenuItem menuItem(int id, final ExpandableListView list, int group, int child) {
		// The packed position encodes the (group, child) pair. getMenuInfo is overridden so
		// onContextItemSelected can read which row was long-pressed, as after a real press.
		final ContextMenu.ContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(list,
				ExpandableListView.getPackedPositionForChild(group, child), 0);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	@Test
	public void tappingOrOpeningAnOfferShowsItAndDeleteRemovesIt() throws Exception {
		Wallet wallet = resume(AppTestSupport.walletWithOffers(server));
		ExpandableListView list = wallet.findViewById(R.id.walletList);

		// Flat position 0 is group 0's header, so position 1 is that group's first child, offer
		// 12.
		list.performItemClick(null, 1, 0);
		Intent shown = shadowOf(wallet).getNextStartedActivity();
		assertEquals(OffersDisplay.class.getName(), shown.getComponent().getClassName());
		assertEquals("codi-offer--00000012", shown.getStringExtra("offer_id"));

		// Menu item 1 opens the chosen row; row (1, 0) is the older day's offer, 13.
		wallet.onContextItemSelected(menuItem(1, list, 1, 0));
		assertEquals("codi-offer--00000013", shadowOf(wallet).getNextStartedActivity().getStringExtra("offer_id"));

		// The account is fetched before the delete so its wallet map can be polled for the
		// removal.
		final OfferServer.Account account = server.accountWithToken(prefs().getString("session_token", ""));
		wallet.onContextItemSelected(menuItem(0, list, 0, 0));
		// Menu item 0 deletes row (0, 0); the newer day's count drops from 2 to 1.
		waitFor("the list without it", () -> "2026-03-10 (1)".equals(groupText(wallet, 0)));
		waitFor("the server to delete it", () -> !account.wallet.containsKey("codi-offer--00000012"));
	}

	/**
	 * The update-info question: the last dialog with its buttons (the registration's privacy
	 * statement came before it, the wallet's loading dialog after it).
	 */
	private static Dialog question() {
		Dialog found = null;
		// The loop keeps the last dialog that has a third button, not the first; it returns null
		// when none was shown.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.findViewById(R.id.dialogButton3) != null) {
				found = d;
			}
		}
		return found;
	}

	@Test
	public void firstResumeWithAnAccountAsksOnceForDetailsAndShowsCacheState() throws Exception {
		ActivityController<Wallet> controller = AppTestSupport.walletWithOffers(server);
		Wallet wallet = resume(controller);
		Dialog question = question();
		assertTrue(question.isShowing());
		// The second button accepts, opens UpdateRegistration and closes the question.
		question.findViewById(R.id.dialogButton2).performClick();
		assertEquals(UpdateRegistration.class.getName(),
				shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
		assertFalse(question.isShowing());
		ImageView cache = wallet.findViewById(R.id.cacheStatus);
		// Right after a sync with the server up, the cache indicator is green.
		assertEquals(R.drawable.green_button, shadowOf(cache.getDrawable()).getCreatedFromResId());

		// The next resume asks no more; with the server gone and the last sync three hours old,
		// the cache shows yellow.
		server.stop();
		// 3 × 60 × 60 × 1000 = 10,800,000 ms, three hours before now; both sync timestamps are set
		// so neither counts as fresh.
		long old = System.currentTimeMillis() - 3 * 60 * 60 * 1000;
		prefs().edit().putLong("lastSync", old).putLong("lastGetPrecache", old).commit();
		resume(controller);
		// Identity, not equality: no new question dialog was shown, so the earlier one is still
		// the last.
		assertTrue(question() == question);
		assertEquals(R.drawable.yellow_button, shadowOf(cache.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void locationCheckingKeepsOneListenerWhileTheWalletShows() throws Exception {
		// Set before signUp builds the wallet, so the setting is in place when it first resumes.
		prefs().edit().putBoolean("allow_location_checking", true).commit();
		ActivityController<Wallet> controller = AppTestSupport.signUp();
		LocationManager locations = (LocationManager) context().getSystemService(android.content.Context.LOCATION_SERVICE);
		resume(controller);
		// Exactly one network-provider request while resumed; pausing must remove it, leaving 0.
		assertEquals(1, shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
		controller.pause();
		assertEquals(0, shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
	}

	@Test
	public void updateQuestionCancelCloses() throws Exception {
		Wallet wallet = resume(AppTestSupport.signUp());
		Dialog question = question();
		// Each call removes one started intent from the queue; the empty loop drains them so the
		// later null check sees only what the cancel starts.
		while (shadowOf(wallet).getNextStartedActivity() != null) {
			// the splash screen, started on create
		}
		// The third button cancels, closing the question without starting any activity.
		question.findViewById(R.id.dialogButton3).performClick();
		assertFalse(question.isShowing());
		assertNull(shadowOf(wallet).getNextStartedActivity());
	}

	@Test
	public void navigationBarOpensTheOtherScreensAndDisablesTheCurrentOne() throws Exception {
		Wallet wallet = resume(AppTestSupport.signUp());
		// Each screen disables the navigation button for itself.
		assertFalse(wallet.findViewById(R.id.navigation_wallet).isEnabled());
		wallet.findViewById(R.id.navigation_settings).performClick();
		Intent settingsIntent = shadowOf(wallet).getNextStartedActivity();
		assertEquals(Settings.class.getName(), settingsIntent.getComponent().getClassName());

		// Settings is built from the captured intent, so it receives whatever that intent carries.
		Settings settings = Robolectric.buildActivity(Settings.class, settingsIntent).setup().get();
		assertFalse(settings.findViewById(R.id.navigation_settings).isEnabled());
		settings.findViewById(R.id.navigation_info).performClick();
		Intent helpIntent = shadowOf(settings).getNextStartedActivity();
		assertEquals(Help.class.getName(), helpIntent.getComponent().getClassName());
		// Moving on to Help also finishes Settings.
		assertTrue(settings.isFinishing());

		Help help = Robolectric.buildActivity(Help.class, helpIntent).setup().get();
		assertEquals(text(R.string.help_description),
				((android.widget.TextView) help.findViewById(R.id.helpDesc)).getText().toString());
		assertFalse(help.findViewById(R.id.navigation_info).isEnabled());
		help.findViewById(R.id.navigation_wallet).performClick();
		assertEquals(Wallet.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void splashClosesByItselfOrOnATouch() throws Exception {
		// Its wait is twenty sleeps of 100 ms, so it cannot close before two seconds have passed.
		long shown = System.nanoTime();
		final splash waiting = Robolectric.buildActivity(splash.class).setup().get();
		waitFor("the splash to time out", () -> waiting.isFinishing());
		// 2,000,000,000 ns is the two seconds of twenty 100 ms sleeps.
		assertTrue(System.nanoTime() - shown >= 2000000000L);

		// With a wait that never runs out, only the touch closes it.
		ActivityController<splash> controller = Robolectric.buildActivity(splash.class);
		final splash touched = controller.get();
		// Set after get() but before setup(), so the value is in place before the activity's
		// create and resume run.
		touched._splashTime = Integer.MAX_VALUE;
		controller.setup();
		// A single ACTION_DOWN at (10, 10) is the whole touch.
		touched.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		waitFor("the splash to close on touch", () -> touched.isFinishing());
	}
}
