package com.elnonex.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * An adapter that will allow us to create one class for binding list items to views.
 * @param <T> the object type for the items to bind
 */
public abstract class BindableListAdapter<T> extends BaseAdapter {
	
	private final Context context;
	private final List<T> items;
	
	/**
	 * Keeps the caller's list itself, not a copy, so outside changes show up in the adapter.
	 */
	public BindableListAdapter(Context context, List<T> items) {
		this.items = items;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return getItems().size();
	}
	
	@Override
	public T getItem(int i) {
		return getItems().get(i);
	}
	
	@Override
	public long getItemId(int i) {
		// The id is just the position, so ids shift when items are inserted or removed.
		return i;
	}
	
	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		// Views are only inflated when there is none to recycle. bindView runs every time and must
		// set every field, or a reused row keeps old values.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = newView(context, inflater, viewGroup);
		}
		bindView(context, view, i, getItem(i));
		return view;
	}
	
	protected Context getContext() {
		return context;
	}
	
	/**
	 * Synchronized on the adapter instance, the same lock TripsAdapter takes around its list
	 * changes.
	 */
	protected synchronized List<T> getItems() {
		return items;
	}
	
	public abstract void bindView(Context context, View view, int position, T item);
	
	public abstract View newView(Context context, LayoutInflater inflater, ViewGroup viewGroup);
	
}
