/*
 * Shows one trip on a MapView when a MapSelectedEvent arrives on the main thread. The trip is
 * reloaded from TripManager, its distance and start-to-end times fill two text views, the camera
 * is fitted to its recorded locations, and completed trips get a route line. That line follows
 * TripManager's direction points when there are any, and otherwise the raw recorded locations.
 * MapView needs each lifecycle call forwarded to it, and since it is created in onViewCreated,
 * onResume, onPause, onLowMemory and onDestroy depend on the view having been made. The shared
 * timeFormat is re-zoned for each trip before formatting.
 */
package com.elnonex.view.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.elnonex.view.R;
import com.elnonex.view.db.TripManager;
import com.elnonex.view.events.MapSelectedEvent;
import com.elnonex.view.geo.GoogleMapServices;
import com.elnonex.view.models.Trip;
import com.elnonex.view.utils.UnitUtils;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Displays route on the map.
 */
public class MapViewFragment extends Fragment {
    MapView mapView;
    GoogleMap googleMap;
    private TextView distanceText;
    private TextView timeText;

    /**
     * Both are built in onCreate from the device's date and time settings; timeFormat's time zone
     * changes with every selected trip.
     */
    private java.text.DateFormat timeFormat;
    private java.text.DateFormat dateFormat;

    public MapViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());

        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // mapView is set in onViewCreated, so this call assumes the view was created.
        mapView.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {

        // The MapView is paused before the fragment's own super call.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.map_view, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        mapView = (MapView) v.findViewById(R.id.fullmap);
        // MapView must get onCreate with the saved state before use, and the maps system is
        // initialized before the map is configured.
        mapView.onCreate(savedInstanceState);
        MapsInitializer.initialize(getActivity());

        mapView.setFocusable(false);
        mapView.setFocusableInTouchMode(false);

        googleMap = mapView.getMap();

        // zoom buttons on
        googleMap.getUiSettings().setZoomControlsEnabled(true);

        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        distanceText = (TextView) v.findViewById(R.id.distanekm);
        timeText = (TextView) v.findViewById(R.id.timekm);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Removes every drawn overlay to free memory; the next selected trip draws them again.
        if (googleMap != null) {
            googleMap.clear();
        }
        mapView.onLowMemory();
    }

    public void onEventMainThread(MapSelectedEvent ev) {
        Trip trip = ev.trip;
        // Only the id of the event's trip is used; the full record is loaded again from
        // TripManager.
        Trip finalTrip = TripManager.get().load(trip.getId());
        double distance = UnitUtils.m2mi(finalTrip.getDistanceTravelled());
        // Locale.US keeps a dot as the decimal separator; for example, 12.3456 from m2mi prints as
        // 12.35 MI.
        String distExact = String.format(Locale.US, "%.2f MI", distance);

        // The zone is set on every event because timeFormat is shared, so a trip with a null zone
        // falls back to the device default instead of keeping the previous trip's zone;
        // TimeZone.getTimeZone gives GMT for an unknown ID.
        if (finalTrip.getTimezone() != null) {
            this.timeFormat.setTimeZone(TimeZone.getTimeZone(finalTrip.getTimezone()));
        } else {
            this.timeFormat.setTimeZone(TimeZone.getDefault());
        }

        // Start and end times are in milliseconds and are joined with a dash, for example 9:05
        // AM-9:40 AM, in the trip's zone.
        Date startDate = new Date(finalTrip.getStartTime());
        Date endDate = new Date(finalTrip.getEndTime());
        String startTime = timeFormat.format(startDate);
        String endTime = timeFormat.format(endDate);
        String timeInterval = String.format("%s-%s", startTime, endTime);

        distanceText.setText(distExact);
        timeText.setText(timeInterval);

        // detailed map

        List<LatLng> locs = TripManager.get().getLocations(finalTrip);
        // With no recorded locations the camera and whatever the map last showed are left
        // unchanged.
        if (!locs.isEmpty()) {
            // ZOOM
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for (LatLng l : locs) {
                boundsBuilder.include(l);
            }
            LatLngBounds bounds = boundsBuilder.build();

            // Bounds cover every fix; the sized variant (150x150 px, 20 px padding) works before
            // the map is laid out.
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 150, 150, 20);
            googleMap.moveCamera(update);



            GoogleMapServices.Direction dir = TripManager.get().getDirection(finalTrip);
            // Only completed trips get a line; the map is cleared first so others show none.
            googleMap.clear();
            // Status is compared as an ordinal, so reordering the Trip.Status constants would
            // change which trips count as completed.
            if (finalTrip.getStatus() == Trip.Status.COMPLETED.ordinal()) {
                if (dir != null) {
                    // draw route optimized
                    showRoute(dir);
                } else {
                    PolylineOptions opt = new PolylineOptions();
                    for (LatLng l : locs) {
                        opt.add(l);
                    }
                    // draw ideal line
                    showRoute(opt);
                }
            }
        }
    }

    /**
     * Each point pair is read as latitude first and longitude second.
     */
    public void showRoute(GoogleMapServices.Direction dir) {
        PolylineOptions opt = new PolylineOptions();
        for (Pair<Double, Double> pt : dir.points) {
            opt.add(new LatLng(pt.first, pt.second));
        }
        showRoute(opt);
    }

    /**
     * Clears the map before adding, so only one route line is shown; width 4 and the fixed blue
     * are set on the given options.
     */
    public void showRoute(PolylineOptions opt) {
        opt.width(4)
                .color(Color.parseColor("#0083e5"));

        googleMap.clear();
        googleMap.addPolyline(opt);
    }
}
