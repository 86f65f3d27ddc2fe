/*
 * Turns recorded GPS tracks into statistics and lists of legs stored on a Track, reading GPX or
 * TCX XML, SBN and SBP binary logs, NMEA text and FIT files. Each parse method resets the Track
 * with newFile. It then opens either the given stream or the file at T.filePath/T.fileName through
 * a MonitoredInputStream that drives the progress dialog. Every fix goes through newPoint and then
 * proceedGPSPoint, and newTrackSegm is called at segment boundaries. newPoint moves the current
 * fix into the previous slots and converts its timestamp; proceedGPSPoint then measures the leg
 * between the two fixes and updates distance, speed, planing, bearing and distance-from-start
 * figures. parseFinish runs last, even after a parse exception, to derive maxima and averages and
 * mark the data ready.
 */
package ua.milaren.wta;

import android.util.Log;

import com.garmin.fit.Decode;
import com.garmin.fit.LapMesg;
import com.garmin.fit.LapMesgListener;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.UnknownFormatConversionException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

class TrackParser {
    /**
     * Earth diameter in metres; multiplying atan2(sqrt(a), sqrt(1-a)) by it gives the haversine
     * distance 2R·c in one step.
     */
    static final float EarthDiameter = 1.2742E07F;

    /**
     * Bit masks for the packed SBP date-time word: months counted from 2000 in bits 22-31, day in
     * bits 17-21, hour in bits 12-16, minute in bits 6-11 and seconds in bits 0-5.
     */
    private static final long MONTH_MASK = Long.parseLong("11111111110000000000000000000000", 2);
    private static final long DAY_MASK = Long.parseLong("00000000001111100000000000000000", 2);
    private static final long HOUR_MASK = Long.parseLong("00000000000000011111000000000000", 2);
    private static final long MINUTE_MASK = Long.parseLong("00000000000000000000111111000000", 2);
    private static final long SECOND_MASK = Long.parseLong("00000000000000000000000000111111", 2);

    /**
     * Receives every result; all counters, lists and locations are written straight into it.
     */
    private Track T;

    /**
     * Cosine of the first fix's latitude, cached for the distance-from-start haversine in
     * proceedGPSPoint.
     */
    private double cosFirstLat;

