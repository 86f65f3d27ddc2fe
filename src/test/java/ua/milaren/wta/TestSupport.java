/*
 * Provides the fixtures the app tests share: a GeocoderServer started once per JVM and wired in
 * through a system property, a reset of MainActivity's static fields, an activity start that waits
 * for background work, and readers of what the UI shows or shares. session() yields one 65-fix
 * outing. Each writer (gpx, tcx, nmea, sbn, sbp, fit) encodes that same list into a file under the
 * given directory, so every reader can be checked against the same expected totals. start() runs
 * finishLoading() after setup, so threads the activity started are joined and their posted results
 * run before callers read the screen.
 */
package ua.milaren.wta;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import com.garmin.fit.DateTime;
import com.garmin.fit.Fit;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.LapMesg;
import com.garmin.fit.Manufacturer;
import com.garmin.fit.RecordMesg;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import geocoder.GeocoderServer;

/**
 * Test helpers: the stand-in geocoder, waiting for a track load, and one small session written in
 * each format the app reads.
 */
final class TestSupport {
    /**
     * The session's origin in degrees; the first fix of every written file sits exactly here.
     */
    static final double LAT0 = 46.0, LON0 = 30.0;
    /**
     * Session shape: one fix every STEP_S seconds, LEGS legs of POINTS_PER_LEG fixes after one fix
     * at rest, so 1 + 8 × 8 = 65 fixes spanning 64 × 10 s = 640 s; leg index SLOW_LEG is sailed at
     * 10 km/h.
     */
    static final int STEP_S = 10, LEGS = 8, POINTS_PER_LEG = 8, SLOW_LEG = 3;
    static final long START_MS = 1782900000000L; // 2026-07-01 10:00:00 UTC
    /**
     * Shared by every test in the JVM, set only inside the synchronized startGeocoder and never
     * stopped here.
     */
    private static GeocoderServer geocoder;

    private TestSupport() {
    }

    /** Starts the stand-in geocoder once and points the address look-up at it. */
    static synchronized void startGeocoder() throws IOException {
        if (geocoder == null) {
            // Created only on the first call, so later tests reuse this server and the property
            // keeps pointing at it.
            geocoder = new GeocoderServer(0);
            System.setProperty(AddressResolver.SERVICE_PROPERTY, geocoder.url());
        }
    }

    /** The app's static state as a fresh process has it. */
    static void resetApp() {
        // Static fields outlive an activity, so each test must put them back; MainActivity.T gets
        // a fresh Track and the speed settings return to the numbers below.
        MainActivity.T = new Track();
        MainActivity.lvStrList = null;
        MainActivity.kDist = 1;
        MainActivity.maxPossibleSpeedUserUnit = 75;
        MainActivity.planningSpeedUserUnit = 18;
        MainActivity.redSpeedUserUnit = 45;
        PrefActivity.prefChanged = PrefActivity.needReset = false;
        FragmentMap.trackSegmStartTime = FragmentMap.trackSegmEndTime = -1;
    }

    /** Starts MainActivity with the intent, as Android would, and lets a track load finish. */
    static ActivityController<MainActivity> start(Intent intent) throws InterruptedException {
        // setup() drives the activity through create, start and resume and makes it visible; work
        // it hands to other threads may still be running when it returns.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Without this, callers could read the screen while that work is still unfinished.
        finishLoading();
        return c;
    }

