package ua.milaren.wta;

import java.util.Date;

/**
 * Coordinate registration. The class enumerates the properties and location of one recorded coordinate,
 * namely: latitude, longitude, (the angle with respect to the north, azimuth, if possible)
 * UTC-time (time in zulu zone), Android-time (local time)
 */
class TrackLeg {

	
	double lat = Loc.NO_LOCATION;
	double lon = Loc.NO_LOCATION;
	double prevLat = Loc.NO_LOCATION;
	double prevLon = Loc.NO_LOCATION;
	/**
	 * A real bearing lies in 0 to below 360 degrees, so 360 can never be confused with a measured
	 * heading.
	 */
	static final int NO_BEARING = 360;

	
	Date date = null; // PointDate;
	Date prevDate = null;
	/**
	 * A value of -1 here and in the speed and length fields below means the value is not set.
	 */
	float accuracy = -1; // Accuracy in meters
	float prevAccuracy = -1;
	float speedPos = -1; // ptSpeed;
	float speedExt = -1; // Speed (locally measured). Mainly for debug purpose. A check that the speedPos is correct. It may be needed somewhere.
	float length = -1; // Length calculated speedPos (better to reuse over and over again, rather than re-calculating)
	float duration = 0; // Msec from previous record
	float bearing = NO_BEARING; // NO_BEARING - no bearing
	

	
	TrackLeg ( double pt_lat, double pt_lon, Date pt_date, float pt_accuracy, double pt_prev_lat, double pt_prev_lon, Date pt_prev_date, float pt_prev_accuracy,
			float ptSpeed, float ptSpeedLocal, float pt_length, float ptDuration, float ptBearing) {
		
		// The constructor only delegates, so any change to how fields are set belongs in
		// setTrackLeg.
		setTrackLeg ( pt_lat, pt_lon, pt_date, pt_accuracy, pt_prev_lat, pt_prev_lon, pt_prev_date, pt_prev_accuracy,
				ptSpeed, ptSpeedLocal, pt_length, ptDuration, ptBearing);
	}
	
	
	public void setTrackLeg ( double pt_lat, double pt_lon, Date pt_date, float pt_accuracy, double pt_prev_lat, double pt_prev_lon, Date pt_prev_date, float pt_prev_accuracy,
			float ptSpeed, float ptSpeedLocal, float pt_length, float ptDuration, float ptBearing){
		lon = pt_lon; lat = pt_lat;
		date = pt_date; accuracy = pt_accuracy;
		prevLat = pt_prev_lat; prevLon = pt_prev_lon; prevDate = pt_prev_date; prevAccuracy = pt_prev_accuracy;
		speedPos = ptSpeed;
		speedExt = ptSpeedLocal;
		length = pt_length;
		duration = ptDuration;
		bearing = ptBearing;
	}



	/**
	 * A leg runs from the previous point to the current one; each call builds a new Loc, so
	 * changing it leaves the leg unchanged.
	 */
	public Loc getSegmStartLoc() {
		return new Loc ( prevLat, prevLon, prevDate);
	}
	
	public Loc getSegmEndLoc() {
		return new Loc ( lat, lon, date);
	}

	
	
}
