package com.fensator.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class NetworkRestartTest {

	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
	private final ActivityController<NetworkRestart> controller = Robolectric.buildActivity(NetworkRestart.class);
	private final ShadowTelephonyManager phone = shadowOf(
			(TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE));
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences(NetworkRestart.prefName, Context.MODE_PRIVATE);

	@Before
	public void grantPhoneAndRunTasksInLine() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// ListAppTask's background work runs in line; its onPostExecute still waits for the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private NetworkRestart start() {
		NetworkRestart activity = controller.setup().get();
		looper.idle();
		return activity;
	}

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
		assertEquals(List.of("Phone number = 5550100", "Operator = NetOp", "Phone type = GSM",
				"Network country = United States", "Device ID = 42", "SIM state = Ready",
				"SIM operator = SimOp", "SIM country = zz", "SIM serial = 8901"), rows(activity));

		phone.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		activity.findViewById(R.id.id_button_network).performClick();
		looper.idle();
		assertEquals(List.of("Phone number = 5550100", "Operator = NetOp", "Phone type = GSM",
				"Network country = United States", "Device ID = 42", "SIM state = Absent",
				"SIM country = zz", "SIM serial = 8901"), rows(activity));
	}
}
