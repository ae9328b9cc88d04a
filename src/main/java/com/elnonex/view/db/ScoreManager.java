/*
 * Stores one row per score, keyed to its trip's local row id, and is built lazily from the
 * application context obtained through UIlib.
 */
package com.elnonex.view.db;

import android.content.Context;

import com.elnonex.view.activities.UIlib;
import com.elnonex.view.tripcom.ScoreRec;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;

/**
 * Stores trip scores, each linked to its trip's row id.
 */
public class ScoreManager extends EntityManager<ScoreRec> {
    private static ScoreManager instance;

    public static ScoreManager get() {
        if (instance == null) {
            synchronized (ScoreManager.class) {
                if (instance == null) {
                    instance = new ScoreManager(UIlib.get().getApplicationContext());
                }
            }
        }
        return instance;
    }

    public ScoreManager(Context context) {
        super(ScoreRec.class, context);
    }

    /**
     * Returns only the first row for the trip. Scores linked to no trip are found under the tripId
     * they were stored with.
     */
    public ScoreRec getByTripId(long tripId) {
        return readFirst(select().where("tripId", Is.EQUAL, tripId));
    }
}
