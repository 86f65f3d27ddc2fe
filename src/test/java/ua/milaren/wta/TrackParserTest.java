package ua.milaren.wta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The readers and the per-leg rules of TrackParser, on the small test session. */
@RunWith(RobolectricTestRunner.class)
public class TrackParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TestSupport.startGeocoder();
        MainActivity.pd = new ProgressDialog(RuntimeEnvironment.getApplication());
    }

    private Track parse(File f, String type) {
        Track t = new Track();
        t.filePath = f.getParent();
        t.fileName = f.getName();
        TrackParser p = new TrackParser(t);
        switch (type) {
            case "XML": p.parseXMLtrack(null); break;
            case "NMEA": p.parseNMEA(null); break;
            case "SBN": p.parseSBN(null); break;
            case "SBP": p.parseSBP(null); break;
            case "FIT": p.parseFIT(null); break;
        }
        return t;
    }

    private void assertSession(Track t, int segments) {
        assertTrue(t.dataReady);
        assertEquals(65, t.pointsCount);
        assertEquals(64, t.pointsGood);
        assertEquals(segments, t.trackSegmentCount);
        assertEquals(640000, t.lastLoc.date.getTime() - t.firstLoc.date.getTime());
        assertEquals(34.5, t.ms1, 1.0);
        assertEquals(2, t.planningCount);
    }

    @Test
    public void readsEachFormat() throws Exception {
        Track gpx = parse(TestSupport.gpx(tmp.getRoot(), "a.gpx"), "XML");
        assertSession(gpx, 1);
        assertEquals("Evening session", gpx.name);
        assertEquals(1, gpx.wptList.size());
        assertEquals("Buoy", gpx.wptList.get(0).wptName);
        assertSession(parse(TestSupport.tcx(tmp.getRoot(), "a.tcx"), "XML"), 1);
        assertSession(parse(TestSupport.nmea(tmp.getRoot(), "a.nmea"), "NMEA"), 1);
        assertSession(parse(TestSupport.sbn(tmp.getRoot(), "a.sbn"), "SBN"), 1);
        assertSession(parse(TestSupport.sbp(tmp.getRoot(), "a.sbp"), "SBP"), 1);
        Track fit = parse(TestSupport.fit(tmp.getRoot(), "a.fit"), "FIT");
        assertSession(fit, 5);
        assertEquals(4, fit.wptList.size());
    }
}
