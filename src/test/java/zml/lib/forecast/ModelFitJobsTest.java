/*
 * Fits ARIMA, exponential smoothing and STL models and runs the autocorrelation helpers on
 * deterministic series, checking output lengths, accuracy and exact properties of each fit. Most
 * cases use the seeded 84-point weekly series from TestSeries, so every call sees identical values
 * and two fits of it can be compared exactly. Hand-built series (an AR(1), a random walk, a
 * quadratic with a weekly sawtooth, a flat week) each probe one behaviour: order caps, drift
 * forecasts, seasonal differencing or seasonal phase.
 */
package zml.lib.forecast;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zml.lib.forecast.TestSeries.rows;
import static zml.lib.forecast.TestSeries.seasonal;

import java.util.HashMap;
import java.util.Random;
import java.util.stream.DoubleStream;

import org.junit.jupiter.api.Test;

import zml.lib.forecast.arima.ARIMA;
import zml.lib.forecast.arima.ARIMAControls;
import zml.lib.forecast.arima.ARIMAFitDetails;
import zml.lib.forecast.arima.ARIMAParameters;
import zml.lib.forecast.arima.AutoCorrelationAnalysis;
import zml.lib.forecast.arima.OptimizationStrategy;
import zml.lib.forecast.ets.ETSFitDetails;
import zml.lib.forecast.ets.ETSModel;
import zml.lib.forecast.ets.ETSParameters;
import zml.lib.forecast.ets.ExponentialSmoothing;
import zml.lib.forecast.stl.STLDecomposition;

/**
 * One test for each job that fits or analyses a plain series.
 */
class ModelFitJobsTest {

	/**
	 * Each call rebuilds the same values from TestSeries' fixed seed, so separate calls to
	 * series(84) give identical input.
	 */
	private static double[] series(int points) {
		return seasonal(points).stream().mapToDouble(Double::doubleValue).toArray();
	}

	@Test
	void stlComponentsAddUpToTheSeries() throws Exception {
		// 84 hourly rows at frequency 7 give twelve full seasons.
		HashMap<String, Object> components = STLDecomposition.components(rows(seasonal(84)), 7);

		assertEquals(7, components.get("frequency"));
		double[] series = (double[]) components.get("series");
		double[] trend = (double[]) components.get("trendComponent");
		double[] seasonal = (double[]) components.get("seasonalComponent");
		double[] residual = (double[]) components.get("residualComponent");
		assertEquals(84, series.length);
		for (int eachPoint = 0; eachPoint < series.length; eachPoint++) {
			// The decomposition is additive: trend plus season plus residual must rebuild each
			// input point to within 1e-6.
			assertEquals(series[eachPoint], trend[eachPoint] + seasonal[eachPoint] + residual[eachPoint], 1e-6);
		}
		// The weekly pattern, scaled by 3, spans -18 to 21 against unit-variance noise, so the
		// season should dominate.
		assertTrue((double) components.get("seasonalityStrength") > 0.8);
	}

