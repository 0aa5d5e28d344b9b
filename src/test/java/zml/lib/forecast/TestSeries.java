/*
 * Builds deterministic inputs for the forecast tests: hourly timestamps from a fixed start, and
 * series whose noise comes from a fixed seed in each method, so repeated calls return identical
 * values. rows joins columns into comma-separated strings that carry the same hourly timestamps as
 * the timestamps method.
 */
package zml.lib.forecast;

import java.util.ArrayList;
import java.util.Random;

/**
 * Small series the tests make: hourly timestamps and a few deterministic shapes.
 */
public class TestSeries {

	public static final long START = 1767225600000L;
	public static final long HOUR = 3600000L;
	private static final int[] WEEKLY_PATTERN = { 0, 4, 7, 5, 1, -3, -6 };

	public static ArrayList<Long> timestamps(int points) {
		ArrayList<Long> timestamps = new ArrayList<>();
		for (int eachPoint = 0; eachPoint < points; eachPoint++) {
			// Point i sits i hours after START.
			timestamps.add(START + eachPoint * HOUR);
		}
		return timestamps;
	}

	/**
	 * A period-7 pattern on a rising line, with a little noise.
	 */
	public static ArrayList<Double> seasonal(int points) {
		// Reseeded on every call, so seasonal(84) equals the first 84 values of seasonal(120).
		Random random = new Random(1);
		ArrayList<Double> series = new ArrayList<>();
		for (int eachPoint = 0; eachPoint < points; eachPoint++) {
			// Point 9 is 100 + 4.5 + 3 * 7 = 125.5, plus noise.
			series.add(100 + 0.5 * eachPoint + 3 * WEEKLY_PATTERN[eachPoint % 7] + random.nextGaussian());
		}
		return series;
	}

	/**
	 * Noise around a level that steps up from 50 to 80 at the given point.
	 */
	public static ArrayList<Double> stepped(int points, int step) {
		Random random = new Random(2);
		ArrayList<Double> series = new ArrayList<>();
		for (int eachPoint = 0; eachPoint < points; eachPoint++) {
			series.add((eachPoint < step ? 50.0 : 80.0) + random.nextGaussian());
		}
		return series;
	}

	/**
	 * Rows "timestamp,v1[,v2...]" from the given columns.
	 */
	@SafeVarargs
	public static ArrayList<String> rows(ArrayList<Double>... columns) {
		ArrayList<String> rows = new ArrayList<>();
		// The row count comes from the first column, so the other columns must be at least as
		// long.
		for (int eachPoint = 0; eachPoint < columns[0].size(); eachPoint++) {
			StringBuilder row = new StringBuilder(String.valueOf(START + eachPoint * HOUR));
			for (ArrayList<Double> eachColumn : columns) {
				// A null becomes an empty field, so every row keeps one comma per column.
				row.append(',').append(eachColumn.get(eachPoint) == null ? "" : eachColumn.get(eachPoint));
			}
			rows.add(row.toString());
		}
		return rows;
	}

	/**
	 * A series that follows the given one with noise: 0.8 * x + 20.
	 */
	public static ArrayList<Double> related(ArrayList<Double> series) {
		Random random = new Random(3);
		ArrayList<Double> related = new ArrayList<>();
		for (double eachValue : series) {
			// At x = 100 the line gives 0.8 * 100 + 20 = 100; at x = 160 it gives 148.
			related.add(0.8 * eachValue + 20 + 2 * random.nextGaussian());
		}
		return related;
	}

}
