package ua.milaren.wta;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

//draws the speed legend (colour and speed scale)

public class PlotSpeedLegend extends View {
  public Paint plotPaint = new Paint();     // used to draw colour rectangles
  Paint fontPaint;     // label text paint

  public PlotSpeedLegend(Context context, AttributeSet Attrs) {
    super(context, Attrs);
    plotPaint.setStrokeWidth(1);
    plotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    fontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    fontPaint.setTextSize(Math.round(getResources().getDimension(R.dimen.text_size_small)));
    fontPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    fontPaint.setStyle(Paint.Style.STROKE);
    fontPaint.setColor(Color.LTGRAY);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int W = getWidth();
    int H = getHeight();
    // The legend covers speeds up to the smaller of the current maximum and the largest possible
    // speed.
    float maxSpeed=Math.min(MainActivity.maxSpeed, MainActivity.maxPossibleSpeedUserUnit);
    // The colour scale fills the top 2/5 of the view; the space below holds the rotated unit name.
    float bottom= Math.round(H*2f/5f);  //the height of the legend scale
    float w=fontPaint.measureText("10")+8;
    // Rectangles are stacked from the bottom, one per speed unit, each h pixels high.
    float h=bottom/maxSpeed;            //height of a rectangle is equivalent to 1 speed unit
    for(int speedUserUnit=0; speedUserUnit<maxSpeed; speedUserUnit++) {
      plotPaint.setColor(MainActivity.MapSpeedToColor(speedUserUnit));
      canvas.drawRect(W-w, bottom-(speedUserUnit+1)*h, W, bottom-speedUserUnit*h, plotPaint);//drawn bottom-up
    }
    
    // Label count is set by how many text lines fit; e.g. 200 px with 19 px text gives 11 lines.
    float n=Math.round(bottom/(fontPaint.getTextSize()+1)); // max number of lines that can fit the legend scale
    // The step is rounded up so labels never go past maxSpeed, e.g. 50/11 becomes 5, leaving 10
    // labels.
    float s=(float)Math.ceil(maxSpeed/n); // step to divide the max speed value
    n=(float)Math.floor(maxSpeed/s);    //update the n taking into account the step
    // Label spacing is spread again so the top label sits at the top of the scale.
    h=bottom/n;   // update to avoid gap
    float halfTextHeight=fontPaint.getTextSize()/2;
    for(int i=1; i<=n; ++i) {
      String tt=String.valueOf(Math.round(i*s));
      float y=bottom-i*h+halfTextHeight-1;
      canvas.drawText(tt, W-(fontPaint.measureText(tt)+w)/2, y, fontPaint);
    }
    // text location is rotated 90 deg around this point
    float y = fontPaint.measureText(MainActivity.getSpeedUnitName())+bottom+5; // this essentially is x, since coordinates are rotated
    float x=W-(w-fontPaint.getTextSize())/2;
    // The canvas is turned so the unit name reads bottom to top; x and y are the pivot as well as
    // the start of the text.
    canvas.rotate(-90, x, y);
    canvas.drawText(MainActivity.getSpeedUnitName(), x, y, fontPaint);    // "km/h"
  } //onDraw
} // class PlotSpeedLegend
