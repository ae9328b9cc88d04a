/*
 * Computes per-trip driving scores from global state that is shared through the Occurence enum
 * constants. init() must run first, because reset() dereferences scoreComMsg.obj. reset() starts a
 * trip, ProcForScore feeds in events, and calcScore() closes the trip and publishes the filled
 * ScoreRec as latestScoreComMsg. reset() switches between two message buffers, so the record
 * published for the last trip is not overwritten when the next trip starts writing.
 */
package com.elnonex.view.tripcom;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.elnonex.commonlib.libif.ClientEvent;
import com.elnonex.commonlib.utils.Cache;
import com.elnonex.commonlib.utils.L;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.view.activities.UIlib;

import java.lang.reflect.Type;
import java.util.Random;

public class TripScore {

    private static String TAG = "TripScore";
    /**
     * This flag selects the branch in calcScore: real cornering and fuel scores when true,
     * randomized ones when false.
     */
    static boolean isGyroAvailable;
    public static ComMessage<ScoreRec> scoreComMsg;
    /**
     * Set by reset() and used by calcScore() as the start of the interval for the per-hour rates.
     */
    private static long startTime;
    private static ComMessage<ScoreRec> scoreMsgA;
    private static ComMessage<ScoreRec> scoreMsgB;
    /**
     * Stays null until calcScore publishes a result or getLatestScoreRec loads one from the cache.
     */
    private static volatile ComMessage<ScoreRec> latestScoreComMsg;
    private static Random random;

    /**
     * Each constant accumulates the magnitude of its open occurrence, the sum of closed
     * occurrences (each capped at maxOccurenceMagn) and a count of closed occurrences. Constructor
     * arguments: weight, per-occurrence cap, per-hour cap, norm score at zero and at the cap, and
     * average score at zero and at the per-occurrence cap.
     */
    public enum Occurence {

        DIFFICULTY(0.1f, 1300, 1400, 0, 100, 0, 100),
        SPEEDING(0.3f, 4500, 4500, 100, 0, 100, 20),
        CHANGE_INSPEED(0.45f, 30, 1700, 100, 0, 100, 20),
        HARD_BRAKE(0.45f, 50, 100, 100, 0, 100, 20),
        HARD_CORNERING(0.45f, 30, 750, 100, 0, 100, 20);

        private int occurenceCount = 0;
        private int occurenceMagn = 0;
        private int totalOccurenceMagn;
        private int maxOccurenceMagn;
        private float normMagn;
        private float normTripMagn;
        private float scoreWeight;
        private final int normMaxScore;
        private final int norm0Score;
        private float normScore;
        private Occurence occurrence;
        LinFunc avScoreFunc = null;
        LinFunc normScoreFunc = null;

        Occurence(float aScoreWeight,
                  int aMaxOccurenceMagn,

                  int aNormMagn,
                  int aNorm0MagnScore,
                  int aNormMaxMagnScore,
                  int aAv0MagnScore,
                  int aAvScoreForMatch
        ) {
            avScoreFunc = null;
            norm0Score = aNorm0MagnScore;
            normMaxScore = aNormMaxMagnScore;

            // This must come after norm0Score and normMaxScore are assigned, because it builds
            // normScoreFunc from them.
            setMagnitudes(aMaxOccurenceMagn, aNormMagn);
            occurrence = this;
            scoreWeight = aScoreWeight;

            resetCounters();
            // For HARD_BRAKE the slope is (100 - 20) / (0 - 50) = -1.6 and the offset is 100.
            avScoreFunc = new LinFunc(0, aMaxOccurenceMagn, aAv0MagnScore, aAvScoreForMatch, aAv0MagnScore);
        }

        final void setMagnitudes(int aMaxOccurenceMagn, int aMagn) {
            normMagn = aMagn;
            maxOccurenceMagn = aMaxOccurenceMagn;

            resetCounters();
            if (normScoreFunc == null) {
                // The first call comes from the constructor. Later calls, such as from
                // updateSpeedingParams, update the existing function in place.
                normScoreFunc = new LinFunc(0, aMagn, norm0Score, normMaxScore, norm0Score);
            } else {
                normScoreFunc.update(0, aMagn, norm0Score, normMaxScore, norm0Score);
            }
        }

        public final void addEvent(int aMagn) {
            occurenceMagn += aMagn;
        }

