/*
 * Shows one driving trip: its date, time span, duration, distance, four scores and its route on a
 * Google map. onViewCreated binds the views, hides the main panel and asks for the map
 * asynchronously. onMapReady then shows a trip, or starts a trip-list download guarded by a
 * 40-second error toast. EventBus events, registered for the fragment's whole lifetime, drive
 * later updates. Every display goes through showTrip, which fills the text fields first and draws
 * on the map only once it exists. The fragment's lifecycle callbacks are forwarded to the MapView.
 */
package com.elnonex.view.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.elnonex.commonlib.utils.L;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.view.R;
import com.elnonex.view.activities.UIlib;
import com.elnonex.view.db.TripManager;
import com.elnonex.view.events.ApplicationNumberAcquiredEvent;
import com.elnonex.view.events.DailyRequestQuotaExpired;
import com.elnonex.view.events.MapSelectedEvent;
import com.elnonex.view.events.MapSnapshotSwitchEvent;
import com.elnonex.view.events.TripDataUpdatedEvent;
import com.elnonex.view.events.TripDatasetUpdatedEvent;
import com.elnonex.view.events.TripSelectedEvent;
import com.elnonex.view.geo.GoogleMapServices;
import com.elnonex.view.jobs.LoadTripsJob;
import com.elnonex.view.jobs.SelectJob;
import com.elnonex.view.models.Point;
import com.elnonex.view.models.RoadEventPoint;
import com.elnonex.view.models.Trip;
import com.elnonex.view.tripcom.ScoreRec;
import com.elnonex.view.utils.Network;
import com.elnonex.view.utils.UnitUtils;
import com.elnonex.view.widgets.CircularSeekBar;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements OnMapReadyCallback so that mapView.getMapAsync(this) hands the map to onMapReady. Its
 * onEventMainThread methods are the EventBus subscribers, which EventBus runs on the main thread.
 */
public class SummaryFragment extends Fragment implements OnMapReadyCallback {

    MapView mapView;
    /**
     * Null until onMapReady runs; showTrip checks it before any drawing.
     */
    GoogleMap googleMap;
    LinearLayout dateControl;
    LinearLayout timeControl;
    LinearLayout durationControl;
    LinearLayout distanceControl;
    TextView blueScoreText, orangeScoreText, greenScoreText, redScoreText;
    CircularSeekBar blueSeekBar, orangeSeekBar, greenSeekBar, redSeekBar;
    private View bottomView;
    private ImageButton sizeButton;
    private ImageView snapshotView;
    /**
     * Both formats come from the device's date and time settings. showTrip resets their time zone
     * for every trip, so they carry state between calls.
     */
    private DateFormat dateFormat;
    private DateFormat timeFormat;
    /**
     * Created in onViewCreated. It runs the connection timeout, the loadTrips retry and the
     * delayed MapSelectedEvent post.
     */
    private Handler handler;
    /**
     * The last non-null trip passed to showTrip. onMapReady and the TripDatasetUpdatedEvent and
     * TripDataUpdatedEvent handlers read it.
     */
    private Trip trip;

