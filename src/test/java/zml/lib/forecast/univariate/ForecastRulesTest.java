/*
 * Drives UnivariateForecastHandler and FitOLSRegression with small built series to fix the rules
 * the univariate jobs depend on: which regression form wins for a shape, how an exponential fit
 * drops points, which parameter mixes are refused and with which message, how reporting rules
 * reshape every forecast value, and what a trained row model refuses on update and query.
 * Parameter checks split in two: some setters throw at once, and the rest only throw when forecast
 * runs against actual columns. Every failure check goes through assertFails, which matches the
 * exception type and only a fragment of the message.
 */
package zml.lib.forecast.univariate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zml.lib.forecast.TestSeries.rows;
import static zml.lib.forecast.TestSeries.seasonal;
import static zml.lib.forecast.TestSeries.timestamps;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;
import zml.lib.forecast.ForecastModel;
import zml.lib.forecast.ForecastOperationType;
import zml.lib.forecast.ForecastParameters;
import zml.lib.forecast.arima.ARIMAParameters;
import zml.lib.forecast.ets.ETSParameters;
import zml.lib.forecast.stl.STLModel;
import zml.lib.regression.ols.FitOLSRegression;
import zml.lib.regression.ols.ModelDesign.RegressionModel;
import zml.lib.regression.ols.OLSException;
import zml.lib.regression.ols.OLSRegressionResult;

/**
 * The rules and error paths the univariate jobs rest on.
 */
class ForecastRulesTest {

	/**
	 * Every test calls this one handler, using both the list form (timestamps plus values) and the
	 * row form (strings of rows).
	 */
	private final UnivariateForecastHandler handler = new UnivariateForecastHandler();

	/**
	 * Passes when call throws type or a subclass of it, and its message holds message as a
	 * substring. On a mismatch the actual message becomes the failure text, so a reworded message
	 * shows up directly in the report.
	 */
	private static void assertFails(Class<? extends ZMLException> type, String message, Executable call) {
		ZMLException exception = assertThrows(type, call);
		assertTrue(exception.getMessage().contains(message), exception.getMessage());
	}

	/**
	 * Calls shape with each index from 0 to points - 1 and collects the results, so series(3, t ->
	 * 2.0 * t) gives [0.0, 2.0, 4.0].
	 */
	private static ArrayList<Double> series(int points, Function<Integer, Double> shape) {
		ArrayList<Double> series = new ArrayList<>();
		for (int eachPoint = 0; eachPoint < points; eachPoint++) {
			series.add(shape.apply(eachPoint));
		}
		return series;
	}

	/**
	 * Builds a new object on every call, restricted to the regression family with ten forecast
	 * points, so a rule set on one call never carries into the next.
	 */
	private static ForecastParameters regression() throws ParameterException {
		return new ForecastParameters().setForecast(10).setForecastModels(new ForecastModel[] { ForecastModel.REGRESSION_MODELS });
	}

	/**
	 * Pairs the series with the same number of TestSeries timestamps and uses the list form of the
	 * handler, which returns a single UnivariateForecast rather than an ensemble.
	 */
	private UnivariateForecast forecast(ArrayList<Double> series, ForecastParameters parameters) throws ZMLException {
		return handler.forecast(timestamps(series.size()), series, parameters);
	}

	@Test
	void regressionChoosesTheModelThatMatchesTheSeries() throws Exception {
		// Each shape is a clear trend plus a small sine wobble, so residuals are never exactly
		// zero while the trend decides the best form: a straight line, 5·exp(0.05 t), and a
		// quadratic.
		ForecastParameters regression = new ForecastParameters().setForecastModels(new ForecastModel[] { ForecastModel.REGRESSION_MODELS });
		Map<RegressionModel, ArrayList<Double>> shapes = Map.of(
				RegressionModel.LINEAR, series(60, t -> 10 + 2.0 * t + Math.sin(t)),
				RegressionModel.EXPONENTIAL, series(60, t -> 5 * Math.exp(0.05 * t) * (1 + 0.01 * Math.sin(t))),
				RegressionModel.POLYNOMIAL, series(60, t -> 5 + 0.3 * t + 0.05 * t * t + 0.3 * Math.sin(t)));
		// Map.of promises no iteration order, so each entry is checked on its own and no check
		// depends on an earlier one.
		for (Map.Entry<RegressionModel, ArrayList<Double>> eachShape : shapes.entrySet()) {
			UnivariateForecast forecast = forecast(eachShape.getValue(), regression.setForecast(5));
			assertEquals(eachShape.getKey(), forecast.getRegressionFitDetails().getRegressionModel());
		}
	}

