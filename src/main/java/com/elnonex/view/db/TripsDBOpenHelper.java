/*
 * Creates the trips database with one table per entity class, each built from that class's
 * droidparts annotations.
 */
package com.elnonex.view.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elnonex.view.models.Event;
import com.elnonex.view.models.Trip;
import com.elnonex.view.tripcom.ScoreRec;

import org.droidparts.persist.sql.AbstractDBOpenHelper;

/**
 * The schema: one table each for trips, their events and their scores.
 */
public class TripsDBOpenHelper extends AbstractDBOpenHelper {
    public TripsDBOpenHelper(Context context) {
        // Version 1. Raising it makes Android call onUpgrade, which leaves the tables unchanged.
        super(context, "trips.db", 1);
    }

    @Override
    protected void onCreateTables(SQLiteDatabase db) {
        createTables(db, Trip.class, Event.class, ScoreRec.class);
    }

    /**
     * Does nothing, so any schema change needs its own migration code here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
