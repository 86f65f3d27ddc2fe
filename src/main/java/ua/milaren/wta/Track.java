package ua.milaren.wta;

import java.util.ArrayList;
import java.util.Date;

class Track {

	ArrayList<Waypoint> wptList;
	ArrayList<ArrayList<TrackLeg>> tracks;
	ArrayList<TrackLeg> trackSegm;

	protected int trackSegmentCount; // number of logical and gpx separate linear sections/segments of the track. Most of the track have only 1 segment.
	public long pointsCount; // total in the file
	public long pointsGood; // all useful points.
	public String name; // name of the track
	public String fileName; // file name with extension
	public String filePath; // filePath of track's gpx file
	public String lastAddress; // last known address of the track
	public long pointsPlaning; // number of planning points
	final int maxPossibleSpeedKmH = 110; // Points with speed higher than this will be ignored 110 = 30.6 M/sec
	int[] speedDistribution;

	public Loc firstLoc; // first record
	public Loc lastLoc; // last record 
	public float trackLength; // in meters. sum of the route's legs lengths
	public float trackLength5kmh; // length of points with speed above 5km/h
	public float trackPlaning;
	public int planningCount;   // number of the planning sections
	public float maxPlaningRunLength; // ONLY record mode: in meters. Distance covered during the run of Planung. Max value
	public Date maxPlaningRunStartDate; // ONLY record mode: Time and date of start of the longest planung
	public float maxPlanningRunDurationMS; // ONLY record mode: in msec. Maximum running planung time value
	public float maxDistanceFromStart; // ONLY record mode: in meters. Maximum distance from start location.
	public Loc maxDistLoc; // Location of the max distance point

	float ms1; // maximum speed during 1 point
	Loc maxSpeed1Loc; // Location of the max 1 speed 
	float ms2; // maximum average speed during 2 adjacent points
	Loc maxSpeed2Loc; // Location of the max 2 speed 
	float ms3; // maximum average speed averaged over 3 adjacent points
	Loc maxSpeed3Loc; // Location of the average max 3 speed
	Date ms3_time; // Time and date of start of 3 point group of maximum average speed
	float ms5; // maximum average speed averaged over 5 adjacent points
	Loc maxSpeed5Loc; // Location of the average max 5 speed
	
	boolean dataReady; // flag that data is ready to display
	boolean parsedWithError; // Track was created but there were parsing errors. Just display error to user.
	String parseErrorText; // Text if any parsing errors presented. This flag has higher priority than dataReady


	public Track () {
		// One slot per whole km/h from 0 to maxPossibleSpeedKmH inclusive, so 111 slots; a speed
		// index above 110 would fall outside the array.
		speedDistribution = new int[ maxPossibleSpeedKmH + 1 ];
		speedDistributionLength = 0;
		speedDistribution5 = 0;
		speedDistributionMaxValue = 0;
		
		// With 4-degree bins, 360 / 4 gives 90 slots, so a bearing in degrees maps to slot
		// bearing / 4; the divisor must divide 360 evenly or the last partial sector has no slot.
		bearingDistribution = new int[ 360 / bearingDistPrecisionDeg ];
		bearingDistribMaxValue = 0;
		bearingAvgSpeed = new float[ 360 / bearingDistPrecisionDeg ];
		bearingMaxSpeed = new float[ 360 / bearingDistPrecisionDeg ];
		bearingMaxSpeedMaxValue = 0;
		
		trackSegmentCount = 0;

		pointsCount = 0;
		pointsGood = 0;
		planningCount = 0;
		trackLength = 0;
		trackLength5kmh = 0;
		trackPlaning = 0;
		maxPlaningRunLength = 0;
		maxPlaningRunStartDate = null;
		maxPlanningRunDurationMS = 0;
		maxDistanceFromStart = 0;
		ms1=0; ms2=0; ms3=0; ms5=0;
		ms3_time = null;
		
		dataReady = false;
		parsedWithError = false;
		parseErrorText = null;


		// Most fields set above are set again here, so this call decides the real starting state
		// of a new track.
		resetMeasurement();
	}



	public void resetMeasurement () {
		
		dataReady = false;
		parsedWithError = false;
		parseErrorText = null;
		
		speedDistribution = new int[ maxPossibleSpeedKmH + 1 ];
		speedDistributionLength = 0;
		speedDistribution5 = 0;
		speedDistributionMaxValue = 0;
		
		bearingDistribution = new int[ 360 / bearingDistPrecisionDeg ];
		bearingDistribMaxValue = 0;
		bearingAvgSpeed = new float[ 360 / bearingDistPrecisionDeg ];
		bearingMaxSpeedMaxValue = 0;
		bearingMaxSpeed = new float[ 360 / bearingDistPrecisionDeg ];
		
		// NO_LOCATION marks these locations "not yet known" rather than a real point.
		firstLoc = new Loc (Loc.NO_LOCATION, Loc.NO_LOCATION, null);
		lastLoc = new Loc (Loc.NO_LOCATION, Loc.NO_LOCATION, null);
		
		trackLength = 0;
		trackLength5kmh = 0;
		trackPlaning = 0;
		planningCount = 0;
		maxPlaningRunLength = 0;
		maxPlaningRunStartDate = null;
		maxPlanningRunDurationMS = 0;
		maxDistanceFromStart = 0;
		maxDistLoc = new Loc (Loc.NO_LOCATION, Loc.NO_LOCATION, null);
	
		ms1=0; maxSpeed1Loc = new Loc (Loc.NO_LOCATION, Loc.NO_LOCATION, null);
		ms2=0; maxSpeed2Loc = new Loc (Loc.NO_LOCATION, Loc.NO_LOCATION, null);
		ms3=0; maxSpeed3Loc = new Loc (Loc.NO_LOCATION, Loc.NO_LOCATION, null); ms3_time = null;
		ms5=0; maxSpeed5Loc = new Loc (Loc.NO_LOCATION, Loc.NO_LOCATION, null);
		
		pointsCount = 0;
		pointsGood = 0;
		pointsPlaning = 0;

		trackSegmentCount = 0;
		// The list of segments always starts holding one empty segment, and trackSegm is that same
		// list, so legs added to trackSegm show up in tracks.
		tracks = new ArrayList<ArrayList<TrackLeg>>();
		trackSegm = new ArrayList<TrackLeg>(); 
		tracks.add ( trackSegm );
		// Waypoints from an earlier measurement are dropped together with the legs.
		wptList = new ArrayList<Waypoint>();
	}
	
	
	/**
	 * Track Data is ready
	 * @return true = data is ready to show. False = just created and filled with zeroes. Do not show dialog.
	 */
	public boolean isDataVailid () {
		// A track with dataReady set but no dated first or last point still counts as not valid.
		return (dataReady && firstLoc != null && firstLoc.date != null && lastLoc != null && lastLoc.date != null);
	}


	int speedDistributionLength;
	int speedDistribution5;
	int speedDistributionMaxValue;
	
	int[] bearingDistribution;
	int bearingDistribMaxValue;
	/**
	 * Changing this resizes all three bearing arrays on the next reset.
	 */
	static final int bearingDistPrecisionDeg = 4; // 90 sectors of 4 degrees each
	float bearingAvgSpeed[];
	float bearingMaxSpeed[];
	float bearingMaxSpeedMaxValue;
	
	

}
