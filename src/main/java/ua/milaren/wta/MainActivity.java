/*
 * Loads a GPS track, analyses it and presents and shares the results. A track arrives through the
 * launch intent, or through the file-type dialog when the extension is unknown, and goes to
 * readTrackFile. A worker thread then parses it into the static Track T, runs the averaging-window
 * speed analysis, builds the speed report and the map polyline, and posts a code to mHandler. On
 * the main thread the handler rebuilds the report list, refreshes the pager fragments and restores
 * the screen orientation. Static fields (T, pd, the thresholds, kDist and the report list) are
 * shared with the fragments. pd must exist before the analysis stages run, because they drive its
 * progress bar.
 */
package ua.milaren.wta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UnknownFormatConversionException;

/**
 * Most analysis results live in static fields, so fragments read them directly instead of
 * receiving them as arguments.
 */
public class MainActivity extends AppCompatActivity {
	static final String TAG = "WTA";
	static final int TOTAL_LOADING_STAGES = 3;
	/**
	 * Filled by setupDebugs from the generated BuildConfig; when true, the handler shows a toast
	 * with the segment count and the parse time.
	 */
	protected static boolean Build_debug;
	/**
	 * Filled and sorted by runSpeedAnalysis, then read by getSpeedReport to write one block of top
	 * runs per window.
	 */
	ArrayList<AveragingWindow> aggrWindows;
	public SimpleDateFormat ymdFormat = new SimpleDateFormat("yyy-MM-dd", Locale.getDefault());
	protected String reportSpeedText = "";
	FragmentMain fragmentMain;
	/**
	 * Multiplier from km to the user's unit: 1 for km and km/h, 1/1.852 for nautical miles and
	 * knots, as chosen by getkDist in loadPrefs.
	 */
	static float kDist = 1;
	/**
	 * These three user-unit thresholds come from preferences in loadPrefs, which replaces any
	 * non-positive stored value with the matching INITIAL_* constant.
	 */
	static int maxPossibleSpeedUserUnit = 75;
	static int planningSpeedUserUnit = 18;
	static int redSpeedUserUnit = 45;
	static final int MIN_TRUSTABLE_SPEED_KMH = 3;
	static final int ONRUN_SPEED_KMH = 3;
	/**
	 * Positions of the share dialog's entries, used as indexes into both its item labels and
	 * shareItemsState; ITEMS_NUMBER is the length of both arrays.
	 */
	final int MAIN_REPORT = 0;
	final int SPEED_REPORT = 1;
	final int IMAGE_MAP = 2;
	final int IMAGE_SPEED_PROFILE = 3;
	final int IMAGE_SPEED_PLOT = 4;
	final int IMAGE_POLAR_PLOT = 5;
	final int ITEMS_NUMBER = 6;

	// track colour channel limits
	private static final int Rmin = 127;
	private static final int Rmax = 255;
	private static final int Gmin = 64;
	private static final int Gmax = 255;
	private static final int Bmin = 128;
	private static final int Bmax = 255;

	// message constants
	final static int msgError = 50;
	final static int msgSuccess = 100;
	final static int msgMapNow = 3;
	final static int msgEmptyTrack = -1;
	final static int msgSpeedNow = 2;
	/**
	 * Created by showProgressDialog before the worker starts; the worker moves its progress and
	 * the handler dismisses it.
	 */
	public static ProgressDialog pd;
	/**
	 * The report lines built by outputTrackData; they are saved in onSaveInstanceState and
	 * restored together with a new adapter.
	 */
	public static ArrayAdapter<String> lvAdapter;
	public static ArrayList<String> lvStrList;
	protected LinearLayout padLayout;
	protected ViewPager pager;
	public Handler mHandler;
	// layout shared data
	FragmentMap fragmentMap;
	FragmentSpeed fragmentSpeed;
	static final int PAGE_MAIN = 0;
	static final int PAGE_SPEED = 1;
	static final int PAGE_POLAR = 2;
	static final int PAGE_MAP = 3;
	static final int DLG_SHARE_ITEM = 0;
	static final int DLG_FILE_TYPE = 1;
	static final int INITIAL_MAX_SPEED_KMH = 75;
	static final int INITIAL_PLAN_SPEED_KMH = 18;
	static final int INITIAL_RED_SPEED_KMH = 45;
	static final int SPEED_REPORT_TOP_LIST_SIZE = 5;
	static final int SPEED_PROFILE_MAX_SPEED_KMH = 0;
	// preference names
	final static String PREF_DIST_UNIT = "pref_dist_unit";
	static final String PREF_REDSPEED = "pref_redspeed";
	final static String PREF_PLANING_SPEED = "pref_planning_speed";
	final static String PREF_COLORED_TRACK = "pref_colored_track";
	final static String PREF_SANITY_SPEED = "pref_sanity_speed";
	protected static Tracker mTracker;
	MenuItem prefMenuItem;
	private MenuItem shareMenuItem;
	/**
	 * The current track; each load or reset replaces the whole object instead of clearing it.
	 */
	static Track T = new Track();
	/**
	 * Positions in lvStrList of the longest-planing-run line and the max-distance line; they stay
	 * -1 until outputTrackData has run.
	 */
	protected static int maxPlanIndex = -1;
	protected static int maxDistIndex = -1;
	/**
	 * At class load kDist is still 1, so these start as the raw km/h constants; MapSpeedToColor
	 * recomputes them from the preferences on every call.
	 */
	static float maxSpeed = KmHtoUserUnitSpeed(INITIAL_MAX_SPEED_KMH);
	static float thresholdPlaning = KmHtoUserUnitSpeed(INITIAL_PLAN_SPEED_KMH);
	static float thresholdRed = KmHtoUserUnitSpeed(INITIAL_RED_SPEED_KMH);
	static boolean coloredTrack = true;
	protected String fileChoosenType;
	boolean isBeingDebugged;
	private GoogleApiClient client;
	private int prevOrientation;
	private ArrayList<File> deleteFilesOnExit;
	/**
	 * Set when parsing starts and read by the handler to report the parse duration in debug
	 * builds.
	 */
	private long parseStartTimeMs;
	/**
	 * One flag per share entry, in the MAIN_REPORT..IMAGE_POLAR_PLOT order; the share dialog
	 * listener updates it.
	 */
	boolean[] shareItemsState;
	/**
	 * Both set in share_images before any image is written; createBitmapFile and the media scan
	 * build their paths from them.
	 */
	String imgStorage;
	String imgPath;
	/**
	 * The same text as lvStrList, with a blank line after each entry; it is used as the main
	 * report when sharing.
	 */
	private String mainReport;
	final DecimalFormat speedformat = new DecimalFormat("#0.0");
	final DecimalFormat secondsFormat = new DecimalFormat("#0.#");

	/**
	 * The lists are created here so that onCreate and the first load can use them without null
	 * checks.
	 */
	public MainActivity() {
		aggrWindows = new ArrayList<>();
		deleteFilesOnExit = new ArrayList<>();
		fileChoosenType = null;

	}