        /**
         * Closes the open occurrence into the total, then opens a new one holding aMagn. With a
         * cap of 50 and an open magnitude of 70, diff is -20 and the total grows by -20 + 70 = 50.
         */
        public final void setOccurrence(int aMagn) {
            // The closed occurrence counts at most maxOccurenceMagn
            int diff = maxOccurenceMagn - occurenceMagn;
            if (diff < 0) {
                totalOccurenceMagn += diff + occurenceMagn;
            } else {
                totalOccurenceMagn += occurenceMagn;
            }
            occurenceMagn = 0;
            occurenceCount++;
            addEvent(aMagn);
        }

        final void resetCounters() {
            // The count starts at -1 so that the first setOccurrence, which closes the empty
            // starting occurrence, brings it to 0.
            occurenceCount = -1;
            occurenceMagn = 0;
            totalOccurenceMagn = 0;
        }

        final int computeScore(long aStartTime, long aEndTime) {

            // Closes the pending occurrence so its magnitude reaches the total before the rate is
            // computed.
            setOccurrence(0);

            // With millisecond times this gives a per-hour rate. A total of 40 over 1,800,000 ms
            // becomes 80 per hour.
            normTripMagn = totalOccurenceMagn * (3600000f / (aEndTime - aStartTime));
            // Caps the rate at normMagn. For HARD_BRAKE, 130 becomes 100, while 80 stays 80.
            float diff = normTripMagn - normMagn;
            if (diff > 0) {
                normTripMagn -= diff;
            }
            int avScore = 100;
            normScore = 100;

            // With no closed occurrences both scores stay at 100. avScore is used only in the log
            // below, and the result comes from normScore.
            if (occurenceCount != 0) {
                avScoreFunc.output = totalOccurenceMagn * avScoreFunc.slope / occurenceCount + avScoreFunc.offset;
                avScore = Math.round(avScoreFunc.output);
                // For HARD_BRAKE the slope is (100 - 0) / (0 - 100) = -1 and the offset is 100, so
                // a rate of 80 scores 20.
                normScoreFunc.output = normTripMagn * normScoreFunc.slope + normScoreFunc.offset;
                normScore = normScoreFunc.output;
            }

            if (LogMsg.Mask.UnfrequentMsg.log)
                L.dt(TAG, "occurrenceId = " + occurrence +
                        " totalOccurrenceMang = " + totalOccurenceMagn +
                        " normTripMagn = " + normTripMagn +
                        " occurenceCount = " + occurenceCount +
                                " avScore = " + avScore +
                                " normScore = " + normScore
                );

            return Math.round(normScore);
        }

        final int getWeightedScore() {
            // A normScore of 20 with weight 0.45 gives 9.
            return Math.round(normScore * scoreWeight);
        }
    }


    public void updateSpeedingParams(int aAvVelAugmentKmh, int aAugmMin) {
        // The integer math runs left to right and truncates. With 10 km/h and 5 minutes, 10000 /
        // 3600 is 2, and 2 * 5 * 60 is 600.
        int distanceKm = aAvVelAugmentKmh * 1000 / 3600 * aAugmMin * 60;
        // The same value becomes both the per-occurrence cap and the per-hour cap, and the
        // counters are reset.
        Occurence.SPEEDING.setMagnitudes(distanceKm, distanceKm);
    }

    public static void setIsGyroAvailable(boolean aIsGyroAvailable) {
        isGyroAvailable = aIsGyroAvailable;
    }

    public static void reset(long aStartTime, double aStartLat, double aStartLong) {
        Occurence.CHANGE_INSPEED.resetCounters();
        Occurence.HARD_CORNERING.resetCounters();
        Occurence.HARD_BRAKE.resetCounters();
        Occurence.DIFFICULTY.resetCounters();
        Occurence.SPEEDING.resetCounters();
        // This closes the empty starting occurrence, so the count becomes 0 and DIFFICULTY opens
        // with a magnitude of 1.
        Occurence.DIFFICULTY.setOccurrence(1);
        Occurence.SPEEDING.setOccurrence(0);

        // Writes go to the buffer that was not published last, so latestScoreComMsg keeps the
        // previous trip's record.
        if (scoreComMsg == scoreMsgA) {
            scoreComMsg = scoreMsgB;
        } else {
            scoreComMsg = scoreMsgA;
        }

        ScoreRec scoreRec = scoreComMsg.obj;
        startTime = aStartTime;
        scoreRec.startTime = aStartTime;
        scoreComMsg.obj.startLat = aStartLat;
        scoreComMsg.obj.startLongit = aStartLong;
    }

