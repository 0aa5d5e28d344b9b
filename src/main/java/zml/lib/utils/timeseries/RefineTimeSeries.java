/*
 * Every constructor ends in refine. It checks the input, snaps each observation to the grid,
 * averages repeats and interpolates gaps. It can then smooth anomalies, and finally it fills time,
 * dummyTime and series. Anomaly smoothing asks FourierTransform for a period and runs farFromLine
 * twice, once over neighbours and once over points one period apart. farFromLine calls localLine
 * for every point. A value is replaced only when both passes flag it. The getters return the
 * stored arrays, not copies.
 */
package zml.lib.utils.timeseries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.descriptive.rank.Median;

import zml.lib.exception.InputDataException;
import zml.lib.exception.InputDataException.InputDataExceptions;
import zml.lib.timeseries.spectralanalysis.FourierTransform;
import zml.lib.utils.common.Utils;

/**
 * Puts a series on a regular time grid that runs from the earliest timestamp to the latest in
 * steps of the interval. Each observation goes to the nearest grid point, values landing on the
 * same point (repeated timestamps) are averaged, and grid points left without a value (gaps and
 * null values) are filled by linear interpolation, or with the nearest value at either end. With
 * 1000, 1060, 1180 and interval 60 the grid is 1000, 1060, 1120, 1180 and the value at 1120 is
 * the mean of its neighbours. The caller's lists are not changed.
 */
public class RefineTimeSeries {

	/**
	 * Used only when missingDataInfo is set.
	 */
	private static final Logger LOGGER = Logger.getLogger(RefineTimeSeries.class.getName());

	/**
	 * Points on each side of a point that form its neighbourhood for the local line.
	 */
	private static final int ANOMALY_HALF_WINDOW = 3;

	/**
	 * A point is an outlier when it is further than this many robust deviations from its local
	 * lines.
	 */
	private static final double ANOMALY_CUT_OFF = 3;

	/**
	 * Points around a point whose deviations give its local deviation scale.
	 */
	private static final int ANOMALY_SCALE_WINDOW = 21;

	/**
	 * Scales a median absolute deviation to a standard deviation for normal data.
	 */
	private static final double MAD_SCALE = 1.4826;

	/**
	 * The three arrays are written together at the end of refine and share one length, one entry
	 * per grid point.
	 */
	private long[] time = null;
	private double[] dummyTime = null;
	private double[] series = null;

	public RefineTimeSeries(ArrayList<Long> timestamps, ArrayList<Double> series, long interval, boolean smoothenAnomalies,
			boolean missingDataInfo) throws InputDataException {
		refine(timestamps, series, interval, smoothenAnomalies, missingDataInfo);
	}

	/**
	 * A null interval throws NullPointerException when it is unboxed for refine.
	 */
	public RefineTimeSeries(ArrayList<Long> timestamps, ArrayList<Double> series, Long interval, boolean smoothenAnomalies)
			throws InputDataException {
		refine(timestamps, series, interval, smoothenAnomalies, false);
	}

