/*
 * Shows telephony details in a list and, on a button press, switches airplane mode on and off and
 * cycles mobile data, then watches signal strength to report success or a timeout. A button click
 * calls Refresh, which starts a frame animation and schedules run_ref. run_ref starts realRef on a
 * worker thread, which toggles the radios, arms checkForRef and posts a 60-second timeout on the
 * main handler. AndroidPhoneStateListener reports success when signal crosses a threshold while
 * armed, and mReachedLimit reports failure if the timeout fires first; both disarm and call
 * StopAnimation. ListAppTask rebuilds the info list off the UI thread and then runs the prompt
 * logic driven by a usage counter in SharedPreferences.
 */
package com.fensator.network;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.appbrain.AppBrain;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NetworkRestart extends SherlockFragmentActivity {

	private TelephonyManager mTelManager;
	/**
	 * Asset path of the typeface applied to the reset button in onCreate.
	 */
	static final String TF_PATH_XOLONIUM = "fonts/xolonium.otf";
	PhoneStateListener mSignalListener;
	Button btn_reset;
	ImageView animView;
	AnimationDrawable frameAnimation;
	/**
	 * Static list the adapter is built on; ListAppTask refills this same instance so the adapter
	 * sees the new rows, and onCreate replaces it with a fresh list on each creation.
	 */
	private static List<NetworkList> data;
	private ListView infoListView;
	private NetworkListAdapter adapter;
	private SharedPreferences prefs;
	/**
	 * Name of the private preferences file holding the usage counter, the rated flag and the
	 * unlock flag below.
	 */
	public final static String prefName = "gamebooster_pref";
	/**
	 * Usage counter: onCreate adds one per creation (default 1, so the first launch stores 2), and
	 * each prompt shown by showpromos adds one more.
	 */
	public final static String NUM_USED = "gamebooster_numused";
	public final static String HAS_RATED = "gamebooster_rated";
	/**
	 * When true, ads are hidden, Refresh skips its 10-second wait and showpromos offers no
	 * upgrades.
	 */
	public final static String FULL_FEATURES_UNLOCKED = "full_package";
	/**
	 * The current activity, set in onCreate; nested classes and runnables use it for dialogs,
	 * resources, settings and broadcasts.
	 */
	static Context cont = null;
	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted to it, even
	 * from realRef's worker thread, run on the UI thread.
	 */
	Handler mHandler = new Handler();
	/**
	 * Holds the service object last fetched by reflection in setMobileDataEnabledGingerplus.
	 */
	Object iConnectivityManager = null;
	public static boolean needRefresh = false;
	/**
	 * Armed by realRef once the radios are toggled; while true the listener may report success.
	 * The success path or mReachedLimit clears it, whichever runs first. It is volatile because
	 * realRef writes it on a worker thread.
	 */
	volatile boolean checkForRef = false;
	/**
	 * Side menu built in onCreate; the home button and the first back press toggle it.
	 */
	public static SlidingMenu menu;
	Typeface font_xolonium = null;
	/**
	 * Posted by Refresh. Removing pending copies of itself means two presses within the 10-second
	 * wait start only one worker: the first run drops the second post.
	 */
	final Runnable run_ref = new Runnable() {
		public void run() {
			// realRef sleeps, so it runs on its own thread rather than the UI thread.
			new Thread(new Runnable() {
				public void run() {
					realRef();
				}
			}).start();
			mHandler.removeCallbacks(run_ref);
		}
	};
	boolean gotOp = false;
	/**
	 * Timeout posted by realRef 60000 ms after toggling. If the listener has not reported success
	 * by then, it shows the failure message.
	 */
	private Runnable mReachedLimit = new Runnable() {
		public void run() {

			try {
				AlertDialog.Builder alert = new AlertDialog.Builder(cont);
				alert.setTitle(cont.getResources().getString(R.string.cd_info))
						.setMessage(
								cont.getResources().getString(
										R.string.net_unsuc))
						.setPositiveButton(
								cont.getResources().getString(R.string.cd_ok),
								null).show();

				// Failure path: the result dialog is shown, the listener disarmed and the
				// animation stopped. Any exception, such as a bad cont, is swallowed.
				checkForRef = false;
				mHandler.removeCallbacks(mReachedLimit);
				StopAnimation();
			} catch (Exception e) {
			}
		}

	};
	/**
	 * Posted by StopAnimation with a 4000 ms delay; it stops the frame animation and leaves a
	 * still signal image in its place.
	 */
	Runnable mstop = new Runnable() {
		public void run() {
			frameAnimation.stop();
			animView.setBackgroundResource(R.drawable.signal9);
			mHandler.removeCallbacks(mstop);
		}
	};
	/**
	 * Checkbox state in the rate dialog: false means the box is ticked, and pressing later then
	 * records HAS_RATED. It starts true and keeps its value across dialogs for the life of the
	 * activity.
	 */
	boolean showRateAgain = true;

	/**
	 * Non-cancelable upgrade dialog. The positive button hands a package name to
	 * SampleListFragment.LaunchGP; the negative button only dismisses. showpromos calls it.
	 */
	public static void ShowOpt(final Context c) {

		new AlertDialog.Builder(c)
				.setIcon(R.drawable.ic_launcher)
				.setTitle("Super Upgrade")
				.setMessage(
						c.getResources().getString(R.string.pre_sum_opt))
				.setPositiveButton(
						c.getResources().getString(R.string.cd_upgrade),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								SampleListFragment.LaunchGP(c, "com.fensator.opt");
							}
						})
				.setNegativeButton(R.string.cd_later,null).setCancelable(false).show();
	}

	/**
	 * Delegates to the AppBrain SDK, which onCreate initialises through AppBrain.initApp.
	 */
	public static void ShowOfferWall(Context con) {
		AppBrain.getAds().showOfferWall(con);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppBrain.initApp(this);
		setContentView(R.layout.network_setter);
		// cont must be set before anything below runs: prefs, the adapter and ListAppTask all go
		// through it.
		cont = this;
		// A background drawable is set only below ICE_CREAM_SANDWICH.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			getSupportActionBar()
					.setBackgroundDrawable(
							getResources().getDrawable(
									R.drawable.actionbar_background_color_green));
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setLogo(
				getResources().getDrawable(R.drawable.main_logo));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The side menu slides the whole window and hosts a SampleListFragment in menu_frame.
		menu = new SlidingMenu(this);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setMenu(R.layout.menu_frame);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, new SampleListFragment()).commit();
		prefs = cont.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		// The listener is registered below and stays registered until onStop.
		mSignalListener = new AndroidPhoneStateListener();
		font_xolonium = Typeface.createFromAsset(getAssets(), TF_PATH_XOLONIUM);
		btn_reset = (Button) findViewById(R.id.id_button_network);
		btn_reset.setTypeface(font_xolonium);
		// Each press starts a refresh cycle and also reloads the info list, whose completion runs
		// showpromos again.
		btn_reset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Refresh();
				new ListAppTask().execute();
			}
		});
		animView = (ImageView) findViewById(R.id.network_anim);
		// The animation comes from the view background, so frameAnimation must be re-read each
		// time the background resource is reset.
		animView.setBackgroundResource(R.drawable.network_animation_list);
		frameAnimation = (AnimationDrawable) animView.getBackground();
		data = new ArrayList<NetworkList>();
		infoListView = (ListView) findViewById(R.id.networkinfo_list);
		mTelManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mTelManager.listen(mSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		adapter = new NetworkListAdapter(cont, data);
		infoListView.setAdapter(adapter);
		updateFullscreenStatus(true);
		// Counts this launch before ListAppTask runs, so showpromos sees the new value.
		prefs.edit()
				.putLong(NUM_USED, prefs.getLong(NUM_USED, 1) + 1).commit();
		new ListAppTask().execute();
		AdView adView = (AdView) findViewById(R.id.adView);
		// Ads load only while the unlock flag is false; otherwise the ad view is removed from
		// layout.
		if (!(prefs.getBoolean(FULL_FEATURES_UNLOCKED, false))) {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		} else
			adView.setVisibility(View.GONE);
	}

	/**
	 * Picks at most one prompt from the stored count, checked in order. Rate shows when count mod
	 * 15 is 10 and the app is not yet rated (10, 25, 40...). Otherwise, past 10 and still locked,
	 * the pro offer shows only when count mod 15 is 13 (13, 28...). Otherwise, still locked, the
	 * opt offer shows when count mod 9 is 7. Every locked count above 10 takes the second branch,
	 * so the opt offer can fire only at 7.
	 */
	private void showpromos() {
		long numUsed = prefs.getLong(NUM_USED, 1);
		if (numUsed % 15 == 10
				&& !prefs.getBoolean(HAS_RATED, false)) {
			// Bumping the count after a prompt stops the same count from prompting again when a
			// button press reruns showpromos.
			prefs.edit()
					.putLong(NUM_USED,
							prefs.getLong(NUM_USED, 1) + 1)
					.commit();
			ShowRate();
		} else if (numUsed > 10
				&& !prefs.getBoolean(FULL_FEATURES_UNLOCKED, false)) {
			if (numUsed % 15 == 13) {
				prefs.edit()
						.putLong(NUM_USED,
								prefs.getLong(NUM_USED, 1) + 1)
						.commit();
				ShowPro(cont);
			}
		} else if (numUsed % 9 == 7
				&& !prefs.getBoolean(FULL_FEATURES_UNLOCKED, false)) {
			prefs.edit()
					.putLong(NUM_USED,
							prefs.getLong(NUM_USED, 1) + 1)
					.commit();
			ShowOpt(cont);
		}
	}

	/**
	 * Non-cancelable offer dialog: upgrade starts PremiumFeatures, later only dismisses.
	 * showpromos calls it when the count mod 15 is 13.
	 */
	public static void ShowPro(final Context c) {
		new AlertDialog.Builder(c)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(
						c.getResources().getString(R.string.menu_pro))
				.setMessage(c.getResources().getString(R.string.pre_sum))
				.setPositiveButton(
						c.getResources().getString(R.string.cd_upgrade),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								c.startActivity(new Intent(c,
										PremiumFeatures.class));
							}
						})
				.setNegativeButton(R.string.cd_later,null).setCancelable(false).show();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// onStop stopped signal updates; they start again on the way back.
		mTelManager.listen(mSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	@Override
	public void onResume() {
		try {
			// Resetting the background gives a new drawable, so frameAnimation is re-read to point
			// at it. Any failure is ignored.
			animView.setBackgroundResource(R.drawable.network_animation_list);
			frameAnimation = (AnimationDrawable) animView.getBackground();
		} catch (Exception e) {
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// While stopped, no signal updates arrive, so an armed check cannot succeed; the
			// 60-second timeout stays posted and still reports failure.
			mTelManager.listen(mSignalListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {
		}

	}

	@Override
	public void onDestroy() {
		// Restores non-fullscreen window flags before teardown.
		updateFullscreenStatus(false);
		// A refresh still waiting for its delay is dropped with the activity.
		mHandler.removeCallbacks(run_ref);
		try {
			mTelManager.listen(mSignalListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Judges each signal update but acts only while checkForRef is armed. GSM passes at an asu of
	 * at least 5 other than 99: 12 passes, 3 or 99 do not. Otherwise the CDMA check passes when
	 * dBm is at least -95 or Ec/Io is at least -130, so -90 dBm passes whatever the Ec/Io.
	 */
	public class AndroidPhoneStateListener extends PhoneStateListener {

		/**
		 * Last GSM reading seen; CDMA updates leave it unchanged.
		 */
		public int signalStrengthValue;

		@SuppressLint("NewApi")
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {

			super.onSignalStrengthsChanged(signalStrength);
			if (signalStrength.isGsm()) {
				signalStrengthValue = signalStrength.getGsmSignalStrength();
				if (signalStrengthValue >= 5 && signalStrengthValue != 99
						&& checkForRef) {
					// StopAnimation also cancels the pending timeout, so the failure dialog does
					// not follow this one.
					StopAnimation();
					AlertDialog.Builder alert = new AlertDialog.Builder(cont);
					alert.setTitle(cont.getResources().getString(R.string.cd_info))
							.setMessage(
									cont.getResources().getString(R.string.net_suc)
											+ " "
											+ Integer.toString(signalStrength.getGsmSignalStrength()) + " asu.")
							.setPositiveButton(cont.getResources().getString(R.string.cd_ok), null).show();
					checkForRef = false;
				}
			} else {

				int cdmaDbm = signalStrength.getCdmaDbm();
				int cdmaEcio = signalStrength.getCdmaEcio();
				// The CDMA message shows only the dBm value, even when Ec/Io alone passed.
				if ((cdmaDbm >= -95 || cdmaEcio >= -130)
						&& checkForRef) {
					StopAnimation();
					AlertDialog.Builder alert = new AlertDialog.Builder(cont);
					alert.setTitle(cont.getResources().getString(R.string.cd_info))
							.setMessage(
									cont.getResources().getString(R.string.net_suc)
											+ " "
											+ Integer.toString(signalStrength.getCdmaDbm()) + " dB.")
							.setPositiveButton(cont.getResources().getString(R.string.cd_ok), null).show();
					checkForRef = false;

				}
			}

		}

	}

	/**
	 * The sleeps here, and the 2000 ms one in toggleData, block the thread that runs this:
	 * run_ref starts it on a thread of its own, so the UI thread stays free.
	 */
	void realRef() {
		// Airplane mode on, a 400 ms pause, airplane mode off, then a data cycle.
		toggleAero(1);
		try {
			Thread.sleep(400);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		toggleAero(0);
		toggleData();
		// Arming only after the toggles means readings taken during them are ignored; the
		// 60-second timeout counts from here.
		checkForRef = true;
		mHandler.postDelayed(mReachedLimit, 60000);
		try {
			Thread.sleep(400);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The animation starts at once. Locked installs wait 10000 ms before the radios are touched,
	 * unlocked ones post run_ref with no delay. Example: locked, pressed at 0 s, toggling starts
	 * near 10 s, and failure is reported about 60 s after the toggles end if no strong signal
	 * arrives.
	 */
	public void Refresh() {
		StartAnimation();
		if (!(prefs.getBoolean(FULL_FEATURES_UNLOCKED, false)))
			mHandler.postDelayed(run_ref, 10000);
		else
			mHandler.post(run_ref);
	}

	/**
	 * Maps a country code to the string resource named by its upper-case form, for example "de" to
	 * a resource named "DE". getIdentifier yields 0 when no such resource exists, and -1 stays if
	 * anything throws, such as on a null code. Callers treat any value not above 0 as not found.
	 */
	private int getStringResourceByName(String name) {
		int resId = -1;
		try {
			// Locale.US keeps the upper-casing the same on every device locale.
			String resourceName = name.toUpperCase(Locale.US);
			String packageName = cont.getPackageName();
			resId = cont.getResources().getIdentifier(resourceName, "string",
					packageName);
		} catch (Exception e) {
		}
		return resId;
	}

	/**
	 * Reads telephony details on a background thread into a new list of title and summary rows.
	 * onPostExecute swaps them into the shared list on the UI thread.
	 */
	public class ListAppTask extends AsyncTask<Void, Void, List<NetworkList>> {

		@Override
		protected List<NetworkList> doInBackground(Void... args) {
			// This local list shadows the static field, so the adapter's list is not touched off
			// the UI thread.
			List<NetworkList> data = new ArrayList<NetworkList>();
			data.add(new NetworkList(cont, R.string.net_phoneno, mTelManager
					.getLine1Number()));
			// The operator row is added only when a non-empty name is reported.
			if (!(mTelManager.getNetworkOperatorName() == null || "".equals(mTelManager
					.getNetworkOperatorName()))) {
				gotOp = true;
				data.add(new NetworkList(cont, R.string.net_operator,
						mTelManager.getNetworkOperatorName()));
			}
			int phoneType = mTelManager.getPhoneType();

			// PHONE_TYPE_NONE or any other value adds no phone-type row.
			switch (phoneType) {
			case (TelephonyManager.PHONE_TYPE_CDMA):
				data.add(new NetworkList(cont, R.string.net_phonetype, "CDMA"));
				break;
			case (TelephonyManager.PHONE_TYPE_GSM):
				data.add(new NetworkList(cont, R.string.net_phonetype, "GSM"));
				break;
			case (TelephonyManager.PHONE_TYPE_SIP):
				data.add(new NetworkList(cont, R.string.net_phonetype, "SIP"));
				break;
			}
			// Uses a localized country name when a matching resource exists, otherwise the raw ISO
			// code.
			int countryResId = getStringResourceByName(mTelManager
					.getNetworkCountryIso());
			if (countryResId > 0)
				data.add(new NetworkList(cont, R.string.net_netcountry, cont
						.getResources().getString(countryResId)));
			else
				data.add(new NetworkList(cont, R.string.net_netcountry,
						mTelManager.getNetworkCountryIso()));
			// The device ID row is added only when the call returns non-null.
			if (mTelManager.getDeviceId() != null)
				data.add(new NetworkList(cont, R.string.net_deviceid, mTelManager
						.getDeviceId()));
			int simstate = mTelManager.getSimState();

			// Each listed SIM state adds its label, the SIM country and the serial number; READY
			// also adds the SIM operator when non-empty. Any other state adds no SIM rows.
			switch (simstate) {
			case (TelephonyManager.SIM_STATE_ABSENT):
				data.add(new NetworkList(cont, R.string.net_simstate, "Absent"));
				countryResId = getStringResourceByName(mTelManager.getSimCountryIso());
				if (countryResId > 0)
					data.add(new NetworkList(cont, R.string.net_simcountry, cont
							.getResources().getString(countryResId)));
				else
					data.add(new NetworkList(cont, R.string.net_simcountry,
							mTelManager.getSimCountryIso()));
				data.add(new NetworkList(cont, R.string.net_simserial, mTelManager
						.getSimSerialNumber()));
				break;
			case (TelephonyManager.SIM_STATE_NETWORK_LOCKED):
				data.add(new NetworkList(cont, R.string.net_simstate, "N\\W locked"));
				countryResId = getStringResourceByName(mTelManager.getSimCountryIso());
				if (countryResId > 0)
					data.add(new NetworkList(cont, R.string.net_simcountry, cont
							.getResources().getString(countryResId)));
				else
					data.add(new NetworkList(cont, R.string.net_simcountry,
							mTelManager.getSimCountryIso()));
				data.add(new NetworkList(cont, R.string.net_simserial, mTelManager
						.getSimSerialNumber()));
				break;
			case (TelephonyManager.SIM_STATE_PIN_REQUIRED):
				data.add(new NetworkList(cont, R.string.net_simstate,
						"PIN required"));
				countryResId = getStringResourceByName(mTelManager.getSimCountryIso());
				if (countryResId > 0)
					data.add(new NetworkList(cont, R.string.net_simcountry, cont
							.getResources().getString(countryResId)));
				else
					data.add(new NetworkList(cont, R.string.net_simcountry,
							mTelManager.getSimCountryIso()));
				data.add(new NetworkList(cont, R.string.net_simserial, mTelManager
						.getSimSerialNumber()));
				break;
			case (TelephonyManager.SIM_STATE_UNKNOWN):
				data.add(new NetworkList(cont, R.string.net_simstate, "Unknown"));
				countryResId = getStringResourceByName(mTelManager.getSimCountryIso());
				if (countryResId > 0)
					data.add(new NetworkList(cont, R.string.net_simcountry, cont
							.getResources().getString(countryResId)));
				else
					data.add(new NetworkList(cont, R.string.net_simcountry,
							mTelManager.getSimCountryIso()));
				data.add(new NetworkList(cont, R.string.net_simserial, mTelManager
						.getSimSerialNumber()));
				break;
			case (TelephonyManager.SIM_STATE_READY):
				data.add(new NetworkList(cont, R.string.net_simstate, "Ready"));
				if (!(mTelManager.getSimOperatorName() == null || "".equals(mTelManager
						.getSimOperatorName()))) {
					gotOp = true;
					data.add(new NetworkList(cont, R.string.net_simop, mTelManager
							.getSimOperatorName()));
				}
				countryResId = getStringResourceByName(mTelManager.getSimCountryIso());
				if (countryResId > 0)
					data.add(new NetworkList(cont, R.string.net_simcountry, cont
							.getResources().getString(countryResId)));
				else
					data.add(new NetworkList(cont, R.string.net_simcountry,
							mTelManager.getSimCountryIso()));
				data.add(new NetworkList(cont, R.string.net_simserial, mTelManager
						.getSimSerialNumber()));
				break;
			case (TelephonyManager.SIM_STATE_PUK_REQUIRED):
				data.add(new NetworkList(cont, R.string.net_simstate,
						"PUK required"));
				countryResId = getStringResourceByName(mTelManager.getSimCountryIso());
				if (countryResId > 0)
					data.add(new NetworkList(cont, R.string.net_simcountry, cont
							.getResources().getString(countryResId)));
				else
					data.add(new NetworkList(cont, R.string.net_simcountry,
							mTelManager.getSimCountryIso()));
				data.add(new NetworkList(cont, R.string.net_simserial, mTelManager
						.getSimSerialNumber()));
				break;

			}

			return data;

		}

		/**
		 * Clears and refills the instance the adapter holds, then notifies it; assigning a new
		 * list would leave the adapter showing the old one. Prompts are checked after each load.
		 */
		protected void onPostExecute(List<NetworkList> result) {
			data.clear();
			data.addAll(result);
			adapter.notifyDataSetChanged();
			showpromos();
		}
	}

	/**
	 * Resetting the background before start lets a run frozen by mstop, which swapped in a still
	 * image, animate again.
	 */
	private void StartAnimation() {
		animView.setBackgroundResource(R.drawable.network_animation_list);
		frameAnimation = (AnimationDrawable) animView.getBackground();
		frameAnimation.start();
	}

	/**
	 * Cancels the failure timeout and lets the animation play 4000 ms more before mstop freezes
	 * it.
	 */
	private void StopAnimation() {

		mHandler.removeCallbacks(mReachedLimit);
		mHandler.postDelayed(mstop, 4000);
	}

	/**
	 * Adds one of FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN and clears the other. It then
	 * requests layout on the content view, found two ways, and on the root view. Each step ignores
	 * its own failure, so one missing view does not stop the rest.
	 */
	private void updateFullscreenStatus(boolean bUseFullscreen) {
		if (bUseFullscreen) {
			try {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			} catch (Exception e) {
			}
		} else {
			try {
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} catch (Exception e) {
			}
		}
		try {
			getWindow().getDecorView().findViewById(android.R.id.content)
					.requestLayout();
		} catch (Exception e) {
		}
		try {
			findViewById(android.R.id.content).requestLayout();
		} catch (Exception e) {
		}
		try {
			findViewById(android.R.id.content).getRootView().requestLayout();
		} catch (Exception e) {
		}
	}

	/**
	 * One list row: the title is resolved from a string resource when built, and the summary is
	 * kept as given. The summary may be null when a telephony call returns null.
	 */
	public static class NetworkList {
		String title;
		String summary;

		public NetworkList(Context con, int resId, String summary) {
			title = con.getResources().getString(resId);
			this.summary = summary;

		}

	}

	/** Called by realRef. */
	private void toggleAero(int tog) {
		// When the setting exists, tog is written (1 on, 0 off) and broadcast as a boolean "state"
		// extra. All failures are swallowed.
		try {
			// Without the setting, each call cycles mobile data instead; with realRef's own call,
			// that makes three data cycles per refresh.
			if (hasAirplaneModeSetting(cont)) {
				Settings.System.putInt(cont.getContentResolver(),
						Settings.System.AIRPLANE_MODE_ON, tog);
				Intent intent = new Intent(
						Intent.ACTION_AIRPLANE_MODE_CHANGED);
				intent.putExtra("state", tog == 1);
				cont.sendBroadcast(intent);
			} else
				toggleData();
		} catch (Exception e) {

		}
	}

	/** Switches mobile data off and on again while it is connected or connecting. */
	private void toggleData() {
		try {
			final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// Data is cycled only while mobile is connected or connecting; otherwise nothing is
			// done. A null NetworkInfo throws and is absorbed by the outer catch.
			if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED
					|| conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTING) {

				// Above API 9 the data switch goes through ConnectivityManager's service, at 9 and
				// below through the telephony service. Either way data stays off for 2000 ms on
				// the calling thread.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
					setMobileDataEnabledGingerplus(this, false);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					setMobileDataEnabledGingerplus(this, true);
				} else {
					switchMobileDataEnabledGingerLess(this, false);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					switchMobileDataEnabledGingerLess(this, true);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true when the airplane mode setting exists, whatever its value.
	 */
	public static boolean hasAirplaneModeSetting(Context context) {
		// Starts true; only the SettingNotFoundException thrown by getInt without a default turns
		// it false. Other exceptions are not caught here.
		boolean settingExists = true;
		try {
			Settings.System.getInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON);
		} catch (Settings.SettingNotFoundException e) {
			settingExists = false;
		}
		return settingExists;
	}

	/** Called for API levels above 9. */
	private void setMobileDataEnabledGingerplus(Context context, boolean enabled) {
		try {
			final ConnectivityManager conman = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Reads the private mService field of the runtime ConnectivityManager class and looks
			// up its declared setMobileDataEnabled(boolean) by name. If either is absent, the
			// listed exceptions are ignored and data is left unchanged. A NullPointerException is
			// not in the list and reaches toggleData's catch.
			Field iConnectivityManagerField = Class.forName(
					conman.getClass().getName()).getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			// The object is also kept in the iConnectivityManager field.
			iConnectivityManager = iConnectivityManagerField.get(conman);
			Class iConnectivityManagerClass = Class
					.forName(iConnectivityManager.getClass().getName());
			Method setMobileDataEnabledMethod = iConnectivityManagerClass
					.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);

			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
		} catch (SecurityException e) {
		} catch (IllegalArgumentException e) {
		} catch (ClassNotFoundException e) {
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
		} catch (NoSuchMethodException e) {
		} catch (InvocationTargetException e) {
		}
	}

	/** Called for API level 9 and below. */
	private void switchMobileDataEnabledGingerLess(Context cont, boolean enabled) {
		Method dataConnSwitchmethod;
		TelephonyManager telephonyManager = (TelephonyManager) cont
				.getSystemService(Context.TELEPHONY_SERVICE);

		Class telephonyManagerClass = null;
		try {
			// If this lookup fails, telephonyManagerClass stays null and the next call throws a
			// NullPointerException, which propagates to toggleData's catch.
			telephonyManagerClass = Class.forName(telephonyManager.getClass()
					.getName());
		} catch (ClassNotFoundException e1) {
		}

		try {
			Method getITelephonyMethod = telephonyManagerClass
					.getDeclaredMethod("getITelephony");
			getITelephonyMethod.setAccessible(true);
			Object ITelephonyStub = getITelephonyMethod.invoke(telephonyManager);
			Class ITelephonyClass = Class.forName(ITelephonyStub.getClass()
					.getName());
			// The method is chosen by enabled and looked up by name on the stub returned by
			// getITelephony.
			if (!enabled)
				dataConnSwitchmethod = ITelephonyClass
						.getDeclaredMethod("disableDataConnectivity");
			else
				dataConnSwitchmethod = ITelephonyClass
						.getDeclaredMethod("enableDataConnectivity");
			dataConnSwitchmethod.setAccessible(true);
			dataConnSwitchmethod.invoke(ITelephonyStub);
		} catch (SecurityException e) {
		} catch (IllegalArgumentException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		} catch (ClassNotFoundException e) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home toggles the side menu with animation and consumes the event; other items go to the
		// superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			menu.toggle(true);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Non-cancelable custom dialog. The rate button always records HAS_RATED, then passes a
	 * package name to SampleListFragment.LaunchGP, ignoring failures. The later button records it
	 * only when the checkbox row is ticked, that is, when showRateAgain is false.
	 */
	void ShowRate() {
		final Dialog dialog = new Dialog(cont);
		dialog.setContentView(R.layout.privacy_custom_dialog);
		dialog.setTitle(R.string.menu_rate);
		final ImageView checkboxImage = (ImageView) dialog
				.findViewById(R.id.id_custom_dialog_checkbox_image);
		final LinearLayout lin = (LinearLayout) dialog
				.findViewById(R.id.id_custom_dialog_checkbox_linear);
		final Button dialogCancelButton = (Button) dialog
				.findViewById(R.id.id_custom_dialog_cancel);
		final Button dialogTryButton = (Button) dialog
				.findViewById(R.id.id_custom_dialog_try);
		TextView tv = (TextView) dialog
				.findViewById(R.id.id_custom_dialog_summary);
		tv.setTextColor(cont.getResources().getColor(R.color.color_text_ash));
		tv.setText(R.string.cd_sum_rate);
		dialogTryButton.setText(R.string.cd_rate);
		dialogCancelButton.setText(R.string.cd_later);
		dialogCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!showRateAgain) {
					prefs.edit()
							.putBoolean(HAS_RATED, true).commit();
				}
				dialog.dismiss();
			}
		});
		dialogTryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prefs.edit()
						.putBoolean(HAS_RATED, true).commit();
				try {
					SampleListFragment.LaunchGP(cont, "com.fensator.network");
				} catch (Exception e) {
				}
				dialog.dismiss();
			}
		});
		// Each tap flips showRateAgain and swaps the checkbox image; the ticked image means false.
		lin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (showRateAgain) {
					showRateAgain = false;
					checkboxImage.setBackgroundResource(R.drawable.checkbox_selector_on);
				} else {
					showRateAgain = true;
					checkboxImage.setBackgroundResource(R.drawable.checkbox_selector_off_dark);
				}
			}
		});
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Re-arms the first-press back behaviour 3000 ms after it was used.
	 */
	final Runnable run_exit = new Runnable() {
		public void run() {
			mUseBackKey = true;
		}
	};

	private boolean mUseBackKey = true;

	/**
	 * Back takes two presses. The first shows a toast, toggles the side menu, disarms and
	 * schedules run_exit, returning false. A second press within 3 s finishes the activity.
	 * Example: presses at 0 s and 2 s exit; at 0 s and 4 s the second acts as a first press again.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mUseBackKey) {
			Toast.makeText(cont,
					cont.getResources().getString(R.string.exit_toast),
					Toast.LENGTH_SHORT).show();
			mUseBackKey = false;
			menu.toggle();
			mHandler.postDelayed(run_exit, 3000);
			return false;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK) && !mUseBackKey) {
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
