/*
 * levelShiftSmoothenedSeries compacts the non-null values, estimates their noise, turns it into a
 * split penalty and lets segment collect change points recursively into a sorted set. The segments
 * before the last change point are then moved onto the last segment's mean and written back at
 * their original positions. The only shared state is the change point set passed down the
 * recursion.
 */
package zml.lib.forecast.changepointsdetection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.descriptive.rank.Median;

import zml.lib.exception.ZMLException;

/**
 * Finds level shifts (change points in the mean) by binary segmentation and removes them from
 * the history. A segment is split where the split most reduces the sum of squared deviations
 * from the segment means, while that reduction exceeds 3 * sigma^2 * ln(n) (a Schwarz-type
 * penalty) and both parts keep at least five points. sigma, the noise level, is estimated from
 * the median absolute deviation of the first differences, which a few shifts barely move.
 */
public class ChangePointsDetection {

	/**
	 * Both sides of a split need at least this many points, so a segment shorter than ten is never
	 * split and the whole series needs ten observed values.
	 */
	private static final int MIN_SEGMENT_LENGTH = 5;
	private static final double PENALTY_FACTOR = 3;
	private static final double MAD_TO_STANDARD_DEVIATION = 1.4826;

	/**
	 * Moves every segment before the last level shift to the level of the last segment (adds the
	 * difference of the segment means), so the history looks as if it had always been at the
	 * current level. The series is changed in place; null values stay null and are skipped, the
	 * timestamps are not changed, and both lists keep their lengths. Without a shift, or with
	 * fewer than ten values, nothing changes.
	 */
	public void levelShiftSmoothenedSeries(ArrayList<Long> timestamps, ArrayList<Double> series) throws ZMLException {
		// Sized to the full series because the count of non-null values is not known yet;
		// positions maps each compacted value back to its index in series.
		int[] positions = new int[series.size()];
		double[] values = new double[series.size()];
		int observations = 0;
		for (int eachIndex = 0; eachIndex < series.size(); eachIndex++) {
			Double eachValue = series.get(eachIndex);
			if (eachValue != null) {
				positions[observations] = eachIndex;
				values[observations] = eachValue;
				observations++;
			}
		}
		values = Arrays.copyOf(values, observations);
		if (observations < 2 * MIN_SEGMENT_LENGTH) {
			return;
		}

		double noiseLevel = noiseLevel(values);
		// Zero noise means all first differences are equal, as for an exact line; a zero penalty
		// would then split any sloped segment, so the series is left as it is.
		if (noiseLevel == 0) {
			return;
		}
		// Example: sigma 2 and 100 values give 3 * 4 * ln 100, about 55.3.
		double penalty = PENALTY_FACTOR * noiseLevel * noiseLevel * Math.log(observations);
		TreeSet<Integer> changePoints = new TreeSet<>();
		segment(values, 0, observations, penalty, changePoints);
		if (changePoints.isEmpty()) {
			return;
		}

		// Segment boundaries: 0, each change point (first index of a new level), n.
		ArrayList<Integer> boundaries = new ArrayList<>();
		boundaries.add(0);
		boundaries.addAll(changePoints);
		boundaries.add(observations);
		// k change points give k + 2 boundaries and k + 1 segments, the last with index k; that
		// segment is never shifted.
		int lastSegment = boundaries.size() - 2;
		double currentLevel = mean(values, boundaries.get(lastSegment), observations);
		for (int eachSegment = 0; eachSegment < lastSegment; eachSegment++) {
			int from = boundaries.get(eachSegment);
			int to = boundaries.get(eachSegment + 1);
			// Example: a first segment with mean 10 and a last segment with mean 15 gets 5 added
			// to each of its values.
			double shift = currentLevel - mean(values, from, to);
			for (int eachIndex = from; eachIndex < to; eachIndex++) {
				series.set(positions[eachIndex], values[eachIndex] + shift);
			}
		}
	}

	/**
	 * Binary segmentation of values[from, to): finds the best split, keeps it when it pays the
	 * penalty, and recurses into both parts.
	 */
	private void segment(double[] values, int from, int to, double penalty, TreeSet<Integer> changePoints) {
		if (to - from < 2 * MIN_SEGMENT_LENGTH) {
			return;
		}
		double total = 0;
		for (int eachIndex = from; eachIndex < to; eachIndex++) {
			total = total + values[eachIndex];
		}
		int length = to - from;
		double leftSum = 0;
		double bestReduction = 0;
		int bestSplit = -1;
		// leftSum grows by one value per candidate, so each split costs constant time after the
		// single pass for total.
		for (int eachSplit = from + 1; eachSplit < to; eachSplit++) {
			leftSum = leftSum + values[eachSplit - 1];
			int leftLength = eachSplit - from;
			int rightLength = length - leftLength;
			if (leftLength < MIN_SEGMENT_LENGTH || rightLength < MIN_SEGMENT_LENGTH) {
				continue;
			}
			// Drop in the sum of squares from splitting: n1 * n2 / n * (mean1 - mean2)^2.
			double meanDifference = leftSum / leftLength - (total - leftSum) / rightLength;
			// Example: five points at mean 0 and five at mean 2 give 5 * 5 / 10 * 4 = 10.
			double reduction = (double) leftLength * rightLength / length * meanDifference * meanDifference;
			if (reduction > bestReduction) {
				bestReduction = reduction;
				bestSplit = eachSplit;
			}
		}
		// The reduction must strictly exceed the penalty; bestSplit stays -1 when no allowed split
		// reduces the sum at all.
		if (bestSplit == -1 || bestReduction <= penalty) {
			return;
		}
		changePoints.add(bestSplit);
		segment(values, from, bestSplit, penalty, changePoints);
		segment(values, bestSplit, to, penalty, changePoints);
	}

	/**
	 * Noise standard deviation from the first differences: their scaled median absolute
	 * deviation over sqrt(2), or their standard deviation over sqrt(2) when more than half the
	 * differences are equal.
	 */
	private static double noiseLevel(double[] values) {
		// Differencing removes the level, so each shift disturbs only one difference; a difference
		// of two independent noise terms has variance 2 sigma^2, hence the division by sqrt(2).
		double[] differences = new double[values.length - 1];
		for (int eachIndex = 1; eachIndex < values.length; eachIndex++) {
			differences[eachIndex - 1] = values[eachIndex] - values[eachIndex - 1];
		}
		double median = median(differences);
		double[] deviations = new double[differences.length];
		for (int eachIndex = 0; eachIndex < differences.length; eachIndex++) {
			deviations[eachIndex] = Math.abs(differences[eachIndex] - median);
		}
		double spread = MAD_TO_STANDARD_DEVIATION * median(deviations);
		if (spread == 0) {
			spread = Math.sqrt(StatUtils.populationVariance(differences));
		}
		return spread / Math.sqrt(2);
	}

	private static double median(double[] values) {
		return new Median().evaluate(values);
	}

	private static double mean(double[] values, int from, int to) {
		return StatUtils.mean(values, from, to - from);
	}

}
