package ua.milaren.wta;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

//plots directions profile and y-axis (speed)

public class PlotPolar extends Plot {
  private Path distrPath = new Path();  // bearing distribution
  private Path avgPath = new Path();    // average speed in a sector
  private Path maxPath = new Path();    // max speed in a sector
  Paint paintDistr = new Paint();
  Paint paintAvg = new Paint();  
  Paint paintMax = new Paint();
  Paint scaleFontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  
  public PlotPolar(Context context, AttributeSet Attrs) {
    super(context, Attrs);
    scaleFontPaint.setTextSize(getResources().getDimension(R.dimen.text_size_small));
    scaleFontPaint.setStyle(Paint.Style.STROKE);
    font.setTextSize(getResources().getDimension(R.dimen.text_size));
    paintDistr.setColor(Color.DKGRAY);
    paintDistr.setAntiAlias(true);
    paintDistr.setTextSize(getResources().getDimension(R.dimen.text_size));
    paintAvg.setColor(Color.parseColor("#80FF0000"));
    paintAvg.setStrokeWidth(1);
    paintAvg.setAntiAlias(true);
    paintAvg.setTextSize(getResources().getDimension(R.dimen.text_size));
    paintAvg.setStyle(Paint.Style.FILL_AND_STROKE);
    paintMax.setColor(Color.parseColor("#40ff0000"));
    paintMax.setStrokeWidth(1);
    paintMax.setAntiAlias(true);
    paintMax.setTextSize(getResources().getDimension(R.dimen.text_size));
    paintMax.setStyle(Paint.Style.FILL_AND_STROKE);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Track T = MainActivity.T;
    int W = getWidth()-6; //subtract a padding
    int H = getHeight();
    // Two "W" widths are taken off so the "W" and "E" labels fit beside the circle; the radius is
    // half of the smaller of that width and the height.
    float R = (float)Math.round(Math.min(W-2*font.measureText("W"),H)/2); // 2*R is either max crossing of the circle and the Plot, or "W"--"E" without "S"=="N" width
    float cX = Math.round(W/2)+3; // centre x
    float cY = H/2;               // centre y
    canvas.drawCircle(cX, cY, R, border); 
    canvas.drawLine(cX-R, cY, cX+R, cY, axis); // oX
    canvas.drawLine(cX, cY-R, cX, cY+R, axis); // oY
    canvas.drawText("N", cX-font.measureText("N")/2 , cY-R-1, font);
    canvas.drawText("S", cX-font.measureText("S")/2 , cY+R+font.getTextSize()-1, font);
    canvas.drawText("W", cX-R-font.measureText("W") , cY+font.getTextSize()/2-1, font);
    canvas.drawText("E", cX+R , cY+font.getTextSize()/2-1, font);
    
    //draw legend
    paintDistr.setStrokeWidth(1);
    // The legend boxes are filled; the stroke style is set back to STROKE further on before the
    // distribution path is drawn.
    paintDistr.setStyle(Paint.Style.FILL_AND_STROKE);
    float x=3, y=4, dY=4, d=font.getTextSize();
    canvas.drawRect(x , y, x+d, y+d, paintDistr);
    canvas.drawText("directions profile", x+d+3, y+d, paintDistr);
    y += d+dY;
    
    
    canvas.drawRect(x, y, x+d, y+d, paintAvg);
    canvas.drawText("avg speed", x+d+3, y+d, paintAvg);
    y += d+dY;
    
    canvas.drawRect(x, y, x+d, y+d, paintMax);
    canvas.drawText("max speed", x+d+3, y+d, paintMax);

    paintDistr.setStrokeWidth(3);
    paintDistr.setStyle(Paint.Style.STROKE);
    distrPath.reset();
    avgPath.reset();
    maxPath.reset();
    
    //draw speed scale lines
    float scaleSpeed; // the max speed for scale
    if (T!=null && T.dataReady) { 
      scaleSpeed=T.bearingMaxSpeedMaxValue;
    } else { 
      scaleSpeed=55; //km/h, set by default
    }
    // Pixels per speed unit of the scale; kDist turns km/h into the user's unit, so the outermost
    // ring matches scaleSpeed.
    float kSpeed = R/(MainActivity.kDist*scaleSpeed);
    
    int userUnitSpeed;
    float dW=scaleFontPaint.measureText("10")/2;
    float dH=scaleFontPaint.getTextSize()/2.2f; // y "shift" from the scale line
    // Rings are drawn every 10 user units, strictly below the scale maximum, e.g. with a scale of
    // 55 the rings are 10, 20, 30, 40 and 50.
    for (userUnitSpeed=1; userUnitSpeed<MainActivity.kDist*scaleSpeed/10; ++userUnitSpeed){
      axis.setColor(MainActivity.MapSpeedToColor(userUnitSpeed*10));
      // Every fifth ring (50, 100, ...) is drawn thicker.
      axis.setStrokeWidth((userUnitSpeed % 5==0) ? 3 : 1);
      canvas.drawCircle(cX, cY, 10*userUnitSpeed*kSpeed, axis); 
      scaleFontPaint.setColor(axis.getColor());
      canvas.drawText(Integer.toString(userUnitSpeed*10), cX-dW, cY-10*userUnitSpeed*kSpeed+dH  , scaleFontPaint);
      canvas.drawText(Integer.toString(userUnitSpeed*10), cX-dW, cY+10*userUnitSpeed*kSpeed+dH  , scaleFontPaint);
    }
    // axis is shared with other drawing, so its stroke width is put back after the rings.
    axis.setStrokeWidth(1); // restore the "default value"

    //calculate path
    if (T!=null && T.dataReady) {
      // With no bearings recorded the maxima are 0, and the factors stay 0 instead of infinite, so
      // the paths stay at the centre.
      final float kDistr = T.bearingDistribMaxValue > 0 ? R/T.bearingDistribMaxValue : 0;   // scaling coefficient for the direction distribution plot
      final float kSpeed2 = T.bearingMaxSpeedMaxValue > 0 ? R/T.bearingMaxSpeedMaxValue : 0; 
      // b/kBearingResolution turns the sector index into degrees, e.g. sector 45 is 180 degrees
      // (south).
      final float kBearingResolution=90/360.0f;   // 90 sectors of 4 deg each
      // Runs over exactly 90 sectors, so the bearing arrays must hold at least 90 entries.
      for (int b=0; b<=89; ++b) { 
        double a=Math.toRadians(b/kBearingResolution);
        final double cosB=Math.cos(a);
        final double sinB=Math.sin(a);
        // calculate distribution
        x=(float)(cX + T.bearingDistribution[b]*kDistr*sinB);
        y=(float)(cY - T.bearingDistribution[b]*kDistr*cosB);
        if (b==0) {  
          distrPath.moveTo(x,y);
        } else {
          distrPath.lineTo(x,y);  // to next point
        }
        // calculate average speed
        x=(float)(cX + T.bearingAvgSpeed[b]*kSpeed2*sinB);  
        y=(float)(cY - T.bearingAvgSpeed[b]*kSpeed2*cosB);
        if (b==0) {  // start the path at the first sector
          avgPath.moveTo(x,y);
        } else {
          avgPath.lineTo(x,y);
        }
        // calculate max speed
        x=(float)(cX + T.bearingMaxSpeed[b]*kSpeed2*sinB);  
        y=(float)(cY - T.bearingMaxSpeed[b]*kSpeed2*cosB);
        if (b==0) {  // start the path at the first sector
          maxPath.moveTo(x,y);
        } else {
          maxPath.lineTo(x,y);
        }
      }
      // Closing joins sector 89 back to sector 0 so each profile forms a filled loop.
      distrPath.close();
      avgPath.close();
      maxPath.close();    
    //draw plots
      canvas.drawPath(maxPath, paintMax);
      canvas.drawPath(avgPath, paintAvg);
      canvas.drawPath(distrPath, paintDistr);
    }
  }
} // class PlotPolar
