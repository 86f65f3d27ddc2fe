/*
 * Checks the rules the app's jobs depend on, mostly by calling MainActivity's static helpers and
 * PrefActivity's change listeners directly. It covers top speed runs that don't overlap, unit
 * conversion and distance text, speed colours, recognising files by extension, settings ranges in
 * km and in knots, single-item sharing and the address look-up. Tests that change static fields
 * such as kDist or redSpeedUserUnit rely on AppTest's reset before every test.
 */
package ua.milaren.wta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.milaren.wta.TestSupport.start;
import static ua.milaren.wta.TestSupport.view;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

/** The rules the jobs rest on: top runs, units, colours, settings ranges, sharing and the address look-up. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTest {
    @Test
    public void topRunsAreFastestFirstAndDoNotOverlap() throws Exception {
        // Gusts, a leg every 10 s: the 2-point run at 80-100 s, the fastest, comes after the runs at
        // 20-40 s and 60-80 s; the slower one it touches, 60-80 s, must give way.
        StringBuilder gusts = new StringBuilder("<gpx xmlns='http://www.topografix.com/GPX/1/1'><trk><trkseg>");
        double lat = 46;
        int[] kmh = {37, 28, 46, 10, 43, 22, 46, 13, 43, 40, 10};
        // Twelve points make eleven legs of 10 s each; a point's time is i/6 minutes and i%6*10
        // seconds, so point 7 is at 10:01:10. Each step north is the leg's distance in metres
        // divided by 111195, the metres in one degree of latitude. At 37 km/h: 10.28 m/s × 10 s =
        // 102.8 m, which is 0.000924 degrees.
        for (int i = 0; i <= kmh.length; i++) {
            lat += i == 0 ? 0 : kmh[i - 1] / 3.6 * 10 / 111195;
            gusts.append(String.format(Locale.US, "<trkpt lat='%.7f' lon='30'><time>2026-07-01T10:%02d:%02dZ</time></trkpt>", lat, i / 6, i % 6 * 10));
        }
        File gustsGpx = tmp.newFile("gusts.gpx");
        Files.writeString(gustsGpx.toPath(), gusts + "</trkseg></trk></gpx>");
        for (File f : new File[]{TestSupport.gpx(tmp.getRoot(), "session.gpx"), gustsGpx}) {
            MainActivity a = start(view(f)).get();
            assertEquals(12, a.aggrWindows.size());
            for (AveragingWindow w : a.aggrWindows) {
                assertTrue(w.name, w.topRecords[0] != null);
                for (int i = 0; i < 5 && w.topRecords[i] != null; i++)
                    for (int j = i + 1; j < 5 && w.topRecords[j] != null; j++) {
                        SpeedRecord r = w.topRecords[i], s = w.topRecords[j];
                        assertTrue(w.name, r.avgSpeed >= s.avgSpeed);
                        // Two runs must be strictly apart in time, so runs that share an end point
                        // count as overlapping.
                        assertTrue(f.getName() + " " + w.name, r.endTime < s.startTime || s.endTime < r.startTime);
                    }
            }
        }
        // A window ending past the last leg is done, not read beyond the end.
        ArrayList<TrackLeg> legs = MainActivity.T.tracks.get(1);
        assertTrue(new AveragingWindow(2, 0, 0, "2 points").processWindow(0, legs.size(), legs.get(0).getSegmEndLoc(), legs));
    }

    @Test
    public void unitsConvertAndDistancesShowInMetresOrUnit() {
        // In km, 1852 m is still shown in metres and 2500 m as 2.5km. An unknown unit code such as
        // 7 falls back to the factor 1 of km.
        MainActivity.kDist = MainActivity.getkDist(1);
        assertEquals("1852m", MainActivity.ShowDistance(1852));
        assertEquals("2.5km", MainActivity.ShowDistance(2500));
        assertEquals("km/h", MainActivity.getSpeedUnitName());
        assertEquals(1f, MainActivity.getkDist(7), 0);
        MainActivity.kDist = MainActivity.getkDist(2);
        // In nautical miles, 2500 / 1852 = 1.35 is shown as 1.3nmi. 18 km/h is 18 / 1.852 = 9.72
        // kn, and toKmH turns it back into 18.
        assertEquals("1.3nmi", MainActivity.ShowDistance(2500));
        assertEquals("kn", MainActivity.getSpeedUnitName());
        assertEquals(9.72f, MainActivity.KmHtoUserUnitSpeed(18), 0.01);
        assertEquals(18f, MainActivity.toKmH(MainActivity.KmHtoUserUnitSpeed(18)), 0.001);
    }

    @Test
    public void speedColoursRampBlueGreenRedByBand() {
        // Within each band, brighter means faster. Blue runs below planing speed, green from
        // planing up to the red speed, and red above that. Lowering redSpeedUserUnit to 18
        // squeezes the green band, so 30 is brighter green than with the default.
        assertEquals(Color.rgb(0, 0, 128), MainActivity.MapSpeedToColor(0));
        assertEquals(Color.rgb(0, 0, 191), MainActivity.MapSpeedToColor(9));
        assertEquals(Color.rgb(0, 64, 0), MainActivity.MapSpeedToColor(18));
        assertEquals(Color.rgb(0, 148, 0), MainActivity.MapSpeedToColor(30));
        assertEquals(Color.rgb(127, 0, 0), MainActivity.MapSpeedToColor(45));
        assertEquals(Color.rgb(191, 0, 0), MainActivity.MapSpeedToColor(60));
        MainActivity.redSpeedUserUnit = 18; // red equal to planing: the green band is 20 wide
        assertEquals(Color.rgb(0, 178, 0), MainActivity.MapSpeedToColor(30));
    }

    @Test
    public void trackFilesAreKnownByExtension() {
        // The check ignores case and looks only at the last extension, so a zipped GPX is refused;
        // null gives false instead of throwing.
        assertTrue(MainActivity.checkFileExtention("/sd/run.GPX"));
        assertTrue(MainActivity.checkFileExtention("log.nmea"));
        assertFalse(MainActivity.checkFileExtention("run.gpx.zip"));
        assertFalse(MainActivity.checkFileExtention(null));
    }

    /**
     * Resets the dialog shadow first so the check sees only this change. It asserts that a dialog
     * appears exactly when the value is refused, and labels a failure with key=value.
     */
    private static boolean change(EditTextPreference p, String value) {
        ShadowDialog.reset();
        boolean ok = p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
        assertEquals(p.getKey() + "=" + value, !ok, ShadowDialog.getLatestDialog() != null);
        return ok;
    }

    @Test
    public void settingsKeepSpeedsInRange() {
        PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class).setup().get();
        // Sanity speed is allowed from 20 to 110 and must be a number. Planing is allowed from 3
        // up to below 45, and red speed from 19 up to below 75; each accepted change sets
        // prefChanged.
        assertFalse(change(prefs.sanity_lp, "19"));
        assertTrue(change(prefs.sanity_lp, "20"));
        assertTrue(change(prefs.sanity_lp, "110"));
        assertFalse(change(prefs.sanity_lp, "111"));
        assertFalse(prefs.sanity_lp.getOnPreferenceChangeListener().onPreferenceChange(prefs.sanity_lp, "fast"));
        assertFalse(change(prefs.planning_lp, "2"));
        assertTrue(change(prefs.planning_lp, "3"));
        assertFalse(change(prefs.planning_lp, "45"));
        assertEquals("Planing from 3 on", prefs.planning_lp.getSummary().toString());
        assertFalse(change(prefs.redspeed_lp, "18"));
        assertTrue(change(prefs.redspeed_lp, "19"));
        assertFalse(change(prefs.redspeed_lp, "75"));
        assertTrue(PrefActivity.prefChanged);

        // After switching to knots, the km limits are converted: 110 / 1.852 = 59.4, so 59 is
        // allowed and 60 is refused.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_dist_unit", "2").commit();
        prefs = Robolectric.buildActivity(PrefActivity.class).setup().get();
        assertFalse(change(prefs.sanity_lp, "60"));
        assertTrue(change(prefs.sanity_lp, "59"));
        // in knots, below the stored red (45) and sanity (75) speeds, which are knots too
        assertTrue(change(prefs.planning_lp, "30"));
        assertTrue(change(prefs.redspeed_lp, "45"));
    }

    @Test
    public void shareSendsOneImageAloneAndTextWithoutChooser() throws Exception {
        MainActivity a = start(view(TestSupport.gpx(tmp.getRoot(), "session.gpx"))).get();
        // One image is sent as a single ACTION_SEND of image/png inside a chooser, and its text
        // leaves the report out.
        Intent chooser = TestSupport.share(a, a.IMAGE_POLAR_PLOT);
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/png", sent.getType());
        Uri polar = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(polar.getPath().endsWith("/session.gpx/WTA_polar.png"));
        assertFalse(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Planing runs"));

        a = start(view(TestSupport.gpx(tmp.getRoot(), "other.gpx"))).get();
        // Sharing only the report sends HTML text with no stream, and share returns that intent
        // itself because no chooser wraps it.
        sent = TestSupport.share(a, a.MAIN_REPORT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/html", sent.getType());
        assertNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Planing runs: 2"));
    }

    @Test
    public void addressIsLookedUpOnlyForASetLocationFromAReachableService() throws Exception {
        // With the 360 marker, the method returns null before anything is asked over the network.
        // A set location is sent to the service that setUpApp started, and the reply turns the
        // negative longitude into W.
        assertNull(AddressResolver.FromLocation(new Loc(360, 360, null)));
        assertEquals("Shore at 46.5000N 30.2500W", AddressResolver.FromLocation(new Loc(46.5, -30.25, null)));
        String service = System.getProperty(AddressResolver.SERVICE_PROPERTY);
        int closedPort;
        // Port 0 lets the system pick a free port; closing the socket at once leaves a port with
        // nothing listening, so the connection is refused and FromLocation catches the error and
        // returns null.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        System.setProperty(AddressResolver.SERVICE_PROPERTY, "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closedPort + "/geocode");
        try {
            assertNull(AddressResolver.FromLocation(new Loc(46.5, 30.25, null)));
        } finally {
            // The property is restored even if the check fails, so later tests still reach the
            // service started in setUpApp.
            System.setProperty(AddressResolver.SERVICE_PROPERTY, service);
        }
    }
}
