/*
 * Shows a map centred on the user with parking spots found near the callback's current location.
 * Location updates drive the state field: the first one draws a 300 m search circle and starts
 * LoadParkingSpotsTask, later ones only recenter the camera until results arrive, and after that
 * updates are ignored. Results become markers; an empty result shows a toast and reveals a button
 * that scatters ten random markers nearby. Clicking a marker starts DirectionsTask, which fetches
 * and parses a route from the current location and draws it as a polyline. Both tasks touch the
 * map only in onPostExecute, on the main thread.
 */
package com.elnonex.view.fragments;

import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;
import com.elnonex.commonlib.utils.L;
import com.elnonex.view.R;
import com.elnonex.view.activities.MainCallback;
import com.elnonex.view.activities.UIlib;
import com.elnonex.view.models.ParkingSpot;
import com.elnonex.view.utils.MapDirectionBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Displays parkings near location.
 */
public class ParkingSpotsFragment extends Fragment implements GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMyLocationChangeListener {
    private MapView mapView;
    GoogleMap googleMap;
    /**
     * Supplies the current location, the application number and the spot query; set from UIlib in
     * onCreate.
     */
    MainCallback callback;

    /**
     * Starts at 0; becomes 1 when the first location update starts the spot load and 2 when the
     * load has finished; onMyLocationChange branches on it.
     */
    private int state;

    /**
     * Last list delivered by LoadParkingSpotsTask; starts empty.
     */
    private List<ParkingSpot> parkingSpots = new ArrayList<>();

