/*
 * Plain holder that pairs one Trip with its ScoreRec; both stay null until their setters are
 * called.
 */
package com.elnonex.view.activities;

import com.elnonex.view.models.Trip;
import com.elnonex.view.tripcom.ScoreRec;

public class SummaryInfo {
    private Trip     trip;

    private ScoreRec score;

    public ScoreRec getScore() {
	return score;
    }

    public void setScore(ScoreRec score) {
	this.score = score;
    }

    public Trip getTrip() {
	return trip;
    }

    public void setTrip(Trip trip) {
	this.trip = trip;
    }
}
