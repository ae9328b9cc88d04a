/*
 * Turns one detected driving segment into an integer severity level and feeds it into the matching
 * TripScore.Occurence accumulator. getLevel picks a threshold and step size by segment type, and
 * getIntegerLevl converts the excess over the threshold into whole steps. Speeding magnitude goes
 * straight into its accumulator with no leveling.
 */
package com.elnonex.view.tripcom;

import com.elnonex.commonlib.scoring.ScoringLevel;

public class ProcForScore {

    public static int getLevel(boolean aIsNewEvent, double aSegObj, int aSegType) {

        double normIncrem = 1.0;
        // Every call counts one DIFFICULTY event, even for a segment type that returns 0.
        TripScore.Occurence.DIFFICULTY.addEvent(1);

        TripScore.Occurence score;
        double threshold;

        switch (aSegType) {

            case 2:
                score = TripScore.Occurence.HARD_BRAKE;

                // The step equals the threshold, so a value of 2.5 times the threshold gives (1.5
                // / 1) truncated to 1, plus 1, which is level 2.
                normIncrem = ScoringLevel.hardSpeedChangeInt;
                threshold = ScoringLevel.hardSpeedChangeInt;
                break;

            case 3:
                score = TripScore.Occurence.CHANGE_INSPEED;

                // normIncrem keeps its default of 1.0 here, so each whole unit above the threshold
                // adds one level.
                threshold = ScoringLevel.hardSpeedChangeInt;
                break;

            case 5:
                score = TripScore.Occurence.HARD_CORNERING;

                normIncrem = 0.48;
                threshold = ScoringLevel.hardCorneringMin;
                break;

            default:
                return 0;
        }

        return getIntegerLevl(score, aIsNewEvent, aSegObj, threshold, normIncrem);
    }

    public static void updateForSpeedScore(int aExtraSpeedScore) {
        TripScore.Occurence.SPEEDING.addEvent(aExtraSpeedScore);
    }

    /**
     * Below the threshold it returns 0 and leaves the accumulator untouched.
     */
    private static int getIntegerLevl(TripScore.Occurence aScore, boolean aIsNewEvent, double aObj,
                                      double aThreshold, double aNormIncrem) {
        int res = 0;

        if (aObj >= aThreshold) {
            // At or above the threshold the level starts at 1. For example, an excess of 1.0 with
            // a step of 0.48 gives 2.08, truncated to 2, plus 1, which is level 3.
            res = (int) ((aObj - aThreshold) / aNormIncrem) + 1;

            // A new event closes the previous occurrence; otherwise the level adds to the current one
            if (aIsNewEvent) {
                aScore.setOccurrence(res);
            } else {
                aScore.addEvent(res);
            }
        }
        return res;
    }
}