	/**
	 * Rows are "timestamp,value"; an empty value counts as missing. The interval is the most
	 * recurrent least gap and anomalies are smoothed.
	 */
	public RefineTimeSeries(ArrayList<String> rows) throws InputDataException {
		ArrayList<Long> timestamps = new ArrayList<>();
		ArrayList<Double> values = new ArrayList<>();
		for (String eachRow : rows) {
			// split drops trailing empty fields, so "1000," yields one field; the length check
			// then records a missing value.
			String[] eachFields = eachRow.split(",");
			timestamps.add(parseLongWithCheck(eachFields[0]));
			if (eachFields.length > 1 && Utils.hasValue(eachFields[1])) {
				try {
					values.add(Double.parseDouble(eachFields[1].trim()));
				} catch (NumberFormatException nfException) {
					throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, "Invalid value : " + eachFields[1]);
				}
			} else {
				values.add(null);
			}
		}
		// Gaps are taken in row order, so a single row or rows with no positive gap give interval
		// 0, which refine rejects.
		refine(timestamps, values, mostRecurrentLeastInterval(timestamps), true, false);
	}

	private void refine(ArrayList<Long> timestamps, ArrayList<Double> values, long interval, boolean smoothenAnomalies,
			boolean missingDataInfo) throws InputDataException {
		TimeSeriesUtils.preCheckTimeSeries(timestamps, values, 1);
		if (interval <= 0) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, "Interval must be positive : " + interval);
		}
		long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
		for (long eachTimestamp : timestamps) {
			first = Math.min(first, eachTimestamp);
			last = Math.max(last, eachTimestamp);
		}
		// First 1000, last 1180 and interval 60 give 3 + 1 = 4 grid points.
		int instants = gridIndex(last, first, interval) + 1;

		// Sum and count per grid point, so repeated timestamps are averaged.
		double[] sums = new double[instants];
		int[] counts = new int[instants];
		for (int eachIndex = 0; eachIndex < timestamps.size(); eachIndex++) {
			Double eachValue = values.get(eachIndex);
			if (eachValue != null) {
				// An off-grid timestamp snaps to the nearest point: 1090 with first 1000 and
				// interval 60 is 1.5 steps and rounds to slot 2.
				int eachSlot = gridIndex(timestamps.get(eachIndex), first, interval);
				sums[eachSlot] += eachValue;
				counts[eachSlot]++;
			}
		}

		double[] refined = new double[instants];
		boolean[] observed = new boolean[instants];
		int missing = 0;
		for (int eachSlot = 0; eachSlot < instants; eachSlot++) {
			observed[eachSlot] = counts[eachSlot] > 0;
			if (observed[eachSlot]) {
				refined[eachSlot] = sums[eachSlot] / counts[eachSlot];
			} else {
				missing++;
			}
		}
		// Checked before interpolate, which needs at least one known value.
		if (missing == instants) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Series has no values !");
		}
		// Filled before smoothing, because the anomaly tests read every point.
		interpolate(refined, observed);

		int smoothened = smoothenAnomalies ? smoothenAnomalies(refined, observed) : 0;
		if (missingDataInfo) {
			LOGGER.log(Level.INFO, "Refine Time Series : GridPoints: {0}; MissingPointsFilled: {1}; AnomaliesSmoothened: {2}",
					new Object[] { instants, missing, smoothened });
		}

		this.series = refined;
		this.time = new long[instants];
		this.dummyTime = new double[instants];
		for (int eachSlot = 0; eachSlot < instants; eachSlot++) {
			// Stored timestamps are the grid points, not the originals, so off-grid inputs do not
			// survive.
			this.time[eachSlot] = first + eachSlot * interval;
			// t = 1..n, the same indexing TrendHandler fits against.
			this.dummyTime[eachSlot] = eachSlot + 1;
		}
	}

	/**
	 * The nearest grid point to a timestamp.
	 */
	private static int gridIndex(long timestamp, long first, long interval) {
		// Timestamps are never before first, so the argument is non-negative, and halves round up.
		return (int) Math.round((timestamp - first) / (double) interval);
	}

	/**
	 * Fills, in place, every value not marked known: linearly between the known neighbours, and
	 * with the nearest known value before the first or after the last one.
	 */
	private static void interpolate(double[] values, boolean[] known) {
		int previous = -1;
		// Running one past the end treats the end as a known point, which flushes a trailing gap;
		// at least one value must be known, or the leading-gap branch reads past the array.
		for (int eachIndex = 0; eachIndex <= values.length; eachIndex++) {
			if (eachIndex < values.length && !known[eachIndex]) {
				continue;
			}
			int gapStart = previous + 1;
			for (int eachGap = gapStart; eachGap < eachIndex; eachGap++) {
				if (previous < 0) {
					values[eachGap] = values[eachIndex];
				} else if (eachIndex == values.length) {
					values[eachGap] = values[previous];
				} else {
					// Known 10 at index 1 and 40 at index 4 give index 2 the fraction 1/3 and the
					// value 20.
					double fraction = (eachGap - previous) / (double) (eachIndex - previous);
					values[eachGap] = values[previous] + fraction * (values[eachIndex] - values[previous]);
				}
			}
			previous = eachIndex;
		}
	}

	/**
	 * Replaces observed values that lie far both from the robust line through their neighbours
	 * and from the robust line through the points at the same phase of the season (the strongest
	 * period the periodogram confirms, when the series holds at least three cycles of it) by
	 * interpolated ones, so a value that recurs every season is kept. Returns the number of
	 * values replaced.
	 */
	private static int smoothenAnomalies(double[] values, boolean[] observed) throws InputDataException {
		int instants = values.length;
		// Fewer than three points leave too few neighbours for a local line.
		if (instants < 3) {
			return 0;
		}
		// Below six points no period is sought and only the neighbour test applies.
		int period = instants < 6 ? 0 : new FourierTransform(values, false).getFundamentalFrequency();
		Median median = new Median();
		boolean[] farFromNeighbours = farFromLine(values, 1, median);
		// Without a period, or with fewer than three cycles (n = 20, period 7), the neighbour
		// result is reused, so the season test passes whenever the neighbour test does.
		boolean[] farFromSeason = period == 0 || 3 * period > instants ? farFromNeighbours : farFromLine(values, period, median);
		// Starting from observed means points that were gaps stay unknown and are interpolated
		// again along with the removed ones; only observed values can be flagged.
		boolean[] kept = observed.clone();
		int smoothened = 0;
		for (int eachIndex = 0; eachIndex < instants; eachIndex++) {
			if (observed[eachIndex] && farFromNeighbours[eachIndex] && farFromSeason[eachIndex]) {
				kept[eachIndex] = false;
				smoothened++;
			}
		}
		if (smoothened > 0) {
			// Rebuilds both the removed points and the earlier gap points from the observed values
			// that remain.
			interpolate(values, kept);
		}
		return smoothened;
	}

	/**
	 * Whether each value lies far from the line through its neighbourhood: the
	 * 2 * ANOMALY_HALF_WINDOW + 1 points step apart around it, shifted inward at either end, less
	 * the point itself, so a trend or a curve near the ends is not taken for an outlier. The
	 * distance is measured in robust deviations of the points from their lines (the scaled median
	 * absolute deviation of the ANOMALY_SCALE_WINDOW points around it, or of all the points when
	 * that is larger, so noise that grows with the level is not taken for outliers; the standard
	 * deviation when both are 0).
	 */
	private static boolean[] farFromLine(double[] values, int step, Median median) {
		int instants = values.length;
		double[] residuals = new double[instants];
		double[] absoluteResiduals = new double[instants];
		for (int eachIndex = 0; eachIndex < instants; eachIndex++) {
			// Counts the indices with the same remainder: n = 10, step 3 and index 4 give indices
			// 1, 4 and 7, so (10 - 1 - 1) / 3 + 1 = 3.
			int phasePoints = (instants - 1 - eachIndex % step) / step + 1;
			int width = Math.min(phasePoints, 2 * ANOMALY_HALF_WINDOW + 1);
			// With step 1 and n = 20, index 1 uses window 0..6 and index 18 uses 13..19, so the
			// window is shifted inward at the ends.
			int from = eachIndex % step + step * Math.min(Math.max(0, eachIndex / step - ANOMALY_HALF_WINDOW), phasePoints - width);
			// Because at least three points share each phase, the window keeps two or more points
			// once the index is left out, so localLine always has a slope.
			residuals[eachIndex] = values[eachIndex] - localLine(values, from, from + width * step, step, eachIndex, median);
			absoluteResiduals[eachIndex] = Math.abs(residuals[eachIndex]);
		}
		double globalScale = MAD_SCALE * median.evaluate(absoluteResiduals);
		if (globalScale == 0) {
			// A zero MAD means more than half the residuals are exactly 0; the population
			// deviation then serves instead.
			globalScale = Math.sqrt(StatUtils.populationVariance(residuals));
		}
		int scaleWidth = Math.min(instants, ANOMALY_SCALE_WINDOW);
		boolean[] far = new boolean[instants];
		for (int eachIndex = 0; eachIndex < instants; eachIndex++) {
			// With n = 30, index 2 uses points 0..20 and index 29 uses 9..29.
			int from = Math.min(Math.max(0, eachIndex - scaleWidth / 2), instants - scaleWidth);
			double scale = Math.max(globalScale, MAD_SCALE * median.evaluate(absoluteResiduals, from, scaleWidth));
			// A zero scale, as in a constant series, flags nothing.
			far[eachIndex] = scale > 0 && absoluteResiduals[eachIndex] > ANOMALY_CUT_OFF * scale;
		}
		return far;
	}

	/**
	 * The value at index of the line through the points from, from + step, ... below to, less the
	 * point at index: its slope is the median of the pairwise slopes and its level the median of
	 * the values carried along that slope, so one outlier in the window moves neither.
	 */
	private static double localLine(double[] values, int from, int to, int step, int index, Median median) {
		// width - 1 points, since the window always contains index: 7 give 6 points and 15 slopes.
		int points = (to - from) / step - 1;
		double[] slopes = new double[points * (points - 1) / 2];
		int eachSlope = 0;
		for (int eachFirst = from; eachFirst < to; eachFirst += step) {
			for (int eachSecond = eachFirst + step; eachSecond < to; eachSecond += step) {
				if (eachFirst != index && eachSecond != index) {
					// Divides by the index distance, not the step count, so the slope is per index
					// even when step is larger than 1.
					slopes[eachSlope++] = (values[eachSecond] - values[eachFirst]) / (eachSecond - eachFirst);
				}
			}
		}
		double slope = median.evaluate(slopes);
		double[] levels = new double[points];
		int eachLevel = 0;
		for (int eachPoint = from; eachPoint < to; eachPoint += step) {
			if (eachPoint != index) {
				// Each point is carried along the slope to index, so the median is a level at
				// index itself.
				levels[eachLevel++] = values[eachPoint] + slope * (index - eachPoint);
			}
		}
		return median.evaluate(levels);
	}

	/**
	 * The most frequent positive gap between consecutive timestamps, the smallest on a tie; 0
	 * when there is none.
	 */
	public static long mostRecurrentLeastInterval(ArrayList<Long> timestamps) {
		HashMap<Long, Integer> gapCounts = new HashMap<>();
		for (int eachIndex = 1; eachIndex < timestamps.size(); eachIndex++) {
			// Zero and negative gaps from repeated or unsorted timestamps are counted here but
			// ignored in the selection.
			gapCounts.merge(timestamps.get(eachIndex) - timestamps.get(eachIndex - 1), 1, Integer::sum);
		}
		return selectMostRecurrentLeastInterval(gapCounts);
	}

	/**
	 * The most frequent positive gap in the counts, the smallest on a tie; 0 when there is none.
	 * With {60=5, 120=5, 30=2} it is 60.
	 */
	public static long selectMostRecurrentLeastInterval(HashMap<Long, Integer> gapCounts) {
		long interval = 0;
		int highestCount = 0;
		for (Map.Entry<Long, Integer> eachGap : gapCounts.entrySet()) {
			long gap = eachGap.getKey();
			int count = eachGap.getValue();
			// HashMap order is arbitrary, so the smaller-gap rule is what makes the result the
			// same on every run.
			if (gap > 0 && (count > highestCount || (count == highestCount && gap < interval))) {
				interval = gap;
				highestCount = count;
			}
		}
		return interval;
	}

	public static long parseLongWithCheck(String value) throws InputDataException {
		if (value != null) {
			try {
				return Long.parseLong(value.trim());
			} catch (NumberFormatException nfException) {
				// reported below
			}
		}
		// Reached for null and for text that does not parse, with that text in the message.
		throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID, "Invalid timestamp : " + value);
	}

	/**
	 * Throws unless the timestamps, the first field of each row, strictly increase.
	 */
	public static void preCheckChronologicalOrder(List<String> rows) throws InputDataException {
		long previous = Long.MIN_VALUE;
		for (int eachRow = 0; eachRow < rows.size(); eachRow++) {
			long current = parseLongWithCheck(rows.get(eachRow).split(",")[0]);
			// Equal timestamps fail here as well, even though refine would average them.
			if (eachRow > 0 && current <= previous) {
				throw new InputDataException(InputDataExceptions.INPUT_DATA_INVALID,
						"Timestamps are not in chronological order ! " + previous + " is followed by " + current);
			}
			previous = current;
		}
	}

	public long[] getTime() {
		return time;
	}

	/**
	 * 1..n, one per grid point.
	 */
	public double[] getDummyTime() {
		return dummyTime;
	}

	public double[] getSeries() {
		return series;
	}

	/**
	 * The last grid point.
	 */
	public long getLastTimestamp() {
		// This is first plus the rounded number of steps, so it can pass the latest input: first
		// 1000, last 1170 and interval 60 give 1180.
		return time[time.length - 1];
	}

}
