/*
 * Converts kilometres and metres to miles using factor 0.621, and seconds to whole minutes
 * rounding up, so 61 s gives 2.
 */
package com.elnonex.view.utils;

public class UnitUtils {
	static public double km2mi(final double km) {
		return km * 0.621;
	}

	static public double m2mi(final double m) {
		return (m / 1000.0) * 0.621;
	}

	static public long sec2min(final long sec) {
		return (long) Math.ceil(sec / 60.0);
	}
}
