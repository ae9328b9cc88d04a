/*
 * Mutable static thresholds; a change made at run time affects every later check that reads them.
 */
package com.elnonex.commonlib.scoring;

/**
 * Thresholds above which a segment counts as a scoring occurrence.
 */
public class ScoringLevel {
    public static double hardSpeedChangeInt = 3.0;
    public static double hardCorneringMin = 2.0;
}
