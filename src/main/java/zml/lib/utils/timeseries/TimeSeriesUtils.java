/*
 * Checks inputs for the forecast models and supplies small numeric helpers: input checks that
 * throw InputDataException, a log transform, a least squares line over the point index, and the
 * placement of forecast values onto future timestamps. All members are static and share no state.
 * businessHourHolidayOperations parses its holiday and hours strings once. It then walks candidate
 * timestamps one interval at a time and asks isWithinHours about each one that is not on a
 * holiday.
 */
package zml.lib.utils.timeseries;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.math3.stat.regression.SimpleRegression;

import zml.lib.exception.InputDataException;
import zml.lib.exception.InputDataException.InputDataExceptions;
import zml.lib.utils.common.Utils;

/**
 * Checks and small transforms shared by the forecast models.
 */
public class TimeSeriesUtils {

	/**
	 * Candidate timestamps walked at most by businessHourHolidayOperations, so that a grid that
	 * never meets the business hours (e.g. daily points at midnight against 09:00-17:00) ends.
	 */
	private static final int MAX_CANDIDATE_TIMESTAMPS = 1_000_000;

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private TimeSeriesUtils() {
	}

	/**
	 * Throws for null lists, lists of unequal size or fewer than minimumPoints entries. Null
	 * values are allowed: refinement fills them.
	 */
	public static void preCheckTimeSeries(ArrayList<Long> timestamps, ArrayList<Double> series, int minimumPoints)
			throws InputDataException {
		// Nulls are tested first, so the size checks below never dereference a null list; with
		// minimumPoints 0, two empty lists pass every check.
		if (timestamps == null || series == null) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, "Timestamps and series are required !");
		}
		if (timestamps.size() != series.size()) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INCOMPATIBLE,
					"Timestamps (" + timestamps.size() + ") and series (" + series.size() + ") differ in size !");
		}
		if (series.size() < minimumPoints) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT,
					"Atleast " + minimumPoints + " data points are required !");
		}
	}

	/**
	 * Rejects only a null or empty array; the values themselves, NaN included, are left to
	 * preCheckFiniteness.
	 */
	public static void preCheckTimeSeries(double[] series) throws InputDataException {
		if (series == null) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, "Series is required !");
		}
		if (series.length == 0) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Series is empty !");
		}
	}

	/**
	 * Throws when a value from startIndex on is NaN or infinite.
	 */
	public static void preCheckFiniteness(double[] series, int startIndex) throws InputDataException {
		// A startIndex at or past the end checks nothing and returns normally; the first bad index
		// found is the one reported.
		for (int eachIndex = startIndex; eachIndex < series.length; eachIndex++) {
			if (!Double.isFinite(series[eachIndex])) {
				throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID,
						"Non-finite value " + series[eachIndex] + " at index " + eachIndex + " !");
			}
		}
	}

	/**
	 * Natural log of each value, in a new array; throws for a value <= 0.
	 */
	public static double[] findLog(double[] series) throws InputDataException {
		double[] logSeries = new double[series.length];
		for (int eachIndex = 0; eachIndex < series.length; eachIndex++) {
			// Zero throws as well as negatives, while a NaN compares false here and comes out of
			// Math.log as NaN; {1, e} gives {0, 1} and an empty input an empty array.
			if (series[eachIndex] <= 0) {
				throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID,
						"Log transform needs positive values, found " + series[eachIndex] + " !");
			}
			logSeries[eachIndex] = Math.log(series[eachIndex]);
		}
		return logSeries;
	}

	/**
	 * Least squares line of the series against 1..n, as {intercept, slope}.
	 */
	public static double[] simpleRegression(double[] series) {
		SimpleRegression regression = new SimpleRegression();
		for (int eachIndex = 0; eachIndex < series.length; eachIndex++) {
			// x runs 1..n rather than 0..n-1, so the intercept is the line's value one step before
			// the first point: for {2, 4, 6} the slope is 2 and the intercept 0.
			regression.addData(eachIndex + 1, series[eachIndex]);
		}
		return new double[] { regression.getIntercept(), regression.getSlope() };
	}

	/**
	 * Places the forecast values, in order, on the timestamps lastTimestamp + k * interval (k = 1,
	 * 2, ...; epoch milliseconds) that, in the zone, fall inside the business hours and not on a
	 * holiday. holidays is a comma separated list of ISO dates ("2026-12-25,2027-01-01") and
	 * businessHours a "HH:mm-HH:mm" range, start included and end excluded (a start after the end
	 * spans midnight, equal times mean all day); null or blank means no restriction. With hourly
	 * steps from Friday 15:00, hours 09:00-17:00 and Saturday a holiday, three values land on
	 * Friday 16:00, Sunday 09:00 and Sunday 10:00. Keys are the timestamps as strings; values
	 * still unplaced after MAX_CANDIDATE_TIMESTAMPS steps are left out.
	 */
	public static HashMap<String, Double> businessHourHolidayOperations(String holidays, ZoneId zoneId, String businessHours,
			int forecastPoints, long lastTimestamp, long interval, double[] forecast) {
		Set<LocalDate> holidayDates = new HashSet<>();
		if (Utils.hasValue(holidays)) {
			// Entries are trimmed, so spaces after commas parse; a malformed date makes
			// LocalDate.parse throw before any value is placed.
			for (String eachHoliday : holidays.split(",")) {
				holidayDates.add(LocalDate.parse(eachHoliday.trim()));
			}
		}
		// Both stay null when no hours are given, which turns off the hours check below; only the
		// first two pieces of the split are read.
		LocalTime opening = null, closing = null;
		if (Utils.hasValue(businessHours)) {
			String[] hours = businessHours.split("-");
			opening = LocalTime.parse(hours[0].trim());
			closing = LocalTime.parse(hours[1].trim());
		}

		HashMap<String, Double> forecasts = new HashMap<>();
		int placed = 0;
		// Stops once every value is placed or the step cap is reached; forecastPoints 0 returns an
		// empty map.
		for (int eachStep = 1; placed < forecastPoints && eachStep <= MAX_CANDIDATE_TIMESTAMPS; eachStep++) {
			long eachTimestamp = lastTimestamp + eachStep * interval;
			// Converted in the given zone, so holiday dates and business hours are compared as
			// local wall-clock values.
			ZonedDateTime eachDateTime = Instant.ofEpochMilli(eachTimestamp).atZone(zoneId);
			if (holidayDates.contains(eachDateTime.toLocalDate())) {
				continue;
			}
			if (opening != null && !isWithinHours(eachDateTime.toLocalTime(), opening, closing)) {
				continue;
			}
			// placed indexes forecast, so skipped timestamps use up no values and the n-th
			// accepted timestamp gets forecast[n-1]; a zero interval gives every step the same
			// key, so each put overwrites the last.
			forecasts.put(String.valueOf(eachTimestamp), forecast[placed]);
			placed++;
		}
		return forecasts;
	}

	private static boolean isWithinHours(LocalTime time, LocalTime opening, LocalTime closing) {
		// For 09:00-17:00, 16:00 is in and 17:00 is out. Otherwise the window wraps: for
		// 22:00-06:00, 23:00 and 05:00 are in and 12:00 is out, and with equal times every time
		// passes one of the two tests.
		if (opening.isBefore(closing)) {
			return !time.isBefore(opening) && time.isBefore(closing);
		}
		return !time.isBefore(opening) || time.isBefore(closing);
	}

}
