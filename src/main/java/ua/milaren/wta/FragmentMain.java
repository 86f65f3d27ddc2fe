/*
 * Shows a grid of report strings taken from MainActivity and, when the activity has a pager, a
 * horizontally scrollable track plot with zoom buttons. Tapping the grid row at
 * MainActivity.maxPlanIndex or maxDistIndex reads a date from the shared track MainActivity.T and
 * scrolls both this plot and fragmentMap's plot to it, through showTrackPosition and scrollToX.
 * Touch listeners clear plot.fullDraw while a finger is down and set it again on release. Without
 * a pager, hsv and plot stay null, so every scroll on this fragment does nothing.
 */
package ua.milaren.wta;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ZoomControls;

import java.util.Date;

public class FragmentMain extends Fragment {

	GridView  			generalReportList;
	HorizontalScrollView hsv;
	PlotTrack			plot;
	private View 		view;
	protected FragmentMap	fragmentMap;
	

	ZoomControls		zoomControls;
	
	/**
	 * Converts the date to an x coordinate on each plot. The local plot is skipped when it is
	 * null, but fragmentMap is used unconditionally, so it must be assigned before any grid tap.
	 */
	private void showTrackPosition(Date d) {
		
		if (plot != null) {
			int x = plot.getXforT(d);
			scrollToX(x);
		}
		
		int x = fragmentMap.plot.getXforT(d); 
		fragmentMap.scrollToX(x);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, Bundle savedInstanceState) {
		
	    view = inflater.inflate(R.layout.page_main, null);

	    generalReportList = (GridView) view.findViewById(R.id.resultList);
	    
 	    generalReportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Track T =  MainActivity.T;
		    	// Only these two rows react to a tap. Each branch needs dataReady and a non-null
		    	// date, so a tap before the track is loaded does nothing.
		    	if (position == MainActivity.maxPlanIndex) {
		    		if (T.dataReady && T.maxPlaningRunStartDate != null) {
		    			showTrackPosition(T.maxPlaningRunStartDate);
		    		}
		    	} else	if (position == MainActivity.maxDistIndex) {
		    		if (T.dataReady && T.maxDistLoc != null && T.maxDistLoc.date != null) {
		    			showTrackPosition(T.maxDistLoc.date);
		    		}
		    	}
				
			}
		});
	    
	    // The adapter is built only when the string list exists; otherwise the grid stays empty.
	    if (MainActivity.lvStrList != null) {

			ArrayAdapter<String> lvAdapter = new ArrayAdapter<String>(view.getContext(), 
					android.R.layout.simple_list_item_1, MainActivity.lvStrList);
						
			if (generalReportList != null && lvAdapter != null) {
				generalReportList.setAdapter(lvAdapter);
			}
	    }
	    return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    
	    // если нет pager - убирем содержимое 
	    MainActivity activity = (MainActivity)getActivity();
	    // With no pager the plot area is hidden and hsv, plot and zoomControls are never assigned.
	    if (activity.pager == null) {
 	    	View pl = view.findViewById(R.id.PlotLayout);
	    	if (pl != null) {
	    		pl.setVisibility(View.GONE);
	    	}
	    } else {
	    
		    hsv = (HorizontalScrollView) view.findViewById(R.id.horizontalScrollView);
		    
		    plot = (PlotTrack) view.findViewById(R.id.plot);
		    
		    if (hsv != null && plot != null) {
		    	
			    plot.hsv = hsv; 
			    // The touch handlers below redraw only when the layer type is not software, so
			    // with this setting they change fullDraw without calling invalidate.
			    hsv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    
			    plot.setClickable(false);
			    
			    // обработчик нажатий для графика
			    plot.setOnTouchListener(new View.OnTouchListener() {
			        @Override
			        public boolean onTouch(View view, MotionEvent ev) {
			        	
			            final int action = ev.getAction();
			            // Down and up are consumed by returning true. Every other action, such as
			            // a move, returns false.
			            if (action == MotionEvent.ACTION_DOWN) {
 
			            	Log.d("WTA", "plot.setOnTouchListener ACTION_DOWN");
			            	plot.fullDraw = false;
			            	if( hsv.getLayerType() != View.LAYER_TYPE_SOFTWARE )
			            		plot.invalidate();
			            	return true;
 
			            } else if (action == MotionEvent.ACTION_UP) {
 
			            	Log.d("WTA", "plot.setOnTouchListener ACTION_UP");
			            	plot.fullDraw = true;
			            	if( hsv.getLayerType() != View.LAYER_TYPE_SOFTWARE )
			            		plot.invalidate();
			            	return true;
			            }
			            
			            return false;
			        } 
			    });
			    
			    // обработчик нажатий для скроллинга
			    hsv.setOnTouchListener(new View.OnTouchListener() {
			        @Override
			        public boolean onTouch(View view, MotionEvent ev) {
			        	
			            final int action = ev.getAction();
			            if (action == MotionEvent.ACTION_DOWN) {
 
			                // Treat this as an actionable event:
			            	Log.d("WTA", "hsv.setOnTouchListener ACTION_DOWN");
			            	plot.fullDraw = false;
			            	if( hsv.getLayerType() != View.LAYER_TYPE_SOFTWARE ) 
			            		plot.invalidate();
			            	return true;
 
			            } else if (action == MotionEvent.ACTION_UP) {
 
			            	Log.d("WTA", "hsv.setOnTouchListener ACTION_UP");
			            	plot.fullDraw = true;
			            	if( hsv.getLayerType() != View.LAYER_TYPE_SOFTWARE )
			            		plot.invalidate();
			            	return true;
			            }
			            
			            return false;
			        } 
			    });

			    Track trk = MainActivity.T;
				boolean trackDataVaild = trk != null && trk.isDataVailid();
			    
				if (trackDataVaild) {
		        	// Plot width is in seconds, clamped to 3600. For example, 5000 becomes 3600, a
		        	// negative value becomes 3600 and 1200 stays 1200. An invalid track also gets
		        	// 3600.
		        	int len = Math.round(plot.GetTrackLengthSec());
		        	if ( len < 0 || len > 3600)
		        		len = 3600;
		        	plot.setPlotWidth(len);
		        } else {
		        	plot.setPlotWidth(3600);
		        }
				
				zoomControls = (ZoomControls) view.findViewById(R.id.zoomControls);
		        // Both zoom buttons are disabled when there is no valid track.
		        zoomControls.setIsZoomInEnabled(trackDataVaild);
		        zoomControls.setIsZoomOutEnabled(trackDataVaild);
		        
		        // обработчики
		        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
		            public void onClick(View v){
		            	plot.zoomTrack(1.5f,hsv, zoomControls);
		            }
		        });
		        zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
		            public void onClick(View v){
		                // 0.6666667 is roughly the reciprocal of 1.5, so one zoom in followed by
		                // one zoom out restores roughly the same scale.
		                plot.zoomTrack(0.6666667f,hsv, zoomControls);
		            }
		        });
		    }
	    }
	}
	
	/**
	 * Centres x in the viewport after clamping it at least half a viewport from either end of the
	 * plot. For example, with a view width of 400 (hw 200) and a plot width of 3000: x=100 becomes
	 * 201 and scrolls to 1, x=2900 becomes 2799 and scrolls to 2599, and x=1000 scrolls to 800.
	 */
	public void scrollToX(float x) {
		if (hsv != null && plot != null) {
			int hw = hsv.getWidth()/2; 
			if (x < hw)
				x = hw +1;
			else if (x > plot.getWidth()-hw) {
				x = plot.getWidth()-hw-1;
			}
		    hsv.smoothScrollTo(Math.round(x-hw), 0);
		} 
	}


	
  }
