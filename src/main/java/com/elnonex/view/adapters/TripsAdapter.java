/*
 * Binds Trip objects from an in-memory list to history rows, reusing each row's TripViewHolder so
 * the TextViews are looked up only once. A pending trip shows only its start date and time, marks
 * its distance as not available and is disabled. A finished trip shows its distance and a
 * start-to-end time range. Items can be appended, which refreshes the list, or cleared.
 */
package com.elnonex.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnonex.view.R;
import com.elnonex.view.models.Trip;
import com.elnonex.view.utils.UnitUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * An adapter to bind trips to views.
 *
 * @see Trip
 */
public class TripsAdapter extends BindableListAdapter<Trip> {
    
    /**
     * Locale-specific formats taken from the context. They are mutable and one pair is shared by
     * every row.
     */
    private DateFormat dateFormat;
    private DateFormat timeFormat;
    
    public TripsAdapter(Context context, List<Trip> trips) {
        super(context, trips);
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }
    
    public void addItems(List<Trip> additional) {
        // Locks the adapter itself, the same monitor that the synchronized getItems uses, so list
        // reads through getItems wait while items are added.
        synchronized (this) {
            getItems().addAll(additional);
        }
        // Called outside the lock; it tells the list view to query the count and rows again.
        notifyDataSetChanged();
    }
    
    public void clearItems() {
        synchronized (this) {
            getItems().clear();
        }
    }
    
    @Override
    public void bindView(Context context, View view, int position, Trip trip) {
        // newView always sets this tag, so every view passed here carries a holder.
        TripViewHolder holder = (TripViewHolder) view.getTag();
        
        if (trip.isPending()) {
            holder.title.setText(trip.formatTitle());
            holder.distance.setText(R.string.text_not_available);
            
            // The date and time are shown in the trip's own zone, falling back to the device zone.
            // The formats are shared and reset on every bind, so each row sets them again.
            if (trip.getTimezone() != null) {
                dateFormat.setTimeZone(TimeZone.getTimeZone(trip.getTimezone()));
            } else {
                dateFormat.setTimeZone(TimeZone.getDefault());
            }
            // The time format copies the date format's zone, so the date and time show the same
            // local moment.
            timeFormat.setTimeZone(dateFormat.getTimeZone());
            
            Date start = new Date(trip.getStartTime());
            holder.date1.setText(dateFormat.format(start));
            
            String start_time = timeFormat.format(start);
            // A pending trip has no end shown, only its start time.
            holder.date2.setText(String.format("%s", start_time));
            // A missing score record shows the not-available text instead of a number.
            if (trip.getScoreRec() != null)
                holder.score.setText(String.format("%d", trip.getScoreRec().totalScore));
            else
                holder.score.setText(R.string.text_not_available);
            return;
        }
        holder.title.setText(trip.formatTitle());
        
        // The value from UnitUtils.m2mi is shown with two decimals, so 3.14159 displays as 3.14.
        holder.distance.setText(String.format("%.2f", UnitUtils.m2mi(trip.getDistanceTravelled())));
        
        if (trip.getTimezone() != null) {
            dateFormat.setTimeZone(TimeZone.getTimeZone(trip.getTimezone()));
        } else {
            dateFormat.setTimeZone(TimeZone.getDefault());
        }
        // As in the pending branch, the time format takes the zone just chosen for the date
        // format.
        timeFormat.setTimeZone(dateFormat.getTimeZone());
        
        Date start = new Date(trip.getStartTime());
        Date end = new Date(trip.getEndTime());
        
        holder.date1.setText(dateFormat.format(start));
        
        String start_time = timeFormat.format(start);
        String end_time = timeFormat.format(end);
        // Start and end times are joined by a hyphen, for example 9:05 AM-9:40 AM. The date line
        // shows only the start date, even when the trip ends on another day.
        holder.date2.setText(String.format("%s-%s", start_time, end_time));

        if (trip.getScoreRec() != null)
            holder.score.setText(String.format("%d", trip.getScoreRec().totalScore));
        else
            holder.score.setText(R.string.text_not_available);

    }
    
    @Override
    public View newView(Context context, LayoutInflater inflater, ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.history_item, viewGroup, false);
        // Storing the holder as the tag lets bindView reuse the looked-up TextViews when the row
        // is recycled.
        view.setTag(new TripViewHolder(view));
        return view;
    }
    
    @Override
    public boolean isEnabled(int position) {
        Trip t = getItem(position);
        // Rows of pending trips are disabled, so the list ignores clicks on them.
        if (t.isPending() == false) {
            return true;
        }
        return false;
    }
    
    /**
     * Holds the five TextViews of one history row.
     */
    static final class TripViewHolder {
        final TextView title;
        final TextView date1;
        final TextView date2;
        final TextView score;
        final TextView distance;
        
        TripViewHolder(View view) {
            this.title = (TextView) view.findViewById(R.id.text_title);
            this.date1 = (TextView) view.findViewById(R.id.text_date1);
            this.date2 = (TextView) view.findViewById(R.id.text_date2);
            this.score = (TextView) view.findViewById(R.id.text_score);
            this.distance = (TextView) view.findViewById(R.id.text_distance);
        }
    }
    
}
