/*
 * Drives NetworkRestart under Robolectric's main looper, checking its startup, the phone-info
 * list, the timed network refresh, the launch-count prompts, the sliding menu and back handling.
 * Each test builds the activity through one shared controller, fakes telephony through the
 * TelephonyManager shadow, and advances time with the looper so that delayed posts run on demand.
 * Refresh tests keep a fixed order: tap, let the ten-second wait pass unless the app is unlocked,
 * wait for the background cycle with awaitCycle, then feed signal readings through report.
 * Preferences use the app's own preferences file, which Robolectric starts empty for each test.
 */
package com.fensator.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class NetworkRestartTest {

	/**
	 * Posted and delayed work on this looper runs only when a test calls idle or idleFor, which
	 * lets tests step through the app's timeouts.
	 */
	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
	private final ActivityController<NetworkRestart> controller = Robolectric.buildActivity(NetworkRestart.class);
	/**
	 * Declared after controller because field initializers run in order. The shadow comes from the
	 * activity before it is created, so values set on it are in place before start() builds the
	 * screen.
	 */
	private final ShadowTelephonyManager phone = shadowOf(
			(TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE));
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences(NetworkRestart.prefName, Context.MODE_PRIVATE);

	@Before
	public void grantPhoneAndRunTasksInLine() {
		// The permission is granted before any activity starts, as an install would grant it,
		// because the info rows come from TelephonyManager reads.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// ListAppTask's background work runs in line; its onPostExecute still waits for the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private NetworkRestart start() {
		// setup() runs create, start, postCreate, resume and visible; idling afterwards delivers
		// the list task's result and any other startup posts.
		NetworkRestart activity = controller.setup().get();
		looper.idle();
		return activity;
	}

	/**
	 * Reads the adapter's items rather than the row views, so the check does not depend on layout;
	 * each item becomes "title = summary" so whole lists can be compared.
	 */
	private List<String> rows(NetworkRestart activity) {
		ListView list = (ListView) activity.findViewById(R.id.networkinfo_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			NetworkRestart.NetworkList row = (NetworkRestart.NetworkList) list.getItemAtPosition(i);
			rows.add(row.title + " = " + row.summary);
		}
		return rows;
	}

	@Test
	public void startShowsScreenLoadsAdAndCountsLaunch() {
		NetworkRestart activity = start();
		assertTrue(activity.findViewById(R.id.id_button_network).isShown());
		assertTrue(activity.findViewById(R.id.network_anim).isShown());
		assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// The sliding menu is expected to wrap the whole window, so its parent is the decor view.
		assertEquals(activity.getWindow().getDecorView(), NetworkRestart.menu.getParent());
		assertEquals("Ad", ((AdView) activity.findViewById(R.id.adView)).getText().toString());
		assertEquals(2, prefs.getLong(NetworkRestart.NUM_USED, 0));
	}

	@Test
	public void unlockedStartHidesAd() {
		prefs.edit().putBoolean(NetworkRestart.FULL_FEATURES_UNLOCKED, true).commit();
		assertEquals(View.GONE, start().findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void infoListShowsPhoneFactsAndIsRebuiltOnTap() {
		phone.setLine1Number("5550100");
		phone.setNetworkOperatorName("NetOp");
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		phone.setNetworkCountryIso("us");
		phone.setDeviceId("42");
		phone.setSimState(TelephonyManager.SIM_STATE_READY);
		phone.setSimOperatorName("SimOp");
		phone.setSimCountryIso("zz");
		phone.setSimSerialNumber("8901");
		NetworkRestart activity = start();
		// The network country is expected as a display name, while the SIM country stays as the
		// raw code.
		assertEquals(List.of("Phone number = 5550100", "Operator = NetOp", "Phone type = GSM",
				"Network country = United States", "Device ID = 42", "SIM state = Ready",
				"SIM operator = SimOp", "SIM country = zz", "SIM serial = 8901"), rows(activity));

		// With the SIM absent, the tap must rebuild the list: the SIM operator row is expected to
		// disappear while the other SIM rows remain.
		phone.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		tap(activity);
		assertEquals(List.of("Phone number = 5550100", "Operator = NetOp", "Phone type = GSM",
				"Network country = United States", "Device ID = 42", "SIM state = Absent",
				"SIM country = zz", "SIM serial = 8901"), rows(activity));
	}

	/**
	 * The parameter order of the SignalStrength constructor that report calls by reflection;
	 * report fills the slots by position.
	 */
	private static final Class<?>[] CELLS = { CellSignalStrengthCdma.class, CellSignalStrengthGsm.class,
			CellSignalStrengthWcdma.class, CellSignalStrengthTdscdma.class, CellSignalStrengthLte.class,
			CellSignalStrengthNr.class };

	/** Reports a signal with this one cell to the app's PhoneStateListener. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void report(CellSignalStrength cell) {
		ClassParameter<?>[] parts = new ClassParameter<?>[CELLS.length];
		// Each slot gets the given cell if it is of that kind, and otherwise a cell of that kind
		// built with no arguments. The cast to a raw Class lets ClassParameter take a cell typed
		// only as CellSignalStrength.
		for (int i = 0; i < CELLS.length; i++)
			parts[i] = ClassParameter.from((Class) CELLS[i],
					CELLS[i].isInstance(cell) ? cell : ReflectionHelpers.callConstructor(CELLS[i]));
		// Setting the shadow's signal strength calls the registered listeners; idling then runs
		// whatever the app posts from its callback.
		phone.setSignalStrength(ReflectionHelpers.callConstructor(SignalStrength.class, parts));
		looper.idle();
	}

	/**
	 * Builds a GSM cell from an RSSI in dBm, with bit error rate and timing advance both 0. For
	 * example, -89 dBm is expected to read as 12 asu: (-89 + 113) / 2 = 12.
	 */
	private static CellSignalStrength gsm(int rssi) {
		return ReflectionHelpers.callConstructor(CellSignalStrengthGsm.class, ClassParameter.from(int.class, rssi),
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
	}

	private static CellSignalStrength cdma(int dbm, int ecio) {
		// Integer.MAX_VALUE marks each EVDO field as unavailable, so only the CDMA dBm and Ec/Io
		// values take part.
		ClassParameter<Integer> none = ClassParameter.from(int.class, Integer.MAX_VALUE);
		return ReflectionHelpers.callConstructor(CellSignalStrengthCdma.class, ClassParameter.from(int.class, dbm),
				ClassParameter.from(int.class, ecio), none, none, none);
	}

	private static String latestDialogMessage() {
		// Throws if no alert dialog has been shown yet; tests that expect none check
		// getLatestAlertDialog for null instead.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void tap(NetworkRestart activity) {
		// Idling after the click runs the work that the click posted.
		activity.findViewById(R.id.id_button_network).performClick();
		looper.idle();
	}

	/** Waits until the refresh's cycle, off the UI thread, has armed the listener and posted the 60 s limit. */
	private void awaitCycle() throws InterruptedException {
		// The cycle runs on another thread and posts its 60 s limit from there. The loop polls
		// until the looper's latest scheduled task is at least 50 s past now, which the 60 s post
		// satisfies. It gives up silently after 400 tries of 50 ms (20 s), leaving a later
		// assertion to report the failure.
		long limit = SystemClock.uptimeMillis() + 50000;
		for (int i = 0; i < 400 && looper.getLastScheduledTaskTime().toMillis() < limit; i++)
			Thread.sleep(50);
	}

	@Test
	public void refreshCyclesNetworkAfterTenSecondsThenReportsSignal() throws InterruptedException {
		NetworkRestart activity = start();
		tap(activity);
		assertTrue(activity.frameAnimation.isRunning());
		// At 9.9 s the cycle has not yet run, so a good reading must not yet produce a dialog.
		looper.idleFor(Duration.ofMillis(9900));
		report(gsm(-89));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		long started = System.nanoTime();
		looper.idleFor(Duration.ofMillis(100));
		// The cycle's sleeps (several seconds) must not hold the UI thread.
		assertTrue(System.nanoTime() - started < 2000000000L);
		awaitCycle();
		report(gsm(-89));
		assertEquals("Network restarted. Signal strength: 12 asu.", latestDialogMessage());
		// A second good reading is expected to add no dialog, so only the first success is
		// reported.
		report(gsm(-89));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// Four more seconds are expected to leave the signal9 drawable as the animation view's
		// background for this reading.
		looper.idleFor(Duration.ofSeconds(4));
		assertEquals(R.drawable.signal9, shadowOf(activity.animView.getBackground()).getCreatedFromResId());
	}

	@Test
	public void weakOrUnknownGsmSignalEndsInFailureAtSixtySeconds() throws InterruptedException {
		NetworkRestart activity = start();
		tap(activity);
		looper.idleFor(Duration.ofSeconds(10));
		awaitCycle();
		// Both -105 dBm (4 asu) and an unavailable reading (Integer.MAX_VALUE) are expected to
		// count as failures, so only the 60 s limit produces the dialog.
		report(gsm(-105));
		report(gsm(Integer.MAX_VALUE));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		looper.idleFor(Duration.ofSeconds(60));
		assertEquals(activity.getString(R.string.net_unsuc), latestDialogMessage());
	}

	@Test
	public void cdmaSignalSucceedsOnEitherBound() throws InterruptedException {
		NetworkRestart activity = start();
		tap(activity);
		looper.idleFor(Duration.ofSeconds(10));
		awaitCycle();
		// Either bound alone is expected to be enough: dBm at least -95, or Ec/Io at least -130.
		// So -96 with -131 fails, while -95 with -131 and -120 with -130 both succeed.
		report(cdma(-96, -131));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		report(cdma(-95, -131));
		assertEquals("Network restarted. Signal strength: -95 dB.", latestDialogMessage());
		tap(activity);
		looper.idleFor(Duration.ofSeconds(10));
		awaitCycle();
		report(cdma(-120, -130));
		assertEquals("Network restarted. Signal strength: -120 dB.", latestDialogMessage());
	}

	@Test
	public void unlockedRefreshCyclesAtOnce() throws InterruptedException {
		prefs.edit().putBoolean(NetworkRestart.FULL_FEATURES_UNLOCKED, true).commit();
		NetworkRestart activity = start();
		// No ten-second idle here: unlocked, the cycle is expected to start right after the tap.
		tap(activity);
		awaitCycle();
		report(gsm(-89));
		assertEquals("Network restarted. Signal strength: 12 asu.", latestDialogMessage());
	}

	@Test
	public void refreshAfterLeavingAndComingBackStillReportsSignal() throws InterruptedException {
		NetworkRestart activity = start();
		// The refresh must still reach the signal listener after the activity has been paused,
		// stopped and resumed.
		controller.pause().stop().restart().resume();
		tap(activity);
		looper.idleFor(Duration.ofSeconds(10));
		awaitCycle();
		report(gsm(-89));
		assertEquals("Network restarted. Signal strength: 12 asu.", latestDialogMessage());
	}

	@Test
	public void airplaneCycleBroadcastsStateAsBoolean() throws InterruptedException {
		// Airplane mode starts off, so the cycle is expected to broadcast "on" (true) and then
		// "off" (false), in that order.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0);
		tap(start());
		looper.idleFor(Duration.ofSeconds(10));
		awaitCycle();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, sent.get(0).getAction());
		// Each default is the opposite of the expected value, so a missing extra fails the check.
		assertTrue(sent.get(0).getBooleanExtra("state", false));
		assertFalse(sent.get(1).getBooleanExtra("state", true));
	}

	/** A new launch whose stored count makes it see the given count. */
	private NetworkRestart launch(long count) {
		// Builds a fresh controller each time, so activities from earlier calls in the same test
		// stay alive and their dialogs stay in ShadowDialog's lists.
		prefs.edit().putLong(NetworkRestart.NUM_USED, count - 1).commit();
		NetworkRestart activity = Robolectric.buildActivity(NetworkRestart.class).setup().get();
		looper.idle();
		return activity;
	}

	@Test
	public void rateDialogAtTenStoresRatedAndOpensStorePage() {
		NetworkRestart activity = launch(10);
		ShadowDialog.getLatestDialog().findViewById(R.id.id_custom_dialog_try).performClick();
		assertTrue(prefs.getBoolean(NetworkRestart.HAS_RATED, false));
		assertEquals("market://details?id=com.fensator.network",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void launchCountPromptRules() {
		launch(10);
		// Cancelling with the checkbox unticked is expected to leave HAS_RATED unset.
		ShadowDialog.getLatestDialog().findViewById(R.id.id_custom_dialog_cancel).performClick();
		assertFalse(prefs.getBoolean(NetworkRestart.HAS_RATED, false));
		launch(10);
		Dialog rate = ShadowDialog.getLatestDialog();
		rate.findViewById(R.id.id_custom_dialog_checkbox_linear).performClick();
		assertEquals(R.drawable.checkbox_selector_on, shadowOf(
				rate.findViewById(R.id.id_custom_dialog_checkbox_image).getBackground()).getCreatedFromResId());
		rate.findViewById(R.id.id_custom_dialog_cancel).performClick();
		assertTrue(prefs.getBoolean(NetworkRestart.HAS_RATED, false));
		// After rating, another launch at 10 is expected to show no new dialog, so the total stays
		// at the two rate dialogs already shown.
		launch(10);
		assertEquals(2, ShadowDialog.getShownDialogs().size());

		// At a count of 13 the prompt is expected to be the pro offer, and its positive button
		// opens PremiumFeatures. At 7 the prompt is a "Super Upgrade" offer for another package's
		// store page.
		NetworkRestart activity = launch(13);
		AlertDialog pro = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.menu_pro), shadowOf(pro).getTitle());
		pro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		looper.idle();
		assertEquals(PremiumFeatures.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity = launch(7);
		AlertDialog opt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Super Upgrade", shadowOf(opt).getTitle());
		opt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		looper.idle();
		assertEquals("market://details?id=com.fensator.opt",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	private boolean menuShown(NetworkRestart activity) {
		// Waits past the menu's 250 ms slide, so that the end action hiding the menu layer has
		// already run when visibility is read.
		looper.idleFor(Duration.ofMillis(300));
		return activity.findViewById(R.id.menu_frame).isShown();
	}

	@Test
	public void slidingMenuTogglesOnHomeAndReachesItsEntries() {
		NetworkRestart activity = start();
		assertFalse(menuShown(activity));
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(menuShown(activity));
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertFalse(menuShown(activity));

		SampleListFragment menu = (SampleListFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.menu_frame);
		shadowOf(menu.getListView()).performItemClick(0);
		assertEquals(activity.getString(R.string.menu_pro),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		shadowOf(menu.getListView()).performItemClick(1);
		assertEquals("market://details?id=com.fensator.network",
				shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(menu.getListView()).performItemClick(2);
		assertEquals("Offer wall", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	private void pressBack(NetworkRestart activity) {
		// Sends a key down and then a key up, as a real press does; the platform delivers back
		// handling on the key up that follows a tracked key down.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backTogglesMenuFirstAndFinishesOnSecondPressWithinThreeSeconds() {
		NetworkRestart activity = start();
		pressBack(activity);
		assertEquals(activity.getString(R.string.exit_toast), ShadowToast.getTextOfLatestToast());
		assertTrue(menuShown(activity));
		assertFalse(activity.isFinishing());
		// With three seconds gone, the next press counts as a new first press: it toasts again and
		// closes the menu instead of finishing.
		looper.idleFor(Duration.ofSeconds(3));
		pressBack(activity);
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(menuShown(activity));
		assertFalse(activity.isFinishing());
		// This press comes within three seconds of the previous one, so the activity finishes.
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}
}
