/*
 * Assembles a Static Maps image URL that draws a path through a list of events' coordinates. The
 * setters return the builder for chaining, and the defaults are a 100x100 image, scale 1, weight 3
 * and an opaque blue colour. buildUrl reads all of them at call time, skips events lying exactly
 * at 0,0 and appends the key only when one was set.
 */
package com.elnonex.view.utils;

import com.elnonex.view.models.Event;

import java.util.List;
import java.util.Locale;

public class StaticMapBuilder {
	private int width = 100;
	private int height = 100;
	/**
	 * Only the RGB part reaches the URL; buildUrl drops the alpha byte.
	 */
	private int color = 0xff0000ff; // 0xAARRGGBB
	private int scale = 1;
	private float weight = 3f;
	private String key;
	/**
	 * Must be set before buildUrl, which calls size() on it.
	 */
	private List<Event> events;

	public String buildUrl() {
		final String size = String.format("%dx%d", getWidth(), getHeight());
		// Masks off alpha, so 0xff0000ff becomes "0x0000FF".
		final String color = String.format("0x%06X", (0xFFFFFF & getColor()));
		final String weight = String.format(Locale.US, "%.1f", getWeight());

		final StringBuilder points = new StringBuilder();
		final int totalEvents = getEvents().size();
		for (int i = 0; i < totalEvents; i++) {
			final Event event = getEvents().get(i);
			// An event is left out only when both latitude and longitude are zero; a point lying
			// only on the equator or only on the prime meridian is kept.
			if ((event.getLatitude() != 0.0) || (event.getLongitude() != 0.0)) {
				if (points.length() != 0) {
					points.append('|');
				}
				points.append(String.format(Locale.US, "%.6f,%.6f", event.getLatitude(), event.getLongitude()));
			}
		}

		String url = String.format("%s?size=%s&scale=%d&path=color:%s|weight:%s|%s",
				"http://maps.googleapis.com/maps/api/staticmap",
				size,
				scale,
				color,
				weight,
				points.toString()
		);

		// Without a key the URL ends with the path points.
		if (getKey() != null) {
			url += String.format("&key=%s", key);
		}

		return url;
	}

	public int getColor() {
		return color;
	}

	public List<Event> getEvents() {
		return events;
	}

	public int getHeight() {
		return height;
	}

	public String getKey() {
		return key;
	}

	public int getScale() {
		return scale;
	}

	public float getWeight() {
		return weight;
	}

	public int getWidth() {
		return width;
	}

	public StaticMapBuilder setColor(final int color) {
		this.color = color;
		return this;
	}

	public StaticMapBuilder setEvents(final List<Event> events) {
		this.events = events;
		return this;
	}

	public StaticMapBuilder setHeight(final int height) {
		this.height = height;
		return this;
	}

	public StaticMapBuilder setKey(final String key) {
		this.key = key;
		return this;
	}

	public StaticMapBuilder setScale(final int scale) {
		this.scale = scale;
		return this;
	}

	public StaticMapBuilder setWeight(final float weight) {
		this.weight = weight;
		return this;
	}

	public StaticMapBuilder setWidth(final int width) {
		this.width = width;
		return this;
	}
}
