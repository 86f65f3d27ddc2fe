package ua.milaren.wta;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

//plots speed distribution 

public class PlotSpeedDistr extends Plot {
  Paint plotPaint = new Paint();
  Path path = new Path();
  Paint barPaint = new Paint();
  Path barPath = new Path();
  
  public PlotSpeedDistr(Context context, AttributeSet Attrs) {
    super(context,Attrs);
    plotPaint.setColor(Color.RED);
    plotPaint.setStrokeWidth(3);
    plotPaint.setStyle(Paint.Style.STROKE);
    barPaint = new Paint(plotPaint);
    barPaint.setStrokeWidth(1);
    barPaint.setStyle(Paint.Style.FILL_AND_STROKE);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Track T=MainActivity.T;
    int minPlotSpeedKmH=3;
    float maxPlotSpeedKmH=minPlotSpeedKmH;
    float W = getWidth();
    float H = getHeight();
    canvas.drawRect(0, 0 , W, H, border);
    float upperSpeedKmH=55;
    if (T!=null && T.dataReady) {
      // maxPlotSpeedKmH is minPlotSpeedKmH, so at least one bar is drawn even for a slow track.
      upperSpeedKmH = Math.max(T.speedDistribution5, maxPlotSpeedKmH);
    }

    // One bar per km/h from minPlotSpeedKmH to upperSpeedKmH inclusive, filling 95% of the width;
    // e.g. upper 55 gives 53 bars.
    float w = 0.95f*W/(upperSpeedKmH-minPlotSpeedKmH+1); // width of a bar
    font.setTextSize(getResources().getDimension(R.dimen.text_size));
    int maxVisibleRuleSpeed=Math.round(MainActivity.KmHtoUserUnitSpeed(W/w));
    int dS=5;  //speed step for the, e.g. 5, 10, 15, 20, ... 55 km/h speed scale
    // Goes one step past the last visible speed so a tick just beyond the right edge is still
    // drawn.
    for(int s=dS; s<=maxVisibleRuleSpeed+dS; s+=dS) {
      float f;
      float kmh=MainActivity.toKmH(s);
      float x=w*(kmh-minPlotSpeedKmH);
      // Ticks sit on the middle of a bar, since bar k covers k to k+1 km/h.
      x += w/2; // half the bar width to match the kmH scale
      if (s % 10 == 0) {
        // Multiples of 10 get full-height lines, other steps get short ticks at the top and
        // bottom.
        f=H/1f;
      } else {
        f=H/8f; // length of small sticks
      }
      if (s>=MainActivity.KmHtoUserUnitSpeed(minPlotSpeedKmH) ) {  
        axis.setColor(MainActivity.MapSpeedToColor(s));
        canvas.drawLine(x, 1, x, f+1, axis);  // grid from the top
        canvas.drawLine(x, H-1, x, H-f-1, axis); // grid from the bottom 
      }
      if (s % 10 ==0)  {
        font.setColor(MainActivity.MapSpeedToColor(s));
        canvas.drawText(String.valueOf(s), 2+x, font.getTextSize() , font);
        if (s==10) {
          canvas.drawText(MainActivity.getSpeedUnitName(), 2+x, 2*font.getTextSize() , font);
        }
      }
    }
    
    float kH=.85f;
    int maxValue =(int)H;  // # of points in an opened track
    if (T!=null && T.dataReady) {
      maxValue=T.speedDistributionMaxValue;  
    }
    int n=5; //divide the Y sale into n divisions
    int k = maxValue<=150 ? 10 : 100;
    // Steps are rounded to k, e.g. maxValue 137 with k 10 gives 130/5 = 26 points per division.
    int scaleStep = Math.round(maxValue/k)*k/n;
    // The tallest bar reaches 85% of the view height.
    final double h=kH*H/maxValue;  // height of a single point
    final int dX=(int)(0*0.04f*W/50);     // displacement from y and the right edge
    font.setColor(Color.BLACK);
    font.setTextSize(getResources().getDimension(R.dimen.text_size_small));
    font.measureText("000");
    for (int i=1; i<1+n; ++i) {
      float y=(float)(H-i*scaleStep*h);
      float fW=font.measureText(Integer.toString(i*scaleStep));
      canvas.drawText(Integer.toString(i*scaleStep), W-dX-1.1f*fW, y+font.getTextSize()/2-2, font);
    }
    // if data is ready, plot the distribution
    if (T!=null && T.dataReady && T.speedDistribution5>0) {
      double h1=kH*H/T.speedDistributionMaxValue;  // plot y-scale 
      path.reset();
      path.moveTo(0, H-(int)Math.round(T.speedDistribution[minPlotSpeedKmH]*h1));
      // Reads speedDistribution up to index upperSpeedKmH+1, so the array must be at least that
      // long.
      for(int kmh=minPlotSpeedKmH; kmh<=1+upperSpeedKmH; kmh++) {
        int dY=(int)Math.round(T.speedDistribution[kmh]*h1);
        barPath.reset();
        float x=(kmh-minPlotSpeedKmH)*w;
        barPath.addRect(x, H-dY, x+w, H-1, Path.Direction.CW);
        // Each bar is coloured by the speed at its middle, converted to the user's unit.
        barPaint.setColor(MainActivity.MapSpeedToColor(MainActivity.KmHtoUserUnitSpeed(kmh+.5f)));
        canvas.drawPath(barPath, barPaint);
      }
      path.lineTo((1+upperSpeedKmH-minPlotSpeedKmH)*w, H);
    }
  }
} // class PlotSpeedDistr
