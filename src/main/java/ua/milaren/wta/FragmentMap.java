/*
 * Runs the track map page: a Google map beside a horizontally scrolling track plot, where a scroll
 * offset in pixels stands for a time after the track's first fix and indexes the plot's latitude
 * and longitude arrays. Scrolling or tapping the plot moves one shared current marker on the map,
 * and tapping the map or a marker scrolls the plot to the nearest track point. With the full-track
 * box checked the map shows cached simplified polylines; unchecked, it is cleared and shows only
 * detailed polylines for a time window one screen wide. The map, current marker and window bounds
 * are static, and track data comes from MainActivity.T.
 */
package ua.milaren.wta;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class FragmentMap extends Fragment {
    static final String TAG = "WTA";
    public View mapLayout2;
	PlotTrack plot;
	PlotTrackYAxe plotTrackYAxe;
	HorizontalScrollView hsv;
	RelativeLayout plotContainer;
    /**
     * Cache of the whole-track simplified polylines, filled lazily by updateFullTrackPolyline and
     * redrawn each time full-track mode is entered.
     */
    ArrayList<PolylineOptions> fullTrackPolyLine;
	/**
	 * Absolute millisecond bounds of the partial-track window; -1 leaves that side open, so with
	 * both at -1 gotoLatLon searches every leg. Set by reloadTrackSegmentAround and reset when
	 * full-track mode is re-entered.
	 */
	static long trackSegmStartTime=-1, trackSegmEndTime=-1;

    /**
     * Survives view recreation because the instance is retained, which is why onCreateView
     * detaches it from its old parent first.
     */
    private View view;
    private OnTouchListener mGestureListener;
    /**
     * map.clear also removes currentMark from the map, so code that clears the map recreates the
     * marker with setUpCurrentMark afterwards.
     */
    public static GoogleMap map;
    static Marker currentMark;
    CheckBox cb_syncMap, cb_fullTrack, cb_keepFocus;
	ZoomControls zoomControls;
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {		
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		
		super.onViewStateRestored(savedInstanceState);
        Track T=MainActivity.T;
		// Full-track mode needs a dated first fix, because segment windows are computed as time
		// offsets from that date.
		if( cb_fullTrack!=null ) cb_fullTrack.setEnabled( T!=null && T.firstLoc!=null && T.firstLoc.date!=null );
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {		
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		
		super.onSaveInstanceState(outState);
		outState.putFloat("plotRelativePosition", plot.getPlotRelativePos());		
	}

	/**
	 * Asks the activity for the simplified whole-track polylines and keeps them for
	 * putFullTrackOnMap.
	 */
	protected ArrayList<PolylineOptions>updateFullTrackPolyline(){
		fullTrackPolyLine=((MainActivity)getActivity()).getMapSegmentSimplifiedCollection();
		return fullTrackPolyLine;
	}
	
	/**
	 * Called before a new track loads: wipes the map and leaves the full-track box checked but
	 * disabled until newTrack enables it again.
	 */
	protected void prepareBeforeNewTrack(){
		if(map!=null)map.clear();
		if (cb_fullTrack!=null){
			cb_fullTrack.setEnabled(false);
			cb_fullTrack.setChecked(true);
		}
	}

	/**
	 * Counterpart of prepareBeforeNewTrack once loading ends; the zoom buttons are enabled only
	 * when a track actually loaded.
	 */
	protected void newTrack(boolean trackLoaded){
		if( cb_fullTrack!=null ){
			cb_fullTrack.setEnabled(true);
			cb_fullTrack.setChecked(true);
		}
		
		plot.invalidate();
		plotTrackYAxe.invalidate();
		
		zoomControls.setIsZoomInEnabled(trackLoaded);
		zoomControls.setIsZoomOutEnabled(trackLoaded);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) { 	
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		setRetainInstance(true); //prevents re-creation on orientation changes
        super.onCreate(savedInstanceState);
	}	

	@Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    { 
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        // The retained instance may still hold the previous view attached to its old container; it
        // is detached before a fresh layout is inflated.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if ( parent != null) parent.removeView(view);
        }

        try {
            view = inflater.inflate(R.layout.page_map, container, false);
            hsv = (HorizontalScrollView)view.findViewById(R.id.horizontalScrollView);
            plot = (PlotTrack)view.findViewById(R.id.plot);
            // The touch listeners skip their plot invalidations while the scroll view keeps this
            // software layer type.
            hsv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            plot.setClickable(false);
            plot.hsv=hsv;
            plotTrackYAxe = (PlotTrackYAxe)view.findViewById(R.id.plotTrackYAxe);
            plotContainer = (RelativeLayout)view.findViewById(R.id.plotContainer);
            zoomControls = (ZoomControls)view.findViewById(R.id.zoomControls);
            cb_syncMap=(CheckBox)view.findViewById(R.id.syncMap);
            cb_fullTrack=(CheckBox)view.findViewById(R.id.fullTrack);
            cb_keepFocus=(CheckBox)view.findViewById(R.id.keepFocus);
            mapLayout2=view.findViewById(R.id.mapLayout2);
            ImageButton ibFullMap=(ImageButton)view.findViewById(R.id.mapFullScreenButton);
            if (ibFullMap!=null){
            ibFullMap.setOnClickListener(new OnClickListener(){
            	@Override
            	public void onClick(View v) {
            		View plotGroup=view.findViewById(R.id.PlotGroup);
            		// Toggles the plot group between visible and gone and logs each toggle as an
            		// analytics event.
            		if (plotGroup!=null)plotGroup.setVisibility(plotGroup.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
                    MainActivity.mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("FullMap on/off").build());
            	}
            });
            }
            
            // Try to load maps.
            while(getChildFragmentManager().findFragmentById(R.id.map) == null) {
          	   // Polls every 100 microseconds until the child map fragment is registered, blocking
          	   // the calling thread meanwhile; the loop has no other exit.
          	   try {
                    TimeUnit.MICROSECONDS.sleep(100);
          	   } catch(Exception ex) {}
            }
            map = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMap();

        }
        catch (InflateException e){}

        // If inflation threw, the exception is swallowed and whatever view already held, possibly
        // null, is returned.
        return view;
    }
    
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		
		cb_syncMap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	// Only checking the box acts: the marker snaps to the nearest plotted point at the
	        	// current scroll offset, without moving the camera.
	        	if(isChecked) syncMapToPlot(getNearestPoint(hsv.getScrollX()), false, plot);
	        }
	    });

		view.findViewById(R.id.plotTrackYAxe).invalidate();
        // Read again from the child fragment so setUpMap configures the map belonging to this
        // view.
        map = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        setUpMap();
        Track T=MainActivity.T;
        boolean trackLoaded=T!=null && T.isDataVailid();
        if (trackLoaded) {
    		// The plot width is the track length in seconds capped at one hour; a negative or
    		// longer length becomes 3600, e.g. 1200 s stays 1200 while 5400 s becomes 3600.
    		int dT=Math.round(plot.GetTrackLengthSec());
        	if (dT<0||dT>3600) dT=3600;
    		plot.setPlotWidth(dT);
        }
		else plot.setPlotWidth(3600);
        initHSVGestureDetection(true);
		initPlotTouchListener();
        initMapListener();
        initMarkListener();

        cb_fullTrack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	fullTrackChanged(isChecked);
	        }
    	});

        if( cb_fullTrack!=null ) cb_fullTrack.setEnabled(T!=null && T.dataReady);
        zoomControls.setIsZoomInEnabled(trackLoaded);
        zoomControls.setIsZoomOutEnabled(trackLoaded);
        zoomControls.setOnZoomInClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	// The factors 3/2 and 2/3 are reciprocal, so one zoom in followed by one zoom out
            	// restores the previous scale.
            	plot.zoomTrack(3f/2f, hsv, zoomControls);
            }
        });
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	plot.zoomTrack(2f/3f, hsv, zoomControls);
            }
        });
	}
	
	/**
	 * Logs the toggle with value 1 for checked and 0 for unchecked, then redraws the map for the
	 * chosen mode; with no valid track loaded nothing is redrawn.
	 */
	private void fullTrackChanged(boolean isChecked){
        MainActivity.mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("cb_fullTrack Changed ")
                .setValue((isChecked)?1:0).build());
        
		Track T=MainActivity.T;
    	if( T!=null && T.isDataVailid() ){
        	if(isChecked){
        		// map.clear removes the current marker, so its position is saved here and put back
        		// onto the recreated one.
        		LatLng storedMarkPos=null;
        		if (currentMark!=null) storedMarkPos=currentMark.getPosition();
        		// Clearing both bounds makes gotoLatLon search the whole track again.
        		trackSegmStartTime=-1;
        		trackSegmEndTime=-1;	
    			map.clear();
    			if (fullTrackPolyLine==null){
    				updateFullTrackPolyline();
    			}
        		// After the clear only the polylines, the speed marker and the current marker are
        		// put back.
        		putFullTrackOnMap();
        		setUpSpeedMark();
            	setUpCurrentMark();
            	if (storedMarkPos!=null) currentMark.setPosition(storedMarkPos);
           		currentMark.setVisible(true);
        	}
        	else{
        		// Leaving full-track mode loads a window one screen wide centred on the scroll
        		// offset, e.g. offset 1000 in an 800 px view gives pixels 600 to 1400.
        		int x=hsv.getScrollX();
        		reloadTrackSegmentAround(x, x-hsv.getWidth()/2, x+hsv.getWidth()/2, true);
        		syncMapToPlot(x, false, plot);
        		currentMark.setVisible(true);
        	}
    	}
	}

	/**
	 * Converts pixel bounds to absolute times with plot.kX pixels per second, e.g. kX 2 and fromX
	 * 600 give the first fix time plus 300000 ms, then clears the map, recreates the current
	 * marker at its old position and draws only the detailed polylines the activity returns for
	 * that window.
	 */
	void reloadTrackSegmentAround(int x, int fromX, int toX, boolean showCurrentMark){
		Track T=MainActivity.T;
		if( T!=null && T.isDataVailid() ){
			trackSegmStartTime=T.firstLoc.date.getTime() + (long)(1000f*fromX / plot.kX);	    					
			trackSegmEndTime=T.firstLoc.date.getTime() + (long)(1000f*toX / plot.kX);
			// currentMark must already exist here, since its position is read before any check.
			LatLng storedMarkPos = currentMark.getPosition();
			map.clear();
			setUpCurrentMark();
			if (storedMarkPos!=null) currentMark.setPosition(storedMarkPos);
			if (showCurrentMark) currentMark.setVisible(true);
			//plot new track
			ArrayList<PolylineOptions> MapSegmentDetailedCollection=((MainActivity)getActivity()).getMapSegmentDetailedCollection(trackSegmStartTime, trackSegmEndTime);
			if (MapSegmentDetailedCollection!=null){
				for (PolylineOptions s: MapSegmentDetailedCollection)
	        	map.addPolyline(s);
			}
		}
	}
	
	/**
	 * x is a tap position in plot pixels; clamping keeps half a screen on either side inside the
	 * plot, and x minus half the view width as scroll offset centres the tapped point. With an 800
	 * px view a tap at 1000 targets 600, then moves right to the first column with a nonzero
	 * latitude; a tap at 100 is clamped to 401, giving 1.
	 */
	public void scrollToX(float x){
		int hw=hsv.getWidth()/2;
		if(x<hw) x=hw+1;
		else if(x>plot.getWidth()-hw) x=plot.getWidth()-hw-1;

		int newX=getNearestPoint(Math.round(x-hw));
		
		hsv.smoothScrollTo(newX, 0);
		// The marker and camera follow the snapped column, and in partial mode the map window is
		// rebuilt around it.
		syncMapToPlot(newX, true, plot);
		if( !cb_fullTrack.isChecked() ) reloadTrackSegmentAround(newX, newX-hsv.getWidth()/2, newX+hsv.getWidth()/2, currentMark.isVisible());
	}

	private void initMarkListener(){
        if( map!=null ) map.setOnMarkerClickListener(new OnMarkerClickListener(){
            @Override
            public boolean onMarkerClick(Marker marker) {
        		// Markers with an empty title (start, finish, or one whose info window was already
        		// shown) are hidden on tap. Any other marker scrolls the plot to its position
        		// unless it is the current marker, shows its info window, then loses title and
        		// snippet so the next tap hides it. Returning true consumes the click, so the
        		// map's default reaction is skipped.
        		if ("".equals(marker.getTitle())) marker.setVisible(false);
        		else{
	            	if (marker!=currentMark) gotoLatLon( marker.getPosition().latitude , marker.getPosition().longitude, false, false);
	            	marker.showInfoWindow();
	            	marker.setTitle("");
	            	marker.setSnippet(null);
        		}
            	return true;
            }
        });
	}
	
	private void initMapListener(){
        if( map!=null ) map.setOnMapClickListener(new OnMapClickListener(){
            @Override
            public void onMapClick(LatLng latLng) {
            	// A map tap recentres the camera on the matched point and shows the marker.
            	gotoLatLon( latLng.latitude , latLng.longitude, true, true);
            }
        });
	}

	/**
	 * Scans every leg inside the current time window for the one nearest the given point by the
	 * haversine formula; EarthDiameter times atan2(sqrt h, sqrt(1-h)) equals radius times the
	 * central angle. Nothing changes unless the nearest leg lies within 100 metres.
	 */
	private void gotoLatLon(double lat, double lon, boolean doMoveCamera, boolean showCurrentMark){
		// NO_LOCATION marks "nothing found yet".
		Date closestT=null; double closestLat=Loc.NO_LOCATION, closestLon=Loc.NO_LOCATION;
		float minDist=Float.MAX_VALUE;				
        Track T=MainActivity.T;
        if( hsv!=null && T!=null && T.tracks!=null ){
			double lat1= Math.toRadians(lat), lon1= Math.toRadians(lon), cosLat1 = Math.cos(lat1);
    		for (ArrayList<TrackLeg> trackSegm: T.tracks){
        		for (TrackLeg l: trackSegm){
        			if( (trackSegmStartTime==-1 || trackSegmStartTime<=l.date.getTime()) && (trackSegmEndTime==-1 || trackSegmEndTime>=l.date.getTime()) ){
	        			double lat2= Math.toRadians(l.lat), lon2= Math.toRadians(l.lon);
	        			double haversine = Math.pow( Math.sin((lat2-lat1)/2d), 2 ) + cosLat1*Math.cos(lat2)*Math.pow( Math.sin((lon2-lon1)/2d), 2 );
	        			// great-circle distance in metres
	        			float dist = (float)(TrackParser.EarthDiameter * Math.atan2( Math.sqrt(haversine), Math.sqrt(1-haversine) ));
	        			if(dist<minDist){
	        				minDist=dist;
	        				closestT=l.date;	        					
	        				closestLat=l.lat;	        					
	        				closestLon=l.lon;
	        			}
        			}
        		}
        	}
		}
    	if(closestT!=null && minDist<=100){
			// Scrolls so the matched time sits at the centre of the scroll view.
			int newX = plot.getXforT(closestT)-hsv.getWidth()/2;
			hsv.scrollTo(newX,0);
    		if(currentMark!=null){
    			LatLng LL=new LatLng(closestLat, closestLon);
        		currentMark.setPosition(LL);
        		if(doMoveCamera) map.moveCamera(CameraUpdateFactory.newLatLng(LL));
        		// In partial mode the window is rebuilt around the new offset and that call
        		// decides the marker's visibility; in full mode the marker is shown only on
        		// request.
        		if( !cb_fullTrack.isChecked() ) reloadTrackSegmentAround(newX, newX-hsv.getWidth()/2, newX+hsv.getWidth()/2, showCurrentMark);
    			else if (showCurrentMark) currentMark.setVisible(true);
    		}
    	}
	}
	
	private void initPlotTouchListener(){
		plot.setOnTouchListener( new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean retValue=false;
	            // Consuming ACTION_DOWN lets this listener receive the matching ACTION_UP;
	            // fullDraw is off while the finger is down and back on at release.
	            if ( event.getAction() == MotionEvent.ACTION_DOWN ){
	            	Log.d(TAG, "initPlotTouchListener ACTION_DOWN");
                	plot.fullDraw=false;
					if(hsv.getLayerType()!=View.LAYER_TYPE_SOFTWARE) plot.invalidate();
	            	retValue=true;
	            }
	            else if ( event.getAction() == MotionEvent.ACTION_UP ){
	            	Log.d(TAG, "initPlotTouchListener ACTION_UP");
	            	plot.fullDraw=true;
					if(hsv.getLayerType()!=View.LAYER_TYPE_SOFTWARE) plot.invalidate();
	            	// The release position moves the plot only while the sync box is unchecked.
	            	if( !cb_syncMap.isChecked() ) scrollToX(event.getX());
	            	retValue=true;
				}
				return retValue;
				}
			});
	}
	
	/**
	 * Acts only while the sync box is checked and syncMapNeeded is true: snaps the scroll offset,
	 * moves the marker (camera only with keep-focus checked) and, in partial mode, rebuilds the
	 * window.
	 */
	private void resyncMap(boolean syncMapNeeded){
		if( cb_syncMap.isChecked() ){
        	int newX=getNearestPoint(hsv.getScrollX());
        	if (syncMapNeeded){
	        	syncMapToPlot(newX, cb_keepFocus.isChecked(), plot);
	            if( !cb_fullTrack.isChecked() ){
	            	reloadTrackSegmentAround(newX, newX-hsv.getWidth()/2, newX+hsv.getWidth()/2, currentMark.isVisible());
	            }
        	}
        }
    }
	
	public void initHSVGestureDetection(final boolean syncMapNeeded){
    	mGestureListener = new OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event){
            	boolean retValue=false;
                // Only DOWN and UP are consumed; other actions such as moves return false, so the
                // scroll view handles them itself.
                if ( event.getAction() == MotionEvent.ACTION_DOWN ){
                	Log.d(TAG, "initHSVGestureDetection ACTION_DOWN");
                	plot.fullDraw=false;
                	if(hsv.getLayerType()!=View.LAYER_TYPE_SOFTWARE) plot.invalidate();
                	retValue=true;
				}
                else if ( event.getAction() == MotionEvent.ACTION_UP ){
                	plot.fullDraw=true;
                	if(hsv.getLayerType()!=View.LAYER_TYPE_SOFTWARE) plot.invalidate();
                	Log.d(TAG, "initHSVGestureDetection ACTION_UP");
                	resyncMap(syncMapNeeded);
                	retValue=true;
                }
                return retValue;
            }
        };
        hsv.setOnTouchListener(mGestureListener);
	}

    /**
     * Snaps x to a column with a nonzero latitude, searching right first and then left if none is
     * found; an x at or below 0 or at or beyond the plot width is returned unchanged. Example:
     * lat[5] and lat[6] zero, lat[7] set, so 5 becomes 7.
     */
    private int getNearestPoint(int x){
		if(plot!=null && plot.lat!=null && plot.lon!=null && x>0 && x<plot.getPlotWidth()){
    		while( x<plot.getPlotWidth() && plot.lat[x]==0 )x++;
    		if( plot.lat[x]==0 ) while( plot.lat[x]==0 && x>0 )x--;
		}
		return x;
    }
    
    private void syncMapToPlot(int x, boolean doMoveCamera, PlotTrack plot){
		if ( plot!=null && plot.lat!=null && plot.lon!=null && plot.lat.length>0 && plot.lon.length>0 ){
    		// Out-of-range columns are clamped to the array ends; a column whose latitude and
    		// longitude are both zero has no fix and leaves the marker untouched.
    		if (x<0) x=0;
    		else if (x>plot.lon.length-1) x=plot.lon.length-1;
    		if(plot.lat[x]!=0 || plot.lon[x]!=0 ){
    			LatLng LL=new LatLng(plot.lat[x], plot.lon[x]);
    			if (currentMark==null) setUpCurrentMark();
    			if (currentMark!=null){
    				currentMark.setPosition(LL);
    				currentMark.setVisible(true);
    				if (doMoveCamera) map.moveCamera(CameraUpdateFactory.newLatLng(LL));
    			}
    		}
    	}
    }
    
    /**
     * Logs its caller and itself from stack frames 3 and 2, configures the map's interface, adds
     * markers and cached polylines only once track data is ready, then frames the camera.
     */
    public void setUpMap(){
    	Log.d(TAG,Thread.currentThread().getStackTrace()[3].getMethodName()+"->"+Thread.currentThread().getStackTrace()[2].getMethodName());
    	if( map!=null ){
        	map.clear();
        	map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        	map.getUiSettings().setMyLocationButtonEnabled(false);
        	map.getUiSettings().setCompassEnabled(true); 
        	map.getUiSettings().setRotateGesturesEnabled(true);
        	map.getUiSettings().setZoomControlsEnabled(true);
        	map.getUiSettings().setAllGesturesEnabled(true);
        	map.getUiSettings().setTiltGesturesEnabled(false);
        	map.getUiSettings().setMapToolbarEnabled(false);
        	Track T=MainActivity.T;
        	if( T!=null ) map.setContentDescription("Track "+T.fileName);
       		
        	// Markers and polylines are added only after the track data is ready; when the
        	// parsing thread finished before this fragment existed, the polylines are built here.
        	if( T!=null && T.dataReady ){
        		setUpMarkers();
        		if (fullTrackPolyLine==null) updateFullTrackPolyline();
        		putFullTrackOnMap();
        	}
        	moveCamera();
    	}
    }

    /**
     * Adds start and finish markers with empty titles so a tap hides them, the farthest-point and
     * top-speed markers, a buoy at the first fix of each track list from index 2 on labelled with
     * that index, one buoy per waypoint, and last a fresh hidden current marker.
     */
    public void setUpMarkers(){
    	Log.d(TAG,Thread.currentThread().getStackTrace()[3].getMethodName()+"->"+Thread.currentThread().getStackTrace()[2].getMethodName());
	 	if ( map!=null ){
	 		Track T=MainActivity.T;
		 	if ( T!=null && T.isDataVailid() ){
		 		//start
		 		map.addMarker(new MarkerOptions()
		        	.position(new LatLng(T.firstLoc.lat, T.firstLoc.lon))
		        	.title("")
		        	.icon(BitmapDescriptorFactory.fromResource(R.drawable.start_mark))
		        	.draggable(true)
		        	.alpha(0.5f));
		 		//finish
		 		map.addMarker(new MarkerOptions()
		        	.position(new LatLng(T.lastLoc.lat, T.lastLoc.lon))
		        	.title("")
		        	.icon(BitmapDescriptorFactory.fromResource(R.drawable.finish_mark))
		        	.draggable(true)
		        	.alpha(0.5f));
		 		//most distant point
		 		map.addMarker(new MarkerOptions()
		 			.position(new LatLng(T.maxDistLoc.lat, T.maxDistLoc.lon))
		 			.title(MainActivity.ShowDistance(T.maxDistanceFromStart))
		 			.snippet("Most distant from start")
		 			.icon(BitmapDescriptorFactory.fromResource(R.drawable.windsurf_mark))
		 			.alpha(0.5f));
		 		//Speed2
		 		setUpSpeedMark();
		 		//Legs
		 		for (int s=2; s<T.tracks.size(); s++){
		 			ArrayList<TrackLeg> track=T.tracks.get(s);
		 			if (track.size()>0){
		 				TrackLeg l=track.get(0);
		 				map.addMarker(getBuoy(l.lat, l.lon, "Lap "+s, "lap start"));
		 			}
		 		}
		 		//Waypoints
		 		for(Waypoint wpt: T.wptList ){
		 			map.addMarker(getBuoy(wpt.lat, wpt.lon, wpt.wptName, "Waypoint"));
		 		}
		 		setUpCurrentMark();
		 	}
	 	}
    }
    
    /**
     * Shared style for lap and waypoint markers: tilted -45 degrees, half transparent, draggable,
     * tinted with twice the library's orange hue value.
     */
    private MarkerOptions getBuoy(double lat, double lon, String title, String snippet){
    	return new MarkerOptions()
    		.position(new LatLng(lat, lon))   			
        	.title(title)
    		.snippet(snippet)
        	.rotation(-45)
        	.draggable(true)
        	.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE*2))
        	.alpha(0.5f);
    }
    
    /**
     * Replaces currentMark with a hidden marker at the first fix, rotated 180 degrees; map and
     * MainActivity.T must be non-null.
     */
    void setUpCurrentMark(){
    	Track T=MainActivity.T;
 		currentMark=map.addMarker(new MarkerOptions()
 			.position(new LatLng(T.firstLoc.lat, T.firstLoc.lon))
 			.visible(false)
 			.rotation(180));
    }
    
    /**
     * The title shows kDist times half of ms2 with one decimal, e.g. kDist 1 and ms2 20 give
     * "10.0" followed by the speed unit name.
     */
    void setUpSpeedMark(){
 		//Speed2
		Track T=MainActivity.T;
        DecimalFormat speedFormat = new DecimalFormat("#0.0");
 		map.addMarker(new MarkerOptions()
            .position(new LatLng(T.maxSpeed2Loc.lat, T.maxSpeed2Loc.lon))
            .title( speedFormat.format(MainActivity.kDist * T.ms2/2f) + " " + MainActivity.getSpeedUnitName())
            .snippet("Highest speed")
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.cup_mark))
            .alpha(0.5f));
    }
    
    void putFullTrackOnMap(){
    	if (fullTrackPolyLine!=null){
	    	for (PolylineOptions s: fullTrackPolyLine)
	        	map.addPolyline(s);
    	}
	}
	
	/**
	 * Frames the start, farthest, top-speed and end points using an explicit 600 by 600 size with
	 * 75 px padding, a form usable before the map view is laid out. Without a farthest point it
	 * centres on the top-speed point at zoom 13; without a top-speed point the camera stays put.
	 */
	void moveCamera(){
		if( map!=null ){
        	Track T=MainActivity.T;
        	int z2=13;
        	if ( T!=null && T.dataReady && T.maxSpeed2Loc!=null){
				if( T.maxDistLoc!=null ){
			    	LatLngBounds.Builder builder = new LatLngBounds.Builder();
					builder.include( new LatLng(T.firstLoc.lat, T.firstLoc.lon) );				
					builder.include( new LatLng(T.maxDistLoc.lat, T.maxDistLoc.lon) );
					if( T.maxSpeed2Loc!=null ) builder.include( new LatLng( T.maxSpeed2Loc.lat, T.maxSpeed2Loc.lon) );
					if( T.lastLoc!=null ) builder.include( new LatLng(T.lastLoc.lat, T.lastLoc.lon) );
					map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 600, 600, 75));
				}	
				else map.moveCamera(CameraUpdateFactory.newLatLngZoom( new LatLng(T.maxSpeed2Loc.lat, T.maxSpeed2Loc.lon), z2));
        	}
		}
	}
}