	@Test
	void regressionLeavesOutPointsALogCannotTakeAndFailsOnASingularDesign() throws Exception {
		// Zero and -1 have no logarithm, so the exponential fit drops positions 2 and 4. Each
		// remaining value is 2 raised to its own x (2 at 1, 4 at 2, 16 at 4, up to 256 at 8), so
		// the log-scale line has slope ln 2, and exp of coefficient 1 is 2.
		double[] y = { 2, 4, 0, 16, -1, 64, 128, 256 };
		double[][] x = { { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 7 }, { 8 } };
		OLSRegressionResult fit = new FitOLSRegression().setRegressionModel(RegressionModel.EXPONENTIAL).fit(y, x);
		// Removals are positions in the input arrays, and predictions cover only the six rows that
		// were kept.
		assertArrayEquals(new int[] { 2, 4 }, fit.getRemovals());
		assertEquals(6, fit.getPredictions().length);
		assertEquals(2, Math.exp(fit.getCoefficients()[1]), 1e-6);

		// The second column is always twice the first, so the design is singular and the linear
		// fit throws OLSException rather than returning coefficients.
		double[][] repeated = { { 1, 2 }, { 2, 4 }, { 3, 6 }, { 4, 8 }, { 5, 10 } };
		assertThrows(OLSException.class, () -> new FitOLSRegression().setRegressionModels(new LinkedHashSet<>(List.of(RegressionModel.LINEAR)))
				.fit(new double[] { 1, 2, 3, 4, 5 }, repeated));
	}

	@Test
	void parametersAreCheckedWhenSetAndAgainstTheColumns() {
		// These two setters validate at once, before any data is seen.
		assertFails(ParameterException.class, "Forecast points cannot be less than or equal to zero", () -> new ForecastParameters().setForecast(0));
		assertFails(ParameterException.class, "Window cannot be less than", () -> new ForecastParameters().setWindow(7));
		// Bounds, forecast length and count-versus-percentage are only checked once forecast runs
		// on data. For 84 points the reported limit is 42, half the series.
		assertFails(ParameterException.class, "UpperBound can't be less than lowerBound",
				() -> handler.forecast(rows(seasonal(84)), new ForecastParameters().setUpperBound(1.0).setLowerBound(2.0)));
		assertFails(ParameterException.class, "Only 42 points can be forecasted",
				() -> forecast(seasonal(84), new ForecastParameters().setForecast(43)));
		assertFails(ParameterException.class, "either be a count or a percentage",
				() -> forecast(seasonal(84), new ForecastParameters().setAsCount(true).setAsPercentage(true)));

		// With two columns, each per-column array must hold one entry per column, and frequency
		// validation also needs frequencies to be given.
		ArrayList<String> twoColumns = rows(seasonal(84), seasonal(84));
		assertFails(ParameterException.class, "Frequency validation permissions",
				() -> handler.forecast(twoColumns, new ForecastParameters().setValidateFrequencies(new boolean[] { true })));
		assertFails(ParameterException.class, "Specify frequencies",
				() -> handler.forecast(twoColumns, new ForecastParameters().setValidateFrequencies(new boolean[] { true, true })));
		assertFails(ParameterException.class, "Frequencies and columns",
				() -> handler.forecast(twoColumns, new ForecastParameters().setFrequencies(new int[] { 7 })));
		assertFails(ParameterException.class, "Forecast models and columns",
				() -> handler.forecast(twoColumns, new ForecastParameters().setForecastModels(new ForecastModel[] { ForecastModel.BLEND_1 })));
		assertFails(ParameterException.class, "STL models and columns",
				() -> handler.forecast(twoColumns, new ForecastParameters().setSTLModels(new STLModel[] { STLModel.ADDITIVE })));
		assertFails(ParameterException.class, "ETS parameters and columns",
				() -> handler.forecast(twoColumns, new ForecastParameters().setETSParameters(new ETSParameters[] { new ETSParameters() })));
		assertFails(ParameterException.class, "ARIMA parameters and columns",
				() -> handler.forecast(twoColumns, new ForecastParameters().setARIMAParameters(new ARIMAParameters[] { new ARIMAParameters() })));
		assertFails(ParameterException.class, "Regression parameters and columns",
				() -> handler.forecast(twoColumns, new ForecastParameters().setRegressionParameters(new FitOLSRegression[] { new FitOLSRegression() })));
	}

