/*
 * Draws the fixed axis strip beside the track plot: speed grid lines colored by speed, a line at
 * the planning speed, and compass letters for bearing. Its static k and kB are scales that
 * PlotTrack also reads, so lines, labels and dots in both views match in height.
 */
package ua.milaren.wta;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

public class PlotTrackYAxe extends Plot {
    /**
     * Fraction of the height the top speed reaches: with 0.9, that speed sits 10% of the height
     * below the top.
     */
    static float k = 0.9f;
    /**
     * The height divided by this gives pixels per bearing degree, used here and by PlotTrack.
     */
    static float kB = 432.00003f;

    public PlotTrackYAxe(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int W = this.getWidth();
        int H = this.getHeight();
        int halfHeight = H/2;

        // Top speed as in PlotTrack: half of T.ms2 once the track is ready, otherwise the
        // configured maximum.
        float maxSpeed = MainActivity.maxPossibleSpeedUserUnit;
        Track T = MainActivity.T;
        if (T != null && T.dataReady) {
            maxSpeed = MainActivity.T.ms2 / 2f;
        }

        float dx = 2;
        float halfTextHeight = font.getTextSize()/2 - 2;
        float kY = H * k / MainActivity.KmHtoUserUnitSpeed(maxSpeed);
        float tw, y, s, ts;
        int dS, c;

        // Paint state is reset first because the grid loop and the bearing part below leave it
        // changed.
        axis.setColor(Color.DKGRAY);
        axis.setAlpha(128);
        axis.setPathEffect(null);
        axis.setStrokeWidth(2f);
        canvas.drawLine(W/2, 0, W/2, H, axis);
        axis.setStrokeWidth(1);
        font.setTextSize(getResources().getDimension(R.dimen.text_size_15dp));
        // Width is measured on the top speed's text, so every right-hand label is aligned as if
        // that wide.
        String txt = Integer.toString(Math.round(maxSpeed));
        tw = font.measureText(txt);
        ts = font.getTextSize()/2;

        c = 0;
        // Grid step is 10 when kDist is 1, else 5; a top of 42 with step 10 gives lines at 10, 20,
        // 30 and 40, and only the lowest names the unit.
        dS = (MainActivity.kDist == 1f) ? 10 : 5;
        for (s = dS; s <= MainActivity.KmHtoUserUnitSpeed(maxSpeed); s+=dS) {
            y = H - s * kY;
            int speedColor = MainActivity.MapSpeedToColor(s);
            axis.setColor(speedColor);
            canvas.drawLine(0, y, W, y, axis);
            font.setColor(speedColor);
            canvas.drawText(Integer.toString((int) s) + ((c == 0) ? " " + MainActivity.getSpeedUnitName() : ""), 3, y - 4 + ts, font);
            canvas.drawText(Integer.toString((int) s), W-3 - tw, y - 4 + ts, font);
            c++;
        }
        s = MainActivity.KmHtoUserUnitSpeed(MainActivity.planningSpeedUserUnit);
        y = H - s * kY;
        axis.setColor(MainActivity.MapSpeedToColor(MainActivity.KmHtoUserUnitSpeed(MainActivity.planningSpeedUserUnit)));
        canvas.drawLine(0, y, W, y, axis);
        font.setTextSize(getResources().getDimension(R.dimen.text_size_12dp));
        font.setColor(axis.getColor());
        ts = font.getTextSize()/2;
        txt = "planing";
        tw = font.measureText(txt);
        canvas.drawText(txt, 3, y - 4 + ts, font);
        canvas.drawText(txt, W-3 - tw, y - 4 + ts, font);

        //bearing
        axis.setAlpha(0);
        // Bearing 0, N, sits at mid-height with E below, W above and S at both ±180 ends, matching
        // PlotTrack's halfHeight + bearing * kYBearing; for H 864 that is about 2 px per degree.
        kY = H/kB;
        axis.setColor(Color.YELLOW);
        font.setTextSize(getResources().getDimension(R.dimen.text_size_10dp));
        font.setColor(axis.getColor());
        y = halfHeight - 180 * kY;
        canvas.drawText("S", W/2 + dx, y + halfTextHeight, font);
        y = halfHeight - 90 * kY;
        canvas.drawText("W", W/2 + dx, y + halfTextHeight, font);
        y = halfHeight + 0 * kY;
        canvas.drawText("N", W/2 + dx, y + halfTextHeight, font);
        y = halfHeight + 90 * kY;
        canvas.drawText("E", W/2 + dx, y + halfTextHeight, font);
        y = halfHeight + 180 * kY;
        canvas.drawText("S", W/2 + dx, y + halfTextHeight, font);
    }

}
