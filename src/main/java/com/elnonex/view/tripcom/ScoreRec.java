/*
 * Stored entity for the "Scores" table that holds one trip's sub-scores, total score and trip id.
 * TripScore.calcScore fills it, and it is carried inside a ComMessage.
 */
package com.elnonex.view.tripcom;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

@Table(name = "Scores")
public class ScoreRec extends Entity {
    @Column
    public int accelScore;
    @Column
    public int corneringScore;
    @Column
    public int fuelScore;
    @Column
    public int totalScore;
    public double startLat;
    public double startLongit;
    public long startTime;
    public long confirmTripEndedTimestamp;
    public double endLat;
    public double endLongit;
    public long endTime;
    @Column
    public int speedingScore;
    @Column
    public long tripId;

    public long getTripId() {
        return tripId;
    }

    public void setTripId(long aId) {
        tripId = aId;
    }

    @Override
    public String toString() {
        return "ScoreRec{" +
                "accelScore=" + accelScore +
                ", corneringScore=" + corneringScore +
                ", fuelScore=" + fuelScore +
                ", totalScore=" + totalScore +
                ", tripId=" + tripId +
                ", confirmTripEndedTimestamp=" + confirmTripEndedTimestamp +
                ", endLat=" + endLat +
                ", endLongit=" + endLongit +
                ", endTime=" + endTime +
                ", startTime=" + startTime +
                ", startLat=" + startLat +
                ", startLongit=" + startLongit +
                '}';
    }


}