	@Test
	void modelSettingsMustMatchTheChosenModel() {
		// A single series takes only one forecast model, and every model-specific setting must
		// belong to the chosen model. A predesigned blend takes none.
		ForecastModel[] two = { ForecastModel.STL_MODELS, ForecastModel.ETS_MODELS };
		assertFails(ParameterException.class, "Only one forecast model", () -> forecast(seasonal(84), new ForecastParameters().setForecastModels(two)));
		assertFails(ParameterException.class, "Regression parameters specified for STL model", () -> forecast(seasonal(84), new ForecastParameters()
				.setForecastModels(new ForecastModel[] { ForecastModel.STL_MODELS }).setRegressionParameters(new FitOLSRegression[] { new FitOLSRegression() })));
		assertFails(ParameterException.class, "STL model specified for ETS model", () -> forecast(seasonal(84), new ForecastParameters()
				.setForecastModels(new ForecastModel[] { ForecastModel.ETS_MODELS }).setSTLModels(new STLModel[] { STLModel.ADDITIVE })));
		assertFails(ParameterException.class, "Cannot specify frequency for Regression model", () -> forecast(seasonal(84), new ForecastParameters()
				.setForecastModels(new ForecastModel[] { ForecastModel.REGRESSION_MODELS }).setFrequencies(new int[] { 7 })));
		assertFails(ParameterException.class, "not accepted for predesigned Combination Flows", () -> forecast(seasonal(84), new ForecastParameters()
				.setForecastModels(new ForecastModel[] { ForecastModel.BLEND_1 }).setETSParameters(new ETSParameters[] { new ETSParameters() })));
		// ARIMA parameters given with no model chosen are refused rather than selecting ARIMA for
		// the caller.
		assertFails(ParameterException.class, "Confirm forecast model as ARIMA_MODELS",
				() -> forecast(seasonal(84), new ForecastParameters().setARIMAParameters(new ARIMAParameters[] { new ARIMAParameters() })));
	}

	@Test
	void anomalyProfilesNeedEnoughTrainingRows() {
		// All of the anomaly checks below run on the same 90 rows.
		ArrayList<String> rows = rows(seasonal(90));
		// A profile requested under ANOMALY_PROFILE_AND_FORECAST with no forecast length set is
		// refused.
		assertFails(ParameterException.class, "Anomaly profile cannot be processed", () -> handler.forecast(rows,
				new ForecastParameters().setAnomalyProfile(true).setOperationType(ForecastOperationType.ANOMALY_PROFILE_AND_FORECAST)));
		// ANOMALY_PROFILE on its own needs a split ratio and must not be given a forecast length.
		assertFails(ParameterException.class, "dataSplitRatio should not be null",
				() -> handler.forecast(rows, new ForecastParameters().setOperationType(ForecastOperationType.ANOMALY_PROFILE)));
		assertFails(ParameterException.class, "should not specify forecast",
				() -> handler.forecast(rows, new ForecastParameters().setOperationType(ForecastOperationType.ANOMALY_PROFILE).setForecast(5).setDataSplitRatio(30.0)));
		// Thirty of the 90 rows is the most that can be profiled, so 31 fails as bad input rather
		// than as a bad parameter.
		assertFails(InputDataException.class, "Only 30 points can be anomaly profiled",
				() -> handler.forecast(rows, new ForecastParameters().setAnomalyProfile(true).setForecast(31)));
		// A 40 percent hold-out leaves 54 training rows and fails. The jobs test profiles with 30
		// percent, which trains on 63 rows.
		assertFails(InputDataException.class, "Train Data Insufficient",
				() -> handler.forecast(rows, new ForecastParameters().setOperationType(ForecastOperationType.ANOMALY_PROFILE).setDataSplitRatio(40.0)));
	}