    static Intent view(File track) {
        // Uri.fromFile gives a file: scheme URI, which the activity receives as the intent's data.
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(track));
    }

    /** The report page's rows as the user reads them. */
    static List<String> report(MainActivity a) {
        List<String> rows = new ArrayList<>();
        // Needs the report list to have an adapter; a null one fails at getCount.
        ListAdapter l = a.fragmentMain.generalReportList.getAdapter();
        for (int i = 0; i < l.getCount(); i++)
            rows.add(l.getItem(i).toString());
        return rows;
    }

    /** Draws the view as the screen would, and returns what was drawn. */
    static ShadowCanvas draw(View v) {
        // Bitmap.createBitmap rejects a zero width or height, so a view not yet laid out is drawn
        // into a 1 × 1 bitmap.
        Canvas c = new Canvas(Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888));
        v.draw(c);
        // The ShadowCanvas records the drawing calls made on it, so tests inspect those calls
        // rather than pixels.
        return shadowOf(c);
    }

    /** Opens the share dialog from the menu, taps off the items not kept, presses Share; returns the intent started. */
    static Intent share(MainActivity a, int... keep) {
        // Idling the main looper runs whatever the menu handler posted, so the dialog exists
        // before it is fetched.
        shadowOf(a).clickMenuItem(R.id.m_share);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Six items are assumed; each index not in keep is clicked once to turn it off.
        // binarySearch needs keep sorted ascending: share(a, 0, 2) keeps items 0 and 2 and clicks
        // 1, 3, 4 and 5.
        for (int i = 0; i < 6; i++)
            if (Arrays.binarySearch(keep, i) < 0)
                shadowOf(dialog).clickOnItem(i);
        // The positive-button listener is called directly instead of clicking the dialog's button.
        a.shareDialogClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        // Null when the listener started no activity.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Joins the threads the app started (the parsing thread among them), then runs the main looper. */
    static void finishLoading() throws InterruptedException {
        // Java names a thread made without a name Thread-N, so this joins every such thread,
        // unrelated ones too; each gets up to 60 s, after which the test goes on anyway.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("Thread-") && t != Thread.currentThread())
                t.join(60000);
        // Runs after the joins, so whatever the finished threads posted to the main looper is
        // already queued and runs here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One fix of the session. */
    static final class Fix {
        /**
         * Degrees, epoch milliseconds, and the km/h of the leg ending at this fix (0 for the first
         * fix).
         */
        final double lat, lon;
        final long timeMs;
        final float kmh;

        Fix(double lat, double lon, long timeMs, float kmh) {
            this.lat = lat;
            this.lon = lon;
            this.timeMs = timeMs;
            this.kmh = kmh;
        }
    }

    /**
     * A fix every 10 s on eight legs, one for each 45-degree heading from north, eight fixes each:
     * planing at 24 to 34.5 km/h, but leg 3 is slow (10 km/h), so the session has two planing runs.
     */
    static List<Fix> session() {
        List<Fix> fixes = new ArrayList<>();
        double lat = LAT0, lon = LON0;
        long t = START_MS;
        // The first fix is at rest with speed 0, so no leg ends at it.
        fixes.add(new Fix(lat, lon, t, 0));
        for (int leg = 0; leg < LEGS; leg++) {
            // Leg k heads 45·k degrees clockwise from north: leg 0 north, leg 2 east, SLOW_LEG (3)
            // south-east.
            double heading = Math.toRadians(45 * leg);
            for (int i = 0; i < POINTS_PER_LEG; i++) {
                // Speed climbs 1.5 km/h per fix within a leg, 24, 25.5 and so on up to 34.5 at i =
                // 7; on SLOW_LEG every fix is 10 km/h, which splits the planing into legs 0–2 and
                // 4–7.
                float kmh = leg == SLOW_LEG ? 10 : 24 + 1.5f * i;
                // Metres covered in one step: at 24 km/h, 24 / 3.6 × 10 ≈ 66.7 m.
                double m = kmh / 3.6 * STEP_S;
                // The northward part of m becomes a latitude change; the eastward part is also
                // divided by cos(lat), and because lat is updated first, the longitude step uses
                // the new latitude.
                lat += m * Math.cos(heading) / 111195;
                lon += m * Math.sin(heading) / (111195 * Math.cos(Math.toRadians(lat)));
                // Times advance exactly 10 s per fix, ending at START_MS + 640 000 ms.
                t += STEP_S * 1000;
                fixes.add(new Fix(lat, lon, t, kmh));
            }
        }
        return fixes;
    }

    private static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // Forced to UTC so the text agrees with its literal Z whatever the default zone is;
        // readsEachFormat sets that zone to America/New_York.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /**
     * One waypoint named Buoy, then a single track segment holding every session fix with its time
     * and speed.
     */
    static File gpx(File dir, String name) throws IOException {
        File f = new File(dir, name);
        try (PrintWriter w = new PrintWriter(f, "UTF-8")) {
            w.println("<?xml version=\"1.0\"?><gpx version=\"1.0\" xmlns=\"http://www.topografix.com/GPX/1/0\">");
            w.println("<wpt lat=\"46.001\" lon=\"30.001\"><name>Buoy</name></wpt>");
            w.println("<trk><name>Evening session</name><trkseg>");
            for (Fix p : session())
                w.printf(Locale.US, "<trkpt lat=\"%.7f\" lon=\"%.7f\"><time>%s</time><speed>%.2f</speed></trkpt>%n",
                        p.lat, p.lon, iso(p.timeMs), p.kmh / 3.6);
            w.println("</trkseg></trk></gpx>");
        }
        return f;
    }

    static File tcx(File dir, String name) throws IOException {
        File f = new File(dir, name);
        try (PrintWriter w = new PrintWriter(f, "UTF-8")) {
            w.println("<?xml version=\"1.0\"?><TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\">");
            w.println("<Activities><Activity Sport=\"Other\"><Id>" + iso(START_MS) + "</Id><Lap><Track>");
            // Trackpoints here carry time and position but no speed, all in one lap.
            for (Fix p : session())
                w.printf(Locale.US, "<Trackpoint><Time>%s</Time><Position><LatitudeDegrees>%.7f</LatitudeDegrees>"
                        + "<LongitudeDegrees>%.7f</LongitudeDegrees></Position></Trackpoint>%n", iso(p.timeMs), p.lat, p.lon);
            w.println("</Track></Lap></Activity></Activities></TrainingCenterDatabase>");
        }
        return f;
    }

    private static String nmeaAngle(double deg, int degDigits) {
        // NMEA ddmm.mmmm form: whole degrees padded to degDigits, then minutes padded to seven
        // characters with four decimals, so 46.5 with 2 digits gives 4630.0000 and 30.25 with 3
        // gives 03015.0000. The sign is dropped, which fits this session's N and E hemispheres.
        double a = Math.abs(deg);
        int d = (int) a;
        return String.format(Locale.US, "%0" + degDigits + "d%07.4f", d, (a - d) * 60);
    }

    static File nmea(File dir, String name) throws IOException {
        File f = new File(dir, name);
        SimpleDateFormat time = new SimpleDateFormat("HHmmss", Locale.US), date = new SimpleDateFormat("ddMMyy", Locale.US);
        // UTC, matching the time and date fields the RMC sentence carries.
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        try (PrintWriter w = new PrintWriter(f, "US-ASCII")) {
            // A GSV sentence, which has no position, comes before the first fix.
            w.println("$GPGSV,3,1,11,03,03,111,00,04,15,270,00,06,01,010,00,13,06,292,00*74");
            for (Fix p : session()) {
                Date d = new Date(p.timeMs);
                // Each fix gets an RMC and then a GGA sentence with the same time; RMC speed is in
                // knots, so 34.5 km/h / 1.852 ≈ 18.63.
                w.printf(Locale.US, "$GPRMC,%s,A,%s,N,%s,E,%.2f,0.0,%s,,*00%n", time.format(d), nmeaAngle(p.lat, 2),
                        nmeaAngle(p.lon, 3), p.kmh / 1.852, date.format(d));
                w.printf(Locale.US, "$GPGGA,%s,%s,N,%s,E,1,08,0.9,1.0,M,,M,,*00%n", time.format(d), nmeaAngle(p.lat, 2),
                        nmeaAngle(p.lon, 3));
            }
        }
        return f;
    }

    private static Calendar utc(long ms) {
        // A UTC calendar, so the fields taken out of it do not depend on the default zone.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(ms);
        return c;
    }

    /** SiRF binary: a 0x29 geodetic navigation packet per fix, between other packets. */
    static File sbn(File dir, String name) throws IOException {
        File f = new File(dir, name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            for (Fix p : session()) {
                Calendar c = utc(p.timeMs);
                // A 91-byte big-endian payload: id 0x29 at offset 0; year (short) at 11; then
                // month 1–12 (Calendar.MONTH + 1), day, hour, minute, and milliseconds of the
                // second (short) up to offset 18. Bytes not written stay zero.
                ByteBuffer b = ByteBuffer.allocate(91);
                b.put((byte) 0x29).position(11);
                b.putShort((short) c.get(Calendar.YEAR)).put((byte) (c.get(Calendar.MONTH) + 1))
                        .put((byte) c.get(Calendar.DAY_OF_MONTH)).put((byte) c.get(Calendar.HOUR_OF_DAY))
                        .put((byte) c.get(Calendar.MINUTE)).putShort((short) (c.get(Calendar.SECOND) * 1000));
                b.position(23);
                // Latitude and longitude at offsets 23 and 27 in 1e-7 degrees: 46.0 becomes 460
                // 000 000.
                b.putInt((int) Math.round(p.lat * 1e7)).putInt((int) Math.round(p.lon * 1e7));
                b.position(40);
                // Speed at offset 40 in 0.01 m/s: kmh / 0.036 = kmh / 3.6 × 100, so 34.5 km/h
                // gives 958.
                b.putShort((short) Math.round(p.kmh / 0.036));
                packet(out, b.array());
                // A 6-byte packet with id 0x04 follows every fix, so the reader must skip packets
                // that are not 0x29.
                packet(out, new byte[]{0x04, 1, 2, 3, 4, 5});
            }
        }
        return f;
    }

    private static void packet(DataOutputStream out, byte[] payload) throws IOException {
        // Frames a payload: two start bytes, its length as a big-endian short, the payload, then
        // four fixed trailing bytes.
        out.write(new byte[]{(byte) 0xa0, (byte) 0xa2});
        out.writeShort(payload.length);
        out.write(payload);
        out.write(new byte[]{0x01, 0x02, (byte) 0xb0, (byte) 0xb3});
    }

    /** Locosys SBP: a 64-byte header, then one 32-byte little-endian record per fix. */
    static File sbp(File dir, String name) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Only three header bytes are set; the other 61 stay zero.
            byte[] header = new byte[64];
            header[2] = (byte) 0xa0;
            header[3] = (byte) 0xa2;
            header[6] = (byte) 0xfd;
            out.write(header);
            for (Fix p : session()) {
                Calendar c = utc(p.timeMs);
                // Months are counted from the start of 2000, with Calendar.MONTH 0-based. packed
                // holds months from bit 22 up, day in bits 17–21, hour in 12–16, minute in 6–11,
                // and bits 0–5 zero. Day 1 at 10:00 adds 1<<17 + 10<<12 = 172 032 below the month
                // bits.
                long months = (c.get(Calendar.YEAR) - 2000) * 12L + c.get(Calendar.MONTH);
                long packed = months << 22 | (long) c.get(Calendar.DAY_OF_MONTH) << 17
                        | (long) c.get(Calendar.HOUR_OF_DAY) << 12 | (long) c.get(Calendar.MINUTE) << 6;
                ByteBuffer b = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
                // The little-endian record: bytes 5 and 0, milliseconds of the second (short), the
                // packed time, four zero bytes, latitude and longitude in 1e-7 degrees, the int
                // 100, then speed in 0.01 m/s. The last 6 of the 32 bytes stay zero.
                b.put((byte) 5).put((byte) 0).putShort((short) (c.get(Calendar.SECOND) * 1000)).putInt((int) packed)
                        .putInt(0).putInt((int) Math.round(p.lat * 1e7)).putInt((int) Math.round(p.lon * 1e7))
                        .putInt(100).putShort((short) Math.round(p.kmh / 0.036));
                out.write(b.array());
            }
        }
        return f;
    }

    private static int semicircles(double deg) {
        // Degrees to FIT semicircles, 2^31 − 1 units per 180°, so 46.0 gives 548 801 376.
        return (int) Math.round(deg * 0x7FFFFFFF / 180);
    }

    /** Garmin FIT, written with the SDK: a record per fix and a lap message after every 16 fixes. */
    static File fit(File dir, String name) {
        File f = new File(dir, name);
        // Messages go to the file as they are written; close() at the end completes it.
        FileEncoder enc = new FileEncoder(f, Fit.ProtocolVersion.V2_0);
        // The file id message goes first and marks the file as an activity.
        FileIdMesg id = new FileIdMesg();
        id.setType(com.garmin.fit.File.ACTIVITY);
        id.setManufacturer(Manufacturer.DEVELOPMENT);
        id.setSerialNumber(1L);
        id.setTimeCreated(new DateTime(new Date(START_MS)));
        enc.write(id);
        List<Fix> fixes = session();
        Fix lapStart = fixes.get(0);
        for (int i = 0; i < fixes.size(); i++) {
            Fix p = fixes.get(i);
            RecordMesg r = new RecordMesg();
            r.setTimestamp(new DateTime(new Date(p.timeMs)));
            r.setPositionLat(semicircles(p.lat));
            r.setPositionLong(semicircles(p.lon));
            if (i > 0) // the first record, at rest, carries no speed
                r.setSpeed(p.kmh / 3.6f);
            enc.write(r);
            // A lap closes at fixes 16, 32, 48 and 64, every two legs, each lap starting at the
            // fix where the previous one closed; i > 0 keeps fix 0 from closing one, so four laps
            // are written.
            if (i % (2 * POINTS_PER_LEG) == 0 && i > 0) {
                LapMesg lap = new LapMesg();
                lap.setTimestamp(new DateTime(new Date(p.timeMs)));
                lap.setStartTime(new DateTime(new Date(lapStart.timeMs)));
                lap.setStartPositionLat(semicircles(lapStart.lat));
                lap.setStartPositionLong(semicircles(lapStart.lon));
                enc.write(lap);
                lapStart = p;
            }
        }
        enc.close();
        return f;
    }
}