    public ParkingSpotsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callback = UIlib.get();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_parking_spots, container, false);

        mapView = (MapView) view.findViewById(R.id.map_view);
        mapView.onCreate(savedInstanceState);

        MapsInitializer.initialize(getActivity());

        // getMap can return null when the map is unavailable, and then setup and both listeners
        // are skipped; the other map code is reached only through those listeners.
        googleMap = mapView.getMap();
        if (googleMap != null) {
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);

            // how to click map markers
            googleMap.setOnMarkerClickListener(this);
            googleMap.setMyLocationEnabled(true);

        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

        if (googleMap != null) {
            // The listener is attached again on every resume, because onPause removes it.
            googleMap.setOnMyLocationChangeListener(this);
            googleMap.getMyLocation();
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        mapView.onPause();
        if (googleMap != null) {
            // Location callbacks stop while paused; onResume sets the listener again.
            googleMap.setOnMyLocationChangeListener(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    final void drawSearchRadius() {
        // Uses the callback's current location, not the update passed to onMyLocationChange, so
        // the two can differ; the 300 m radius is the same 300 passed to getParkingSpots.
        Location loc = callback.getCurrentLocation();
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.fillColor(Color.parseColor("#4400ffff"));
        circleOptions.strokeWidth(0f);
        circleOptions.radius(300);
        circleOptions.center(new LatLng(loc.getLatitude(), loc.getLongitude()));
        googleMap.addCircle(circleOptions);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The route starts at the callback's current location. Returning true consumes the click,
        // so the map's default marker handling, centring and the title window, does not run.
        Location loc = callback.getCurrentLocation();
        LatLng our = new LatLng(loc.getLatitude(), loc.getLongitude());

        DirectionsTask task = new DirectionsTask();
        task.execute(our, marker.getPosition());

        return true;
    }

    @Override
    public void onMyLocationChange(Location location) {
        // center camers on user and start loading parking spots
        if (state == 2) {
            return;
        }

        if (location != null) {
            LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());

            // The camera jumps to the new location, then animates to zoom level 16.
            CameraUpdate camera = CameraUpdateFactory.newLatLng(loc);
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(16.0f);
            googleMap.moveCamera(camera);
            googleMap.animateCamera(zoom);

            // While spots load, updates still recenter the camera but never start a second load.
            if (state == 1) {
                return;
            }

            // First update only: the circle drawn here is wiped when results arrive and is then
            // drawn again.
            drawSearchRadius();

            // get parkings
            LoadParkingSpotsTask parkingTask = new LoadParkingSpotsTask();
            parkingTask.execute();
            state = 1;
        }
    }

    final class LoadParkingSpotsTask extends AsyncTask<Void, Void, List<ParkingSpot>> {

        @Override
        protected List<ParkingSpot> doInBackground(Void... voids) {
            return fetchParkingSpots();
        }

        private List<ParkingSpot> fetchParkingSpots() {
            // A null application number or an exception from the query both give an empty list,
            // which onPostExecute shows as no spots.
            Long appnum = callback.getApplicationNumber();
            if (appnum == null) {
                return Collections.emptyList();
            }

            try {
                Location loc = callback.getCurrentLocation();

                // 0.3 and 300 are passed as given; the circle drawn uses the same 300 as its
                // radius.
                return callback.getParkingSpots(appnum,
                        loc.getLatitude(), loc.getLongitude(), 0.3, 300);
            } catch (Exception e) {
                L.e("Error retrieving parking spots", e);
                return Collections.emptyList();
            }
        }

        @Override
        protected void onPostExecute(List<ParkingSpot> spots) {
            // state becomes 2 even when the fragment is detached, so later location updates are
            // ignored either way.
            state = 2;
            // Drawing is skipped once detached, because getActivity returns null.
            if (getActivity() != null) {
                // Clearing removes the earlier circle and any route lines, and the circle is then
                // redrawn over the new results.
                googleMap.clear();
                parkingSpots = spots;
                drawSearchRadius();
                if (spots.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.message_no_spots, Toast.LENGTH_SHORT)
                            .show();

                    // create test button
                    getView().findViewById(R.id.button_test).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.button_test).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Each click wipes the previous random markers and redraws the circle
                            // before drawing ten new ones.
                            googleMap.clear();
                            drawSearchRadius();

                            // random parkings
                            List<LatLng> points = new ArrayList<LatLng>();

                            // draw parking spot
                            Location loc = callback.getCurrentLocation();
                            Random r = new Random(System.nanoTime());
                            double coef = 1e-6;
                            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.map);
                            for (int i = 0; i < 10; ++i) {
                                // The offset is a random sign times nextInt(2000) times 1e-6
                                // degrees, so each coordinate is within 0.001999 degrees of the
                                // current location; for example, 1500 with sign -1 subtracts
                                // 0.0015.
                                double lat = loc.getLatitude() + (r.nextBoolean() ? 1 : -1) * r.nextInt(2000) * coef;
                                double lng = loc.getLongitude() + (r.nextBoolean() ? 1 : -1) * r.nextInt(2000) * coef;

                                LatLng spot = new LatLng(lat, lng);
                                points.add(spot);

                                // draw pin
                                MarkerOptions options = new MarkerOptions();
                                options.position(spot);
                                // Distance from SphericalUtil is in metres and is divided by 1000,
                                // so 250 m shows as 0.250 KM; the format uses the default locale.
                                options.title(String.format("%.3f KM", SphericalUtil.computeDistanceBetween(
                                        new LatLng(loc.getLatitude(), loc.getLongitude()), spot) / 1000));
                                options.icon(icon);

                                googleMap.addMarker(options);
                            }

                        }
                    });

                } else {

                    // draw parking spots
                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.map);
                    // Titles show spot.getDistance() to three decimals followed by km, for example
                    // 0.1234 becomes 0.123km.
                    for (ParkingSpot spot : spots) {
                        MarkerOptions options = new MarkerOptions();
                        options.position(new LatLng(spot.getLatitude(), spot.getLongitude()));
                        options.title(String.format("%.3fkm", spot.getDistance()));
                        options.icon(icon);

                        googleMap.addMarker(options);
                    }
                }
            }
        }
    }

    final class DirectionsTask extends AsyncTask<LatLng, Void, PolylineOptions> {

        @Override
        protected PolylineOptions doInBackground(LatLng... params) {

            return requestRoute(params);
        }

        /**
         * Expects the origin at params[0] and the destination at params[1]; the URL from
         * MapDirectionBuilder is fetched through UIlib and parsed by the same builder.
         */
        private PolylineOptions requestRoute(LatLng... params) {
            try {
                LatLng src = params[0];
                LatLng dst = params[1];

                MapDirectionBuilder dirBuilder = new MapDirectionBuilder();
                String url = dirBuilder
                        .origin(src)
                        .destination(dst)
                        .build();

                String directions = UIlib.get().fetchUrlAsString(url);
                // A null response, like any exception below, yields null, and onPostExecute then
                // draws nothing.
                if(directions == null) {
                    return null;
                }

                return dirBuilder.parse(directions);
            } catch (Exception e) {
                L.e("Error map direction", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(PolylineOptions result) {
            // The route is drawn blue at width 3 without clearing the map, so routes to several
            // markers stay on it until the next clear.
            if (result != null && getActivity() != null) {
                result.color(Color.BLUE);
                result.width(3);
                googleMap.addPolyline(result);
            }
        }
    }
}