    // Shown when no trip arrives in time after requesting the trip list
    private Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {
            // The task runs 40 seconds after it is posted, so the fragment may have been detached
            // by then; the toast is only shown while an activity exists.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.error_unable_to_connect_to_server, Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * Only inflates the layout. All view lookups happen in onViewCreated, after this returns.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        return v;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        handler = new Handler();

        bottomView = view.findViewById(R.id.view_bottom);
        sizeButton = (ImageButton) view.findViewById(R.id.button_size);
        // Toggles the bottom panel. With the panel hidden the map gets zoom controls; with it
        // shown they are turned off, which matches the state set in onMapReady. A visibility of
        // INVISIBLE matches neither branch and is left as it is.
        sizeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (bottomView.getVisibility() == View.VISIBLE) {
                    bottomView.setVisibility(View.GONE);
                    sizeButton.setImageResource(R.drawable.ic_action_collapse);
                    googleMap.getUiSettings().setZoomControlsEnabled(true);
                } else if (bottomView.getVisibility() == View.GONE) {
                    bottomView.setVisibility(View.VISIBLE);
                    sizeButton.setImageResource(R.drawable.ic_action_expand);
                    googleMap.getUiSettings().setZoomControlsEnabled(false);
                }
            }
        });

        snapshotView = (ImageView) view.findViewById(R.id.image_map_snapshot);

        dateControl = (LinearLayout) view.findViewById(R.id.lnDateControl);
        timeControl = (LinearLayout) view.findViewById(R.id.lnTimeControl);
        durationControl = (LinearLayout) view.findViewById(R.id.lnDurationControl);
        distanceControl = (LinearLayout) view.findViewById(R.id.lnDistanceControl);

        blueScoreText = (TextView) view.findViewById(R.id.tvBlueNumber);
        orangeScoreText = (TextView) view.findViewById(R.id.tvOrangeNumber);
        greenScoreText = (TextView) view.findViewById(R.id.tvGreenNumber);
        redScoreText = (TextView) view.findViewById(R.id.tvRedNumber);

        blueSeekBar = (CircularSeekBar) view.findViewById(R.id.sbBlue);
        orangeSeekBar = (CircularSeekBar) view.findViewById(R.id.sbOrange);
        greenSeekBar = (CircularSeekBar) view.findViewById(R.id.sbGreen);
        redSeekBar = (CircularSeekBar) view.findViewById(R.id.sbRed);

        // The circular bars act as read-only gauges whose progress showTrip sets.
        blueSeekBar.setClickable(false);
        orangeSeekBar.setClickable(false);
        greenSeekBar.setClickable(false);
        redSeekBar.setClickable(false);

        // Each of the four controls uses the same inner layout: tvBottom holds the fixed label set
        // here, and tvTop holds the value showTrip writes.
        TextView tv = (TextView) dateControl.findViewById(R.id.tvBottom);
        tv.setText(R.string.label_date);

        tv = (TextView) timeControl.findViewById(R.id.tvBottom);
        tv.setText(R.string.label_time);

        tv = (TextView) durationControl.findViewById(R.id.tvBottom);
        tv.setText(R.string.label_duration);

        tv = (TextView) distanceControl.findViewById(R.id.tvBottom);
        tv.setText(R.string.label_distance);


        mapView = (MapView) view.findViewById(R.id.map_view);
        // MapView needs the host's lifecycle forwarded. onCreate happens here; onResume, onPause,
        // onDestroy, onLowMemory and onSaveInstanceState forward the rest.
        mapView.onCreate(savedInstanceState);

        // The result is only logged. googleMap is still null at this point, because the map
        // arrives later in onMapReady.
        int errorCode = MapsInitializer.initialize(getActivity());
        L.d("errorCode = %d map = %b", errorCode, googleMap);

        dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());

        // The main panel stays hidden until showTrip has a trip; showTrip then shows it and hides
        // the guide view.
        getView().findViewById(R.id.view_main).setVisibility(View.GONE);

        mapView.getMapAsync(this);

        if (LogMsg.Mask.UnfrequentMsg.log) {
            Log.d("MainCallbackImpl", "Before LoadSummaryInfo execute");
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Zoom controls start off to match the bottom panel, which starts expanded.
        this.googleMap.getUiSettings().setZoomControlsEnabled(false);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.setMyLocationEnabled(false);

        // A trip that arrived before the map, else the most recent stored trip, is shown right
        // away. Without one, the trip list is requested.
        Trip trip = this.trip != null ? this.trip : TripManager.get().last();
        if (trip != null) {
            showTrip(trip);
        } else {
            // If loadTrips throws a NullPointerException, it is tried once more after one second
            // through the handler.
            try {
                loadTrips();
            } catch (NullPointerException e) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadTrips();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Downloads needs an application number. While it is null nothing happens, and
     * ApplicationNumberAcquiredEvent calls this again later. With a network, it queues a
     * LoadTripsJob with arguments 0 and 25 and arms timeoutTask. Either TripDatasetUpdatedEvent or
     * showTrip removes that task. Without a network, only a toast is shown and no timeout is
     * armed.
     */
    private void loadTrips() {
        Long appnumber = UIlib.get().getApplicationNumber();
        if (appnumber != null) {
            if (Network.isAvailable(getActivity())) {
                UIlib.get().getJobManager().addJob(new LoadTripsJob(appnumber, 0, 25));
                // 40000 ms is 40 seconds before the "unable to connect" toast.
                handler.postDelayed(timeoutTask, 40000);
            } else {
                Toast.makeText(getActivity(), R.string.text_internet_not_available, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy ties event delivery to the fragment's
        // lifetime rather than to the visible view.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);

        // The bus is left before the MapView is destroyed, so no later event handler draws on a
        // destroyed map.
        mapView.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (googleMap != null) {
            // Clearing removes the route polyline and all markers. They come back only when
            // showTrip runs again.
            googleMap.clear();
        }
        mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    public void onEventMainThread(TripSelectedEvent event) {
        showTrip(event.trip);
    }

    /**
     * Shows the newest stored trip only when nothing is shown yet, so a downloaded list never
     * replaces a trip the user picked.
     */
    public void onEventMainThread(TripDatasetUpdatedEvent event) {
        L.d("onEvent TripDatasetUpdatedEvent");
        // The response has arrived, so the connection-error timeout is cancelled here too.
        handler.removeCallbacks(timeoutTask);
        if (trip == null) {
            showTrip(TripManager.get().last());
        }
    }

    /**
     * Reloads the shown trip by id from TripManager so that changed fields, such as a new status
     * or route, reach the screen.
     */
    public void onEventMainThread(TripDataUpdatedEvent event) {
        L.d("onEvent TripDataUpdatedEvent");
        if (trip != null)
            showTrip(TripManager.get().load(trip.getId()));
    }

    public void onEventMainThread(DailyRequestQuotaExpired event) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity, R.string.daily_quota_expired, Toast.LENGTH_LONG).show();
        }
    }

    public void onEventMainThread(ApplicationNumberAcquiredEvent event) {
        loadTrips();
    }

    public void onEventMainThread(MapSnapshotSwitchEvent event) {
        setSnapshot(event.enabled);
    }

    /**
     * The timeout is cancelled before the null check. A null trip, for example an empty store
     * after a download, still stops the error toast.
     */
    private void showTrip(final Trip trip) {
        L.d("Set trip");
        handler.removeCallbacks(timeoutTask);

        if (trip == null) {
            return;
        }

        L.d("Set trip id %s", trip.getTripId());
        this.trip = trip;

        getView().findViewById(R.id.view_guide).setVisibility(View.GONE);
        getView().findViewById(R.id.view_main).setVisibility(View.VISIBLE);

        String header = trip.formatTitle();

        // Distance is always shown in miles with Locale.US, so the decimal separator is a dot. A
        // value of 3.456 from m2mi renders as "3.46 MI".
        String distance = String.format(Locale.US, "%.2f MI", UnitUtils.m2mi(trip.getDistanceTravelled()));

        // The date and times are formatted in the trip's own time zone when one is known, and in
        // the device default otherwise.
        if (trip.getTimezone() != null) {
            dateFormat.setTimeZone(TimeZone.getTimeZone(trip.getTimezone()));
        } else {
            dateFormat.setTimeZone(TimeZone.getDefault());
        }
        // The time format copies the zone just chosen for dates, so the date and both times agree.
        timeFormat.setTimeZone(dateFormat.getTimeZone());

        final Date startDate = new Date(trip.getStartTime());
        final Date endDate = new Date(trip.getEndTime());
        final String startDateTxt  = dateFormat.format(startDate);
        final String startTimeTxt = timeFormat.format(startDate);
        // An end time of 0 or less is treated as unknown and shown as the not-available string.
        final String endTimeTxt = endDate.getTime() > 0 ? timeFormat.format(endDate) : getString(R.string.text_not_available);
        final String timePeriodTxt = String.format("%s-%s", startTimeTxt, endTimeTxt);
        // The millisecond difference is turned into whole seconds. A start of 1,000,000 and an end
        // of 1,600,000 give 600 s, which sec2min then turns into minutes for "%d min". A missing
        // end time of 0 makes this negative, so the not-available string is shown instead.
        final long durationSec = (trip.getEndTime() - trip.getStartTime()) / 1000;
        final String duration = durationSec > 0 ?
                String.format(Locale.US, "%d min", UnitUtils.sec2min(durationSec)) :
                getString(R.string.text_not_available);

        TextView tv;

        tv = (TextView) dateControl.findViewById(R.id.tvTop);
        tv.setText(startDateTxt);

        tv = (TextView) timeControl.findViewById(R.id.tvTop);
        // AM and PM are greyed and shrunk. With a 24-hour format nothing matches and the text is
        // unchanged. The distance always ends in "MI", so that suffix is styled the same way.
        tv.setText(highlightMatches(timePeriodTxt, "AM|PM"));

        tv = (TextView) durationControl.findViewById(R.id.tvTop);
        tv.setText(duration);

        tv = (TextView) distanceControl.findViewById(R.id.tvTop);
        tv.setText(highlightMatches(distance, "KM|MI"));

        tv = (TextView) getView().findViewById(R.id.text_title);
        tv.setText(header);

        // Without a score record, all four numbers read not-available and every gauge drops to 0,
        // clearing values from a previous trip.
        final ScoreRec score = trip.getScoreRec();
        if (score != null) {
            blueScoreText.setText(String.format("%d", score.accelScore));
            orangeScoreText.setText(String.format("%d", score.corneringScore));
            greenScoreText.setText(String.format("%d", score.fuelScore));
            redScoreText.setText(String.format("%d", score.totalScore));

            blueSeekBar.setProgress(score.accelScore);
            orangeSeekBar.setProgress(score.corneringScore);
            greenSeekBar.setProgress(score.fuelScore);
            redSeekBar.setProgress(score.totalScore);
        }
        else
        {
            blueScoreText.setText(R.string.text_not_available);
            orangeScoreText.setText(R.string.text_not_available);
            greenScoreText.setText(R.string.text_not_available);
            redScoreText.setText(R.string.text_not_available);

            blueSeekBar.setProgress(0);
            orangeSeekBar.setProgress(0);
            greenSeekBar.setProgress(0);
            redSeekBar.setProgress(0);
        }

        // Before onMapReady there is no map to draw on; onMapReady shows this trip again.
        if (googleMap == null) {
            return;
        }

        // With fewer than two track points the map is cleared and the method returns. The camera
        // does not move, no route is drawn and MapSelectedEvent is not posted.
        final List<Point> trackPoints = TripManager.get().getPoints(trip);
        if (trackPoints.size() < 2) {
            googleMap.clear();
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Point point : trackPoints) {
            builder.include(new LatLng(point.lat, point.lng));
        }
        final LatLngBounds bounds = builder.build();
        final int padding = getResources().getDimensionPixelSize(R.dimen.map_route_visible_area_padding);

        // Before layout the MapView reports a size of 0. The dimension resources then supply the
        // viewport size that newLatLngBounds needs to fit the bounds.
        final CameraUpdate camera = CameraUpdateFactory.newLatLngBounds(bounds,
                mapView.getWidth()>0? mapView.getWidth() : getResources().getDimensionPixelSize(R.dimen.map_route_visible_area_width),
                mapView.getHeight()>0? mapView.getHeight() : getResources().getDimensionPixelSize(R.dimen.map_route_visible_area_height),
                padding);
        googleMap.moveCamera(camera);

        final GoogleMapServices.Direction direction = TripManager.get().getDirection(trip);
        final List<RoadEventPoint> eventPoints = TripManager.get().getRoadEventPoints(trip);
        // The stored direction is used only when it exists, has points and its distance is above
        // 30; writing the test as !(> 30) also sends NaN to the fallback. Otherwise the route is
        // drawn straight from the road event points.
        if (direction == null || direction.points == null || !(direction.distance > 30)) {
            drawRouteFromEvents(eventPoints);

            // A trip still PROCESSING gets a direction job when it has at least two event points.
            // With fewer, it is marked INVALID and saved through TripManager.
            if (trip.getStatus() == Trip.Status.PROCESSING.ordinal()) {
                if (eventPoints.size() >= 2) {
                    SelectJob.startDirectionJob(trip, eventPoints, null);
                } else {
                    trip.setStatus(Trip.Status.INVALID.ordinal());
                    TripManager.get().update(trip);
                }
            }
        } else {
            showRoute(direction);

            Context context = getActivity();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Event markers appear in debug mode or when the show-events preference is on; that
            // preference defaults to false.
            boolean showEvents = TripManager.isDebug() ||
                    prefs.getBoolean(context.getString(R.string.preference__motionlib_show_events_switch_key), false);
            if (showEvents) {
                drawEventMarkers(direction, eventPoints);
            }
        }

        // The event carries the final trip parameter and is posted half a second after drawing.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                EventBus.getDefault().post(new MapSelectedEvent(trip));
            }
        }, 500);
    }

    /**
     * Event points are split by their list index. An index whose long value appears in
     * direction.importants gets the point icon; the rest get default markers. With importants [0,
     * 3] and five points, points 0 and 3 get icons and points 1, 2 and 4 get default markers. A
     * null importants makes every point regular. The cast to long matters, because an Integer
     * never equals a Long in contains.
     */
    private void drawEventMarkers(final GoogleMapServices.Direction direction, final List<RoadEventPoint> eventPoints) {
        final List<Long> importants = direction.importants;
        final List<RoadEventPoint> eventPointsImportant = new ArrayList<>();
        final List<RoadEventPoint> eventPointsRegular = new ArrayList<>();
        for (int i = 0; i < eventPoints.size(); i++) {
            RoadEventPoint point = eventPoints.get(i);
            if (importants != null && importants.contains((long) i)) {
                eventPointsImportant.add(point);
            } else {
                eventPointsRegular.add(point);
            }
        }

        drawMarkers(eventPointsImportant, R.drawable.map_marker_point);
        drawMarkers(eventPointsRegular, 0);
    }

    /**
     * The PolylineOptions only collects positions here and is never added to the map. An icon id
     * of 0 selects default markers.
     */
    private void drawMarkers(List<RoadEventPoint> eventPoints, int markerIconResId) {
        PolylineOptions polyline = new PolylineOptions();
        for (Point point : eventPoints) {
            polyline.add(new LatLng(point.lat, point.lng));
        }

        if (markerIconResId == 0) {
            addPointMarkers(polyline);
        } else {
            addIconMarkers(polyline, markerIconResId);
        }
    }

    private void addPointMarkers(PolylineOptions polyline) {
        for (LatLng point : polyline.getPoints()) {
            googleMap.addMarker(new MarkerOptions().position(point));
        }
    }

    private void addIconMarkers(PolylineOptions polyline, int markerIcon) {
        for (LatLng point : polyline.getPoints()) {
            googleMap.addMarker(new MarkerOptions().position(point)
                    .icon(BitmapDescriptorFactory.fromResource(markerIcon)));
        }
    }

    /**
     * The points list must not be empty, because its first and last entries become the start and
     * end markers.
     */
    public void showRoute(GoogleMapServices.Direction direction) {
        final List<Pair<Double, Double>> points = direction.points;

        PolylineOptions polyline = new PolylineOptions();
        for (Pair<Double, Double> point : points) {
            polyline.add(new LatLng(point.first, point.second));
        }

        drawRoute(polyline,
                new LatLng(points.get(0).first, points.get(0).second),
                new LatLng(points.get(points.size() - 1).first, points.get(points.size() - 1).second)
        );
    }

    /**
     * The polyline keeps only points whose position is valid. The start and end markers are taken
     * from the first and last list entries as they are.
     */
    private void drawRouteFromEvents(final List<RoadEventPoint> eventPoints) {
        if (eventPoints.size() < 2) {
            return;
        }

        PolylineOptions polyline = new PolylineOptions();
        for (RoadEventPoint point : eventPoints) {
            if (point.isPositionValid()) {
                polyline.add(new LatLng(point.lat, point.lng));
            }
        }

        drawRoute(polyline,
                new LatLng(eventPoints.get(0).lat, eventPoints.get(0).lng),
                new LatLng(eventPoints.get(eventPoints.size() - 1).lat, eventPoints.get(eventPoints.size() - 1).lng)
        );
    }

    /**
     * Logs every point, then clears the map, which removes any earlier route and markers. It then
     * adds the styled polyline and the start and end markers. Event markers are added after this
     * call in showTrip, so the clear does not remove them.
     */
    public void drawRoute(PolylineOptions polyline, LatLng start, LatLng end) {
        StringBuilder msg = new StringBuilder();
        msg.append("drawRoute start ").append(start.toString()).append(", end ").append(end.toString()).append("points\n");
        for (LatLng point : polyline.getPoints()) {
            msg.append(point.toString()).append("\n");
        }
        L.d(msg.toString());
        googleMap.clear();

        int routeWidth = getResources().getDimensionPixelSize(R.dimen.map_route_width);
        int routeColor = getResources().getColor(R.color.map_route);
        polyline.width(routeWidth).color(routeColor);
        googleMap.addPolyline(polyline);

        googleMap.addMarker(new MarkerOptions().position(start)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_start)));
        googleMap.addMarker(new MarkerOptions().position(end)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_end)));
    }

    /**
     * Case-insensitive. Each match gets the grey colour and 70% size. For "10:05 am-10:40 am" both
     * "am" spans are styled.
     */
    private SpannableStringBuilder highlightMatches(final String input, final String pattern) {
        final SpannableStringBuilder builder = new SpannableStringBuilder(input);
        final Matcher matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(input);
        while (matcher.find()) {
            final int start = matcher.start(), end = matcher.end();
            builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey_a)),
                    start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new RelativeSizeSpan(0.70f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * From API 16 (JELLY_BEAN) on this returns at once, so the swap between map and image runs
     * only on older versions. It also does nothing while the main panel is hidden. true replaces a
     * laid-out, visible map with a snapshot image. false restores the map and frees the snapshot
     * bitmap.
     */
    public void setSnapshot(final boolean snapshot) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        if (getView().findViewById(R.id.view_main).getVisibility() != View.VISIBLE) {
            return;
        }

        if (snapshot) {
            if (mapView.getVisibility() == View.VISIBLE &&
                    mapView.getWidth()>0 && mapView.getHeight()>0) {
                try {
                    // A bitmap of the map's exact size is passed to snapshot to be filled. The
                    // callback then shows the result and hides the map.
                    final Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
                    if( bitmap != null && bitmap.getWidth()>0 && bitmap.getHeight()>0 ) {
                        googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                            @Override
                            public void onSnapshotReady(final Bitmap bitmap) {
                                snapshotView.setImageBitmap(bitmap);
                                mapView.setVisibility(View.GONE);
                            }
                        }, bitmap);
                    }
                }
                catch (Exception e) {
                    L.e(e);
                }
                // The image view is shown right away, even though the map is hidden only when the
                // snapshot callback runs.
                snapshotView.setVisibility(View.VISIBLE);
            }
        } else {
            if (mapView.getVisibility() == View.GONE) {
                mapView.setVisibility(View.VISIBLE);
                snapshotView.setVisibility(View.GONE);
                if (snapshotView.getDrawable() != null &&
                        snapshotView.getDrawable() instanceof BitmapDrawable) {
                    final BitmapDrawable drawable = (BitmapDrawable) snapshotView.getDrawable();
                    // The image view lets go of the bitmap before it is recycled, so the view
                    // never draws a recycled bitmap.
                    snapshotView.setImageBitmap(null);
                    drawable.getBitmap().recycle();
                }
            }
        }
    }

}
