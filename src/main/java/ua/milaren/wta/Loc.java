package ua.milaren.wta;

import java.util.Date;

//stores the location, date and accuracy
class Loc{
    /**
     * 360 lies outside every valid latitude and longitude, so it cannot be mistaken for a real
     * position.
     */
    static final int NO_LOCATION=360;  // lat and lon are set to this initially
    static final float NO_ACCURACY=-1; 
    static final float NO_LOCATION_RAD=6.28f;
    double lat=NO_LOCATION, lon=NO_LOCATION;
    Date date=null; 
    float accuracy=NO_ACCURACY;  // -1 indicates that no location yet
    /**
     * accuracy is read here before any assignment, so the constructor stores NO_ACCURACY (-1) and
     * a Loc built this way counts as having no accuracy yet.
     */
    Loc(double LAT,double LON, Date DATE) {setMyLocation(LAT,LON,DATE, accuracy);}
    public void setMyLocation(double LAT,double LON, Date DATE, float ACCURACY) {
      lat=LAT;
      lon=LON;
      date=DATE;
      accuracy=ACCURACY;
    }
} // class Loc
