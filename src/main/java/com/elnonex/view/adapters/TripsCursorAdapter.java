/*
 * Binds trips from a database cursor into history rows, with TripManager turning the cursor's
 * current row into a Trip. Display rules match the list-based trip adapter. Pending trips show
 * only the start date and time and are disabled. Finished trips show distance and a start-to-end
 * range, with times in the trip's own zone or, failing that, the device zone.
 */
package com.elnonex.view.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.elnonex.view.R;
import com.elnonex.view.db.TripManager;
import com.elnonex.view.models.Trip;
import com.elnonex.view.utils.UnitUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * An adapter to bind trips to views from a database cursor.
 * 
 * @see Trip
 */
public class TripsCursorAdapter extends CursorAdapter {

    private DateFormat dateFormat;
    private DateFormat timeFormat;

    public TripsCursorAdapter(Context context, Cursor cursor) {
	// Passing true turns on auto-requery, so the cursor is reloaded when its content changes.
	super(context, cursor, true);
	dateFormat = android.text.format.DateFormat.getDateFormat(context);
	timeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
	CursorTripViewHolder holder = (CursorTripViewHolder) view.getTag();
	// CursorAdapter moves the cursor to this row's position before calling bindView, so readRow
	// reads the row being shown.
	Trip trip = TripManager.get().readRow(cursor);
	
	if (trip.isPending()) {
	    holder.title.setText(trip.formatTitle());
	    holder.distance.setText(R.string.text_not_available);

	    if (trip.getTimezone() != null) {
		// The date and time formats are shared by every row, so each bind sets the zone again
		// before formatting.
		dateFormat.setTimeZone(TimeZone.getTimeZone(trip.getTimezone()));
	    } else {
		dateFormat.setTimeZone(TimeZone.getDefault());
	    }
	    // The time format copies the zone just chosen for the date format.
	    timeFormat.setTimeZone(dateFormat.getTimeZone());

	    Date start = new Date(trip.getStartTime());
	    Date end = new Date(trip.getEndTime());

	    holder.date1.setText(dateFormat.format(start));

	    String start_time = timeFormat.format(start);
	    // A pending trip shows only its start time.
	    holder.date2.setText(String.format("%s", start_time));
	    if (trip.getScoreRec() != null)
		holder.score.setText(String.format("%d", trip.getScoreRec().totalScore));
	    else
		holder.score.setText(R.string.text_not_available);
	    return;
	}
	holder.title.setText(trip.formatTitle());
	// The value from UnitUtils.m2mi is shown with two decimals, so 12.345 displays as 12.35.
	holder.distance.setText(String.format("%.2f", UnitUtils.m2mi(trip.getDistanceTravelled())));

	if (trip.getTimezone() != null) {
	    dateFormat.setTimeZone(TimeZone.getTimeZone(trip.getTimezone()));
	    // Here both formats are given the same zone directly rather than by copying it.
	    timeFormat.setTimeZone(TimeZone.getTimeZone(trip.getTimezone()));
	} else {
	    dateFormat.setTimeZone(TimeZone.getDefault());
	    timeFormat.setTimeZone(TimeZone.getDefault());
	}

	Date start = new Date(trip.getStartTime());
	Date end = new Date(trip.getEndTime());

	holder.date1.setText(dateFormat.format(start));

	String start_time = timeFormat.format(start);
	String end_time = timeFormat.format(end);
	// Start and end times are joined by a hyphen; the date line shows only the start date.
	holder.date2.setText(String.format("%s-%s", start_time, end_time));
	if (trip.getScoreRec() != null)
	    holder.score.setText(String.format("%d", trip.getScoreRec().totalScore));
	else
	    holder.score.setText(R.string.text_not_available);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
	LayoutInflater inflater = LayoutInflater.from(context);
	View view = inflater.inflate(R.layout.history_item, viewGroup, false);
	// Storing the holder as the tag lets bindView reuse the TextViews of recycled rows.
	view.setTag(new CursorTripViewHolder(view));
	return view;
    }

    @Override
    public Trip getItem(int i) {
	Cursor cursor = getCursor();
	// Read the row at the requested position, not wherever the cursor was left
	if (cursor != null) {
	    // isEnabled calls getItem, so every enabled check moves the cursor. bindView does not
	    // depend on that, because the cursor is moved to the right position before each bind.
	    cursor.moveToPosition(i);
	}
	return TripManager.get().readRow(cursor);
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
    static final class CursorTripViewHolder {
	final TextView title;
	final TextView date1;
	final TextView date2;
	final TextView score;
	final TextView distance;

	CursorTripViewHolder(View view) {
	    this.title = (TextView) view.findViewById(R.id.text_title);
	    this.date1 = (TextView) view.findViewById(R.id.text_date1);
	    this.date2 = (TextView) view.findViewById(R.id.text_date2);
	    this.score = (TextView) view.findViewById(R.id.text_score);
	    this.distance = (TextView) view.findViewById(R.id.text_distance);
	}

    }

}