	/**
	 * Looks up a public static field of <package>.BuildConfig through reflection; for example
	 * "DEBUG" yields a Boolean. It returns null when the class or field is missing or not
	 * accessible, after printing the stack trace.
	 */
	public static Object getBuildConfigValue(Context context, String fieldName) {
		Object o = null;
		try {
			Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
			o = clazz.getField(fieldName).get(null);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return o;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		super.onCreate(savedInstanceState);

		// The layout must be set before setupDebugs, which looks up views in it. The tracker and
		// handler must exist before proceedIntent, because loading sends analytics and the worker
		// posts to mHandler.
		setContentView(R.layout.activity_main);
		setupDebugs();
		mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
		loadPrefs();

		mHandler = getMessageHandler();
// set up the page adapter
		pager = (ViewPager) findViewById(R.id.pager);
		if (pager != null) {
			PagerAdapter pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
			pager.setAdapter(pagerAdapter);
			// A limit of 9 is more than the four pages, so every page fragment stays alive and the
			// references set in onAttachFragment stay valid.
			pager.setOffscreenPageLimit(9);
		}

		// Only a fresh start reads the intent; after recreation the report state comes back
		// through onRestoreInstanceState instead of a new parse.
		if (savedInstanceState == null) {
			rateApp(5, 20);
// Get the intent that started this activity and proceed it
			Intent i = getIntent();
			if (i != null) {
				// If the intent carries no usable track, the report is still filled, with empty
				// values, so the main page is not blank.
				if (!proceedIntent(i))
					outputTrackData(false);
			}
		}
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

	}

	/**
	 * The run counter is read before it is incremented, so the prompt appears when the stored
	 * count is a non-zero multiple of RunEvery no greater than StopAskAt. With RunEvery 5 and
	 * StopAskAt 20, it appears on the 6th, 11th, 16th and 21st calls. Any exception is swallowed.
	 */
	void rateApp(int RunEvery, int StopAskAt) {

		try {
			SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
			int counter = app_preferences.getInt("RunAppCounter", 0);
			boolean ratePromptAllowed = app_preferences.getBoolean("RatePromptAllowed", true);
			final SharedPreferences.Editor editor = app_preferences.edit();

			editor.putInt("RunAppCounter", counter + 1);
			editor.commit();

			if (ratePromptAllowed && counter != 0 && counter % RunEvery == 0 && counter <= StopAskAt) {

				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setTitle(R.string.rate_dialogTitle);

				alert.setIcon(R.drawable.icon);

				alert.setMessage(R.string.rate_dialogMessage);

				alert.setNegativeButton(R.string.rate_ButtonNeverAsk, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The editor captured from the outer method is reused here, so "never ask"
						// permanently turns off the prompt condition above.
						editor.putBoolean("RatePromptAllowed", false);
						editor.commit();
					}
				});
				alert.setNeutralButton(R.string.rate_ButtonLater, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.

					}
				});
				alert.setPositiveButton(R.string.rate_ButtonRate, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Context context = MainActivity.this.getApplicationContext();
						final String packageName = context.getPackageName();

						try {
							// The store app is tried first; when no activity handles that scheme,
							// the web store page opens instead.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
						} catch (ActivityNotFoundException anfe) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
						}
					}
				});
				alert.show();
			}
		} catch (Exception e) {
			;
		}
	}

	/**
	 * The build-date label is always hidden; the debug label is shown only while a debugger is
	 * attached.
	 */
	void setupDebugs() {
		Object o = getBuildConfigValue(this, "DEBUG");
		Build_debug = o == null ? false : (boolean) o;
		TextView buildDate = (TextView) findViewById(R.id.build_date);
		buildDate.setVisibility(View.GONE);
		isBeingDebugged = Debug.isDebuggerConnected();
		TextView debugMode = (TextView) findViewById(R.id.debugmode);
		debugMode.setVisibility(View.INVISIBLE);
		if (isBeingDebugged)
			debugMode.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns true when a track load was started, or for VIEW intents with a file or content
	 * scheme even if opening the stream failed. On false the caller shows an empty report.
	 */
	boolean proceedIntent(Intent intent) {
		mTracker.send(new HitBuilders.ScreenViewBuilder().setNewSession().build());
		if (!Intent.ACTION_MAIN.equals(intent.getAction()))
			mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("by intent")
					.setAction("intent action" + intent.getAction())
					.setLabel("scheme: " + intent.getScheme())
					.build());
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			switch (intent.getScheme()) {
				case "file":
					String path = intent.getData().getPath();
					// The path is split at its last slash, so "/sd/a/t.gpx" gives folder "/sd/a/"
					// and name "t.gpx"; with no slash, s is -1, the folder is "" and the name is
					// the whole path.
					int s = path.lastIndexOf("/");
					readTrackFile(null, path.substring(0, s + 1), path.substring(s + 1, path.length()));
					break;
				case "content":
					try {
						// A content URI has no usable path, so the stream is opened here and the
						// name comes from DISPLAY_NAME. If that column is missing, the name stays
						// "" and readTrackFile asks for the file type.
						InputStream is = getContentResolver().openInputStream(intent.getData());
						if (is != null) {
							String fileName = "";
							Cursor c = getContentResolver().query(intent.getData(), null, null, null, null);
							c.moveToFirst();
							int fileNameColumnId = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
							if (fileNameColumnId >= 0)
								fileName = c.getString(fileNameColumnId);
							c.close();
							readTrackFile(is, "", fileName);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					break;
				default:
					return false;
			}
			return true;
		}
		// Shared single files are accepted only with a recognised extension, so no type dialog is
		// shown for them; a content URI is read through its stream.
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (u != null) {
				String path = u.getPath();
				if (checkFileExtention(path)) {
					int s = path.lastIndexOf("/");
					readTrackFile(sharedStream(u), path.substring(0, s + 1), path.substring(s + 1, path.length()));
					return true;
				}
			}
		}
		// Of several shared files, only the first with a recognised extension is loaded, because
		// the method returns right after starting it.
		if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			ArrayList<Uri> l = intent.getExtras().getParcelableArrayList(Intent.EXTRA_STREAM);
			if (l != null)
				for (Uri u : l) {
					String path = u.getPath();
					if (checkFileExtention(path)) {
						int s = path.lastIndexOf("/");
						readTrackFile(sharedStream(u), path.substring(0, s + 1), path.substring(s + 1, path.length()));
						return true;
					}
				}
		}
		return false;
	}

	/**
	 * A shared content URI names no local file, so its stream is opened here; a file URI gives
	 * null, and the file is read from its path.
	 */
	private InputStream sharedStream(Uri u) {
		try {
			return "content".equals(u.getScheme()) ? getContentResolver().openInputStream(u) : null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		// Removes the temporary files queued in deleteFilesOnExit when the activity is destroyed.
		for (File file : deleteFilesOnExit)
			file.delete();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		// Only the summary results (distributions, key locations and report texts) are saved; the
		// track points themselves are not among them.
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("lvStrList", lvStrList);
		outState.putBoolean("dataReady", T.dataReady);
		outState.putIntArray("speedDistribution", T.speedDistribution);
		outState.putIntArray("BearingDistribution", T.bearingDistribution);
		outState.putInt("speedDistribution5", T.speedDistribution5);
		outState.putInt("speedDistributionMaxValue", T.speedDistributionMaxValue);
		outState.putFloatArray("BearingMaxSpeed", T.bearingMaxSpeed);
		outState.putFloatArray("BearingAvgSpeed", T.bearingAvgSpeed);
		outState.putInt("bearingDistribMaxValue", T.bearingDistribMaxValue);
		outState.putFloat("bearingMaxSpeedMaxValue", T.bearingMaxSpeedMaxValue);

		outState.putDouble("lastLat", T.lastLoc.lat);
		outState.putDouble("lastLon", T.lastLoc.lon);
		outState.putDouble("maxSpeed1Lat", T.maxSpeed1Loc.lat);
		outState.putDouble("maxSpeed1Lon", T.maxSpeed1Loc.lon);
		outState.putDouble("maxSpeed2Lat", T.maxSpeed2Loc.lat);
		outState.putDouble("maxSpeed2Lon", T.maxSpeed2Loc.lon);
		outState.putDouble("maxSpeed3Lat", T.maxSpeed3Loc.lat);
		outState.putDouble("maxSpeed3Lon", T.maxSpeed3Loc.lon);
		outState.putDouble("maxSpeed5Lat", T.maxSpeed5Loc.lat);
		outState.putDouble("maxSpeed5Lon", T.maxSpeed5Loc.lon);
		outState.putDouble("maxDistLat", T.maxDistLoc.lat);
		outState.putDouble("maxDistLon", T.maxDistLoc.lon);

		outState.putCharSequence("mainReportText", mainReport);
		outState.putString("speedText", reportSpeedText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		super.onRestoreInstanceState(savedInstanceState);
		// The adapter is rebuilt only when a list was saved; a null list leaves lvAdapter
		// untouched.
		lvStrList = savedInstanceState.getStringArrayList("lvStrList");
		if (lvStrList != null)
			lvAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lvStrList);
		T.dataReady = false;
		T.speedDistribution = savedInstanceState.getIntArray("speedDistribution");
		T.speedDistributionMaxValue = savedInstanceState.getInt("speedDistributionMaxValue", 0);
		T.speedDistribution5 = savedInstanceState.getInt("speedDistribution5", 0);
		T.lastLoc.lat = savedInstanceState.getDouble("lastLat", 0.0);
		T.lastLoc.lon = savedInstanceState.getDouble("lastLon", 0.0);
		T.maxDistLoc.lat = savedInstanceState.getDouble("maxDistLat", 0.0);
		T.maxDistLoc.lon = savedInstanceState.getDouble("maxDistLon", 0.0);
		T.maxSpeed1Loc.lon = savedInstanceState.getDouble("maxSpeed1Lon", 0.0);
		T.maxSpeed1Loc.lat = savedInstanceState.getDouble("maxSpeed1Lat", 0.0);
		T.maxSpeed2Loc.lon = savedInstanceState.getDouble("maxSpeed2Lon", 0.0);
		T.maxSpeed2Loc.lat = savedInstanceState.getDouble("maxSpeed2Lat", 0.0);
		T.maxSpeed3Loc.lon = savedInstanceState.getDouble("maxSpeed3Lon", 0.0);
		T.maxSpeed3Loc.lat = savedInstanceState.getDouble("maxSpeed3Lat", 0.0);
		T.maxSpeed5Loc.lon = savedInstanceState.getDouble("maxSpeed5Lon", 0.0);
		T.maxSpeed5Loc.lat = savedInstanceState.getDouble("maxSpeed5Lat", 0.0);
		T.bearingDistribution = savedInstanceState.getIntArray("BearingDistribution");
		T.bearingMaxSpeed = savedInstanceState.getFloatArray("BearingMaxSpeed");
		T.bearingAvgSpeed = savedInstanceState.getFloatArray("BearingAvgSpeed");
		T.bearingDistribMaxValue = savedInstanceState.getInt("bearingDistribMaxValue", 0);
		T.bearingMaxSpeedMaxValue = savedInstanceState.getFloat("bearingMaxSpeedMaxValue", 0);
		mainReport = savedInstanceState.getString("mainReportText", "");
		T.dataReady = savedInstanceState.getBoolean("dataReady", false);
		reportSpeedText = savedInstanceState.getString("speedText", "");
		// This needs fragmentSpeed, which onAttachFragment sets while the fragments are recreated
		// before this callback.
		fragmentSpeed.speedText.setText(reportSpeedText);

	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " " + fragment.getClass().getSimpleName());
		super.onAttachFragment(fragment);
		// Fragments are matched by simple class name. The map reference is copied into
		// FragmentMain in whichever order the two attach: on map attach if the main fragment is
		// already known, otherwise on main attach.
		switch (fragment.getClass().getSimpleName()) {
			case "FragmentMap":
				fragmentMap = (FragmentMap) fragment;
				if (fragmentMain != null)
					fragmentMain.fragmentMap = fragmentMap;
				break;
			case "FragmentSpeed":
				fragmentSpeed = (FragmentSpeed) fragment;
				break;
			case "FragmentMain":
				fragmentMain = (FragmentMain) fragment;
				fragmentMain.fragmentMap = fragmentMap;
				break;
		}
	}

	@Override
	protected void onResumeFragments() {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		super.onResumeFragments();
		// PrefActivity sets these flags and each is cleared once acted on; preference changes
		// reload thresholds and units, and a reset discards the track and all report state.
		if (PrefActivity.prefChanged) {
			PrefActivity.prefChanged = false;
			loadPrefs();
			mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Change prefs").build());
		}

		if (PrefActivity.needReset) {
			PrefActivity.needReset = false;
			T = new Track();
			if (lvStrList != null)
				lvStrList.clear();
			if (FragmentMap.map != null)
				FragmentMap.map.clear();
			if (pager != null) {
				if (!isFinishing())
					pager.setAdapter(pager.getAdapter());
			}
			reportSpeedText = "";
			fragmentSpeed.speedText.setText(reportSpeedText);
			fragmentSpeed.plotSpeedDistr.invalidate();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_main, menu);

		// The settings item carries an Intent, so passing it to super.onOptionsItemSelected lets
		// the framework start PrefActivity.
		prefMenuItem = menu.add(0, 1, 0, getResources().getString(R.string.menu_settings));
		prefMenuItem.setIntent(new Intent(this, PrefActivity.class));

		inflater.inflate(R.menu.main_activity_actions, menu);

		shareMenuItem = menu.findItem(R.id.a_share);
		// The action-bar share button stays hidden until the handler finds the loaded track valid.
		shareMenuItem.setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = true;
		// The settings item is matched by reference before the switch, so its plain id 1 cannot be
		// mistaken for a resource id.
		if (item == prefMenuItem) {
			rc = super.onOptionsItemSelected(item);
		} else switch (item.getItemId()) {
			case R.id.a_share:
			case R.id.m_share:
				share_content();
				break;
			case R.id.a_open_file:
			case R.id.m_open_file:
				// Opening a file only makes the file chooser fragment's view visible; the choice
				// itself reaches readTrackFile from that fragment.
				FragmentFileDialog.view.setVisibility(View.VISIBLE);
				FragmentFileDialog.view.requestFocus();
				break;
			default:
				rc = super.onOptionsItemSelected(item);
				break;
		}

		return rc;
	}

	private void loadPrefs() {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		// List preferences store their values as strings, so each is parsed. Example: unit "2"
		// gives kDist 1/1.852, and a stored "0" speed falls back to its INITIAL_* constant.
		kDist = getkDist(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_DIST_UNIT, "1")));
		maxPossibleSpeedUserUnit = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_SANITY_SPEED, String.valueOf(INITIAL_MAX_SPEED_KMH)));
		maxPossibleSpeedUserUnit = maxPossibleSpeedUserUnit > 0 ? maxPossibleSpeedUserUnit : INITIAL_MAX_SPEED_KMH;
		planningSpeedUserUnit = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_PLANING_SPEED, String.valueOf(INITIAL_PLAN_SPEED_KMH)));
		planningSpeedUserUnit = planningSpeedUserUnit > 0 ? planningSpeedUserUnit : INITIAL_PLAN_SPEED_KMH;
		redSpeedUserUnit = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_REDSPEED, String.valueOf(INITIAL_RED_SPEED_KMH)));
		redSpeedUserUnit = redSpeedUserUnit > 0 ? redSpeedUserUnit : INITIAL_RED_SPEED_KMH;
		coloredTrack = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_COLORED_TRACK, true);
		if (pager != null)
			pager.invalidate();
		getFragmentManager();

	}

	/**
	 * Index 2 selects nautical units (about 0.54 per km); every other index, including unknown
	 * ones, keeps km.
	 */
	public static float getkDist(int unitIndex) {
		float result;
		switch (unitIndex) {
			case 2:
				result = 1 / 1.852f;
				break;
			default:
				result = 1;
		}
		return result;
	}

	/**
	 * Inverse of KmHtoUserUnitSpeed: with knots, 18 km/h becomes 18 × 0.54 ≈ 9.72 kn, and
	 * toKmH(9.72) returns 18.
	 */
	public static float toKmH(float userUnitSpeed) {
		return userUnitSpeed / kDist;
	}

	public static float KmHtoUserUnitSpeed(float speedKmH) {
		return kDist * speedKmH;
	}

	public static String getSpeedUnitName() {
		// Exact comparison works because getkDist returns the literal 1 for every non-nautical
		// index.
		return kDist == 1f ? "km/h" : "kn";
	}

	public static String getDistUnitName() {
		return kDist == 1f ? "km" : "nmi";
	}

	@Override
	public void onStart() {
		super.onStart();
		// The view action starts only after connect, and onStop ends it before disconnect, so both
		// calls run on a connected client.
		client.connect();
		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"Main Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://ua.milaren.wta/http/host/path")
		);
		AppIndex.AppIndexApi.start(client, viewAction);
	}

	@Override
	public void onStop() {
		super.onStop();
		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"Main Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://ua.milaren.wta/http/host/path")
		);
		AppIndex.AppIndexApi.end(client, viewAction);
		client.disconnect();
	}

	/**
	 * Case-insensitive suffix test on the six parseable formats: "run.GPX" passes, "run.gpx.zip"
	 * does not, and null returns false.
	 */
	public static boolean checkFileExtention(String filename) {

		if (filename != null) {
			String lc = filename.toLowerCase();
			return (lc.endsWith(".gpx") ||
					lc.endsWith(".tcx") ||
					lc.endsWith(".sbn") ||
					lc.endsWith(".sbp") ||
					lc.endsWith(".fit") ||
					lc.endsWith(".nmea")
			);
		}
		return false;
	}

	/**
	 * Clears the previous track's report state and disables swiping while parsing; the handler
	 * re-enables it. The adapter is reset and the current page put back, so the fragments redraw
	 * empty without moving the user.
	 */
	private void PrepareBeforeNewTrack() {
		if (lvStrList != null)
			lvStrList.clear();
		maxPlanIndex = -1;
		reportSpeedText = "";
		aggrWindows.clear();
		if (fragmentMap != null)
			fragmentMap.prepareBeforeNewTrack();
		if (pager != null) {
			pager.setEnabled(false);
			int p = pager.getCurrentItem();
			pager.setAdapter(pager.getAdapter());
			pager.setCurrentItem(p);
		}
	}

	/**
	 * Converts the current configuration plus the display rotation into a fixed orientation, so
	 * turning the device does not recreate the activity while the worker runs. Example: landscape
	 * at ROTATION_270 gives REVERSE_LANDSCAPE. Any other configuration leaves 0, which equals
	 * SCREEN_ORIENTATION_LANDSCAPE.
	 */
	public static void lockOrientation(Activity activity) {

		Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = display.getRotation();
		int tempOrientation = activity.getResources().getConfiguration().orientation;
		int orientation = 0;
		switch (tempOrientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				else
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				else
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
		}
		activity.setRequestedOrientation(orientation);
	}

	/**
	 * The dialog cannot be cancelled, so it stays up until the handler dismisses it. The max set
	 * here is replaced by runSpeedAnalysis with 3 × pointsGood.
	 */
	private void showProgressDialog(String fileName, int max) {
		pd = new ProgressDialog(this);
		pd.setTitle("Parsing " + fileName);
		pd.setMessage("Parsing and loading track data");
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setProgressNumberFormat(null);
		pd.setMax(max);
		pd.setIndeterminate(false);
		pd.setCanceledOnTouchOutside(false);
		pd.setCancelable(false);
		pd.show();
	}

	void readTrackFile(InputStream inputStream, String path, String fileName) {
		// A fresh Track is created before anything else, so parsers and reports never mix data
		// from the previous file.
		T = new Track();
		T.filePath = path;
		T.fileName = fileName;
		PrepareBeforeNewTrack();
		// The stream and name are stored so that the file-type dialog's listener can start parsing
		// later with the same input.
		fo_fileName = fileName;
		fo_inputStream = inputStream;
		if (!checkFileExtention(fileName)) {
			showDialog(DLG_FILE_TYPE);
		} else {
			// The text after the last dot, upper-cased, is the parser key: "Run.tcx" gives "TCX".
			String fileType = fileName.substring(fileName.lastIndexOf(".") + 1).toUpperCase();
			startParcerInThread(inputStream, fileName, fileType);
		}
	}

	void startParcerInThread(final InputStream inputStream, String fileName, final String fileType) {

		// The current requested orientation is saved before locking, so the handler can restore it
		// after parsing.
		prevOrientation = getRequestedOrientation();
		lockOrientation(this);
		showProgressDialog(fileName, 60 * 60 * 4);
		// Each stage reads what the previous one wrote into T and aggrWindows, so the order is
		// required: parse, close the stream, run the window analysis, build the speed report,
		// build the full polyline, and finally post the result code.
		Thread t = new Thread(new Runnable() {
			public void run() {
				parceFile(fileType, inputStream);
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				runSpeedAnalysis();
				getSpeedReport();
				if (fragmentMap != null)
					fragmentMap.updateFullTrackPolyline();
				mHandler.sendEmptyMessage(T.parsedWithError ? msgError : msgSuccess);
			}
		});
		t.start();
	}

	/**
	 * Upper-cases the type again, so lower-case names from any caller match. GPX and TCX share the
	 * XML parser, and an unknown type parses nothing, which leaves pointsGood at 0.
	 */
	void parceFile(String fileType, InputStream inputStream) {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		TrackParser tp = new TrackParser(T);
		try {
			parseStartTimeMs = System.currentTimeMillis();
			mTracker.send(new HitBuilders.ScreenViewBuilder().setNewSession().build());
			mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("file types")
					.setAction(inputStream != null ? "input stream" : "local file")
					.setLabel(fileType)
					.build());
			switch (fileType.toUpperCase()) {
				case "GPX":
					tp.parseXMLtrack(inputStream);
					break;
				case "TCX":
					tp.parseXMLtrack(inputStream);
					break;
				case "FIT":
					tp.parseFIT(inputStream);
					break;
				case "NMEA":
					tp.parseNMEA(inputStream);
					break;
				case "SBN":
					tp.parseSBN(inputStream);
					break;
				case "SBP":
					tp.parseSBP(inputStream);
					break;
			}
		} catch (UnknownFormatConversionException e) {
			// The localised date-format message is put in front of whatever detail the parser left
			// in parseErrorText.
			T.parseErrorText = getResources().getString(R.string.wta_gpx_dateformat_unknown) + ": " + T.parseErrorText;
			T.parsedWithError = true;
		}
		// An empty track posts an extra code before the worker's final one, so the handler's
		// refresh runs twice for it.
		if (T.pointsGood == 0)
			mHandler.sendEmptyMessage(msgEmptyTrack);
	}

	private Handler getMessageHandler() {
		// Created on the main thread in onCreate, so every message from the worker is handled on
		// the UI thread, where views and the dialog may be touched.
		return new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case msgEmptyTrack:
						Toast.makeText(MainActivity.this, "Track is empty!", Toast.LENGTH_LONG).show();
						break;
					case msgError:
						Toast.makeText(MainActivity.this, "Track proceed partially!", Toast.LENGTH_SHORT).show();
						break;
				}
				// The refresh runs for every code, including msgEmptyTrack, and is skipped once
				// the activity is finishing.
				if (!isFinishing()) {
					outputTrackData(true);
					pd.dismiss();
					if (T != null)
						if (shareMenuItem != null)
							shareMenuItem.setVisible(T.isDataVailid());
					if (Build_debug)
						Toast.makeText(MainActivity.this, "map segmetns: " + mapPolyLineLength + "\nduration: " + (System.currentTimeMillis() - parseStartTimeMs) / 1000 + "sec", Toast.LENGTH_LONG).show();
					if (pager != null) {
						pager.setEnabled(true);
					}
					// Undoes lockOrientation from startParcerInThread by restoring the saved
					// orientation.
					setRequestedOrientation(prevOrientation);
				}
			}
		};
	}

	/**
	 * Builds each report block once and appends it both to lvStrList and to mainReport, then
	 * refreshes the fragments. updateMap is not read here; the map is refreshed through
	 * fragmentMap.newTrack regardless.
	 */
	protected void outputTrackData(boolean updateMap) {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		if (isFinishing())
			return;
		SimpleDateFormat GMTtimeformat = new SimpleDateFormat("HH:mm", Locale.getDefault());
		// The parser adds the track's zone offset to UTC, so times are shown as GMT.
		GMTtimeformat.setTimeZone(TimeZone.getTimeZone("GMT"));
		ymdFormat.setTimeZone(GMTtimeformat.getTimeZone());
		final DecimalFormat hourformat = new DecimalFormat("#0.0");
		final DecimalFormat minuteFormat = new DecimalFormat("#0.0");
		final DecimalFormat percFormat = new DecimalFormat("#0.00");
		// fill the report list
		lvStrList = new ArrayList<>();

		if (T.parsedWithError)
			lvStrList.add(T.parseErrorText != null ? T.parseErrorText : getResources().getString(R.string.wta_rep_track_incomplete));
		String s;
		mainReport = "";

		// Shows total, trackLength5kmh and planing distance joined by "/", or nothing when all
		// three are zero.
		s = getResources().getString(R.string.wta_rep_distance_title) + "\n" + (T.trackLength > 0 || T.trackLength5kmh > 0 || T.trackPlaning > 0 ? ShowDistance(T.trackLength) + "/" + ShowDistance(T.trackLength5kmh) + "/" + ShowDistance(T.trackPlaning) : "") + "\n";
		lvStrList.add(s);
		mainReport += s + "\n";

		if (T.pointsPlaning > 0 && T.pointsGood > 0) {
			// Moving points are the good points minus the three lowest speed-distribution bins.
			// Example: 1000 good points and bins 100/50/50 give 800, so 200 planing points are
			// 25.00%. If the result is not positive, all good points are used.
			long move_counts = T.pointsGood;
			if (T.speedDistributionLength >= 0) move_counts -= T.speedDistribution[0];
			if (T.speedDistributionLength >= 1) move_counts -= T.speedDistribution[1];
			if (T.speedDistributionLength >= 2) move_counts -= T.speedDistribution[2];
			if (move_counts <= 0) move_counts = T.pointsGood;
			s = String.format(getResources().getString(R.string.wta_rep_planing_count), T.planningCount) + "\n" +
					getResources().getString(R.string.wta_rep_planing_time_percent) + ": " + percFormat.format(100.0 * T.pointsPlaning / move_counts) + "%\n" +
					getResources().getString(R.string.wta_rep_planing_dist_percent) + ": " + percFormat.format(100 * T.trackPlaning / T.trackLength5kmh) + "%\n";
			lvStrList.add(s);
			mainReport += s + "\n";
		}
		// Longest planing run length
		s = getResources().getString(R.string.wta_rep_maxrun_length) + ": " +
				(T.maxPlaningRunLength > 0 ?
						ShowDistance(T.maxPlaningRunLength) + "\n" +
								(T.maxPlaningRunStartDate != null ?
										getResources().getString(R.string.wta_rep_maxrun_start) + ": " + GMTtimeformat.format(T.maxPlaningRunStartDate) + "\n" :
										"") +
								getResources().getString(R.string.wta_rep_maxrun_duration) + ": " + minuteFormat.format(T.maxPlanningRunDurationMS / 60000f) + "min" : "")
								+"\n";
		lvStrList.add(s);
		mainReport += s + "\n";
		// Records which list row holds this line, so other code can find it in the report list.
		maxPlanIndex = lvStrList.size() - 1;
		// Longest distance from start
		s = getResources().getString(R.string.wta_rep_maxdist) + ": " +
				(T.maxDistanceFromStart > 300 && T.maxDistLoc.date != null ?
						ShowDistance(T.maxDistanceFromStart) + " " + getResources().getString(R.string.wta_rep_maxdist_date) + " " + GMTtimeformat.format(T.maxDistLoc.date) :
						"") + "\n";
		lvStrList.add(s);
		mainReport += s + "\n";
		maxDistIndex = lvStrList.size() - 1;

		float dT = 0;
		if (T.firstLoc.date != null && T.lastLoc.date != null) {
			// Track duration in seconds, from first to last point time; 7200 s prints as "2.0h".
			dT = (T.lastLoc.date.getTime() - T.firstLoc.date.getTime()) / 1000f;
			s = getResources().getString(R.string.wta_rep_track_duration) + ": " + hourformat.format(dT / 3600) + "h\n" +
					getResources().getString(R.string.wta_rep_track_start_time_title) + ": " + GMTtimeformat.format(T.firstLoc.date) + "\n" +
					getResources().getString(R.string.wta_rep_track_finish_time_title) + ": " + GMTtimeformat.format(T.lastLoc.date) + "\n";
			lvStrList.add(s);
			mainReport += s + "\n";
		}
		if (T.lastAddress != null) {
			s = getResources().getString(R.string.wta_rep_finished_at) + ": \"" + T.lastAddress + "\"\n";
			lvStrList.add(s);
			mainReport += s + "\n";
		}
		// Global group
		s = getResources().getString(R.string.wta_rep_track_info_title) + ":\n";
		s += getResources().getString(R.string.wta_rep_track_start_time_title) + ": " + (T.firstLoc != null && T.firstLoc.date != null ? ymdFormat.format(T.firstLoc.date) : "") + "\n";
		{
			s += getResources().getString(R.string.wta_rep_track_segm_count) + ": " + (T.trackSegmentCount > 0 ? T.trackSegmentCount : "") + "\n" +
					// points quality control section
					getResources().getString(R.string.wta_rep_track_info_points) + ": " + (T.pointsCount > 0 ? T.pointsCount : "") + "\n" +
					((T.pointsCount > 0) ? getResources().getString(R.string.wta_rep_track_info_rejected) + ": " + percFormat.format(100.0 * T.pointsGood / T.pointsCount) + "%" + "\n" : "") +
					/// count parsed points distribution by seconds
					(dT == 0 || T.pointsCount == 0 ? "" : (T.pointsCount > dT ? String.format(getResources().getString(R.string.wta_rep_track_info_ppos), (percFormat.format(T.pointsCount / dT))) : String.format(getResources().getString(R.string.wta_rep_track_info_opps), (percFormat.format(dT / T.pointsCount))))) + "\n";
			// An attachment placeholder name is not printed.
			s += (T.fileName != null && !T.fileName.equals("<attach>") ? T.fileName + "\n" : "filename: ");
		}
		lvStrList.add(s);
		mainReport += s + "\n";

		lvAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lvStrList);

		lvAdapter.notifyDataSetChanged();
		if (fragmentMain != null)
			fragmentMain.generalReportList.setAdapter(lvAdapter);

		// The map is told a track is loaded only when parsing is done and both end points carry
		// times.
		boolean trackLoaded = T != null && T.dataReady && T.firstLoc != null && T.firstLoc.date != null && T.lastLoc != null && T.lastLoc.date != null;
		if (fragmentMap != null)
			fragmentMap.newTrack(trackLoaded);

		// layout without pager: update the views directly
		if (pager == null) {
			if (fragmentSpeed != null) {
				fragmentSpeed.speedText.setText(reportSpeedText);
				fragmentSpeed.plotSpeedDistr.invalidate();
			}
			FragmentPolar.plotPolar.invalidate();
			if (fragmentMap != null) {
				fragmentMap.setUpMap();
				fragmentMap.zoomControls.setIsZoomInEnabled(T.isDataVailid());
				fragmentMap.zoomControls.setIsZoomOutEnabled(T.isDataVailid());
			}
		} else // re-set the adapter to refresh the pages
		{
			if (!isFinishing()) {
				// Setting the same adapter again rebuilds the pages from the new data, and the
				// saved index keeps the user on the same page.
				int p = pager.getCurrentItem();
				pager.setAdapter(pager.getAdapter());
				pager.setCurrentItem(p);
			}
		}
	}

	/**
	 * Defines the averaging windows: by point count (1, 2, 5), by distance in metres, and by time
	 * in seconds. The distance and time windows are left out while a debugger is attached. Each
	 * window receives every leg of every segment in order, together with the shared window start.
	 */
	private void runSpeedAnalysis() {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		// Averaging windows speed analysis
		aggrWindows.clear();
		aggrWindows.add(new AveragingWindow(1, 0, 0, "1 point"));
		aggrWindows.add(new AveragingWindow(2, 0, 0, "2 points"));
		aggrWindows.add(new AveragingWindow(5, 0, 0, "5 points"));
		if (!Debug.isDebuggerConnected()) {
			aggrWindows.add(new AveragingWindow(0, 100, 0, "100 meters"));
			aggrWindows.add(new AveragingWindow(0, 250, 0, "250 meters"));
			aggrWindows.add(new AveragingWindow(0, 500, 0, "500 meters"));

			aggrWindows.add(new AveragingWindow(0, 0, 10, "10 seconds"));
			aggrWindows.add(new AveragingWindow(0, 0, 20, "20 seconds"));
			aggrWindows.add(new AveragingWindow(0, 0, 30, "30 seconds"));
			aggrWindows.add(new AveragingWindow(0, 0, 60, "1 minute"));
			aggrWindows.add(new AveragingWindow(0, 0, 60 * 2, "2 minutes"));
			aggrWindows.add(new AveragingWindow(0, 0, 60 * 5, "5 minutes"));
		}
		// Progress covers three stages of pointsGood steps each; parsing counts as the first
		// third, so this stage starts at max/3 and the map stage at two thirds.
		pd.setMax((int) (TOTAL_LOADING_STAGES * T.pointsGood));
		int progress = pd.getMax() * 1 / TOTAL_LOADING_STAGES;
		int prevProgress = progress;
		pd.setProgress(progress);
		int windCount = aggrWindows.size();
		for (ArrayList<TrackLeg> trackSegm : T.tracks) {
			if (trackSegm == null)
				continue;
			if (trackSegm.size() < 1)
				continue;
			int windowStart = 0;
			// windowEnd advances one leg per step. windowStart moves forward by one only when
			// every window reports that its span from windowStart is complete, so the slowest
			// window decides when the start can drop its oldest leg.
			for (int windowEnd = windowStart; windowEnd < trackSegm.size(); windowEnd++) {
				// Check if window is already complete
				int windowsComplete = 0;
				Loc endLoc = trackSegm.get(windowEnd).getSegmEndLoc();
				for (int w = 0; w < windCount; w++)
					windowsComplete += aggrWindows.get(w).processWindow(windowStart, windowEnd, endLoc, trackSegm) ? 1 : 0;
				if (windowsComplete == windCount) windowStart++;
				progress++;
				// The dialog is updated only after more than 100 new steps, which limits calls
				// from the worker thread.
				if (progress > prevProgress + 100) {
					pd.setProgress(progress);
					prevProgress = progress;
				}
			}
		}
		// Windows are sorted by the duration of their best record, shortest first; a window
		// without a best record compares equal to any other.
		Collections.sort(aggrWindows, new Comparator<AveragingWindow>() {
			@Override
			public int compare(AveragingWindow a, AveragingWindow b) {
				if (a.topRecords[0] == null || b.topRecords[0] == null)
					return 0;
				return Float.compare(a.topRecords[0].duration, b.topRecords[0].duration);
			}
		});
	}

	/**
	 * Writes, for each window, up to SPEED_REPORT_TOP_LIST_SIZE records, stopping at the first
	 * empty slot. Example line: avgSpeed 36.0 gives "36.0km/h=19.4kn", and a duration of 12500 ms
	 * gives "12.5s".
	 */
	private void getSpeedReport() {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		reportSpeedText = "";
		for (AveragingWindow W : aggrWindows) {
			reportSpeedText += "Top 5 run for (" + W.name + ")\n";
			for (int i = 0; i < SPEED_REPORT_TOP_LIST_SIZE; i++)
				if (W.topRecords[i] != null) {
					float dur = W.topRecords[i].duration / 1000f;
					reportSpeedText += speedformat.format(W.topRecords[i].avgSpeed) + "km/h=" + speedformat.format(W.topRecords[i].avgSpeed / 1.852f) + "kn" + "\t[" + ShowDistance(W.topRecords[i].distance) + "]\t" + secondsFormat.format(dur) + "s\n";
				} else break;
			reportSpeedText += "\n";
		}

	}

	/**
	 * Distances up to 1852 are printed as rounded metres whatever the unit. Longer ones become
	 * kDist × dist / 1000 with one decimal: 2500 gives "2.5km", or "1.3nmi" with nautical units.
	 */
	public static String ShowDistance(float dist)
	{
		return ShowDistance(dist, "");
	}
	public static String ShowDistance(float dist, String spacer) {
		final DecimalFormat distformat = new DecimalFormat("#0.0");
		return dist <= 1852 ?
				Math.round(dist) + spacer + "m" :
				distformat.format(kDist * dist / 1000) + spacer + getDistUnitName();
	}

	/**
	 * Maps a speed to a colour by band: below planing only blue ramps up from 128, up to red only
	 * green ramps up from 64, and at or above red only red ramps up from 127. With 18/45/75: speed
	 * 9 gives rgb(0,0,191), 30 gives green 148, and 60 gives red 191.
	 */
	public static int MapSpeedToColor(float userUnitSpeed) {

		maxSpeed = maxPossibleSpeedUserUnit > 0 ? maxPossibleSpeedUserUnit : KmHtoUserUnitSpeed(INITIAL_MAX_SPEED_KMH);
		thresholdPlaning = planningSpeedUserUnit > 0 ? planningSpeedUserUnit : KmHtoUserUnitSpeed(INITIAL_PLAN_SPEED_KMH);
		thresholdRed = redSpeedUserUnit > 0 ? redSpeedUserUnit : KmHtoUserUnitSpeed(INITIAL_RED_SPEED_KMH);
		// These adjustments keep the three band widths non-zero, so the slope divisions below have
		// non-zero divisors when thresholds coincide.
		if (thresholdPlaning == 0)
			thresholdPlaning = KmHtoUserUnitSpeed(INITIAL_PLAN_SPEED_KMH);
		if (thresholdRed == thresholdPlaning)
			thresholdRed = thresholdPlaning + 20;
		if (maxSpeed == thresholdRed)
			maxSpeed = thresholdRed + 15;

		double B, G, R;

		double kR = (Rmax - Rmin) / (maxSpeed - thresholdRed);
		double kG = (Gmax - Gmin) / (thresholdRed - thresholdPlaning);
		double kB = (Bmax - Bmin) / (thresholdPlaning);

		R = G = B = 0;
		if (userUnitSpeed < thresholdPlaning)
			B = kB * userUnitSpeed + Bmin;
		else if (userUnitSpeed < thresholdRed)
			G = kG * (userUnitSpeed - thresholdPlaning) + Gmin;
		else if (userUnitSpeed >= thresholdRed)
			R = kR * (userUnitSpeed - thresholdRed) + Rmin;

		return Color.rgb((int) R, (int) G, (int) B);
	}

	/**
	 * Builds coloured polylines from legs whose time lies in (startTimeMs, endTimeMs]. Speeds are
	 * rounded to 5 km/h steps. Each track segment starts a new polyline, and the previous one is
	 * stored first; the last one is added after the loop.
	 */
	public ArrayList<PolylineOptions> getMapSegmentDetailedCollection(long startTimeMs, long endTimeMs) {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		final long nodeDurationMs = 500;
		// form map segments
		if (T == null)
			return null;
		if (T.tracks == null)
			return null;
		maxSpeed = T != null ? T.ms3 / 3f : maxPossibleSpeedUserUnit;
		ArrayList<PolylineOptions> mapSegmentsTrackDetailed = new ArrayList<>();
		PolylineOptions mapPolyLine = null;
		for (ArrayList<TrackLeg> trackSegm : T.tracks) {
			if (trackSegm == null)
				continue;
			if (trackSegm.size() == 0)
				continue;
			float prevSpeed = -1;
			long prevTime = -1;
			if (mapPolyLine != null)
				mapSegmentsTrackDetailed.add(mapPolyLine);
			mapPolyLine = new PolylineOptions();
			boolean isFirstSegm = true;
			for (TrackLeg C : trackSegm) {
				long t = C.date.getTime();
				if (t <= startTimeMs || t > endTimeMs)
					continue;
				// speedPos 23.4 gives round(4.68) = 5, times 5 = 25, before the unit conversion.
				float curSpeed = KmHtoUserUnitSpeed(Math.round(C.speedPos / 5) * 5);
				if (isFirstSegm) {  // start polyline
					mapPolyLine.color(MapSpeedToColor(curSpeed)).width(4 + (C.speedPos >= thresholdRed ? 2 : 0));
					// name segment
					mapPolyLine.add(new LatLng(C.prevLat, C.prevLon));
					mapPolyLine.add(new LatLng(C.lat, C.lon));
					isFirstSegm = false;
				} else {
					long curTime = C.date.getTime();
					// prevTime starts at -1, so the first speed change after the opening leg
					// always passes the 500 ms test. The new polyline starts at the leg's previous
					// point, so consecutive pieces join without a gap.
					if (curTime - prevTime >= nodeDurationMs && prevSpeed != curSpeed) {
						// we need to close/start polyline to mark speed change
						mapSegmentsTrackDetailed.add(mapPolyLine);
						mapPolyLine = new PolylineOptions();
						// name new segment
						mapPolyLine.color(MapSpeedToColor(curSpeed)).width(4 + (C.speedPos >= thresholdRed ? 2 : 0));
						mapPolyLine.add(new LatLng(C.prevLat, C.prevLon));
						prevTime = curTime;
					}
					// A leg whose end equals its start adds no duplicate vertex.
					if (C.prevLat != C.lat || C.prevLon != C.lon) {
						mapPolyLine.add(new LatLng(C.lat, C.lon));
					}
				}
				prevSpeed = curSpeed;
			}

		}
		if (mapPolyLine != null)
			mapSegmentsTrackDetailed.add(mapPolyLine);
		return mapSegmentsTrackDetailed;
	}

	/**
	 * Number of polylines from the last simplified build; shown only in the debug toast.
	 */
	private int mapPolyLineLength;

	/**
	 * Builds the lighter map used for the full track. Speeds are rounded to 3 km/h steps. A leg is
	 * considered only if at least 1000 ms have passed since the last accepted leg and its speed is
	 * at least 2. A vertex is added only where the bearing changed by at least 2, and a new
	 * coloured piece starts where the speed class changes.
	 */
	public ArrayList<PolylineOptions> getMapSegmentSimplifiedCollection() {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		final long nodeDurationMs = 1000;
		final float minColoredSpeed = 2;
		final float minColoredSpeedChange = 5;
		final float speedRes = 3f;
		final float bearingRes = 2f;
		final float low_speed_clear_threshold = 5;
		final float low_speed_antilock_threshold = 70;

		// form map segments
		if (T == null)
			return null;
		if (T.tracks == null)
			return null;
		maxSpeed = T != null ? T.ms3 / 3f : maxPossibleSpeedUserUnit;
		ArrayList<PolylineOptions> mapSegmentsTrackSimplified = new ArrayList<>();
		PolylineOptions mapPolyLine = null;
		int pdPosition;
		// The final stage starts at two thirds of a max of 3 × pointsGood and advances one step
		// per leg.
		pd.setMax((int) T.pointsGood * TOTAL_LOADING_STAGES);
		pdPosition = pd.getMax() / TOTAL_LOADING_STAGES * (TOTAL_LOADING_STAGES - 1);
		pd.setProgress(pdPosition);
		boolean colorChanged = false;
		for (ArrayList<TrackLeg> trackSegm : T.tracks) {
			if (mapPolyLine != null)
				mapSegmentsTrackSimplified.add(mapPolyLine);
			mapPolyLine = new PolylineOptions();
			if (trackSegm == null)
				continue;
			if (trackSegm.size() == 0) continue;

			// startSegment
			TrackLeg P = trackSegm.get(0);
			float lastMapSpeed = -1;
			long prevTime = -1;
			// The line is wider at or above the red threshold, so the fastest parts stand out on
			// the map.
			mapPolyLine.add(new LatLng(P.lat, P.lon)).width(2 + (P.speedPos >= thresholdRed ? 2 : 0));
			if (coloredTrack) mapPolyLine.color(MapSpeedToColor(KmHtoUserUnitSpeed(P.speedPos)));
			else mapPolyLine.color(Color.GREEN);
			for (TrackLeg C : trackSegm) {
				pdPosition++;
				// speedPos 23.4 becomes round(7.8) × 3 = 24.
				float curSpeed = Math.round(C.speedPos / speedRes) * speedRes;
				long curTime = C.date.getTime();
				if (curTime - prevTime >= nodeDurationMs) if (curSpeed >= minColoredSpeed) {
					// A new piece starts on a change of at least 5 from the last piece's speed. It
					// also starts when both speeds are at least 5 and the point counts in the two
					// speeds' distribution bins fall on opposite sides of 70. speedDistribution
					// must have an index for each rounded speed.
					if ((coloredTrack && (Math.abs(curSpeed - lastMapSpeed) >= minColoredSpeedChange || (curSpeed >= low_speed_clear_threshold && P.speedPos >= low_speed_clear_threshold &&
							((T.speedDistribution[Math.round(P.speedPos)] <= low_speed_antilock_threshold) != (T.speedDistribution[Math.round(curSpeed)] <= low_speed_antilock_threshold)))))) {
						mapPolyLine.add(new LatLng(C.prevLat, C.prevLon));
						if (lastMapSpeed != curSpeed) {
							int c = MapSpeedToColor(KmHtoUserUnitSpeed(curSpeed));
							// close current polyline and start a new one
							mapSegmentsTrackSimplified.add(mapPolyLine);
							mapPolyLine = new PolylineOptions();
							// name new segment
							mapPolyLine.color(c).width(2 + (curSpeed >= thresholdRed ? 2 : 0));
							mapPolyLine.add(new LatLng(C.prevLat, C.prevLon));
							colorChanged = true;
							lastMapSpeed = curSpeed;
						}
					}
					// Right after a colour change the new piece already ends at the previous
					// point, so the bearing test is skipped once.
					if (colorChanged)
						colorChanged = false;
					else if (Math.abs(C.bearing - P.bearing) >= bearingRes)
						mapPolyLine.add(new LatLng(C.lat, C.lon));

					prevTime = curTime;
				}
				// P always holds the previous leg, for both the bearing comparison and the
				// speed-bin test.
				P = C;
				pd.setProgress(pdPosition);
			}
		}
		if (mapPolyLine != null)
			mapSegmentsTrackSimplified.add(mapPolyLine);
		pd.setProgress(pdPosition);
		mapPolyLineLength = mapSegmentsTrackSimplified.size();
		return mapSegmentsTrackSimplified;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		switch (id) {
			case DLG_SHARE_ITEM:
				adb.setTitle(R.string.sharing_dlg_title);
				String[] items = new String[ITEMS_NUMBER];
				shareItemsState = new boolean[ITEMS_NUMBER];
				items[MAIN_REPORT] = getResources().getString(R.string.sharing_mainreport);
				items[SPEED_REPORT] = getResources().getString(R.string.sharing_speed_report);
				items[IMAGE_MAP] = getResources().getString(R.string.sharing_image_map);
				items[IMAGE_SPEED_PROFILE] = getResources().getString(R.string.sharing_image_speed_profile);
				items[IMAGE_SPEED_PLOT] = getResources().getString(R.string.sharing_image_speed_plot);
				items[IMAGE_POLAR_PLOT] = getResources().getString(R.string.sharing_image_polar);
				shareItemsState[MAIN_REPORT] = true;
				shareItemsState[SPEED_REPORT] = true;
				shareItemsState[IMAGE_MAP] = true;
				shareItemsState[IMAGE_SPEED_PROFILE] = true;
				shareItemsState[IMAGE_SPEED_PLOT] = true;
				shareItemsState[IMAGE_POLAR_PLOT] = true;
				adb.setMultiChoiceItems(items, shareItemsState, null);
				adb.setPositiveButton(R.string.wta_action_share, shareDialogClickListener);
				break;
			case DLG_FILE_TYPE:
				adb.setTitle(R.string.file_type_dialog_title);
				// Tapping a type fires fileTypeClickListener at once with the item index; -1 means
				// nothing is preselected.
				adb.setSingleChoiceItems(fileTypes, -1, fileTypeClickListener);
				adb.setNegativeButton(R.string.file_type_dialog_cancel, fileTypeClickListener);
				break;
		}
		return adb.create();
	}

	/**
	 * Draws the app title 5 px from the left and bottom edges, with a black shadow, directly into
	 * the bitmap; the bitmap must be mutable for a Canvas to be created on it.
	 */
	private void carveTitle(Bitmap bitmap, int color) {
		Canvas canvas = new Canvas(bitmap);
		Paint font = new Paint();
		font.setTextSize(getResources().getDimension(R.dimen.text_size_13dp));
		font.setColor(color);
		font.setAntiAlias(true);
		font.setShadowLayer(1, 1, 1, Color.BLACK);
		canvas.drawText("Windsurfing Track Analyzer for Android", 5, canvas.getHeight() - 5, font);
	}

	private String getTrackDirName() {
		// Uses only the last name component as the image subfolder, so "/x/run.gpx" gives
		// "run.gpx"; "." and ".." become "" so the path stays inside imgPath.
		String name = T.fileName == null ? "" : new File(T.fileName).getName();
		if (name.equals(".") || name.equals(".."))
			name = "";
		return name;
	}

	/**
	 * Returns the first free name: prefix.ext, then prefix1.ext, prefix2.ext and so on. Example:
	 * if WTA_speed.png exists, WTA_speed1.png is tried next. No file is created.
	 */
	private File getUnusedFileName(String dir, String fileNamePrefix, String fileExt) {
		int suff = 0;
		File file = new File(dir + "/" + fileNamePrefix + "." + fileExt);
		while (file.exists())
			file = new File(dir + "/" + fileNamePrefix + Integer.toString(++suff) + "." + fileExt);
		return file;

	}

	/**
	 * Writes either the given bitmap or the view's drawing cache to imgPath/<track>/. With
	 * delIfExists the fixed name is overwritten; otherwise a free numbered name is chosen. Returns
	 * the file, or null when there is no source or writing fails. The folder must already exist.
	 */
	private File createBitmapFile(Bitmap bitmap, View v, int glyphColor, String fileName, String file_ext, boolean delIfExists) {
		try {
			boolean DrawingCache = false;
			if (bitmap == null) {
				if (v == null) return null;
				// Notes whether the view's cache was enabled before, so that state can be put back
				// after saving.
				DrawingCache = v.isDrawingCacheEnabled();
				// Turning the cache off and on again discards any stale capture, so the bitmap
				// shows the view as it is now.
				v.setDrawingCacheEnabled(false);
				v.setDrawingCacheEnabled(true);
				v.setDrawingCacheBackgroundColor(Color.LTGRAY);
				bitmap = v.getDrawingCache();
			}
			// creating file
			String dir = imgPath + "/" + getTrackDirName();
			File file = new File(dir + "/" + fileName + "." + file_ext);
			if (delIfExists)
				file.delete();
			else file = getUnusedFileName(dir, fileName, file_ext);
			FileOutputStream fos = new FileOutputStream(file);
			carveTitle(bitmap, glyphColor);
			Bitmap.CompressFormat CF = null;
			// The extension picks the format; PNG and JPG are the only cases.
			switch (file_ext.toUpperCase()) {
				case "PNG":
					CF = Bitmap.CompressFormat.PNG;
					break;
				case "JPG":
					CF = Bitmap.CompressFormat.JPEG;
					break;
			}
			bitmap.compress(CF, 100, fos);
			fos.flush();
			fos.close();
			if (v != null)
				v.setDrawingCacheEnabled(DrawingCache);
			return file;

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes the selected images under the public Pictures folder and attaches them to the intent.
	 * The map file name is reserved here, but the file is written in the snapshot callback,
	 * separately from the three view images saved right away.
	 */
	private void share_images(int imageCounts, Intent shareIntent) {

		final int C = Color.parseColor("#008000");
		ArrayList<Uri> imageUris = new ArrayList<>();

		// This single value sets both the image extension and the MIME type chosen below.
		final String storeName = "png";
		imgStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
		imgPath = imgStorage + "/WindsurfTrackAnalyser";

		final File fileMapTrack = getUnusedFileName(imgPath + "/" + getTrackDirName(), "WTA_track", storeName);

		if (imageCounts > 0) {
			GoogleMap.SnapshotReadyCallback src = new GoogleMap.SnapshotReadyCallback() {
				@Override
				public void onSnapshotReady(Bitmap snapshot) {
					try {
						fileMapTrack.createNewFile();
						FileOutputStream strm = new FileOutputStream(fileMapTrack);
						carveTitle(snapshot, C);
						Bitmap.CompressFormat CF = null;
						switch (storeName.toUpperCase()) {
							case "PNG":
								CF = Bitmap.CompressFormat.PNG;
								break;
							case "JPG":
								CF = Bitmap.CompressFormat.JPEG;
								break;
						}
						snapshot.compress(CF, 100, strm);
						strm.flush();
						strm.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			String dir = imgPath + "/" + getTrackDirName();
			// The track folder is created before any image is written, because createBitmapFile
			// does not create it.
			new File(dir + "/").mkdirs();

			FragmentMap.map.snapshot(src);
			File fileSpeedPlot = createBitmapFile(null, fragmentMap.plotContainer, C, "WTA_speed", storeName, false);
			File fileSpeedProfile = createBitmapFile(null, fragmentSpeed.plotSpeedDistr, C, "WTA_speedprofile", storeName, true);
			File filePolar = createBitmapFile(null, FragmentPolar.plotPolar, C, "WTA_polar", storeName, true);

			switch (storeName.toLowerCase()) {
				case "jpg":
					shareIntent.setType("image/jpeg");
					break;
				case "png":
					shareIntent.setType("image/png");
					break;
				default:
					shareIntent.setType("image/*");
			}
			mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("Action")
					.setAction("Share content choosen")
					.setLabel("image count")
					.setValue(imageCounts)
					.build());
			// For one image, the first selected image in the order map, speed plot, profile, polar
			// is sent with ACTION_SEND. For more, the action switches to ACTION_SEND_MULTIPLE with
			// a URI list in the same order.
			if (imageCounts == 1) {
				File file = fileMapTrack;
				if (shareItemsState[IMAGE_MAP])
					file = fileMapTrack;
				else if (shareItemsState[IMAGE_SPEED_PLOT])
					file = fileSpeedPlot;
				else if (shareItemsState[IMAGE_SPEED_PROFILE])
					file = fileSpeedProfile;
				else if (shareItemsState[IMAGE_POLAR_PLOT])
					file = filePolar;

				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			} else if (imageCounts > 1) {
				if (shareItemsState[IMAGE_MAP])
					imageUris.add(Uri.fromFile(fileMapTrack));
				if (shareItemsState[IMAGE_SPEED_PLOT])
					imageUris.add(Uri.fromFile(fileSpeedPlot));
				if (shareItemsState[IMAGE_SPEED_PROFILE])
					imageUris.add(Uri.fromFile(fileSpeedProfile));
				if (shareItemsState[IMAGE_POLAR_PLOT])
					imageUris.add(Uri.fromFile(filePolar));
				shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
			}

			// The chooser is started only if some installed app can handle the intent.
			if (shareIntent.resolveActivity(getPackageManager()) != null)
				startActivity(Intent.createChooser(shareIntent, "Share track to"));
		}
	}

	DialogInterface.OnClickListener shareDialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Copies the dialog list's checked states into shareItemsState and counts them; with
			// none checked, only a toast is shown.
			ListView lv = ((AlertDialog) dialog).getListView();
			SparseBooleanArray checked = lv.getCheckedItemPositions();
			int checkedCount = 0;
			String t;
			for (int i = 0; i < checked.size(); i++) {
				shareItemsState[i] = checked.get(i);
				if (shareItemsState[i]) {
					checkedCount++;
				}
			}

			if (checkedCount == 0)
				Toast.makeText(MainActivity.this, "Nothing to share!", Toast.LENGTH_LONG).show();
			else {

				t = shareItemsState[MAIN_REPORT] ?
						"\n\n" + mainReport + "\n" : "";
				if (shareItemsState[SPEED_REPORT])
					t += "\n" + getResources().getString(R.string.wta_page_title_speed) + ":\n" + reportSpeedText;

				// Formatted with Locale.ENGLISH so the coordinates use a dot as the decimal
				// separator on every device.
				String TrackStartURL = String.format(Locale.ENGLISH, "http://www.google.com/maps/place/%1$f,%2$f/data=!3m1!1e3", T.firstLoc.lat, T.firstLoc.lon);
				String txt = "Windsurfing Track Analyzer for Android:\n" +
						"https://play.google.com/store/apps/details?id=ua.milaren.wta" + "\n\n" +
						"Track: " + T.fileName + "\n" +
						(T.firstLoc != null ? "Track started here: " + TrackStartURL + "\n" : "") +
						t +
						"\n#Windsurfing #Windsurf #Speedsurfing #WindsurfTrackAnalyzer";
				String html = "<a href=\"https://social.example/windsurf-track-analyzer\">Windsurfing Track Analyzer for Android</a>:<br>" +
						"<a href=\"https://play.google.com/store/apps/details?id=ua.milaren.wta\">Playmarket</a><br><br>" +
						"Track: " + T.fileName + "<br>" +
						(T.firstLoc != null ? "Track started <a href=\"" + TrackStartURL + "\">here</a><br>" : "") +
						"<pre>" + t + "</pre>" +
						"\n#Windsurfing #Windsurf #Speedsurfing #WindsurfTrackAnalyzer";
				// The plain-text report is also put on the clipboard for apps that ignore shared
				// text.
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("WTA report", txt);
				clipboard.setPrimaryClip(clip);
				Toast.makeText(MainActivity.this, "Report copied to clipboard!", Toast.LENGTH_LONG).show();
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_TITLE, "Windsurf session track report " + T.fileName);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Windsurf session track report " + T.fileName);
				shareIntent.putExtra(Intent.EXTRA_TEXT, txt);
				shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, html);
				int images = 0;
				if (shareItemsState[IMAGE_MAP]) images++;
				if (shareItemsState[IMAGE_SPEED_PLOT]) images++;
				if (shareItemsState[IMAGE_SPEED_PROFILE]) images++;
				if (shareItemsState[IMAGE_POLAR_PLOT]) images++;
				mTracker.setScreenName("Sharing. Receiver chooser");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());

				// With no images the intent carries only text and HTML; otherwise share_images
				// sets the image type and may switch to multiple streams.
				if (images == 0) {
					shareIntent.setType("text/html");
					if (shareIntent.resolveActivity(getPackageManager()) != null)
						startActivity(shareIntent);
				} else {
					shareIntent.setType("multipart/mixed");
					share_images(images, shareIntent);
					// make screenshot availible via usb
					try {
						Intent mediaScanner;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							mediaScanner = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							Uri contentUri = Uri.fromFile(new File(imgPath + "/" + getTrackDirName()));
							mediaScanner.setData(contentUri);
						} else
							mediaScanner = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + imgStorage));
						sendBroadcast(mediaScanner);
					} catch (Exception e) {
					}
					// let the media scanner pick up the new files
					try {
						MediaScannerConnection.scanFile(getApplicationContext(),
								new String[]{imgPath + "/" + getTrackDirName()},
								new String[]{"image/jpeg", "image/png"},
								null);
					} catch (Exception e) {
					}
				}
			}
		}
	};
	/**
	 * Input kept by readTrackFile until the file-type dialog supplies a type.
	 */
	String fo_fileName;
	InputStream fo_inputStream;

	/**
	 * Sharing needs a parsed track; otherwise only a toast is shown.
	 */
	private void share_content() {
		if (!T.dataReady) {
			Toast.makeText(this, "Track empty!", Toast.LENGTH_LONG).show();
			return;
		}
		mTracker.setScreenName("Sharing. Content chooser");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("Action")
				.setAction("Content chooser")
				.build());
		showDialog(DLG_SHARE_ITEM);
	}

	/**
	 * The dialog lists these in this order, and the chosen string goes straight to parceFile,
	 * whose cases use the same upper-case names.
	 */
	String[] fileTypes = {"GPX", "NMEA", "TCX", "FIT", "SBN", "SBP"};

	DialogInterface.OnClickListener fileTypeClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			ListView lv = ((AlertDialog) dialog).getListView();
			// An item tap reports its index and the cancel button reports BUTTON_NEGATIVE. A tap
			// starts parsing with the stored stream and name; cancel marks the current track as
			// failed with a message and closes the stream.
			if (which != DialogInterface.BUTTON_NEGATIVE) {
				((AlertDialog) dialog).cancel();
				fileChoosenType = fileTypes[lv.getCheckedItemPosition()];
				startParcerInThread(fo_inputStream, fo_fileName, fileChoosenType);
			} else {
				fileChoosenType = null;
				T.parsedWithError = true;
				T.parseErrorText = "Unknown file type";
				Toast.makeText(MainActivity.this, T.parseErrorText, Toast.LENGTH_LONG).show();
				try {
					if (fo_inputStream != null)
						fo_inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Serves the four pages at the PAGE_* positions: main 0, speed 1, polar 2, map 3.
	 */
	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls getItem only when a page's fragment is first created, so
			// these analytics hits count creations, not each time a page is viewed.
			mTracker.setScreenName("page " + position);
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
			mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("Action")
					.setAction("view page " + position)
					.build());
			Fragment fragment = null;
			switch (position) {
				case PAGE_MAIN:
					fragment = new FragmentMain();
					break;
				case PAGE_MAP:
					fragment = new FragmentMap();
					break;
				case PAGE_SPEED:
					fragment = new FragmentSpeed();
					break;
				case PAGE_POLAR:
					fragment = new FragmentPolar();
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = "<BUG>";
			switch (position) {
				case PAGE_MAIN:
					title = getResources().getString(R.string.wta_page_title_report);
					break;
				case PAGE_MAP:
					title = getResources().getString(R.string.wta_page_title_map);
					break;
				case PAGE_SPEED:
					title = getResources().getString(R.string.wta_page_title_speed);
					break;
				case PAGE_POLAR:
					title = getResources().getString(R.string.wta_page_title_polar);
					break;
			}
			return title;
		}
	}
}
