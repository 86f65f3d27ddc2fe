/*
 * Draws a recorded track as a speed-over-time line inside a horizontal scroll view, with optional
 * dots for extra speed and bearing, time and date labels, and alternating gray bands for every
 * 1000 of accumulated leg length, labelled in km. The content is padded by half the scroll view's
 * width on each side, so a scroll offset equals the plot column shown at the view's centre.
 * zoomTrack picks a new plot width and setPlotRelativePos keeps the centred fraction.
 * scrollAfterZoom then applies the scroll, full width and per-column arrays before redrawing, and
 * onDraw recomputes kX from the track length. While drawing, lat and lon receive the last position
 * plotted in each column.
 */
package ua.milaren.wta;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.ZoomControls;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PlotTrack extends Plot {
    /**
     * Upper bound on the zoomed plot width, 172800 pixels; zoomTrack clamps to it and then
     * disables zoom-in.
     */
    private static final int MAX_PLOT_WIDTH = 24 * 60 * 60 * 2;
    /**
     * Scroll view hosting this plot; null until zoomTrack first runs, and while null there is no
     * half-window padding and resetKX leaves kX unchanged.
     */
    public HorizontalScrollView hsv = null;
    /**
     * Indexed by plot column 0..plotWidth; onDraw stores the position of the last leg falling in
     * each column, and columns no leg reaches keep their earlier or zero value.
     */
    protected double[] lat = new double[0];
    protected double[] lon = new double[0];
    /**
     * Horizontal scale in pixels per second of track time: plot width divided by track length, set
     * by resetKX.
     */
    float kX;
    /**
     * Whole content width: plot width plus the scroll view's width as padding, which getPlotWidth
     * subtracts back out.
     */
    int confirmedFullWidth = 0;
    /**
     * When false, onDraw draws only the speed line, labels and bands, skipping the extra-speed and
     * bearing dots.
     */
    public boolean fullDraw = true;
    SimpleDateFormat ymd = new SimpleDateFormat("yyy-MM-dd", Locale.getDefault());
    SimpleDateFormat hhmi = new SimpleDateFormat("HH:mm", Locale.getDefault());
    SimpleDateFormat hhmiss = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    SimpleDateFormat hhmissS = new SimpleDateFormat("HH:mm:ss.S", Locale.getDefault());
    private float textHeight;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint speedExtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint bearingPaint = new Paint();
    Paint zebraPaint = new Paint();
    /**
     * Handed from zoomTrack and setPlotRelativePos to scrollAfterZoom, which may run later on the
     * UI thread.
     */
    int newPlotWidth;
    float newScroll;
    /**
     * Applies a zoom: scrolls to the kept position, records the new full width, resizes lat and
     * lon to newPlotWidth + 1 entries so the last column is addressable, then requests a redraw.
     */
    Runnable scrollAfterZoom = new Runnable() {
        @Override
        public void run() {
            hsv.scrollTo(Math.round(newScroll), 0);
            confirmedFullWidth = newPlotWidth + hsv.getWidth();
            lat = new double[newPlotWidth + 1];
            lon = new double[newPlotWidth + 1];
            invalidate();
        }
    };

    public PlotTrack(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getWidth() is 0 before layout, so onDraw replaces this with the real width on its first
        // pass.
        confirmedFullWidth = getWidth();
        paint.setStrokeWidth(2f);
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha(200);
        speedExtPaint.setStrokeWidth(1.5f * getResources().getDimension(R.dimen.text_size_1dp));
        speedExtPaint.setAntiAlias(true);
        speedExtPaint.setColor(Color.BLACK);
        speedExtPaint.setStyle(Paint.Style.STROKE);

        bearingPaint.setColor(Color.YELLOW);
        bearingPaint.setStrokeWidth(1.3f * getResources().getDimension(R.dimen.text_size_1dp));

        font.setTextSize(getResources().getDimension(R.dimen.text_size_12dp));
        font.setColor(Color.DKGRAY);
        textHeight = font.getTextSize();

        zebraPaint.setColor(Color.GRAY);
        zebraPaint.setStyle(Paint.Style.FILL);
        zebraPaint.setAntiAlias(false);
        zebraPaint.setAlpha(80);
        // Starting size until setPlotWidth or a zoom reallocates them to the plot width.
        lat = new double[3600];
        lon = new double[3600];
        // Track times already hold the track's zone offset, so they are shown as GMT.
        for (SimpleDateFormat f : new SimpleDateFormat[]{ymd, hhmi, hhmiss, hhmissS})
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Track duration from first to last location, truncated to whole seconds by the long division
     * before widening to float; 0 when the track isn't ready or either end lacks a date.
     */
    protected float GetTrackLengthSec() {
        Track T = MainActivity.T;
        if (T != null && T.dataReady
                && T.firstLoc != null && T.firstLoc.date != null
                && T.lastLoc != null && T.lastLoc.date != null) {
            return (T.lastLoc.date.getTime() - T.firstLoc.date.getTime()) / 1000;
        } else
            return 0;
    }

    /**
     * Sets the plot width directly: the minimum width gets the half-window padding on both sides,
     * kX is recomputed, and the arrays get one entry per column including column newWidth.
     */
    public void setPlotWidth(int newWidth) {
        confirmedFullWidth = newWidth + (hsv == null ? 0 : hsv.getWidth());
        setMinimumWidth(confirmedFullWidth);
        resetKX();
        lat = new double[newWidth + 1];
        lon = new double[newWidth + 1];
    }

    public void resetKX() {
        if (hsv != null)
            kX = ((float)getPlotWidth()) / GetTrackLengthSec();
    }

    /**
     * Maps a time to a view x: seconds since the track's first location times kX, plus the
     * half-window padding. For kX 0.5, a time 600 s in and a 400 px scroll view, x = 300 + 200 =
     * 500.
     */
    public int getXforT(Date d) {
        int i = (hsv == null ? 0 : hsv.getWidth() / 2);
        float t = (d.getTime() - MainActivity.T.firstLoc.date.getTime()) / 1000f;
        int x = Math.round(kX * t) + i;
        return x;
    }

    /**
     * Plot width without padding; negative when the scroll view is wider than the recorded full
     * width, which onDraw treats as nothing to draw.
     */
    public int getPlotWidth() {
        if (hsv != null)
            return confirmedFullWidth - hsv.getWidth();
        else
            return confirmedFullWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Track T;
        int x, Z;
        long firstTime;
        float y, t;
        float maxY = -1, minY = -1;
        int plotWidth;
        int W = this.getWidth();
        // Before any width is set, the view's own width serves as the full width.
        if (confirmedFullWidth <= 0)
            confirmedFullWidth = W;

        plotWidth = getPlotWidth();
        if (plotWidth < 0)
            return;
        int H = this.getHeight();
        int halfHeight = H / 2;
        // Vertical scale placing the top speed at k of the height; replaced below by one based on
        // half of T.ms2 once the track data is ready.
        float kY = H * PlotTrackYAxe.k / MainActivity.maxPossibleSpeedUserUnit;
        float xx, prevX, prevY, prevTimeX;
        int halfWindow = hsv == null ? 0 : hsv.getWidth() / 2;
        // Pixels per bearing degree, the same scale PlotTrackYAxe uses to place its compass
        // letters.
        float kYBearing = H / PlotTrackYAxe.kB;
        canvas.drawRect(0, 0, getWidth(), H, border);

        float maxSpeed = MainActivity.maxPossibleSpeedUserUnit;
        T = MainActivity.T;
        if (T != null && T.dataReady) {
            maxSpeed = T.ms2 / 2f;
            kY = H * PlotTrackYAxe.k / maxSpeed;
        }

        if (T != null && T.dataReady && T.firstLoc != null && T.firstLoc.date != null && T.lastLoc != null && T.tracks != null) {
            SimpleDateFormat curTimeFormat = hhmi;
            String curTimeStr, prevTimeStr;
            float halfTimeWidth;

            firstTime = T.firstLoc.date.getTime();

            // kX is recomputed on every draw, so it follows the current plot width and track
            // length.
            resetKX();

            // dist and blockStart carry across segments, so the distance bands continue through
            // gaps between segments.
            float dist = 0;
            float blockStart = halfWindow;

            for (ArrayList<TrackLeg> trackSegm : T.tracks) {
                if (trackSegm != null && trackSegm.size() >= 1) {
                    // Each segment's line starts from the bottom edge, speed zero, at its first
                    // leg's x.
                    prevY = H;
                    TrackLeg firstLeg = trackSegm.get(0);
                    t = (firstLeg.date.getTime() - firstTime) / 1000f;
                    // The start axis and the first time and date labels sit at the plot's left
                    // edge, halfWindow.
                    canvas.drawLine(halfWindow, 0, halfWindow, H, axis);
                    curTimeStr = curTimeFormat.format(firstLeg.date);
                    prevTimeStr = curTimeStr;
                    halfTimeWidth = font.measureText(curTimeStr) / 2f;
                    canvas.drawText(curTimeStr, halfWindow - halfTimeWidth, textHeight, font);
                    canvas.drawText(ymd.format(firstLeg.date), halfWindow - halfTimeWidth, 2 * (textHeight + 2), font);
                    prevX = kX * t + halfWindow;
                    prevTimeX = prevX;
                    maxY = -1;
                    minY = -1;
                    // Band length in units of leg length: the band index d is floor(dist / 1000).
                    Z = 1000;
                    boolean prev = false;
                    for (TrackLeg l : trackSegm) {
                        t = (l.date.getTime() - firstTime) / 1000f;
                        // Plot column of this leg; only columns within 0..plotWidth are recorded
                        // in lat and lon.
                        x = Math.round(kX * t);
                        y = H - l.speedPos * kY;
                        if (x >= 0 && x <= plotWidth) {
                            lat[x] = l.lat;
                            lon[x] = l.lon;
                        }
                        xx = x + halfWindow;
                        dist += l.length;
                        // prev tells whether the current band index is odd. A boundary is seen
                        // only when d changes parity, so a jump from 1 to 3 draws none. Going from
                        // even to odd shades the finished even band gray if it is over 50 px wide;
                        // for d stepping 0 to 1, the span since blockStart is shaded and labelled
                        // 1km.
                        int d = (int) Math.floor(dist / Z);
                        if (prev != (d % 2 == 1)) {
                            String text = d + "km";
                            if (!prev && xx - blockStart > 50)
                                canvas.drawRect(blockStart, 0, xx, H, zebraPaint);
                            // Wide bands get a centred label; narrower ones are labelled only at
                            // every tenth unit, with a short tick at the band's start.
                            if (xx - blockStart > 75) {
                                canvas.drawText(text, (xx + blockStart - font.measureText(text)) / 2, 2f * textHeight + 6, font);
                            } else {
                                if (d % 10 == 0) {
                                    canvas.drawLine(blockStart, textHeight + 5, blockStart, 3f * textHeight + 5, axis);
                                    canvas.drawText(text, 3 + blockStart, 2f * textHeight + 6, font);
                                }
                            }
                            // The next band starts here, and prev flips to the new parity.
                            blockStart = xx;
                            if (!prev)
                                prev = true;
                            else
                                prev = false;
                        }

                        if (fullDraw) {
                            // Extra-speed dots are drawn only from 5 up and when kX gives at least
                            // one pixel per four seconds.
                            if ((l.speedExt > 0) && (l.speedExt >= 5) && (kX >= 0.25))
                                canvas.drawPoint(xx, (H - l.speedExt * kY), speedExtPaint);
                            // Slow samples are skipped because their bearing tends to be noise.
                            if ((l.bearing != TrackLeg.NO_BEARING) && (l.speedPos >= 4))
                                canvas.drawPoint(xx, halfHeight + Math.round(l.bearing) * kYBearing, bearingPaint);
                        }

                        // Thins the line to what a pixel column can show: entering a new column
                        // draws the line and resets the column's min and max. Within one column a
                        // segment is drawn only when y passes the column's lowest or highest y so
                        // far. Smaller y means higher speed, since y grows downward.
                        if (Math.round(xx) != prevX) {
                            maxY = minY = y;
                            canvas.drawLine(prevX, prevY, xx, y, paint);
                            prevX = Math.round(xx);
                        } else {
                            if (y < minY) {
                                minY = y;
                                canvas.drawLine(prevX, prevY, xx, y, paint);
                            } else if (maxY < y) {
                                maxY = y;
                                canvas.drawLine(prevX, prevY, xx, y, paint);
                            }
                        }
                        prevY = y;
                        // A new time tick is placed once the line has moved more than three
                        // half-label widths past the last one.
                        if (xx - prevTimeX > halfTimeWidth * 3) {
                            canvas.drawLine(xx, 0, xx, H, axis);
                            curTimeStr = curTimeFormat.format(l.date);
                            // A repeated label steps the format once to a finer one, HH:mm to
                            // HH:mm:ss to HH:mm:ss.S, kept for the rest of this draw; ticks at
                            // 10:15:05 and 10:15:40 both read 10:15, so the second becomes
                            // 10:15:40.
                            if (curTimeStr.equals(prevTimeStr) && curTimeFormat != hhmissS) {
                                if (curTimeFormat == hhmi)
                                    curTimeFormat = hhmiss;
                                else if (curTimeFormat == hhmiss)
                                    curTimeFormat = hhmissS;
                                curTimeStr = curTimeFormat.format(l.date);
                                halfTimeWidth = font.measureText(curTimeStr)/2f;
                            }
                            canvas.drawText(curTimeStr, xx - halfTimeWidth, textHeight + 2, font);
                            prevTimeStr = curTimeStr;
                            prevTimeX = xx;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fraction of the plot at the view's centre, since the scroll offset equals the centred
     * column; needs hsv set.
     */
    public float getPlotRelativePos() {
        return ((float)hsv.getScrollX()) / getPlotWidth();
    }

    /**
     * Stores the target scroll as a fraction of plotWidth. With delayedScroll, a new thread posts
     * the scroll to the scroll view's queue, so it runs on the UI thread after work already
     * queued; otherwise it runs at once on the caller's thread.
     */
    public void setPlotRelativePos(float plotPos, float plotWidth, boolean delayedScroll) {
        newScroll = plotPos * plotWidth;

        if (delayedScroll) {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    hsv.post(scrollAfterZoom);
                }
            });
            t.start();
        } else {
            scrollAfterZoom.run();
        }
    }


    /**
     * A zoom of 1 does nothing. Otherwise the new width is the plot width times zoom, clamped
     * between the scroll view's width and MAX_PLOT_WIDTH, with the matching zoom button disabled
     * at either limit. E.g. plot 1000 px, window 400 px, scroll 250: zoom 2 gives width 2000,
     * minimum width 2400 and scroll 500, keeping the same point centred.
     */
    public void zoomTrack(float zoom, HorizontalScrollView scrollView, ZoomControls zoomControls) {
        if (zoom != 1) {
            hsv = scrollView;
            float oldPos = getPlotRelativePos();
            newPlotWidth = Math.round(getPlotWidth() * zoom);
            // The plot never gets narrower than one window width; zoom-out is disabled there.
            if (newPlotWidth <= hsv.getWidth()) {
                newPlotWidth = hsv.getWidth();
                if (zoomControls != null) {
                    zoomControls.setIsZoomInEnabled(true);
                    zoomControls.setIsZoomOutEnabled(false);
                }
            } else if (newPlotWidth >= MAX_PLOT_WIDTH) {
                newPlotWidth = MAX_PLOT_WIDTH;
                if (zoomControls != null) {
                    zoomControls.setIsZoomInEnabled(false);
                    zoomControls.setIsZoomOutEnabled(true);
                }
            } else {
                if (zoomControls != null) {
                    zoomControls.setIsZoomInEnabled(true);
                    zoomControls.setIsZoomOutEnabled(true);
                }
            }
            // Resizes the view now; the scroll, full width and arrays follow in scrollAfterZoom.
            setMinimumWidth(newPlotWidth + hsv.getWidth());

            // Zooming in defers the scroll until after the layout for the larger minimum width,
            // because the scroll view clamps scrollTo to its current content.
            setPlotRelativePos(oldPos, newPlotWidth, zoom > 1);
        }
    }
}