    /**
     * Bearing bins per degree; newFile sets it to 0.25, so 360 degrees fall into 90 bins of 4
     * degrees each.
     */
    private float kBearingResolution;
    /**
     * Stream of the parse in progress; the SAX handler and FitListener read its progress from
     * here.
     */
    public MonitoredInputStream mis;
    private SimpleTimeZone UTC = new SimpleTimeZone(0, "myGMT00");
    SimpleDateFormat ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);

    /**
     * NO_LOCATION means no fix yet; newTrackSegm and parseFinish test curLat and curLon against
     * this value.
     */
    private double curLat = Loc.NO_LOCATION, curLon = Loc.NO_LOCATION, prevLat = Loc.NO_LOCATION, prevLon = Loc.NO_LOCATION;
    /**
     * The radian slots start at NO_LOCATION_RAD, and proceedGPSPoint compares against that value to tell
     * that no previous fix exists.
     */
    private double curLatRad = Loc.NO_LOCATION_RAD, curLonRad = Loc.NO_LOCATION_RAD, prevLatRad = Loc.NO_LOCATION_RAD, prevLonRad = Loc.NO_LOCATION_RAD;
    private Date curDate = null, prevDate = null;
    private float prevAccuracy = Loc.NO_ACCURACY, curAccuracy = Loc.NO_ACCURACY;
    /**
     * Length in metres of the current planing run and the time of its first leg; both are cleared
     * only when speed falls below planingSpeed - 3 while planningNow is set.
     */
    float cur_run_length = 0;
    Date cur_run_start = null;
    boolean planningNow = false;
    /**
     * Radians of the file's first fix; they stay at 2π until newPoint stores the first point.
     */
    double firstLatRad = 2 * Math.PI, firstLonRad = 2 * Math.PI;
    /**
     * Shift register of the last five leg speeds in km/h, with s1 the newest; their sums feed the
     * ms2, ms3 and ms5 maxima.
     */
    float s1 = 0, s2 = 0, s3 = 0, s4 = 0, s5 = 0;
    final Double toRadian = Math.PI / 180.0;

    /**
     * Offset in ms added to every timestamp, taken from longitude as whole hours:
     * round(lon*24/360) hours, e.g. lon 30.5 → 2.03 → 2 h → 7,200,000 ms.
     */
    long trackTimeZone;

    /**
     * Caches the last date prefix and its midnight in ms, so parseISO8601time parses the day only
     * when it changes; a real timestamp starts with digits, so it never matches the starting text
     * and the first call always parses.
     */
    String prevDayStr = "yyyy-mm-dd";
    long prevDayLong = 0;

    TrackParser(Track track) {
        T = track;
    }

    // w/o exponential part!
    private static float parseLocFloat(String f) {
        // Parses a decimal without Float.parseFloat. It takes an optional leading '-', skips up to
        // the first digit, '-' or '.', reads the integer digits, then reads up to nine fraction
        // digits and divides them by a power of ten; the fraction takes the sign of the whole.
        // Example "-12.5": neg, part 12 → -12, then 5/10 → -12.5. f must be non-empty because
        // charAt(0) is read first, and anything after the fraction digits is ignored.
        int pos = 0;
        int len = f.length();
        boolean neg = false;
        long part = 0;
        float ret;
        if (f.charAt(pos) == '-') {
            neg = true;
            pos++;
        }
        LOOP1:
        for (; pos < len; pos++) if ((f.charAt(pos) >= '0') && (f.charAt(pos) <= '9')) break LOOP1;
        else if (f.charAt(pos) == '-') break LOOP1;
        else if (f.charAt(pos) == '.') break LOOP1;
        while ((pos < len) && (f.charAt(pos) <= '9') && (f.charAt(pos) >= '0')) {
            part = (part * 10) + (f.charAt(pos++) - '0');
        }
        if (neg) ret = -1 * part;
        else ret = part;
        int fpos = 0;
        if ((pos < len) && (f.charAt(pos) == '.')) {
            pos++;
            fpos++;
            long mul = 1;
            part = 0;
            // fpos counts the fraction digits and stops at nine, so mul is at most 10^9 and the
            // long arithmetic stays in range; further digits are ignored.
            while ((pos < len) && (fpos <= 9) && (f.charAt(pos) <= '9') && (f.charAt(pos) >= '0')) {
                part = (part * 10) + (f.charAt(pos++) - '0');
                mul *= 10;
                fpos++;
            }
            if (neg) ret += -(float) part / mul;
            else ret += (float) part / mul;
        }
        return ret;
    }

    /**
     * Reads timestamps by fixed character positions: hour at 11-12, minute at 14-15 and second at
     * 17-18. Milliseconds come from 20-22 only when the string is exactly 24 characters long with
     * a '.' at 19. The result is the cached day start plus the time of day plus trackTimeZone.
     */
    public Date parseISO8601time(String d) {
        int l = d.length();
        try {
            // The day is parsed again only when the date prefix changes; formatterDay reads it in
            // UTC, as the timestamps are.
            if (!d.startsWith(prevDayStr)) {
                prevDayStr = d.substring(0, 10);
                SimpleDateFormat formatterDay = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                formatterDay.setTimeZone(UTC);
                Date baseDate = formatterDay.parse(prevDayStr);
                prevDayLong = baseDate.getTime();
            }
            // Subtracting 48*11 removes '0' from both digits at once, giving (c11-'0')*10 +
            // (c12-'0'); for "…T12:34:56" it is 49*10+50-528 = 12.
            int h = d.charAt(11) * 10 + d.charAt(12) - (48 * 11);
            int m = d.charAt(14) * 10 + d.charAt(15) - (48 * 11);
            int s = d.charAt(17) * 10 + d.charAt(18) - (48 * 11);
            int ms = 0;
            if ((l == 24) && (d.charAt(19) == '.')) {
                // The same trick works for three digits with 48*111, so ".250" gives 250 ms.
                ms = d.charAt(20) * 100 + d.charAt(21) * 10 + d.charAt(22) - (48 * 111);
            }
            Date curDate = new Date();
            // For 12:34:56 the time of day is ((12*60+34)*60+56)*1000 = 45,296,000 ms, which fits
            // an int since a day is at most 86,400,000.
            curDate.setTime(prevDayLong + ((h * 60 + m) * 60 + s) * 1000 + ms + trackTimeZone);
            return curDate;
        } catch (ParseException e) {
            throw new UnknownFormatConversionException("Unknown date format for " + d);
        }
    }

    /**
     * Resets the per-file output; it must run before newTrackSegm, which appends to the T.tracks
     * list created here.
     */
    public void newFile() {
        kBearingResolution = 90f / 360f;
        T.tracks = new ArrayList<>();
        T.resetMeasurement();
    }

    /**
     * Opens a new segment list, appends it to T.tracks so later legs land there, and increments
     * the segment count.
     */
    public void newTrackSegm() {
        // newPoint moves the current radians into the previous slots, so the segment's first fix
        // finds them at the starting value and starts no leg from the last segment.
        curLatRad = Loc.NO_LOCATION_RAD;
        curLonRad = Loc.NO_LOCATION_RAD;
        prevDate = null;
        T.trackSegmentCount++;
        T.trackSegm = new ArrayList<>();
        T.tracks.add(T.trackSegm);
        // The offset is recomputed from the last fix's longitude, so each segment can get its own
        // whole-hour offset.
        if (curLon != Loc.NO_LOCATION)
            trackTimeZone = Math.round(curLon * 24.0 / 360.0) * 60 * 60 * 1000;
    }

    /**
     * T.name always takes the latest name; fileName is filled only while it is empty.
     */
    public void parseName(String GPXname) {
        T.name = GPXname;
        if (T.fileName.equals("")) T.fileName = GPXname;
    }

    /**
     * Moves the current fix into the prev slots and records the new one, so it must be called
     * before proceedGPSPoint, which reads both. The first fix of a file (firstLoc still at
     * 360,360) sets firstLoc, the first radians, cosFirstLat and trackTimeZone before its own
     * timestamp is converted, so that first point already gets the offset.
     */
    public void newPoint(float lat, float lon, String dateStrUTC, Date dateDateUTC, float accuracy) {
        prevLat = curLat;
        prevLon = curLon;
        prevLatRad = curLatRad;
        prevLonRad = curLonRad;
        curLat = lat;
        curLon = lon;
        curLatRad = (float) (curLat * toRadian);
        curLonRad = (float) (curLon * toRadian);
        T.pointsCount++;
        if ((T.firstLoc.lat == Loc.NO_LOCATION) && (T.firstLoc.lon == Loc.NO_LOCATION)) {
            T.firstLoc.setMyLocation(curLat, curLon, T.firstLoc.date, accuracy);
            firstLatRad = curLatRad;
            firstLonRad = curLonRad;
            cosFirstLat = Math.cos(firstLatRad);
            trackTimeZone = Math.round(curLon * 24.0 / 360.0) * 60 * 60 * 1000;
        }
        // prevDate moves before the date is parsed, so when parsing fails curDate keeps its old
        // value and equals prevDate.
        prevDate = curDate;

        try {
            if (dateDateUTC != null) {
                // A supplied Date is shifted in place by trackTimeZone, so the caller's object
                // itself changes.
                curDate = dateDateUTC;
                curDate.setTime(curDate.getTime() + trackTimeZone);
            } else {
                curDate = parseISO8601time(dateStrUTC);
            }
        } catch (Throwable e) {
            T.parseErrorText = "Parse error: " + dateStrUTC;
            T.parsedWithError = true;
            throw new UnknownFormatConversionException("Unknown date format for " + dateStrUTC);
        }

        prevAccuracy = curAccuracy;
        curAccuracy = accuracy;
    }

    /**
     * Measures the leg from the previous fix to the current one and adds it into the Track.
     * speedExt is a device-reported speed in km/h; it is stored on the leg and set to 0 when above
     * the plausible maximum. Legs whose computed speed rounds to 0 only count as good points. Legs
     * at or above maxPossibleSpeedUserUnit are dropped without being counted.
     */
    public void proceedGPSPoint(float speedExt) {
        double dLatRad, dLonRad, a;
        float leg_length;

        // newPoint set firstLoc's coordinates with a null date, so the first fix that reaches this
        // line supplies the date.
        if (T.firstLoc.date == null) {
            T.firstLoc.setMyLocation(curLat, curLon, curDate, curAccuracy);
        }

        // On the first fix of the file or of a segment the previous radians hold their starting
        // value, so only firstLoc is set.
        if ((prevLatRad != Loc.NO_LOCATION_RAD) && (prevLonRad != Loc.NO_LOCATION_RAD) && (prevDate != null)) {
            // Milliseconds between the two fixes; zero or negative gaps, such as duplicates or
            // backward clock jumps, end processing of this point.
            float dT = curDate.getTime() - prevDate.getTime();
            if (dT <= 0) {
                // points with non-increasing time are ignored
                return;
            }

            double cosPrevLat;
            double cosCurLat;
            double cosCurLon;
            double sinCurLon;

            cosPrevLat = Math.cos(prevLatRad);
            cosCurLat = Math.cos(curLatRad);
            cosCurLon = Math.cos(curLonRad - prevLonRad);
            sinCurLon = Math.sin(curLonRad - prevLonRad);

            // haversine formula
            dLatRad = (curLatRad - prevLatRad);
            dLonRad = (curLonRad - prevLonRad);
            double sindLatO2 = Math.pow(Math.sin(dLatRad / 2), 2.0);
            double sindLonO2 = Math.pow(Math.sin(dLonRad / 2), 2.0);
            a = sindLatO2 + cosPrevLat * cosCurLat * sindLonO2;
            leg_length = (float) (EarthDiameter * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));

            float cur_speed;
            if (dT > 0)
                cur_speed = leg_length / dT * 3600;
            else
                cur_speed = 0;

            // The rounded speed drives the zero test, the plausibility test, the histogram length
            // and the 3 km/h bearing threshold.
            int s = Math.round(cur_speed);

            if (s == 0) T.pointsGood++;
            else if (MainActivity.KmHtoUserUnitSpeed(s) < MainActivity.maxPossibleSpeedUserUnit) {

                if (MainActivity.KmHtoUserUnitSpeed(speedExt) > MainActivity.maxPossibleSpeedUserUnit)
                    speedExt = 0;

                // Initial great-circle bearing from the previous fix to the current one, in
                // degrees from -180 to 180.
                float bearing = (float) Math.toDegrees(Math.atan2(Math.sin(curLonRad - prevLonRad) * cosCurLat,
                        Math.sin(curLatRad) * cosPrevLat - Math.sin(prevLatRad) * cosCurLat * cosCurLon));

                T.pointsGood++;
                T.trackLength += leg_length;

                // trackLength5kmh collects only legs of 3 km/h or more.
                if (cur_speed >= 3)
                    T.trackLength5kmh += leg_length;

                // Planing uses hysteresis, shown here with planingSpeed 20: a leg at 21 adds to
                // trackPlaning and the run length; a leg at 24 sets planningNow and counts one
                // planing episode; a later leg at 18 keeps the run going; only a leg below 17
                // resets it.
                if (MainActivity.KmHtoUserUnitSpeed(cur_speed) >= MainActivity.planningSpeedUserUnit) {
                    T.trackPlaning += leg_length;
                    T.pointsPlaning++;
                    if ((!planningNow) && (MainActivity.KmHtoUserUnitSpeed(cur_speed) >= (MainActivity.planningSpeedUserUnit + 3))) {
                        planningNow = true;
                        T.planningCount++;
                    }

                    cur_run_length += leg_length;
                    if (cur_run_start == null)
                        cur_run_start = curDate;
                    // The longest run is updated while it grows, so its duration runs from the
                    // run's start to the current fix.
                    if (cur_run_length > T.maxPlaningRunLength) {
                        T.maxPlaningRunLength = cur_run_length;
                        T.maxPlaningRunStartDate = cur_run_start;
                        T.maxPlanningRunDurationMS = curDate.getTime() - T.maxPlaningRunStartDate.getTime();
                    }
                } else {
                    if ((planningNow) && (MainActivity.KmHtoUserUnitSpeed(cur_speed) < (MainActivity.planningSpeedUserUnit - 3))) {
                        cur_run_start = null;
                        cur_run_length = 0;
                        planningNow = false;
                    }
                }

                s5 = s4;
                s4 = s3;
                s3 = s2;
                s2 = s1;
                s1 = cur_speed;

                if (cur_speed > T.ms1) {
                    T.ms1 = cur_speed;
                    T.maxSpeed1Loc.setMyLocation(curLat, curLon, curDate, curAccuracy);
                }


                // ms2, ms3 and ms5 hold sums of the last 2, 3 and 5 leg speeds rather than
                // averages; the stored location is the fix that ends the window.
                if (s1 + s2 > T.ms2) {
                    T.ms2 = s1 + s2;
                    T.maxSpeed2Loc.setMyLocation(curLat, curLon, curDate, curAccuracy);
                }
                if (s1 + s2 + s3 > T.ms3) {
                    T.ms3 = s1 + s2 + s3;
                    T.ms3_time = curDate;
                    T.maxSpeed3Loc.setMyLocation(curLat, curLon, curDate, curAccuracy);
                }

                if (s1 + s2 + s3 + s4 + s5 > T.ms5) {
                    T.ms5 = s1 + s2 + s3 + s4 + s5;
                    T.maxSpeed5Loc.setMyLocation(curLat, curLon, curDate, curAccuracy);
                }

                // v3, the mean of the last three leg speeds, smooths the histogram, the bearing
                // figures and the leg's stored speed; slots not yet filled count as 0, so the
                // first leg's v3 is a third of its speed.
                float v3 = (s1 + s2 + s3) / 3;

                // The histogram bin is the rounded smoothed speed, while speedDistributionLength
                // tracks the highest rounded raw speed; parseFinish scans the bins up to that
                // length.
                T.speedDistribution[Math.round(v3)]++;
                T.speedDistributionLength = Math.max(T.speedDistributionLength, s);

                T.trackSegm.add(new TrackLeg(curLat, curLon, curDate, curAccuracy,
                        prevLat, prevLon, prevDate, prevAccuracy, v3, speedExt, leg_length, dT, bearing));

                // Bearings are binned only for legs of at least 3 km/h, so slow drift does not
                // enter the direction statistics.
                if (s >= 3) {

                    // Bearing is shifted to 0..360 and then binned in 4-degree steps: 359° → 89.75
                    // → rounds to 90, which wraps to bin 0, so bin 0 covers 358° to under 2°.
                    if (bearing < 0) bearing += 360;
                    int b = Math.round(kBearingResolution * bearing);
                    if (b == 90) b = 0;

                    T.bearingDistribution[b]++;
                    // bearingAvgSpeed holds a running sum here; parseFinish divides it by the
                    // bin's count.
                    T.bearingAvgSpeed[b] += v3;
                    T.bearingMaxSpeed[b] = Math.max(T.bearingMaxSpeed[b], v3);

                }

                // Haversine distance from the file's first fix, using the cached cosFirstLat.
                a = Math.pow(Math.sin((curLatRad - firstLatRad) / 2), 2.0) + cosFirstLat * cosCurLat * Math.pow(Math.sin((curLonRad - firstLonRad) / 2), 2);
                float dist = (float) (EarthDiameter * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
                if (dist > T.maxDistanceFromStart) {
                    T.maxDistanceFromStart = dist;
                    T.maxDistLoc.setMyLocation(curLat, curLon, curDate, curAccuracy);
                }
            }
        }
    }

    /**
     * Waypoints are appended exactly as given, with no filtering or duplicate check.
     */
    public void proceedWayPoint(float p_lat, float p_lon, String p_name) {
        T.wptList.add(new Waypoint(p_lat, p_lon, p_name));
    }

    /**
     * Derives summary values after all fixes are in, and returns without setting dataReady if no
     * dated fix was read. The speed histogram maximum covers bins from 3 up to below
     * speedDistributionLength. speedDistribution5 ends as the highest such bin holding at least 5
     * samples.
     */
    public void parseFinish() {

        if ((curLat == Loc.NO_LOCATION) || (curLon == Loc.NO_LOCATION) || (curDate == null)) return;
        T.lastLoc.setMyLocation(curLat, curLon, curDate, curAccuracy);
        T.speedDistributionMaxValue = T.speedDistribution[3];

        for (int s = 3; s < T.speedDistributionLength; s++) {
            T.speedDistributionMaxValue = Math.max(T.speedDistributionMaxValue, T.speedDistribution[s]);
            if (T.speedDistribution[s] >= 5)
                T.speedDistribution5 = s;
        }

        // Turns the bearing sums into averages for non-empty bins and finds the largest count and
        // largest speed over all 90 bins.
        for (int b = 0; b < 90; b++) {
            T.bearingDistribMaxValue = Math.max(T.bearingDistribMaxValue, T.bearingDistribution[b]);
            if (T.bearingDistribution[b] > 0)
                T.bearingAvgSpeed[b] = T.bearingAvgSpeed[b] / T.bearingDistribution[b];
            T.bearingMaxSpeedMaxValue = Math.max(T.bearingMaxSpeedMaxValue, T.bearingMaxSpeed[b]);
        }

        // The last fix's address is looked up before dataReady is set.
        T.lastAddress = AddressResolver.FromLocation(T.lastLoc);
        T.dataReady = true;
    }

    /**
     * Returns the stream size in KB from available(), which InputStream defines as an estimate of
     * bytes readable without blocking; regularSizeKb is returned only when available() throws.
     */
    int getStreamSizeKb(InputStream inputStream, int regularSizeKb) {
        int regularSize = regularSizeKb;
        try {
            regularSize = inputStream.available();
            Log.d("WTA", "InputStream.available()=" + regularSize);
            regularSize = regularSize / 1024;
        } catch (IOException e) {
            // do nothing
        }
        return (regularSize);
    }

    /**
     * Closes the parse's stream, and with it the file or stream it wraps, also after an exception.
     */
    private void closeStream() {
        try {
            if (mis != null) mis.close();
        } catch (IOException e) {
            System.out.println("Closing Exception = " + e);
        }
    }

    /**
     * Parses GPX or TCX with SAX; the handler calls back into newTrackSegm, newPoint,
     * proceedGPSPoint and parseName as elements close. Any exception, including a bad timestamp
     * raised from newPoint, ends parsing, but parseFinish still runs on the points already
     * collected.
     */
    void parseXMLtrack(InputStream inputStream) {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // The handler switches on localName, which a parser fills only when namespace-aware.
            spf.setNamespaceAware(true);
            // external entities are not resolved
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            T.resetMeasurement();
            newFile();

            SAX_handler_GPX_TCX saxHandler = new SAX_handler_GPX_TCX(this);
            xr.setContentHandler(saxHandler);

            if (inputStream != null) {
                // The progress maximum is three times the size in KB; progress updates report the
                // bytes read, in KB.
                MainActivity.pd.setMax(getStreamSizeKb(inputStream, 2000) * MainActivity.TOTAL_LOADING_STAGES);
                mis = new MonitoredInputStream(inputStream);
            } else {
                File file = new File(T.filePath + "/" + T.fileName);
                MainActivity.pd.setMax((int) file.length() * MainActivity.TOTAL_LOADING_STAGES / 1024);
                mis = new MonitoredInputStream(new FileInputStream(file));
            }
            xr.parse(new InputSource(mis));
        } catch (Exception e) {
            System.out.println("XML Parsing Exception = " + e);
        } finally {
            closeStream();
        }
        parseFinish();
    }

    /**
     * Reads an SBN log by scanning for the byte pair 0xa0 0xa2, then a big-endian packet length
     * and a type byte. Only type 0x29 yields a fix; other packets are skipped by length. The whole
     * file forms one segment.
     */
    void parseSBN(InputStream inputStream) {
        int H, M, D, Mi, S, Y;
        int i, Lat, Lon, len;
        float speedExt;
        FileInputStream fis;

        newFile();
        try {
            if (inputStream != null) {
                MainActivity.pd.setMax(getStreamSizeKb(inputStream, 200) * MainActivity.TOTAL_LOADING_STAGES);
                mis = new MonitoredInputStream(inputStream);
            } else {
                File file = new File(T.filePath + "/" + T.fileName);
                MainActivity.pd.setMax((int) file.length() * MainActivity.TOTAL_LOADING_STAGES / 1024);
                fis = new FileInputStream(file);
                mis = new MonitoredInputStream(fis);
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(mis));

            if (in.available() != 0) {
                newTrackSegm();
                // The loop ends when the buffered stream reports no more bytes; a byte that breaks
                // the 0xa0 0xa2 pair is dropped and scanning resumes at the next byte.
                while (in.available() != 0) {
                    if ((i = in.readUnsignedByte()) == 0xa0) {
                        if ((i = in.readUnsignedByte()) == 0xa2) {
                            len = in.readUnsignedShort();
                            i = in.readUnsignedByte();
                            // Fields sit at fixed offsets: year as an unsigned short, then bytes
                            // for month, day, hour and minute, then seconds as a 16-bit value
                            // divided by 1000 (the fraction is dropped), then latitude and
                            // longitude as ints in 1e-7 degrees.
                            if (i == 0x29) {
                                in.skip(10);
                                Y = in.readUnsignedShort();
                                M = in.readUnsignedByte();
                                D = in.readUnsignedByte();
                                H = in.readUnsignedByte();
                                Mi = in.readUnsignedByte();
                                S = in.readUnsignedShort() / 1000;
                                in.skip(4);
                                Lat = in.readInt();
                                Lon = in.readInt();
                                in.skip(9);
                                // Scaling by 0.036 gives km/h, e.g. 1000 → 36 km/h.
                                speedExt = in.readUnsignedShort() * 0.036f;
                                in.skip(len - 38 - 4); // skipping unused fields
                                // The fields are formatted into a zero-padded timestamp string, so
                                // newPoint takes the same parseISO8601time path as the XML
                                // formats.
                                newPoint(Lat / (float) 10000000, Lon / (float) 10000000,
                                        Y + "-" + (M < 10 ? "0" + M : M) + "-" + (D < 10 ? "0" + D : D) + "T"
                                                + (H < 10 ? "0" + H : H) + ":" + (Mi < 10 ? "0" + Mi : Mi) + ":" + (S < 10 ? "0" + S : S) + "Z",
                                        null, 0);
                                proceedGPSPoint(speedExt);
                            } else {
                                // other packet types are skipped
                                in.skip(len + 3);
                            }
                            // After a handled packet the loop restarts at once, so progress is
                            // updated only on bytes that do not start a packet.
                            continue;
                        }
                    }
                    MainActivity.pd.setProgress((int) mis.getProgress() / 1024);
                }
            }
        } catch (Exception e) {
            System.out.println("SBN Parsing Exception = " + e);
        } finally {
            closeStream();
        }
        parseFinish();
    }

    /**
     * Unpacks the SBP date-time word. A months field of 25 gives 25/12 = 2 years after 2000 and
     * month index 1, which Calendar reads as February because its months start at 0. Seconds are
     * set to 0 and the millisecond count carries them: GregorianCalendar is lenient by default, so
     * ms = 34500 rolls over to 34.5 s.
     */
    protected Calendar Packed_Date_Time_UTC(long dateTime, int ms) {
        int Y, M, D, H, Mi;
        int months;

        Mi = (int) ((dateTime & MINUTE_MASK) >> 6);
        H = (int) ((dateTime & HOUR_MASK) >> 12);
        D = (int) ((dateTime & DAY_MASK) >> 17);
        months = (int) ((dateTime & MONTH_MASK) >> 22);
        M = months % 12;
        Y = months / 12 + 2000;

        Calendar cal = new GregorianCalendar(UTC);
        cal.set(Y, M, D, H, Mi, 0);
        cal.set(Calendar.MILLISECOND, ms);
        return cal;
    }

    /**
     * Reads an SBP log: a 64-byte header checked for marker bytes at offsets 2, 3 and 6, then
     * fixed 32-byte little-endian records until a short read.
     */
    void parseSBP(InputStream inputStream) {
        byte[] header = new byte[64];
        byte[] record = new byte[32];
        long dateTime;
        long sbp_record_count = 0;
        int milisec;
        float speedKmh = 0;
        float prevSpeedKmh = 0;

        ByteBuffer buffer = ByteBuffer.allocate(record.length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        long curTime, prevTime;

        FileInputStream fis;

        newFile();

        try {
            if (inputStream != null) {
                MainActivity.pd.setMax(getStreamSizeKb(inputStream, 200) * MainActivity.TOTAL_LOADING_STAGES);
                mis = new MonitoredInputStream(inputStream);
            } else {
                File file = new File(T.filePath + "/" + T.fileName);
                MainActivity.pd.setMax((int) file.length() * MainActivity.TOTAL_LOADING_STAGES / 1024);
                fis = new FileInputStream(file);
                mis = new MonitoredInputStream(fis);
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(mis));

            // If the header read returns fewer than 64 bytes, or the markers differ, no record is
            // parsed.
            if ((in.read(header) == 64)
                    && (header[2] == (byte) 0xa0) && (header[3] == (byte) 0xa2) && (header[6] == (byte) 0xfd)
                    && (in.available() != 0)) {
                newTrackSegm();
                prevTime = 0;

                while (in.read(record) == 32) {
                    // The buffer is refilled and rewound for each record; latitude and longitude
                    // are ints in 1e-7 degrees and speed is a short scaled by 0.036 to km/h.
                    buffer.position(0);
                    buffer.put(record);
                    buffer.position(0);
                    byte status = buffer.get();
                    byte reserved_byte = buffer.get();
                    short reserved_short = buffer.getShort();
                    dateTime = buffer.getInt();
                    int extra_sec = buffer.getInt();
                    int latitude = buffer.getInt();
                    int longitude = buffer.getInt();
                    int altitude = buffer.getInt();
                    speedKmh = 0.036f * buffer.getShort();
                    sbp_record_count++;

                    // Milliseconds are rebuilt from record bytes 2-3 in little-endian order, the
                    // same bytes as reserved_short, masked so they read as unsigned up to 65535.
                    milisec = ((record[3] << 8) & 0x0000ff00) + ((record[2]) & 0x000000ff);
                    Date dt = Packed_Date_Time_UTC(dateTime, milisec).getTime();
                    curTime = dt.getTime();

                    // skipping the point if it's too close to previous one, and travelling too slow
                    if ((curTime - prevTime) > 1000 || speedKmh >= 15 || prevSpeedKmh >= 15) {
                        newPoint(latitude / (float) 10000000, longitude / (float) 10000000, null, dt,
                                0.2f * status);
                        proceedGPSPoint(speedKmh);
                        prevTime = curTime;
                    }
                    prevSpeedKmh = speedKmh;
                    MainActivity.pd.setProgress((int) mis.getProgress() / 1024);

                }

            }
            in.close();
        } catch (Exception e) {
            System.out.println("SBP Parsing Exception = " + e);
        }
        parseFinish();
        // pointsCount is overwritten after parseFinish with the number of records read, including
        // those the filter skipped.
        T.pointsCount = sbp_record_count;
    }

    /**
     * Converts NMEA ddmm.mmmm to decimal degrees: "4807.038" → 7.038/60 = 0.1173, plus 48 =
     * 48.1173; an "S" hemisphere negates the result.
     */
    float NMEALatitude2Decimal(String lat, String NS) {
        float med = parseLocFloat(lat.substring(2)) / 60;
        med += parseLocFloat(lat.substring(0, 2));
        if (NS.startsWith("S")) med = -med;
        return med;
    }

    /**
     * Same for dddmm.mmmm: "01131.000" → 31/60 = 0.5167, plus 11 = 11.5167; a "W" hemisphere
     * negates the result.
     */
    float NMEALongitude2Decimal(String lon, String WE) {
        float med = parseLocFloat(lon.substring(3)) / 60;
        med += parseLocFloat(lon.substring(0, 3));
        if (WE.startsWith("W")) med = -med;
        return med;
    }

    /**
     * Reads NMEA text line by line. GGA, GLL and RMC sentences give position and time; only RMC
     * gives the date and the speed in knots. A point is emitted only once a date is known.
     * Sentences that throw while being split into fields are skipped.
     */
    void parseNMEA(InputStream inputStream) {
        String[] tokens; // for: "\\$GPG(GA|GLL|RMC)(,[^,]*)+"
        char[] t, pT = null;
        float lat, lon, pLat = 0f, pLon = 0f;
        float velocity = 0;
        String date = null;
        String prevDate = "";

        FileInputStream fis;

        newFile();
        newTrackSegm();
        try {
            if (inputStream != null) {
                MainActivity.pd.setMax(getStreamSizeKb(inputStream, 10000) * MainActivity.TOTAL_LOADING_STAGES);
                mis = new MonitoredInputStream(inputStream);
            } else {
                File file = new File(T.filePath + "/" + T.fileName);
                fis = new FileInputStream(file);
                mis = new MonitoredInputStream(fis);
                MainActivity.pd.setMax((int) file.length() * MainActivity.TOTAL_LOADING_STAGES / 1024);
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(mis));
            String line = "";
            try {
                // readLine returns null at the end of input; that null is skipped by continue and
                // then stops the while.
                while ((line != null)) {
                    line = br.readLine();

                    MainActivity.pd.setProgress((int) mis.getProgress() / 1024);

                    if (line == null || !line.startsWith("$"))
                        continue;
                    tokens = line.split(",");
                    switch (tokens[0]) {
                        case "$GPGGA":
                            try {
                                // t holds the hhmmss time characters; only the first six are used
                                // when the timestamp is built.
                                t = tokens[1].toCharArray();
                                lat = NMEALatitude2Decimal(tokens[2], tokens[3]);
                                lon = NMEALongitude2Decimal(tokens[4], tokens[5]);
                            } catch (Exception e) {
                                continue;
                            }
                            break;
                        case "$GPGLL":
                            try {
                                lat = NMEALatitude2Decimal(tokens[1], tokens[2]);
                                lon = NMEALongitude2Decimal(tokens[3], tokens[4]);
                                t = tokens[5].toCharArray();
                            } catch (Exception e) {
                                continue;
                            }
                            break;
                        case "$GPRMC":
                            try {
                                t = tokens[1].toCharArray();
                                lat = NMEALatitude2Decimal(tokens[3], tokens[4]);
                                lon = NMEALongitude2Decimal(tokens[5], tokens[6]);
                                // Knots times 1.852 give km/h: 10 kn → 18.52 km/h.
                                velocity = 1.852f * Float.parseFloat(tokens[7]);
                                // The ddmmyy date becomes "20yy-mm-dd" only when it changes, and
                                // it carries over to later GGA and GLL sentences.
                                if (!tokens[9].equals(prevDate)) {
                                    prevDate = tokens[9];
                                    char[] d = prevDate.toCharArray();
                                    date = "20" + d[4] + d[5] + "-" + d[2] + d[3] + "-" + d[0] + d[1];
                                }

                            } catch (Exception e) {
                                continue;
                            }
                            break;
                        default:

                            continue;
                    }

                    // A point is skipped when lat, lon and the time characters all equal the last
                    // emitted ones, so an RMC and a GGA for the same second and place give one
                    // point. velocity is cleared only after a point is emitted, so an RMC speed
                    // from a skipped duplicate carries to the next emitted point.
                    if (date != null && (pLat != lat || pLon != lon || !Arrays.equals(pT, t))) {

                        newPoint(lat, lon, date + "T" + t[0] + t[1] + ":" + t[2] + t[3] + ":" + t[4] + t[5] + "Z", null, 0);
                        proceedGPSPoint(velocity);

                        pLat = lat;
                        pLon = lon;
                        pT = t;
                        velocity = 0;
                    }
                }
            } finally {
                br.close();
                mis.close();
            }
        } catch (Exception e) {
            System.out.println("NMEA Parsing Exception = " + e);
        }
        parseFinish();
    }


    /**
     * Decodes a FIT file with the FIT SDK's MesgBroadcaster, which hands decoded lap and record
     * messages to FitListener; one segment is opened first and each lap opens another.
     */
    void parseFIT(InputStream inputStream) {
        FileInputStream fis;
        FitListener listener;

        newFile();
        newTrackSegm();
        try {
            Decode decode = new Decode();
            MesgBroadcaster mesgBroadcaster = new MesgBroadcaster(decode);
            listener = new FitListener();
            mesgBroadcaster.addListener((RecordMesgListener) listener);
            mesgBroadcaster.addListener((LapMesgListener) listener);
            if (inputStream != null) {
                MainActivity.pd.setMax(getStreamSizeKb(inputStream, 200) * MainActivity.TOTAL_LOADING_STAGES);
                mis = new MonitoredInputStream(inputStream);
            } else {
                File file = new File(T.filePath + "/" + T.fileName);
                fis = new FileInputStream(file);
                mis = new MonitoredInputStream(fis);
                MainActivity.pd.setMax((int) file.length() * MainActivity.TOTAL_LOADING_STAGES / 1024);
            }
            // run decodes the whole stream and calls the listener for each message as it is
            // decoded.
            mesgBroadcaster.run(mis);
        } catch (Exception e) {
            System.out.println("FIT Parsing Exception = " + e);
        } finally {
            closeStream();
        }
        parseFinish();
    }

    /**
     * SAX handler shared by GPX and TCX, whose element names map to the same cases. Flags choose
     * which text is collected into sb. Position, time and speed are held until the closing trkpt
     * or Trackpoint, where one point is emitted with the latest values.
     */
    private static class SAX_handler_GPX_TCX extends DefaultHandler {
        float curLat, curLon;
        String curName, curTimeStr;
        /**
         * Text may arrive in several characters() chunks, so it is appended here and read when the
         * element closes.
         */
        StringBuilder sb = new StringBuilder("");

        private long lastProgress = 0;

        private boolean isWpt = false;
        private boolean isTrk = false;
        private boolean isTrkSegm = false;
        private boolean isTimeTag = false;
        private boolean isSpeedTag = false;
        private boolean isLocation = false;
        private boolean isName = false;


        /**
         * Last speed in km/h; it is never reset, so a point without a speed element reuses the
         * previous value.
         */
        float curSpeedExt = 0;
        TrackParser trackParser;

        public SAX_handler_GPX_TCX(TrackParser tp) {
            trackParser = tp;
        }

        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            switch (localName) {
                case "Lap":
                case "trk":
                    isTrk = true;
                    break;
                case "wpt":
                    isWpt = true;
                    curLat = parseLocFloat(attributes.getValue("lat"));
                    curLon = parseLocFloat(attributes.getValue("lon"));
                    curName = "";
                    break;
                case "trkpt":
                    // <trkpt lat=... lon=...> for gpx; tcx uses <Trackpoint> with nested degrees
                    curLat = parseLocFloat(attributes.getValue("lat"));
                    curLon = parseLocFloat(attributes.getValue("lon"));
                    break;
                case "Track":
                case "trkseg":
                    isTrkSegm = true;
                    trackParser.newTrackSegm();
                    break;
                case "name":
                case "Id":
                    sb.setLength(0);
                    isName = true;
                    break;
                case "time":
                case "Time":
                    sb.setLength(0);
                    // Time and speed are captured only inside a segment, so metadata time elements
                    // outside a segment are ignored.
                    isTimeTag = isTrkSegm;
                    break;
                case "speed":
                    sb.setLength(0);
                    isSpeedTag = isTrkSegm;
                    break;
                case "LatitudeDegrees":
                case "LongitudeDegrees":
                    sb.setLength(0);
                    isLocation = true;
                    break;
                default:
                    break;
            }
        }


        public void characters(char[] ch, int start, int length) throws SAXException {
            if (isSpeedTag || isTimeTag || isLocation || isName) {
                sb.append(ch, start, length);
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            switch (localName) {
                case "Lap":
                case "trk":
                    isTrk = false;
                    break;
                case "Track":
                case "trkseg":
                    isTrkSegm = false;
                    break;
                case "name":
                case "Id":
                    if (isName) {
                        curName = sb.toString();
                        // A name is applied to the Track only inside trk or Lap; a waypoint's name
                        // stays in curName until its wpt closes.
                        if (isTrk)
                            trackParser.parseName(curName);
                        isName = false;
                    }
                    break;
                case "time":
                case "Time":
                    if (isTrkSegm && isTimeTag) {
                        curTimeStr = sb.toString();
                        isTimeTag = false;
                    }
                    break;
                case "speed":
                    if (isSpeedTag) {
                        // The speed element is in m/s, and times 3.6 gives km/h: 5 m/s → 18 km/h.
                        curSpeedExt = 3.6f * Float.parseFloat(sb.toString());
                        isSpeedTag = false;
                    }
                    break;
                case "LatitudeDegrees":
                    if (isLocation) {
                        curLat = parseLocFloat(sb.toString());
                        isLocation = false;
                    }
                    break;
                case "LongitudeDegrees":
                    if (isLocation) {
                        curLon = parseLocFloat(sb.toString());
                        isLocation = false;
                    }
                    break;
                case "wpt":
                    if (isWpt) {
                        trackParser.proceedWayPoint(curLat, curLon, curName);
                        isWpt = false;
                    }
                    break;
                case "trkpt":
                case "Trackpoint":
                    isLocation = false;
                    // A trackpoint with no earlier time element passes a null string, which
                    // newPoint reports as a parse error.
                    trackParser.newPoint(curLat, curLon, curTimeStr, null, 0);
                    trackParser.proceedGPSPoint(curSpeedExt);
                    if (trackParser.mis != null) {
                        MainActivity.pd.setProgress((int) (trackParser.mis.getProgress()) / 1024);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Non-static inner class, so it calls the parser's methods and reads its mis directly.
     */
    private class FitListener implements RecordMesgListener, LapMesgListener {
        /**
         * Degrees per FIT semicircle, 180/(2^31-1); 2^30 semicircles come to about 90°.
         */
        static final float semicircles = (float) 180 / 0x7FFFFFFF;

        @Override
        public void onMesg(LapMesg mesg) {
            // Each lap starts a segment and, when it has a start position, adds a waypoint there
            // named after the lap.
            newTrackSegm();
            if ((mesg.getStartPositionLat() != null) && (mesg.getStartPositionLong() != null))
                proceedWayPoint(mesg.getStartPositionLat() * semicircles,
                        mesg.getStartPositionLong() * semicircles, mesg.getName().toString());
        }

        @Override
        public void onMesg(RecordMesg mesg) {
            // Records without a position or timestamp are skipped entirely, including the progress
            // update.
            if ((mesg.getPositionLat() != null) && (mesg.getPositionLong() != null)
                    && (mesg.getTimestamp() != null)) {
                // newPoint shifts the SDK's Date by trackTimeZone; a missing GPS accuracy becomes
                // 0.
                newPoint(mesg.getPositionLat() * semicircles,
                        mesg.getPositionLong() * semicircles,
                        null, mesg.getTimestamp().getDate(),
                        mesg.getGpsAccuracy() == null ? 0 : mesg.getGpsAccuracy());

                // Record speed is in m/s and becomes km/h here; a record without speed gives 0.
                proceedGPSPoint(mesg.getSpeed() == null ? 0 : 3.6f * mesg.getSpeed()); // m/s to km/h

                MainActivity.pd.setProgress((int) mis.getProgress() / 1024);
            }
        }
    }

}
