/*
 * Drives MainActivity through Robolectric the way Android starts it, from a launcher intent or a
 * VIEW, SEND or SEND_MULTIPLE intent, and checks each job the user sees: the file chooser, the
 * four pages, settings, sharing, the rate prompt and rotation. Each test writes its tracks with
 * TestSupport into the TemporaryFolder from AppTest. It then reads results from static state: the
 * track in MainActivity.T and the views kept in fields such as FragmentFileDialog.view,
 * FragmentPolar.plotPolar and FragmentMap.map, plus the shadows of toasts, dialogs and started
 * activities. AppTest calls TestSupport.resetApp before every test, but starts within one test see
 * what earlier starts left, and the rate-prompt test counts on that.
 */
package ua.milaren.wta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.milaren.wta.TestSupport.draw;
import static ua.milaren.wta.TestSupport.report;
import static ua.milaren.wta.TestSupport.start;
import static ua.milaren.wta.TestSupport.view;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.support.v4.view.PagerTitleStrip;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garmin.fit.Decode;
import com.garmin.fit.csv.MesgDataCSVWriter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/** One test for each of the app's jobs, through the app as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends AppTest {
    /**
     * Calls onCreateOptionsMenu directly on a RoboMenu instead of going through the activity's own
     * menu, so the titles come back in the order the activity adds them.
     */
    private static List<String> menuTitles(MainActivity a) {
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /**
     * Reads the visibleFileName entry of each row's map from the list in the static
     * FragmentFileDialog.view, so it sees whatever folder the dialog shows at that moment.
     */
    private static List<String> fileList(MainActivity a) {
        ListView lv = (ListView) FragmentFileDialog.view.findViewById(R.id.lvFiles);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            names.add(((Map<?, ?>) lv.getAdapter().getItem(i)).get("visibleFileName").toString());
        return names;
    }

    /**
     * Clicks each row whose visibleFileName matches, passing the row index as both position and
     * id; a name that isn't listed clicks nothing, and the later assertions then fail instead of
     * this helper.
     */
    private static void tapFile(String name) {
        ListView lv = (ListView) FragmentFileDialog.view.findViewById(R.id.lvFiles);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((Map<?, ?>) lv.getAdapter().getItem(i)).get("visibleFileName").equals(name))
                lv.performItemClick(null, i, i);
    }

    /**
     * With no track to show, the app opens on the report page with an empty report and the file
     * dialog already up.
     */
    @Test
    public void startShowsFourPagesEmptyReportAndMenu() throws Exception {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
        // A PagerTitleStrip holds three titles, previous, current and next, so child 1 is the
        // current page (Report) and child 2 the one to its right (Speed).
        PagerTitleStrip strip = (PagerTitleStrip) a.pager.getChildAt(0);
        assertEquals("Report", ((TextView) strip.getChildAt(1)).getText().toString());
        assertEquals("Speed", ((TextView) strip.getChildAt(2)).getText().toString());
        String[] titles = {"Report", "Speed", "Polar", "Map"};
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], a.pager.getAdapter().getPageTitle(i));
        List<String> rows = report(a);
        // An empty report still has its first row: the heading followed by two blank value lines.
        assertEquals("Distance total/moving/planing\n\n", rows.get(0));
        assertTrue(rows.get(rows.size() - 1).contains("Points: \n"));
        assertTrue(FragmentFileDialog.view.isShown());
        assertTrue(menuTitles(a).containsAll(List.of("Settings", "Open file", "Share")));

        // An explicit intent with no action takes the same path as the launcher and also brings up
        // the file dialog.
        start(new Intent()); // explicit, with no action
        assertTrue(FragmentFileDialog.view.isShown());
    }

    /**
     * Builds a folder with subfolders, a hidden folder, a text file and one track of each of three
     * formats, then points lastOpenDir at it so the chooser opens there.
     */
    @Test
    public void fileChooserListsBrowsesAndOpensTracks() throws Exception {
        File root = tmp.newFolder("tracks");
        new File(root, "sessions").mkdir();
        new File(root, "2024").mkdir();
        new File(root, ".hidden").mkdir();
        new File(root, "notes.txt").createNewFile();
        TestSupport.gpx(root, "2026-06-01.gpx");
        TestSupport.gpx(root, "2026-07-01.gpx");
        TestSupport.fit(root, "Beach.fit");
        TestSupport.sbp(root, "run_2019-05-01.sbp");
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("lastOpenDir", root.getPath()).commit();
        MainActivity a = start(new Intent(Intent.ACTION_MAIN)).get();

        // Folders and files are mixed together. Names that carry a date come first, newest first:
        // 2026-07-01, then 2026-06-01, then 2024, then run_2019-05-01. The rest follow by name.
        // The hidden folder and notes.txt are left out, and ".." always heads the list.
        assertEquals(List.of("..", "2026-07-01.gpx", "2026-06-01.gpx", "2024", "run_2019-05-01.sbp", "Beach.fit", "sessions"), fileList(a));
        Map<?, ?> entry = (Map<?, ?>) ((ListView) FragmentFileDialog.view.findViewById(R.id.lvFiles)).getAdapter().getItem(1);
        // Sizes are shown in kB with one decimal, and dates as year-month-day hours:minutes.
        assertTrue(entry.get("fileSize").toString().matches("\\d+\\.\\d kB"));
        assertTrue(entry.get("fileDate").toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // Entering the empty sessions folder leaves only the way back up; "..", returns to the
        // seven rows of the root.
        tapFile("sessions");
        assertEquals(List.of(".."), fileList(a));
        tapFile("..");
        assertEquals(7, fileList(a).size());
        // The back key closes the dialog without opening anything, and the Open file menu item
        // shows it again.
        FragmentFileDialog.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(FragmentFileDialog.view.isShown());
        shadowOf(a).clickMenuItem(R.id.m_open_file);
        assertTrue(FragmentFileDialog.view.isShown());

        // Opening a track closes the dialog, stores its folder as lastOpenDir and names the file
        // in the report's last row.
        tapFile("2026-07-01.gpx");
        TestSupport.finishLoading();
        assertFalse(FragmentFileDialog.view.isShown());
        assertEquals(root.getPath(), a.getPreferences(Context.MODE_PRIVATE).getString("lastOpenDir", null));
        assertTrue(report(a).get(report(a).size() - 1).contains("2026-07-01.gpx"));
        ((TextView) FragmentFileDialog.view.findViewById(R.id.curPos)).performClick();
        assertEquals(root.getParent(), ((TextView) FragmentFileDialog.view.findViewById(R.id.curPos)).getText().toString());
    }

    /**
     * Checks every way another app can hand over a track: a file VIEW, a content VIEW, a SEND with
     * a file or a content stream, and a SEND_MULTIPLE.
     */
    @Test
    public void opensTracksHandedOnByOtherApps() throws Exception {
        File gpx = TestSupport.gpx(tmp.getRoot(), "viewed.gpx");
        // The manifest's intent filter must route a VIEW of a .gpx file to MainActivity; the
        // package prefix is stripped before comparing.
        assertEquals("MainActivity", RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view(gpx), 0).activityInfo.name.replaceAll(".*\\.", ""));
        start(view(gpx));
        assertEquals("viewed.gpx", MainActivity.T.fileName);
        assertTrue(MainActivity.T.dataReady);

        // A content URI carries no usable file name, so the name must come from the resolver's
        // cursor. The cursor below answers DISPLAY_NAME at column 0 and gives "download.tcx" for
        // any column. The TCX body registered for the URI yields 65 points.
        Uri content = Uri.parse("content://downloads/42");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(content, new FileInputStream(TestSupport.tcx(tmp.getRoot(), "x")));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(content, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return MediaStore.MediaColumns.DISPLAY_NAME.equals(column) ? 0 : -1;
            }

            @Override
            public String getString(int column) {
                return "download.tcx";
            }

            // close is left empty so the app can close the cursor without the fake backing data
            // complaining.
            @Override
            public void close() {
            }
        });
        start(new Intent(Intent.ACTION_VIEW, content));
        assertEquals("download.tcx", MainActivity.T.fileName);
        assertEquals(65, MainActivity.T.pointsCount);

        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(TestSupport.nmea(tmp.getRoot(), "sent.nmea")));
        start(send);
        assertEquals("sent.nmea", MainActivity.T.fileName);
        assertTrue(MainActivity.T.dataReady);

        // No cursor is registered for this URI, so the name "shared.gpx" is expected to come from
        // the URI's last path segment.
        Uri shared = Uri.parse("content://files/shared/shared.gpx");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(shared, new FileInputStream(TestSupport.gpx(tmp.getRoot(), "y")));
        start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared));
        assertEquals("shared.gpx", MainActivity.T.fileName);
        assertTrue(MainActivity.T.dataReady);

        // The first stream is a photo the app can't read, so the test expects it to skip that
        // stream and open the .sbp that follows.
        ArrayList<Uri> many = new ArrayList<>(List.of(Uri.fromFile(tmp.newFile("photo.jpg")),
                Uri.fromFile(TestSupport.sbp(tmp.getRoot(), "sent.sbp"))));
        start(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, many));
        assertEquals("sent.sbp", MainActivity.T.fileName);
        assertTrue(MainActivity.T.dataReady);
    }

    /**
     * A file whose extension names no known format opens a dialog listing the six track types.
     * Choosing the first one parses the GPX content inside, which gives 65 points.
     */
    @Test
    public void unknownExtensionAsksForTheType() throws Exception {
        MainActivity a = start(view(TestSupport.gpx(tmp.getRoot(), "track.dat"))).get();
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(6, types.getListView().getCount());
        shadowOf(types).clickOnItem(0);
        TestSupport.finishLoading();
        assertTrue(MainActivity.T.dataReady);
        assertTrue(report(a).get(report(a).size() - 1).contains("Points: 65"));

        // Dismissing the type dialog drops the file. The toast is posted, so the main looper is
        // idled before reading it, and no track data is set.
        start(view(TestSupport.gpx(tmp.getRoot(), "other.dat")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unknown file type", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.T.dataReady);
    }

    @Test
    public void reportPageShowsTheSessionAndScrollsToTapped() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        MainActivity a = start(view(TestSupport.gpx(tmp.getRoot(), "session.gpx"))).get();
        String all = String.join("", report(a));
        // Each row is checked only by its prefix, and the row is passed as the assertion message
        // so a failure names the row that is missing. "Finished at" holds the address the geocoder
        // returned for the last point.
        for (String row : new String[]{"Distance total/moving/planing\n4", "Planing runs: 2", "Planing time: ",
                "Longest planing run: 2", "Farthest point: 1", "Duration: 0.2h", "Start: 12:00", "Finish: 12:10",
                "Finished at: \"Shore at 46.", "Segments: 1", "Points: 65", "Good points: 98.46%",
                "One point per 9.85 seconds", "session.gpx"})
            assertTrue(row, all.contains(row));

        // The map plot must be drawn before any marker can exist; before a row is tapped, no
        // current marker is shown.
        draw(a.fragmentMap.plot);
        assertTrue(FragmentMap.currentMark == null || !FragmentMap.currentMark.isVisible());
        // Tapping the longest-run row of the report must place the current marker where that run
        // starts. The test finds the start as the leg in segment 1 whose date equals
        // maxPlaningRunStartDate, and allows 0.002 degrees of difference.
        a.fragmentMain.generalReportList.performItemClick(null, MainActivity.maxPlanIndex, 0);
        Marker mark = FragmentMap.currentMark;
        assertTrue(mark.isVisible());
        TrackLeg runStart = null;
        for (TrackLeg l : MainActivity.T.tracks.get(1))
            if (l.date.equals(MainActivity.T.maxPlaningRunStartDate)) runStart = l;
        assertEquals(runStart.lat, mark.getPosition().latitude, 0.002);
        assertEquals(runStart.lon, mark.getPosition().longitude, 0.002);
    }

    /**
     * The twelve averaging windows are three counted in points, three in metres and six in
     * seconds.
     */
    @Test
    public void speedPageShowsTopRunsForEveryWindowAndHistogram() throws Exception {
        MainActivity a = start(view(TestSupport.sbn(tmp.getRoot(), "session.sbn"))).get();
        String text = a.fragmentSpeed.speedText.getText().toString();
        for (String w : new String[]{"1 point", "2 points", "5 points", "100 meters", "250 meters", "500 meters",
                "10 seconds", "20 seconds", "30 seconds", "1 minute", "2 minutes", "5 minutes"})
            assertTrue(w, text.contains("Top 5 run for (" + w + ")\n"));
        // The first 1-point run is shown in both units, km/h and then knots, followed by its
        // distance in brackets and its length in time.
        assertTrue(text.matches("(?s)Top 5 run for \\(1 point\\)\n3\\d\\.\\dkm/h=1\\d\\.\\dkn\t\\[\\d+m]\t10s\n.*"));
        // More than 30 paths means the speed histogram is drawn in bars rather than as one
        // outline.
        assertTrue(draw(a.fragmentSpeed.plotSpeedDistr).getPathPaintHistoryCount() > 30);
    }

    @Test
    public void polarPageShowsTheDirectionProfile() throws Exception {
        start(view(TestSupport.fit(tmp.getRoot(), "session.fit")));
        // The polar plot draws exactly three paths. At least 8 of the bearing bins must hold
        // points, so the FIT track turns through many directions.
        assertEquals(3, draw(FragmentPolar.plotPolar).getPathPaintHistoryCount());
        int directions = 0;
        for (int n : MainActivity.T.bearingDistribution)
            if (n > 0) directions++;
        assertTrue(directions >= 8);
    }

    /**
     * On the map page, checks the colouring by speed, the markers, the way clicks and the plot
     * scroller move the current marker, and the fullTrack and full-screen switches.
     */
    @Test
    public void mapPageShowsTheTrackAndFollowsTaps() throws Exception {
        MainActivity a = start(view(TestSupport.fit(tmp.getRoot(), "session.fit"))).get();
        FragmentMap page = a.fragmentMap;
        GoogleMap map = FragmentMap.map;
        Set<Integer> colours = new HashSet<>();
        for (PolylineOptions p : map.getPolylines())
            colours.add(p.getColor());
        assertTrue(colours.size() > 2);
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers())
            titles.add(m.getSnippet() + ":" + m.getTitle());
        // Each marker is identified as snippet:title. Twelve markers in all include the most
        // distant point, the top speed, lap starts and a waypoint.
        assertTrue(titles.containsAll(List.of("Most distant from start:1585m", "Highest speed:33.9 km/h", "lap start:Lap 2",
                "lap start:Lap 4", "Waypoint:lap")));
        assertEquals(12, titles.size());
        draw(page.plot);
        assertTrue(draw(page.getView().findViewById(R.id.mapLayout2)).getRectPaintHistoryCount() > 10);

        TestSupport.Fix fix = TestSupport.session().get(20);
        // A click 0.0005 degrees north of fix 20, about 56 m since a degree of latitude is about
        // 111 km, snaps the marker and the camera to that fix. A click 0.01 degrees away, about
        // 1.1 km, is too far and leaves the marker where it was.
        map.click(new LatLng(fix.lat + 0.0005, fix.lon));
        Marker mark = FragmentMap.currentMark;
        assertTrue(mark.isVisible());
        assertEquals(fix.lat, mark.getPosition().latitude, 1e-5);
        assertEquals(fix.lat, map.getCameraTarget().latitude, 1e-5);
        map.click(new LatLng(fix.lat + 0.01, fix.lon));
        assertEquals(fix.lat, mark.getPosition().latitude, 1e-5);

        // The first click on a marker opens its info window and moves the current marker onto it;
        // a second click on the same marker hides it.
        Marker far = map.getMarkers().get(2);
        map.clickMarker(far);
        assertTrue(far.isInfoWindowShown());
        assertEquals(far.getPosition().latitude, mark.getPosition().latitude, 1e-5);
        map.clickMarker(far);
        assertFalse(far.isVisible());

        // With syncMap and keepFocus on, lifting a finger from the scroller centres the camera on
        // the point under scroll offset 100, and the current marker follows the camera.
        page.cb_syncMap.setChecked(true);
        page.cb_keepFocus.setChecked(true);
        page.hsv.scrollTo(100, 0);
        page.hsv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(page.plot.lat[page.hsv.getScrollX()], map.getCameraTarget().latitude, 1e-9);
        assertEquals(mark.getPosition().latitude, map.getCameraTarget().latitude, 1e-9);

        // With fullTrack off, only the current marker is kept and the track is drawn as a few
        // polylines; turning it back on redraws the full track in more than ten pieces.
        page.cb_fullTrack.setChecked(false);
        assertEquals(1, map.getMarkers().size());
        assertFalse(map.getPolylines().isEmpty());
        assertTrue(map.getPolylines().size() < colours.size() + 20);
        page.cb_fullTrack.setChecked(true);
        assertTrue(map.getPolylines().size() > 10);

        View plotGroup = page.getView().findViewById(R.id.PlotGroup);
        page.getView().findViewById(R.id.mapFullScreenButton).performClick();
        assertEquals(View.GONE, plotGroup.getVisibility());
        page.getView().findViewById(R.id.mapFullScreenButton).performClick();
        assertEquals(View.VISIBLE, plotGroup.getVisibility());
    }

    /**
     * Points the file dialog at the temp folder so the same track can be opened again after the
     * settings change drops it.
     */
    @Test
    public void settingsCheckRangesAndApplyInTheApp() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("lastOpenDir", tmp.getRoot().getPath()).commit();
        ActivityController<MainActivity> main = start(view(TestSupport.gpx(tmp.getRoot(), "session.gpx")));
        // Keeps the first 1-point run line. It shows the speed in both units, so it must read the
        // same after the switch to nautical miles.
        String onePointRun = main.get().fragmentSpeed.speedText.getText().toString().split("\n")[1];
        PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class).setup().get();
        assertEquals("Distances and speeds in km", prefs.unit_lp.getSummary().toString());
        assertEquals("Planing from 18 on", prefs.planning_lp.getSummary().toString());
        EditTextPreference planing = prefs.planning_lp;
        // A planing speed of 50 is refused and explained in an alert dialog instead of being
        // stored.
        assertFalse(planing.getOnPreferenceChangeListener().onPreferenceChange(planing, "50"));
        assertEquals("The value is out of range", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        ListPreference unit = prefs.unit_lp;
        assertTrue(unit.getOnPreferenceChangeListener().onPreferenceChange(unit, "2"));
        // The change listener only approves a value; setValue is what stores it, so the activity
        // can read it on resume.
        unit.setValue("2");
        assertTrue(prefs.sanity_lp.getOnPreferenceChangeListener().onPreferenceChange(prefs.sanity_lp, "50"));
        assertTrue(prefs.redspeed_lp.getOnPreferenceChangeListener().onPreferenceChange(prefs.redspeed_lp, "30"));
        // Turning off coloured tracks makes the click listener disable the red-speed setting,
        // which only matters for colouring.
        prefs.trackColored_cp.setChecked(false);
        prefs.trackColored_cp.getOnPreferenceClickListener().onPreferenceClick(prefs.trackColored_cp);
        assertFalse(prefs.redspeed_lp.isEnabled());
        assertEquals("Distances and speeds in nautical miles", unit.getSummary().toString());
        // A pause and resume applies the changed settings: kDist becomes 1/1.852 for nautical
        // miles, and the loaded track is dropped, which empties the report and the speed text.
        main.pause().resume();
        assertEquals(1 / 1.852f, MainActivity.kDist, 1e-6);
        assertFalse(MainActivity.T.dataReady);
        assertTrue(report(main.get()).isEmpty());
        assertEquals("", main.get().fragmentSpeed.speedText.getText().toString());

        shadowOf(main.get()).clickMenuItem(R.id.m_open_file);
        tapFile("session.gpx");
        TestSupport.finishLoading();
        // A second pause and resume, with no further change, must keep the reloaded track. With
        // colouring off, the map holds just two polylines, and the second one is plain green.
        main.pause().resume();
        assertTrue(MainActivity.T.dataReady);
        assertTrue(String.join("", report(main.get())).contains("nmi"));
        assertEquals(onePointRun, main.get().fragmentSpeed.speedText.getText().toString().split("\n")[1]);
        assertEquals(Color.GREEN, FragmentMap.map.getPolylines().get(1).getColor());
        assertEquals(2, FragmentMap.map.getPolylines().size());
    }

    /**
     * With no track, sharing only shows a toast. With one, the dialog lists six items, and
     * confirming it with its default choice sends everything. The main looper is idled so that the
     * posted work runs.
     */
    @Test
    public void shareSendsReportsAndImages() throws Exception {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN)).get();
        shadowOf(a).clickMenuItem(R.id.m_share);
        assertEquals("Track empty!", ShadowToast.getTextOfLatestToast());

        a = start(view(TestSupport.gpx(tmp.getRoot(), "session.gpx"))).get();
        shadowOf(a).clickMenuItem(R.id.m_share);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(6, dialog.getListView().getCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The report and the speed text are also copied to the clipboard.
        String clip = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(clip.contains("Planing runs: 2") && clip.contains("Top 5 run for (1 point)"));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("<pre>"));
        List<Uri> images = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Each of the four images is saved as a non-empty file under
        // Pictures/WindsurfTrackAnalyser, in a folder named after the track.
        assertEquals(4, images.size());
        for (Uri u : images) {
            File f = new File(u.getPath());
            assertTrue(u.getPath(), f.length() > 0);
            assertTrue(u.getPath(), u.getPath().contains("/Pictures/WindsurfTrackAnalyser/session.gpx/WTA_"));
        }

        // Called with no item, sharing has nothing to send and says so in a toast.
        TestSupport.share(a);
        assertEquals("Nothing to share!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The shadow is reset on every run, so the latest dialog always comes from that run's start.
     * The launch count lives on across starts within the test, so only run 6 prompts. Its "never
     * ask" button stops the prompt for runs 7 to 11.
     */
    @Test
    public void ratePromptShowsOnTheSixthStartUntilNeverAsk() throws Exception {
        for (int run = 1; run <= 11; run++) {
            ShadowAlertDialog.reset();
            start(new Intent(Intent.ACTION_MAIN));
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            boolean prompt = d != null && "Rate the app".equals(shadowOf(d).getTitle().toString());
            assertEquals("run " + run, run == 6, prompt);
            if (prompt) {
                d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void rotationKeepsReportSpeedTextAndDistributions() throws Exception {
        ActivityController<MainActivity> c = start(view(TestSupport.sbp(tmp.getRoot(), "session.sbp")));
        List<String> rows = report(c.get());
        String speed = c.get().fragmentSpeed.speedText.getText().toString();
        // Cloned so the comparison after recreate doesn't hold the same array on both sides and
        // pass whatever happens to it.
        int[] histogram = MainActivity.T.speedDistribution.clone();
        c.recreate();
        assertEquals(rows, report(c.get()));
        assertEquals(speed, c.get().fragmentSpeed.speedText.getText().toString());
        assertTrue(speed.startsWith("Top 5 run"));
        assertArrayEquals(histogram, MainActivity.T.speedDistribution);
        assertEquals(3, draw(FragmentPolar.plotPolar).getPathPaintHistoryCount());
    }

    /**
     * Decodes the FIT file with the FIT SDK's CSV writer, one row per message. The writer is
     * closed after decoding so that every row is written before the file is read.
     */
    @Test
    public void fitDecodesToOneCsvRowPerMessage() throws Exception {
        File csv = new File(tmp.getRoot(), "session.csv");
        MesgDataCSVWriter writer = new MesgDataCSVWriter(csv.getPath());
        try (InputStream in = new FileInputStream(TestSupport.fit(tmp.getRoot(), "session.fit"))) {
            assertTrue(new Decode().read(in, writer));
        }
        writer.close();
        List<String> lines = Files.readAllLines(csv.toPath());
        // That is 71 lines. The first line is a header naming each field with its unit, such as
        // latitude in semicircles.
        assertEquals(1 + 1 + 65 + 4, lines.size());
        assertTrue(lines.get(0).contains("record.position_lat[semicircles]"));
        assertTrue(lines.get(1).startsWith("\"4\","));
        assertTrue(lines.get(2).startsWith(",,,,\""));
    }
}