	@Test
	void reportingRulesApplyToEveryForecastValue() throws Exception {
		// Starts at 100 and falls by 3 per step, so the regression forecast for steps 60 to 69
		// lies near -80 to -107, all below zero.
		ArrayList<Double> falling = series(60, t -> 100 - 3.0 * t + Math.sin(t));
		for (double eachValue : forecast(falling, regression()).getForecast().values()) {
			assertTrue(eachValue < 0);
		}
		// Suppressing negatives and reporting as a count each clamp every one of those negative
		// forecasts to exactly 0.
		for (ForecastParameters eachRule : List.of(regression().setSuppressNegatives(true), regression().setAsCount(true))) {
			forecast(falling, eachRule).getForecast().values().forEach(eachValue -> assertEquals(0, eachValue));
		}

		// Rises from 50 to about 168 over 60 points. Percentage reporting caps every forecast
		// value at 100.
		ArrayList<Double> rising = series(60, t -> 50 + 2.0 * t + Math.sin(t));
		forecast(rising, regression().setAsPercentage(true)).getForecast().values().forEach(eachValue -> assertEquals(100, eachValue));

		// Forecasts run from about 170 to 188: above the bound each is taken to 0.75 of itself.
		for (double eachValue : forecast(rising, regression().setReportAsInteger(true).setUpperBound(165.0)).getForecast().values()) {
			// Each reported value is a whole number times 0.75, so dividing by 0.75 must give an
			// integer. The range runs from 0.75 × 170 minus a margin of 1 up to the bound 165.
			assertEquals(Math.rint(eachValue / 0.75), eachValue / 0.75, 1e-9);
			assertTrue(eachValue >= 0.75 * 170 - 1 && eachValue <= 165);
		}
	}

	@Test
	void rowModelsRejectUpdatesAndQueriesThatDoNotFit() throws Exception {
		// The model trains on rows 0 to 83, so rows 84 to 89 are the valid next update.
		ArrayList<String> rows = rows(seasonal(90));
		UnivariateForecastModel model = handler.train(rows.subList(0, 84));

		// Each call breaks exactly one rule: a null model, null data, empty data, two columns
		// against a one-column model, or rows 80 to 85 that reach back into the trained range.
		assertFails(ZMLException.class, "Update model is null", () -> handler.update(rows.subList(84, 90), null, false));
		assertFails(InputDataException.class, "UpdateFile is required", () -> handler.update(null, model, false));
		assertFails(InputDataException.class, "Update Data is Empty", () -> handler.update(List.of(), model, false));
		assertFails(InputDataException.class, "Dimention mismatch", () -> handler.update(rows(seasonal(90), seasonal(90)).subList(84, 90), model, false));
		assertFails(InputDataException.class, "not in chronological order", () -> handler.update(rows.subList(80, 86), model, false));
		// With the flag true, the returned model holds only the six new rows. The jobs test shows
		// that false appends them instead.
		assertEquals(6, handler.update(rows.subList(84, 90), model, true).getData().size());

		// Rows 0 to 2 lie inside the model's range, but the row query does not throw; the error is
		// reported on the returned ensemble.
		UnivariateForecastEnsemble result = handler.query(rows.subList(0, 3), new ForecastParameters(), model).getValue0();
		assertInstanceOf(InputDataException.class, result.getException());
		// The list-form query with a null cache throws instead.
		assertFails(ZMLException.class, "Model not available",
				() -> handler.query(timestamps(3), seasonal(3), null, new ForecastParameters(), false));
	}

}