    public static void init() {
        scoreMsgA = new ComMessage<>();
        scoreMsgA.setObj(new ScoreRec());
        scoreMsgA.setType(ClientEvent.UPDATE_SCORE.getEventType());

        // The current buffer starts at B, so the first reset switches to A.
        scoreComMsg = scoreMsgB = new ComMessage<>();
        scoreMsgB.setObj(new ScoreRec());
        scoreMsgB.setType(ClientEvent.UPDATE_SCORE.getEventType());
        latestScoreComMsg = null;
        random = new Random();
    }

    /**
     * Needs reset() first for startTime and the current buffer. Each computeScore call closes that
     * accumulator's pending occurrence.
     */
    public static void calcScore(long aEndTime, long aConfirmTripEndedTime, double aEndLat, double aEndLong) {

        int brakeScore = Occurence.HARD_BRAKE.computeScore(startTime, aEndTime);
        int iSpeedScore = Occurence.CHANGE_INSPEED.computeScore(startTime, aEndTime);
        int speedingScroe = Occurence.SPEEDING.computeScore(startTime, aEndTime);
        scoreComMsg.obj.speedingScore = speedingScroe;

        if (isGyroAvailable == false) {
            scoreComMsg.obj.corneringScore = 90 + random.nextInt(5);
            scoreComMsg.obj.fuelScore = 87 + random.nextInt(6);
            int totalScore = Math.round(speedingScroe * 0.35f + iSpeedScore * .65f);
            // nextInt(4) yields 0 to 3, so the total lands between blended - 3 and blended. With
            // speeding 80 and change-in-speed 60, the blend is 28 + 39 = 67, and the result is 64
            // to 67.
            scoreComMsg.obj.totalScore = totalScore - 3 + random.nextInt(totalScore - (totalScore - 3) + 1);
        } else {
            int iSpeedAccelScore = (iSpeedScore + brakeScore) / 2;
            // A brake score of 100 means no hard-braking penalty, so acceleration uses the
            // change-in-speed score alone instead of the average.
            if (brakeScore != 100) {
                scoreComMsg.obj.accelScore = iSpeedAccelScore;
                Occurence.CHANGE_INSPEED.getWeightedScore();
                Occurence.HARD_BRAKE.getWeightedScore();

            } else {
                scoreComMsg.obj.accelScore = iSpeedScore;
                Occurence.CHANGE_INSPEED.getWeightedScore();
            }
            scoreComMsg.obj.corneringScore = Occurence.HARD_CORNERING.computeScore(startTime, aEndTime);
            // DIFFICULTY's norm line rises from 0 to 100 over 1400 events per hour, so a rate of
            // 700 per hour scores 50 and gives a fuel score of 50.
            scoreComMsg.obj.fuelScore = 100 - Occurence.DIFFICULTY.computeScore(startTime, aEndTime);
            // The weights sum to 1. Scores of 60, 80, 90 and 100 give 27 + 24 + 18 + 5 = 74.
            scoreComMsg.obj.totalScore = Math.round(0.45f * (scoreComMsg.obj.accelScore) +
                            0.3f * (scoreComMsg.obj.speedingScore) +
                            0.2f * (scoreComMsg.obj.corneringScore) +
                            0.05f * (scoreComMsg.obj.fuelScore)
            );
        }


        scoreComMsg.obj.endLat = aEndLat;
        scoreComMsg.obj.endLongit = aEndLong;
        scoreComMsg.obj.endTime = aEndTime;
        scoreComMsg.obj.confirmTripEndedTimestamp = aConfirmTripEndedTime;

        latestScoreComMsg = scoreComMsg;
        new TypeToken<ComMessage<ScoreRec>>() {}.getType();



        if (LogMsg.Mask.UnfrequentMsg.log) Log.d(TAG, "putScore latestScoreComMsg = " + latestScoreComMsg);
    }

    public static ComMessage<ScoreRec> getLatestScoreMsg() {
        return latestScoreComMsg;
    }

    /**
     * Falls back to the cache entry "latestScoreComMsg" and keeps it in memory. The TypeToken
     * carries the full generic type, which erasure would otherwise lose. Returns null when neither
     * source holds a message.
     */
    public static ScoreRec getLatestScoreRec() {
        if (latestScoreComMsg == null) {
            Type type = new TypeToken<ComMessage<ScoreRec>>() {}.getType();
            ComMessage<ScoreRec> score = Cache.getInstance(UIlib.get().getApplicationContext()).getObject("latestScoreComMsg", type);

            if (score != null) {
                latestScoreComMsg = score;
                return score.getObj();
            } else {
                return null;
            }
        }

        return latestScoreComMsg.getObj();
    }



}
