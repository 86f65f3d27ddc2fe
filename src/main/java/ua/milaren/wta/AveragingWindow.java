package ua.milaren.wta;

import java.util.ArrayList;

/**
 * Slides over TrackLeg speeds and keeps the five fastest windows that do not overlap in time,
 * fastest first.
 */
class AveragingWindow{
    String name = null;
    public int points  = Integer.MAX_VALUE;
    public int meters  = Integer.MAX_VALUE;
    public int mseconds= Integer.MAX_VALUE;

    private float prevLen = 0f;
    private float prevDur = 0f;
    private Loc prevStartLoc, prevEndLoc;

    private float   prevAvgSpeedPos = 0f;
    boolean isSpeedDescendingPos = false;

    public SpeedRecord[] topRecords;

    /**
     * A limit of zero or less leaves that field at Integer.MAX_VALUE, so it never ends the window;
     * seconds are stored as milliseconds, e.g. 10 gives 10000.
     */
    AveragingWindow(int setPoints, int setMeters, int setSeconds, String setName){
        this.name=setName;
        if(setPoints>0)  this.points=setPoints;
        if(setMeters>0)  this.meters=setMeters;
        if(setSeconds>0) this.mseconds=setSeconds*1000;
        topRecords = new SpeedRecord[5];
    }

    public boolean processWindow(int windStart, int windEnd, Loc endLoc, ArrayList<TrackLeg> trackSegs) {
        // With no limit set, no window can close, so the call is treated as done.
        if (points==Integer.MAX_VALUE && meters==Integer.MAX_VALUE && mseconds==Integer.MAX_VALUE) return true;
        if(windEnd>=trackSegs.size()) return true;

        Loc startLoc = trackSegs.get(windStart).getSegmStartLoc();
        float speedPosSum = 0f;
        float speedExtSum = 0f;
        float len = 0f;
        float dur = 0f;
        int cnt=0;
        // Walks backward from windEnd and stops at the first limit reached, so the window start is
        // the leg that satisfied the limit.
        for (int i=windEnd; i>windStart-1; i--){
            cnt++;
            TrackLeg trackLeg = trackSegs.get(i);
            speedPosSum += trackLeg.speedPos;
            speedExtSum += trackLeg.speedExt;
            len += trackLeg.length;
            dur += trackLeg.duration;
            if (cnt >= points || len >= meters || dur >= mseconds) {
                startLoc = trackSegs.get(i).getSegmStartLoc();
                break;
            }
        }
        float avgSpeedPos =  speedPosSum/ cnt;
        float avgSpeedExt =  speedExtSum/ cnt;
        // A local maximum is recorded once, when speed first drops after rising; the stored prev
        // values, its locations among them, belong to the peak window.
        if (prevAvgSpeedPos > avgSpeedPos){
            if(!isSpeedDescendingPos){
                //Local maximum
                processLocalMaximum(prevAvgSpeedPos, prevLen, prevDur, prevStartLoc, prevEndLoc);
                isSpeedDescendingPos = true;
            }
        }else{
            isSpeedDescendingPos = false;
        }

        prevAvgSpeedPos = avgSpeedPos;
        prevLen = len;
        prevDur = dur;
        prevStartLoc = startLoc;
        prevEndLoc = endLoc;
        // True means the window reached a limit; false means the data before windEnd was too short
        // to fill it.
        return (cnt >= points || len >= meters || dur >= mseconds || windEnd > trackSegs.size());
    }

    private void processLocalMaximum(float avgSpeed, float length, float duration, Loc startLoc, Loc endLoc ){
        Long startTime = startLoc.date.getTime();
        Long endTime = endLoc.date.getTime();
        for(int i=0; i<5; i++) {
            if (topRecords[i] != null) {
                // Slots are searched fastest first, so an overlap with a faster record drops the
                // new one unless it is faster.
                if (topRecords[i].endTime >= startTime) { //Check if prev leaf. intersects with new
                    //New leaf. intersects with already recorder (higher) one
                    if (avgSpeed > topRecords[i].avgSpeed) {
                        //Replace record
                        topRecords[i] = new SpeedRecord(avgSpeed, length, duration, startLoc, endLoc, startTime, endTime);
                        dropOverlapping(i + 1, startTime);
                    }
                    return;
                }
                if (avgSpeed < topRecords[i].avgSpeed) continue;
                //New leaf. does not intersect with prev leaf. and has highest speed; slower ones it intersects give way
                dropOverlapping(i + 1, startTime);
                if (i < (5 - 1)) {
                    //Rearrange prevous records to one position Backward
                    for (int k = 5 - 1; k > i; k--) {
                        topRecords[k] = topRecords[k - 1];
                    }
                }
            }
            //write record with last found speed, time and coordinates
            topRecords[i] = new SpeedRecord(avgSpeed, length, duration, startLoc, endLoc, startTime, endTime);
            return;
        }
    }

    /**
     * Removes, from slot 'from' on, the records that end at or after startTime and so overlap a
     * new record starting then; the rest move up in order.
     */
    private void dropOverlapping(int from, long startTime) {
        int kept = from;
        for (int k = from; k < 5; k++)
            if (topRecords[k] != null && topRecords[k].endTime < startTime) topRecords[kept++] = topRecords[k];
        while (kept < 5) topRecords[kept++] = null;
    }

}
