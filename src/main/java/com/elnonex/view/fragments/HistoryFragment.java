/*
 * Lists stored trips from a TripManager cursor and lets the user pull to request more through a
 * LoadTripsJob. With the network available, a refresh queues the job (or, with no application
 * number, sends message 1 through AppIf) and arms a 40-second timeout on the handler. The
 * TripDataUpdatedEvent or TripDatasetUpdatedEvent that follows on the main thread stops the
 * spinner and reloads the cursor, and that reload cancels the timeout. The fragment owns the
 * cursor, swapping and closing it on every reload and on destroy. Tapping a row selects action bar
 * navigation item 1 and posts the trip as a TripSelectedEvent.
 */
package com.elnonex.view.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.elnonex.commonlib.utils.L;
import com.elnonex.motioncommon.AppIf;
import com.elnonex.view.R;
import com.elnonex.view.activities.UIlib;
import com.elnonex.view.adapters.TripsCursorAdapter;
import com.elnonex.view.db.TripManager;
import com.elnonex.view.events.DailyRequestQuotaExpired;
import com.elnonex.view.events.TripDataUpdatedEvent;
import com.elnonex.view.events.TripDatasetUpdatedEvent;
import com.elnonex.view.events.TripSelectedEvent;
import com.elnonex.view.jobs.LoadTripsJob;
import com.elnonex.view.models.Trip;
import com.elnonex.view.utils.Network;
import com.elnonex.view.widgets.CustomSwipeRefreshLayout;

import de.greenrobot.event.EventBus;

/**
 * Shows the history of journeys.
 */
public class HistoryFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener {

    /**
     * Each pull-to-refresh passes this with 0 to LoadTripsJob, so 25 per request.
     */
    public static final int PAGE_SIZE = 25;
    /**
     * Cursor the adapter currently shows; the fragment owns it and closes it when it is replaced
     * or on destroy.
     */
    private Cursor cursor;
    private TripsCursorAdapter adapter;
    private CustomSwipeRefreshLayout swipeRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // Created here because timeoutTask is posted on it and onDestroy removes it, so it must
        // exist before any refresh.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending timeout so its toast and spinner change cannot run after destroy; this
        // relies on onViewCreated having set swipeRefresh.
        swipeRefresh.setAcceptEvents(false);
        handler.removeCallbacks(timeoutTask);

        EventBus.getDefault().unregister(this);
        closeCursor(cursor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.history_main, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        this.getListView().setOnItemClickListener(this);
        View emptyView = v.findViewById(android.R.id.empty);
        this.getListView().setEmptyView(emptyView);

        swipeRefresh = (CustomSwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setEnabled(true);

        this.cursor = TripManager.get().cursor();
        this.adapter = new TripsCursorAdapter(getActivity(), cursor);
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so trips that changed while the fragment was hidden appear.
        refreshCursor();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The adapter supplies the row's trip by position, before the navigation switch and the
        // post.
        Trip trip = this.adapter.getItem(position);

        ((ActionBarActivity) getActivity()).getSupportActionBar().setSelectedNavigationItem(1);

        // signal map selection
        EventBus.getDefault().post(new TripSelectedEvent(trip));

    }

    /**
     * Both update events end a running refresh the same way; the reload also cancels the pending
     * timeout toast.
     */
    public void onEventMainThread(TripDataUpdatedEvent event) {
        L.d("onEvent TripDataUpdatedEvent");
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        refreshCursor();
    }
    public void onEventMainThread(TripDatasetUpdatedEvent event) {
        L.d("onEvent TripDatasetUpdatedEvent");
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        refreshCursor();
    }
    /**
     * getActivity returns null once the fragment is detached, and the toast is then skipped.
     */
    public void onEventMainThread(DailyRequestQuotaExpired e) {
        FragmentActivity act = getActivity();
        if (act != null) {
            Toast.makeText(act, R.string.daily_quota_expired, Toast.LENGTH_LONG).show();
        }
    }

    private void refreshCursor() {
        L.d("Refresh");

        // Any reload counts as the refresh finishing; removeCallbacks drops every pending post of
        // timeoutTask, including repeats from several pulls.
        handler.removeCallbacks(timeoutTask);

        try {
            Cursor newCursor = TripManager.get().cursor();
            // The adapter is moved to the new cursor before the old one is closed, so the list
            // never reads a closed cursor; closeCursor skips a cursor that is null or already
            // closed.
            adapter.changeCursor(newCursor);
            closeCursor(cursor);
            cursor = newCursor;
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            // On failure the previous cursor stays in place and the error is only logged.
            L.e(e);
        }
    }

    private static void closeCursor(Cursor c) {
        if (c != null && !c.isClosed()) {
            c.close();
        }
    }

    @Override
    public void onRefresh() {

        // Offline, no job is queued and no timeout is armed: the spinner stops, local data is
        // reloaded and a short toast explains.
        if (Network.isAvailable(getActivity())) {
            if (!swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(true);
            }

            // Without an application number no job can be queued, so AppIf gets message 1 instead;
            // the spinner still waits for an update event or the timeout.
            Long appNum = UIlib.get().getApplicationNumber();
            if (appNum != null) {
                UIlib.get().getJobManager().addJob(new LoadTripsJob(appNum, 0, PAGE_SIZE));
            } else {
                AppIf.get().sendEmptyMessage(1);
            }

            // 40000 ms is 40 s; the spinner is stopped then with an error toast, unless an update
            // event reloads first and cancels this.
            handler.postDelayed(timeoutTask, 40000);

        } else {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }

            refreshCursor();

            Toast.makeText(getActivity(), R.string.text_internet_not_available, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Runs only if no reload happened within 40 s of a refresh; it clears the spinner and shows
     * the toast only while the fragment is still attached.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }

            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.error_unable_to_connect_to_server, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private Handler handler;
}
