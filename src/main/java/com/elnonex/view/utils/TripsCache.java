/*
 * Caches the trip list, newest first, in the shared Cache under one key. Reads go straight to
 * Cache. Every write builds a whole list and posts it on the default EventBus, where this
 * instance's onEventAsync stores it on a background thread; the instance registers for this when
 * the singleton is created. A read right after a write can therefore still return the earlier
 * list.
 */
package com.elnonex.view.utils;

import com.google.gson.reflect.TypeToken;
import com.elnonex.commonlib.utils.Cache;
import com.elnonex.view.activities.UIlib;
import com.elnonex.view.events.TripsCacheRequestEvent;
import com.elnonex.view.models.Trip;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TripsCache {
	public static final String KEY_TRIPS = "cached_trips";
	private static TripsCache instance;
	/**
	 * Type token that lets Cache rebuild a List<Trip> rather than an untyped list.
	 */
	private static final Type listType = new TypeToken<List<Trip>>() {
	}.getType();

	private TripsCache() {
		EventBus.getDefault().register(this);
	}

	public static TripsCache getInstance() {
		if (instance == null) {
			synchronized (TripsCache.class) {
				if (instance == null) {
					instance = new TripsCache();
				}
			}
		}
		return instance;
	}

	public List<Trip> get() {
		return Cache.getInstance(UIlib.get().getApplicationContext()).getObject(KEY_TRIPS, listType);
	}

	public void put(final List<Trip> trips) {
		EventBus.getDefault().post(new TripsCacheRequestEvent(trips));
	}

	public Trip getLast() {
		Trip lastTrip = null;

		final List<Trip> trips = get();

		if (trips != null) {
			// Index 0 is the newest trip because putPending inserts at the front; an empty but
			// non-null list throws here.
			lastTrip = trips.get(0);
		}

		return lastTrip;
	}

	public void putPending(final Trip trip) {
		List<Trip> trips = get();

		if (trips == null) {
			trips = new ArrayList<Trip>();
		}

		trips.add(0, trip);
		put(trips);
	}

	public void update(final Trip trip, final int position) {
		List<Trip> trips = get();
		if (trips != null) {
			// position must lie inside the cached list. With no cache, the trip becomes the only
			// entry and position is ignored.
			trips.set(position, trip);
		} else {
			trips = new ArrayList<Trip>();
			trips.add(trip);
		}

		put(trips);
	}

	//do a async put
	@SuppressWarnings("unused")
	public void onEventAsync(final TripsCacheRequestEvent event) {
		Cache.getInstance(UIlib.get().getApplicationContext()).putObject(KEY_TRIPS, event.trips, listType);
	}
}
