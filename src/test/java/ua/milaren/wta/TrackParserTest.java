/*
 * Checks TrackParser two ways. Each format written by TestSupport is parsed straight into a Track
 * and compared with the same session totals, while short hand-made GPX files are opened through
 * MainActivity to check toasts, report rows and segment handling. legs() drives the parser's calls
 * by hand, so the planing and bearing rules can be tested on chosen speeds and headings. The tmp
 * folder comes from AppTest.
 */
package ua.milaren.wta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ua.milaren.wta.TestSupport.report;
import static ua.milaren.wta.TestSupport.start;
import static ua.milaren.wta.TestSupport.view;

import android.app.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.TimeZone;

/** The readers and the per-leg rules of TrackParser. */
@RunWith(RobolectricTestRunner.class)
public class TrackParserTest extends AppTest {
    private Track parse(File f, String type) {
        // The readers advance MainActivity.pd, so a fresh dialog is set before each parse and its
        // progress is asserted afterwards.
        MainActivity.pd = new ProgressDialog(RuntimeEnvironment.getApplication());
        Track t = new Track();
        // The reader finds its file through filePath and fileName; each reader is called with
        // null.
        t.filePath = f.getParent();
        t.fileName = f.getName();
        TrackParser p = new TrackParser(t);
        switch (type) {
            // GPX and TCX both go through parseXMLtrack.
            case "XML": p.parseXMLtrack(null); break;
            case "NMEA": p.parseNMEA(null); break;
            case "SBN": p.parseSBN(null); break;
            case "SBP": p.parseSBP(null); break;
            case "FIT": p.parseFIT(null); break;
        }
        assertTrue("progress moved", MainActivity.pd.getProgress() > 0);
        return t;
    }

    private void assertSession(Track t, int segments) {
        assertTrue(t.dataReady);
        // 65 fixes: the one at rest plus 8 legs of 8.
        assertEquals(65, t.pointsCount);
        // Each segment's first fix starts no leg; the FIT session's laps fill four segments.
        assertEquals(segments == 1 ? 64 : 61, t.pointsGood);
        assertEquals(segments, t.trackSegmentCount);
        // 64 steps of 10 s.
        assertEquals(640000, t.lastLoc.date.getTime() - t.firstLoc.date.getTime());
        assertEquals(34.5, t.ms1, 1.0);
        // Two planing runs, split by the slow leg 3.
        assertEquals(2, t.planningCount);
        assertTrue(t.lastAddress.startsWith("Shore at 46.0"));
    }

    @Test
    public void readsEachFormat() throws Exception {
        // Stays set for the rest of this test, so every parse below runs under this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Track gpx = parse(TestSupport.gpx(tmp.getRoot(), "a.gpx"), "XML");
        assertSession(gpx, 1);
        assertEquals(TestSupport.START_MS + 2 * 3600000, gpx.firstLoc.date.getTime());
        assertEquals("Evening session", gpx.name);
        assertEquals(1, gpx.wptList.size());
        assertEquals("Buoy", gpx.wptList.get(0).wptName);
        assertEquals(34.5, gpx.tracks.get(1).get(63).speedExt, 0.1);
        assertSession(parse(TestSupport.tcx(tmp.getRoot(), "a.tcx"), "XML"), 1);
        Track nmea = parse(TestSupport.nmea(tmp.getRoot(), "a.nmea"), "NMEA");
        assertSession(nmea, 1);
        assertEquals(34.5, nmea.tracks.get(1).get(63).speedExt, 0.1);
        assertSession(parse(TestSupport.sbn(tmp.getRoot(), "a.sbn"), "SBN"), 1);
        assertSession(parse(TestSupport.sbp(tmp.getRoot(), "a.sbp"), "SBP"), 1);
        Track fit = parse(TestSupport.fit(tmp.getRoot(), "a.fit"), "FIT");
        assertSession(fit, 5);
        // Four waypoints, as many as the lap messages TestSupport.fit writes.
        assertEquals(4, fit.wptList.size());
        assertEquals(TestSupport.START_MS + 2 * 3600000, fit.firstLoc.date.getTime());
    }

    @Test
    public void badTimestampKeepsThePointsBeforeItWithTheErrorLine() throws Exception {
        File f = tmp.newFile("broken.gpx");
        // The third point's time cannot be parsed, and a fourth point follows it.
        Files.writeString(f.toPath(), "<gpx xmlns='http://www.topografix.com/GPX/1/1'><trk><trkseg>"
                + "<trkpt lat='46.0' lon='30.0'><time>2026-07-01T10:00:00Z</time></trkpt>"
                + "<trkpt lat='46.001' lon='30.0'><time>2026-07-01T10:00:10Z</time></trkpt>"
                + "<trkpt lat='46.002' lon='30.0'><time>broken</time></trkpt>"
                + "<trkpt lat='46.003' lon='30.0'><time>2026-07-01T10:00:30Z</time></trkpt></trkseg></trk></gpx>");
        MainActivity a = start(view(f)).get();
        assertEquals("Track proceed partially!", ShadowToast.getTextOfLatestToast());
        assertEquals("Parse error: broken", report(a).get(0));
        assertTrue(String.join("", report(a)).contains("Points: 3\n"));
        // Of the two fixes before the bad time, the first starts no leg, which leaves one good
        // point.
        assertEquals(1, MainActivity.T.pointsGood);
    }