	@Test
	void arimaFitForecastsPastTheSeries() throws Exception {
		ARIMAFitDetails fit = new ARIMA().fitARIMA(series(84), new ARIMAParameters(), 7);

		// 84 fitted values followed by 7 forecasts.
		assertEquals(91, fit.getForecasts().length);
		assertTrue(fit.getArimaModelString().startsWith("("));
		assertTrue(fit.getPerformanceIndicators().getMAPDBasedAccuracy() > 90);

		// An AR(1) series (phi 0.7, mean 50) and a random walk with drift 0.3.
		Random random = new Random(4);
		// Both series draw from the one seeded generator, the AR loop first, so both come out the
		// same on every run.
		double[] autoregressive = new double[400];
		double[] walk = new double[300];
		double level = 0;
		for (int eachPoint = 0; eachPoint < 400; eachPoint++) {
			level = 0.7 * level + random.nextGaussian();
			autoregressive[eachPoint] = 50 + level;
		}
		// walk[0] keeps the array default of 0, and each later step adds the 0.3 drift plus noise.
		for (int eachPoint = 1; eachPoint < 300; eachPoint++)
			walk[eachPoint] = walk[eachPoint - 1] + 0.3 + random.nextGaussian();

		// The HK search scores candidates on the centred signal, so it keeps none worse than AR(1).
		ARIMAFitDetails searched = new ARIMA().fitARIMA(autoregressive, new ARIMAParameters()
				.setOptimizationStrategy(OptimizationStrategy.HK_Algorithm)
				.setSimpleARIMAControls(new ARIMAControls().setOrderForDifferencing(0)), 7);
		// The fixed AR(1) baseline, with no differencing or moving average, that the searched fit
		// must match or beat on RMSE.
		ARIMAFitDetails autoregression = new ARIMA().fitARIMA(autoregressive, new ARIMAParameters()
				.setSimpleARIMAControls(new ARIMAControls().setOrderForAutoRegression(1).setOrderForDifferencing(0).setOrderForMovingAverage(0)), 7);
		assertTrue(searched.getPerformanceIndicators().getRMSE() <= autoregression.getPerformanceIndicators().getRMSE());
		// The HK search fits no order above the caller's maxima, and takes a given order above 5.
		ARIMAFitDetails capped = new ARIMA().fitARIMA(autoregressive, new ARIMAParameters().setOptimizationStrategy(OptimizationStrategy.HK_Algorithm)
				.setMaxSimpleARIMAControls(new ARIMAControls().setOrderForAutoRegression(1).setOrderForDifferencing(0).setOrderForMovingAverage(0)), 7);
		// Maxima of AR 1, differencing 0 and MA 0 bound the search to orders at or below (1,0,0),
		// and the assert expects that upper model.
		assertEquals("(1,0,0)", capped.getArimaModelString());
		ARIMAFitDetails sixth = new ARIMA().fitARIMA(autoregressive, new ARIMAParameters().setOptimizationStrategy(OptimizationStrategy.HK_Algorithm)
				.setSimpleARIMAControls(new ARIMAControls().setOrderForAutoRegression(6).setOrderForDifferencing(0)), 7);
		// 400 fitted values plus 7 forecasts from the fit with the given AR order of 6.
		assertEquals(407, sixth.getForecasts().length);

		// ARIMA(0,1,0) forecasts the last observation plus the drift, not the last fitted value plus it.
		ARIMAFitDetails drift = new ARIMA().fitARIMA(walk, new ARIMAParameters()
				.setSimpleARIMAControls(new ARIMAControls().setOrderForAutoRegression(0).setOrderForDifferencing(1).setOrderForMovingAverage(0)), 7);
		// Index 300 is the first step past the 300 observations (0..299), so it must be walk[299]
		// + c, and index 301 must be walk[299] + 2c.
		assertEquals(walk[299] + drift.getConstant(), drift.getForecasts()[300], 1e-3);
		assertEquals(walk[299] + 2 * drift.getConstant(), drift.getForecasts()[301], 1e-3);
	}

	@Test
	void arimaSeasonalSearchDifferencesOncePerSeason() throws Exception {
		// A searched seasonal difference fits as the fixed one does, on a differenced series of the right length.
		ARIMAFitDetails searched = new ARIMA().fitARIMA(series(84), new ARIMAParameters().setDoSeasonalARIMA(true)
				.setMaxSeasonalARIMAControls(new ARIMAControls[] { new ARIMAControls().setLag(7) }), 7);
		ARIMAFitDetails fixed = new ARIMA().fitARIMA(series(84), new ARIMAParameters().setDoSeasonalARIMA(true)
				.setSeasonalARIMAControls(new ARIMAControls[] { new ARIMAControls().setLag(7) }), 7);
		// Exact array equality, with no tolerance, so the searched and fixed seasonal paths must
		// produce identical forecasts.
		assertArrayEquals(fixed.getForecasts(), searched.getForecasts());

		// A curved series would improve with a second seasonal difference, but gets only one.
		double[] curved = new double[70];
		// A lag-7 difference of 0.05 i² leaves 0.7 i + 2.45, still a trend, and a second one would
		// leave the constant 4.9; the 5 * (i % 7) sawtooth cancels at the first.
		for (int eachPoint = 0; eachPoint < curved.length; eachPoint++)
			curved[eachPoint] = 0.05 * eachPoint * eachPoint + 5 * (eachPoint % 7);
		ARIMAFitDetails curvedFit = new ARIMA().fitARIMA(curved, new ARIMAParameters().setDoSeasonalARIMA(true)
				.setMaxSeasonalARIMAControls(new ARIMAControls[] { new ARIMAControls().setLag(7) }), 7);
		assertEquals(1, curvedFit.getSeasonalARIMAControls()[0].getOrderForDifferencing());
	}

