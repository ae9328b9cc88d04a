package com.elnonex.commonlib.scoring;

/**
 * Thresholds above which a segment counts as a scoring occurrence.
 */
public class ScoringLevel {
    public static double m14hardSpeedChangeInt = 3.0;
    public static double m14hardCorneringMin = 2.0;
}
