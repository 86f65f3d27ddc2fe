package ua.milaren.wta;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the app's plots: a plain View with the paints they share. font draws the text, axis the
 * grid lines (subclasses change its colour, alpha, stroke and path effect) and border the frame.
 */
public class Plot extends View {
    Paint font = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint axis = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Plot(Context context, AttributeSet attrs) {
        super(context, attrs);
        font.setColor(Color.BLACK);
        font.setTextSize(getResources().getDimension(R.dimen.text_size));
        axis.setColor(Color.GRAY);
        axis.setStyle(Paint.Style.STROKE);
        axis.setStrokeWidth(1);
        border.setColor(Color.DKGRAY);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2);
    }
}
