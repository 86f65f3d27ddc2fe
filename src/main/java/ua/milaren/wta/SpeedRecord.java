/*
 * Holds one speed stretch: average speed, distance, duration, start and end locations and times.
 * The constructor takes distance before duration and unboxes the Long times, so a null time
 * throws.
 */
package ua.milaren.wta;

class SpeedRecord {
    float avgSpeed;
    float duration;
    float distance;
    Loc startLoc;
    Loc endLoc;
    long startTime;
    long endTime;

    SpeedRecord(float avgSpeed, float distance, float duration, Loc startLoc, Loc endLoc, Long startTime, Long endTime) {
        this.avgSpeed = avgSpeed;
        this.duration = duration;
        this.distance = distance;
        this.startLoc = startLoc;
        this.endLoc = endLoc;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
