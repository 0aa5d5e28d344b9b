/*
 * Checks RefineTimeSeries, which puts raw timestamps and values onto an even grid. Repeated
 * timestamps are averaged, and gaps and nulls are filled linearly. With the flag true, lone
 * outliers are smoothed, while trends, recurring peaks and level-proportional noise are left
 * alone. The grid step is the most frequent gap, with the smallest gap winning a tie. The row
 * checks cover its timestamp parsing and time-order helpers.
 */
package zml.lib.utils.timeseries;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zml.lib.forecast.TestSeries.HOUR;
import static zml.lib.forecast.TestSeries.START;
import static zml.lib.forecast.TestSeries.rows;
import static zml.lib.forecast.TestSeries.timestamps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

import zml.lib.exception.InputDataException;
import zml.lib.forecast.ForecastParameters;
import zml.lib.forecast.univariate.UnivariateForecastHandler;

/**
 * The grid rules every forecast rests on.
 */
class RefineTimeSeriesTest {

	@Test
	void gapsNullsAndRepeatedTimestampsLandOnOneGrid() throws Exception {
		// Timestamp 60 appears twice, 120 is missing, and 240 has a null value.
		ArrayList<Long> timestamps = new ArrayList<>(List.of(0L, 60L, 60L, 180L, 240L, 300L));
		ArrayList<Double> series = new ArrayList<>(Arrays.asList(1.0, 2.0, 4.0, 7.0, null, 9.0));
		RefineTimeSeries refined = new RefineTimeSeries(timestamps, series, 60L, false);

		assertArrayEquals(new long[] { 0, 60, 120, 180, 240, 300 }, refined.getTime());
		// 60 is the mean of its two values, 120 lies between 3 and 7, 240 between 7 and 9.
		assertArrayEquals(new double[] { 1, 3, 5, 7, 8, 9 }, refined.getSeries(), 1e-9);
		// The dummy time counts the grid points from 1.
		assertArrayEquals(new double[] { 1, 2, 3, 4, 5, 6 }, refined.getDummyTime());
		assertEquals(300, refined.getLastTimestamp());
	}

	@Test
	void outliersAreSmoothedButATrendIsKept() throws Exception {
		ArrayList<Long> timestamps = new ArrayList<>();
		ArrayList<Double> series = new ArrayList<>();
		for (int eachPoint = 0; eachPoint < 30; eachPoint++) {
			timestamps.add(eachPoint * 60L);
			series.add(10.0 + eachPoint + (eachPoint % 2) * 0.2);
		}
		// Point 12 jumps to 100 on a line that rises by 1 per step. Smoothing brings it to about
		// 22.1, near the middle of its neighbours 21.2 and 23.2, while the first and last points
		// stay as given.
		series.set(12, 100.0);
		double[] refined = new RefineTimeSeries(timestamps, series, 60L, true).getSeries();

		assertEquals(22.1, refined[12], 0.2);
		assertEquals(series.get(0), refined[0]);
		assertEquals(series.get(29), refined[29]);
	}

	@Test
	void aRecurringPeakAndNoiseThatGrowsWithTheLevelAreKeptButALoneSpikeIsNot() throws Exception {
		Random random = new Random(1);
		ArrayList<Double> peaky = new ArrayList<>();
		for (int eachPoint = 0; eachPoint < 84; eachPoint++) {
			// Every seventh point is a peak of 40 over a base of 20. The seeded noise makes each
			// run repeat exactly.
			peaky.add((eachPoint % 7 == 0 ? 40.0 : 20.0) + 0.2 * random.nextGaussian());
		}
		ArrayList<Double> growing = new ArrayList<>();
		for (int eachPoint = 0; eachPoint < 140; eachPoint++) {
			// Grows by 2 percent per step, with noise proportional to the level, so the spread
			// widens as the series rises.
			growing.add(20 * Math.exp(0.02 * eachPoint) * (1 + 0.005 * random.nextGaussian()));
		}
		UnivariateForecastHandler handler = new UnivariateForecastHandler();
		Map<String, Object> forecast = handler.forecast(rows(peaky), new ForecastParameters()).getUnivariateForecast().get(0).toMap();
		// Refinement must leave the peaky series untouched and find frequency 7. The forecast must
		// then put a peak above 35 at point 84, a multiple of 7, and a value below 25 at point 85.
		assertArrayEquals(peaky.stream().mapToDouble(Double::doubleValue).toArray(), (double[]) forecast.get("refinedSeries"), 1e-4);
		assertEquals(7, forecast.get("frequency"));
		Map<?, ?> peaks = (Map<?, ?>) forecast.get("forecast");
		assertTrue((Double) peaks.get(String.valueOf(START + 84 * HOUR)) > 35 && (Double) peaks.get(String.valueOf(START + 85 * HOUR)) < 25);

		double[] refined = (double[]) handler.forecast(rows(growing), new ForecastParameters()).getUnivariateForecast().get(0).toMap().get("refinedSeries");
		int changed = 0;
		for (int eachPoint = 0; eachPoint < 140; eachPoint++) {
			changed = changed + (Math.abs(refined[eachPoint] - growing.get(eachPoint)) > 1e-4 ? 1 : 0);
		}
		// Refinement may change at most two points of the growing series.
		assertTrue(changed <= 2, changed + " points changed");

		// A peak at 45 falls off the every-seventh pattern, so it is a lone spike and is smoothed
		// back to near 20.
		peaky.set(45, 40.0);
		assertEquals(20, new RefineTimeSeries(timestamps(84), peaky, HOUR, true).getSeries()[45], 0.5);
	}

	@Test
	void intervalIsTheMostFrequentGapAndTheSmallestOnATie() {
		// The gaps are 60, 60, 120, 120 and 60, so 60 occurs three times and wins.
		assertEquals(60, RefineTimeSeries.mostRecurrentLeastInterval(new ArrayList<>(List.of(0L, 60L, 120L, 240L, 360L, 420L))));
		HashMap<Long, Integer> gaps = new HashMap<>();
		// 60 and 120 tie at five occurrences each, and the smaller one wins.
		gaps.put(120L, 5);
		gaps.put(60L, 5);
		gaps.put(30L, 2);
		assertEquals(60, RefineTimeSeries.selectMostRecurrentLeastInterval(gaps));
	}

	@Test
	void rowsMustHoldNumbersInTimeOrder() {
		// A clock string such as "12:00" does not parse as a long timestamp.
		assertThrows(InputDataException.class, () -> RefineTimeSeries.parseLongWithCheck("12:00"));
		// Two rows with the same timestamp count as out of order, and the error carries
		// INPUT_DATA_INVALID.
		InputDataException exception = assertThrows(InputDataException.class,
				() -> RefineTimeSeries.preCheckChronologicalOrder(List.of("60,1", "60,2")));
		assertEquals(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, exception.getErrorCode());
	}

}