	@Test
	void etsFitForecastsPastTheSeries() throws Exception {
		ETSFitDetails fit = new ExponentialSmoothing().bestFitETS(series(84), new ETSParameters().setFrequency(7), 7);

		assertEquals(91, fit.getEstimate().length);
		assertTrue(fit.getPerformanceIndicators().getMAPDBasedAccuracy() > 90);
		// bestFitEstimate must return the same estimate array that the details from bestFitETS
		// carry.
		assertArrayEquals(fit.getEstimate(), new ExponentialSmoothing().bestFitEstimate(series(84), new ETSParameters().setFrequency(7), 7));

		// Each seasonal branch (additive or multiplicative season and trend), started on the true level
		// and week of a flat weekly series, fits and forecasts every point with the season of its own phase.
		double[] week = { 0, 12, 21, 15, 3, -9, -18 };
		double[] flatWeek = new double[28];
		for (int eachPoint = 0; eachPoint < flatWeek.length; eachPoint++) {
			flatWeek[eachPoint] = 100 + week[eachPoint % 7];
		}
		for (ETSModel eachModel : new ETSModel[] { ETSModel.SIMPLE_ADDITIVE_SEASON_ES, ETSModel.SIMPLE_MULTIPLICATIVE_SEASON_ES,
				ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES }) {
			// True for SIMPLE_MULTIPLICATIVE_SEASON_ES and the multiplicative-trend,
			// multiplicative-season model; the ADDITIVE_SEASON_ES suffix does not match.
			boolean multiplicativeSeason = eachModel.name().endsWith("MULTIPLICATIVE_SEASON_ES");
			// Multiplicative season starters are ratios, 1 + w/100, so 21 becomes 1.21 and 100 *
			// 1.21 = 121 = 100 + 21, the same point the additive starter gives.
			ETSParameters parameters = new ETSParameters().setFrequency(7).setModels(new ETSModel[] { eachModel })
					.setLevelStarter(100).setLevelSmoothingCoefficient(0.5).setSeasonalSmoothingCoefficient(0.3)
					.setSeasonalStarters(DoubleStream.of(week).map(value -> multiplicativeSeason ? 1 + value / 100 : value).toArray());
			if (ETSParameters.TREND_MODELS.contains(eachModel)) {
				// Only the trend models take a trend starter; for the multiplicative trends in
				// this loop, 1 is the no-growth ratio that a flat series needs.
				parameters.setTrendStarter(1).setTrendSmoothingCoefficient(0.2);
			}
			double[] estimate = new ExponentialSmoothing().bestFitEstimate(flatWeek, parameters, 7);
			// 35 = 28 fitted plus 7 forecast points; forecast point 30, in phase 2, must be 100 +
			// 21 = 121.
			for (int eachPoint = 0; eachPoint < 35; eachPoint++) {
				assertEquals(100 + week[eachPoint % 7], estimate[eachPoint], 0.01, eachModel + " at " + eachPoint);
			}
		}

		// A multiplicative trend estimated on a flat series starts at the growth ratio 1, so the fit stays on the series.
		assertArrayEquals(DoubleStream.generate(() -> 100).limit(23).toArray(), new ExponentialSmoothing().bestFitEstimate(DoubleStream.generate(() -> 100)
				.limit(20).toArray(), new ETSParameters().setModels(new ETSModel[] { ETSModel.HOLTS_MULTIPLICATIVE_DOUBLE_ES }), 3), 0.01);
	}

	@Test
	void autocorrelationShowsTheSeason() throws Exception {
		double[] series = series(84);
		double[] acfs = AutoCorrelationAnalysis.lagsVsACFs(series, 14);
		double[] pacfs = AutoCorrelationAnalysis.lagsVsPACFs(series, 14);
		double margin = AutoCorrelationAnalysis.confidenceMargin(series, 0.95);

		assertEquals(14, acfs.length);
		assertEquals(14, pacfs.length);
		// With entries starting at lag 1, index 6 is lag 7, the season length, so it must clear
		// the 95% margin and exceed the lag-4 value at index 3.
		assertTrue(acfs[6] > margin && acfs[6] > acfs[3]);
		// For 84 points the helper caps the lag at 19.
		assertEquals(19, AutoCorrelationAnalysis.maxLag(84));
	}

}