    @Test
    public void aNewSegmentStartsNoLegFromTheLastOne() throws Exception {
        File f = tmp.newFile("gap.gpx");
        // Two segments an hour apart; within each, 0.001° of latitude northward is about 111.2 m.
        Files.writeString(f.toPath(), "<gpx xmlns='http://www.topografix.com/GPX/1/1'><trk>"
                + "<trkseg><trkpt lat='46.0' lon='30.0'><time>2026-07-01T10:00:00Z</time></trkpt>"
                + "<trkpt lat='46.001' lon='30.0'><time>2026-07-01T10:00:10Z</time></trkpt></trkseg>"
                + "<trkseg><trkpt lat='46.1' lon='30.0'><time>2026-07-01T11:00:00Z</time></trkpt>"
                + "<trkpt lat='46.101' lon='30.0'><time>2026-07-01T11:00:10Z</time></trkpt></trkseg></trk></gpx>");
        start(view(f));
        assertEquals(2, MainActivity.T.pointsGood);
        // Only the two in-segment legs count, 2 × 111.2 m; the 0.099° jump between segments, about
        // 11 km, adds nothing.
        assertEquals(2 * 111.2, MainActivity.T.trackLength, 1);
    }

    @Test
    public void trackWithoutPointsIsEmpty() throws Exception {
        File f = tmp.newFile("empty.gpx");
        Files.writeString(f.toPath(), "<gpx xmlns='http://www.topografix.com/GPX/1/1'><trk><trkseg></trkseg></trk></gpx>");
        start(view(f));
        assertEquals("Track is empty!", ShadowToast.getTextOfLatestToast());
    }

    /** Feeds one leg per speed, 10 s each, heading north unless a bearing is given. */
    private static Track legs(float[] kmh, float[] bearings) {
        Track t = new Track();
        TrackParser p = new TrackParser(t);
        // Call order used here: newFile and newTrackSegm once, newPoint then proceedGPSPoint for
        // each fix, and parseFinish last, before the totals are read.
        p.newFile();
        p.newTrackSegm();
        double lat = 46, lon = 30;
        long time = TestSupport.START_MS;
        // A first fix at rest at 46, 30; each later fix ends a 10 s leg at kmh[i].
        p.newPoint((float) lat, (float) lon, null, new Date(time), 0);
        p.proceedGPSPoint(0);
        for (int i = 0; i < kmh.length; i++) {
            double m = kmh[i] / 3.6 * 10, b = Math.toRadians(bearings == null ? 0 : bearings[i]);
            lat += m * Math.cos(b) / 111195;
            lon += m * Math.sin(b) / (111195 * Math.cos(Math.toRadians(lat)));
            time += 10000;
            // Positions are narrowed to float, as newPoint takes them.
            p.newPoint((float) lat, (float) lon, null, new Date(time), 0);
            p.proceedGPSPoint(0);
        }
        p.parseFinish();
        return t;
    }

    @Test
    public void planingStartsAbovePlaningPlusThreeAndEndsBelowPlaningMinusThree() {
        // planing speed 18: 20 is planing but starts no run, 25 starts one, 16 keeps it, 10 ends it
        Track t = legs(new float[]{20, 25, 16, 25, 10, 25}, null);
        assertEquals(2, t.planningCount);
        assertEquals(4, t.pointsPlaning);
        // (20 + 25 + 25) / 3.6 × 10 ≈ 194.4 m, within 3 m.
        assertEquals((20 + 25 + 25) / 3.6 * 10, t.maxPlaningRunLength, 3);
        // Three 10 s legs.
        assertEquals(30000, t.maxPlanningRunDurationMS, 1);
        assertEquals(t.tracks.get(1).get(0).date, t.maxPlaningRunStartDate);
    }

    @Test
    public void bearingsFallInFourDegreeBinsWrappingAtNorth() {
        Track t = legs(new float[]{20, 20, 20, 20, 2}, new float[]{0, 359, 16, 180, 90});
        // 360° / 4° = 90 bins.
        assertEquals(90, t.bearingDistribution.length);
        // 0° and 359° both count in bin 0; 16° goes to bin 4 and 180° to bin 45.
        assertEquals(2, t.bearingDistribution[0]);
        assertEquals(1, t.bearingDistribution[4]);
        assertEquals(1, t.bearingDistribution[45]);
        // The 2 km/h leg due east would sit at 90 / 4 = 22.5, on the edge of bins 22 and 23;
        // neither counts it.
        assertEquals(0, t.bearingDistribution[22] + t.bearingDistribution[23]);
        assertEquals(2, t.bearingDistribMaxValue);
    }
}
