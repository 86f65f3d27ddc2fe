package ua.milaren.wta;

/**
 * "Markers". Like points that have names, but are not part of the track, but are additional data, used to recognize locations.
 */
class Waypoint extends Loc {

	String wptName;
	
	Waypoint ( float p_lat, float p_lon, String p_name) {
		// No date is given to a waypoint because it is not a timed track point.
		super (p_lat, p_lon, null);
		
		wptName = p_name;
	}
}
