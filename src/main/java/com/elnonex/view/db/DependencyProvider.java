/*
 * Gives droidparts one database helper per provider, built from the context passed in, so every
 * entity manager it serves works on the same trips schema.
 */
package com.elnonex.view.db;

import android.content.Context;

import org.droidparts.AbstractDependencyProvider;
import org.droidparts.persist.sql.AbstractDBOpenHelper;

/**
 * Named in the manifest; droidparts takes the database from it.
 */
public class DependencyProvider extends AbstractDependencyProvider {
    private final TripsDBOpenHelper dbOpenHelper;

    public DependencyProvider(Context context) {
        super(context);
        // Built once in the constructor, so each call to getDBOpenHelper returns the same helper.
        dbOpenHelper = new TripsDBOpenHelper(context);
    }

    @Override
    public AbstractDBOpenHelper getDBOpenHelper() {
        return dbOpenHelper;
    }
}
