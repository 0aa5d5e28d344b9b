/*
 * Runs MultivariateForecastHandler the way a caller does, on two 120-point hourly series where the
 * second follows the first, forecasting 7 steps. assertForecasts holds the checks every result
 * must pass. Each test then probes one path: plain VAR forecasts and their FEVD, relation maps
 * that pick each variable's regressors, the exponential-growth check, fallback to univariate fits
 * for collinear series, exogenous rows, and the lag helpers.
 */
package zml.lib.forecast.multivariate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zml.lib.forecast.TestSeries.HOUR;
import static zml.lib.forecast.TestSeries.START;
import static zml.lib.forecast.TestSeries.related;
import static zml.lib.forecast.TestSeries.rows;
import static zml.lib.forecast.TestSeries.seasonal;
import static zml.lib.forecast.TestSeries.stepped;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.correlation.Covariance;
import org.junit.jupiter.api.Test;

import zml.lib.exception.ZMLException;
import zml.lib.forecast.ForecastParameters;

/**
 * One test for each multivariate job, as a caller of the library runs it.
 */
class MultivariateJobsTest {

	/**
	 * JUnit builds a new instance for each test method, so these fields are rebuilt each time, and
	 * their seeded values are the same every time.
	 */
	private final MultivariateForecastHandler handler = new MultivariateForecastHandler();
	private final ArrayList<Double> first = seasonal(120);
	private final ArrayList<Double> second = related(first);

	private static void assertForecasts(MultivariateForecast forecast, boolean multivariate) throws Exception {
		List<HashMap<String, Object>> maps = forecast.toMap();
		// One map per input series; the estimates hold 120 fitted values plus 7 forecasts.
		assertEquals(2, maps.size());
		for (HashMap<String, Object> eachMap : maps) {
			assertEquals(multivariate, eachMap.get("multivariate"));
			assertEquals(127, ((double[]) eachMap.get("estimates")).length);
		}
		// A univariate forecast map holds each variable's values under the timestamps of forecastVsTime.
		for (int eachVariable = 0; !multivariate && eachVariable < 2; eachVariable++) {
			for (HashMap<String, double[]> eachStep : forecast.getForecastVsTime()) {
				String timestamp = eachStep.keySet().iterator().next();
				assertEquals(eachStep.get(timestamp)[eachVariable], ((Map<String, Double>) maps.get(eachVariable).get("forecast")).get(timestamp), 1e-4);
			}
		}
		assertEquals(7, forecast.getForecastVsTime().size());
		// The first forecast key is START + 120 hours, one hour after the last input at START +
		// 119 hours.
		assertTrue(forecast.getForecastVsTime().get(0).containsKey(String.valueOf(START + 120 * HOUR)));
	}

	@Test
	void relatedSeriesAreForecastTogether() throws Exception {
		MultivariateForecast forecast = handler.forecast(rows(first, second), new ForecastParameters().setForecast(7));
		assertForecasts(forecast, true);
		assertTrue(forecast.toString().startsWith("[{") && forecast.toString().contains("forecasts="));
		double[] forecasts = (double[]) forecast.toMap().get(0).get("forecasts");
		for (double eachValue : forecasts) {
			// The trend line runs from 160 to 163 over the horizon, and the 20 tolerance allows
			// for the weekly swing around it.
			assertEquals(165, eachValue, 20);
		}

		// Variable 0 on its own past only: none of its forecast error comes from the shock of variable 1.
		HashMap<Integer, int[]> relations = new HashMap<>();
		relations.put(0, new int[] { 0 });
		MultivariateForecast related = new MultivariateForecastHandler().forecast(rows(first, second), new ForecastParameters().setForecast(7).setCalculateFEVD(true)
				.setmultivariateVariableRelationHashMap(relations));
		assertForecasts(related, true);
		assertFalse(Arrays.equals(forecasts, (double[]) related.toMap().get(0).get("forecasts")));
		// Column 1 of variable 0's FEVD, the share from variable 1's shock, must be all zero.
		assertEquals(0, related.getFevd()[0].getColumnVector(1).getNorm(), 1e-12);

		forecast = new MultivariateForecastHandler().forecast(rows(first, second), new ForecastParameters().setForecast(7).setCalculateFEVD(true));
		assertEquals(2, forecast.getFevd().length);
		// One FEVD matrix per variable, with one row per forecast step.
		assertEquals(7, forecast.getFevd()[0].getRowDimension());

		// Variable 0 on variable 1 (and its own past) has the full model's regressors: same forecast and FEVD.
		relations.put(0, new int[] { 1 });
		related = new MultivariateForecastHandler().forecast(rows(first, second), new ForecastParameters().setForecast(7).setCalculateFEVD(true)
				.setmultivariateVariableRelationHashMap(relations));
		// Variable 0 on variable 1 is the full two-variable regression, so it reproduces the first
		// run's forecasts and both FEVDs.
		assertArrayEquals(forecasts, (double[]) related.toMap().get(0).get("forecasts"), 1e-6);
		for (int eachVariable = 0; eachVariable < 2; eachVariable++) {
			assertEquals(0, forecast.getFevd()[eachVariable].subtract(related.getFevd()[eachVariable]).getNorm(), 1e-9);
		}
		// A constant column between them is forecast flat and the map follows the new indices: the same forecasts.
		relations.put(0, new int[] { 2 });
		List<HashMap<String, Object>> withConstant = new MultivariateForecastHandler().forecast(rows(first, new ArrayList<>(Collections.nCopies(120, 5.0)), second),
				new ForecastParameters().setForecast(7).setmultivariateVariableRelationHashMap(relations)).toMap();
		assertArrayEquals(forecasts, (double[]) withConstant.get(0).get("forecasts"), 1e-6);
		// The constant column must be forecast at exactly 5, with no tolerance.
		assertArrayEquals(new double[] { 5, 5, 5, 5, 5, 5, 5 }, (double[]) withConstant.get(1).get("forecasts"));
		assertArrayEquals((double[]) related.toMap().get(1).get("forecasts"), (double[]) withConstant.get(2).get("forecasts"), 1e-6);

		// Lag 2: the third row as decomposed by hand from the fitted coefficients (own lags 1-2, then the
		// other variable's), orthogonalised by the Cholesky factor of the residual covariance.
		forecast = new MultivariateForecastHandler().forecast(rows(first, second), new ForecastParameters().setForecast(7).setOptimalLag(2).setCalculateFEVD(true));
		double[][] lagOne = new double[2][], lagTwo = new double[2][], residuals = new double[2][];
		for (int eachVariable = 0; eachVariable < 2; eachVariable++) {
			// Row eachVariable of the lag-1 matrix takes coefficients 0 and 2, and of the lag-2
			// matrix coefficients 1 and 3.
			double[] coefficients = forecast.getEachSeriesPI()[eachVariable].getRegressionFitDetails().getCoefficients();
			lagOne[eachVariable] = new double[] { coefficients[0], coefficients[2] };
			lagTwo[eachVariable] = new double[] { coefficients[1], coefficients[3] };
			residuals[eachVariable] = forecast.getEachSeriesPI()[eachVariable].getRegressionFitDetails().getResiduals();
		}
		// Covariance expects observations in rows, hence the transpose; getL gives the lower
		// Cholesky factor of the residual covariance.
		RealMatrix factor = new CholeskyDecomposition(new Covariance(MatrixUtils.createRealMatrix(residuals).transpose()).getCovarianceMatrix()).getL();
		RealMatrix phiOne = MatrixUtils.createRealMatrix(lagOne);
		// Responses for steps 0, 1 and 2: L, Φ1·L and (Φ1² + Φ2)·L.
		RealMatrix[] responses = { factor, phiOne.multiply(factor), phiOne.multiply(phiOne).add(MatrixUtils.createRealMatrix(lagTwo)).multiply(factor) };
		for (int eachVariable = 0; eachVariable < 2; eachVariable++) {
			double[] shares = new double[2];
			for (RealMatrix eachResponse : responses) {
				// The share of shock j up to the third step is the sum over these three responses
				// of the squared entry in column j, normalised in the assert.
				shares[0] += Math.pow(eachResponse.getEntry(eachVariable, 0), 2);
				shares[1] += Math.pow(eachResponse.getEntry(eachVariable, 1), 2);
			}
			// Row 2 of the FEVD is the third step, the one built from all three responses.
			assertArrayEquals(new double[] { shares[0] / (shares[0] + shares[1]), shares[1] / (shares[0] + shares[1]) }, forecast.getFevd()[eachVariable].getRow(2), 1e-9);
		}
		forecast = new MultivariateForecastHandler().forecast(rows(first, second, stepped(120, 60)), new ForecastParameters().setForecast(7).setOptimalLag(1).setCalculateFEVD(true));
		// With a third, stepped series added, the shares at the last step must still sum to 1.
		assertEquals(1, Arrays.stream(forecast.getFevd()[2].getRow(6)).sum(), 1e-9);

		forecast = new MultivariateForecastHandler().forecast(rows(first, second), new ForecastParameters().setForecast(7).setOptimalLag(2));
		// A given optimal lag is used for every variable.
		assertArrayEquals(new int[] { 2, 2 }, forecast.getOptimalLags());
		forecast = new MultivariateForecastHandler().forecast(rows(first, second), new ForecastParameters().setForecast(7).setMaxLag(5));
		// A given maximum lag is reported back unchanged.
		assertEquals(5, forecast.getMaxLag());
	}

	@Test
	void forecastsThatStayLinearPassTheExponentialCheck() throws Exception {
		Random random = new Random(4);
		ArrayList<Double> rising = new ArrayList<>();
		for (int eachPoint = 0; eachPoint < 120; eachPoint++) {
			// Noise of scale 3 around a line, with no season, so the joint forecast keeps rising
			// linearly.
			rising.add(100 + 0.5 * eachPoint + 3 * random.nextGaussian());
		}
		// With exponential forecasts disallowed, a linear forecast must still come back as
		// multivariate.
		MultivariateForecast forecast = handler.forecast(rows(rising, related(rising)), new ForecastParameters().setForecast(7).setAllowExponentialVARForecast(false));
		assertForecasts(forecast, true);
	}

	@Test
	void singularSeriesFallBackToUnivariateForecasts() throws Exception {
		ArrayList<Double> doubled = new ArrayList<>();
		// An exact multiple of the first series makes the two collinear, so the joint regression
		// is singular.
		first.forEach(eachValue -> doubled.add(2 * eachValue));
		MultivariateForecast forecast = handler.forecast(rows(first, doubled), new ForecastParameters().setForecast(7));

		// The handler falls back to per-series forecasts instead of throwing.
		assertFalse(forecast.isMultivariate());
		assertForecasts(forecast, false);

		HashMap<Integer, int[]> relations = new HashMap<>();
		relations.put(0, new int[] { 1 });
		assertForecasts(new MultivariateForecastHandler().forecast(rows(first, doubled), new ForecastParameters().setForecast(7).setmultivariateVariableRelationHashMap(relations)), false);
		// A constant series between them is forecast too, and each series keeps its own column.
		MultivariateForecast withConstant = new MultivariateForecastHandler().forecast(rows(first, new ArrayList<>(Collections.nCopies(120, 5.0)), doubled),
				new ForecastParameters().setForecast(7));
		assertEquals(3, withConstant.toMap().size());
		for (HashMap<String, double[]> eachStep : withConstant.getForecastVsTime()) {
			double[] values = eachStep.values().iterator().next();
			// The constant column stays exactly 5 in its own slot, and the doubled series, now at
			// index 2, stays within 1 of twice the first.
			assertEquals(5, values[1]);
			assertEquals(2 * values[0], values[2], 1);
		}
		// The second series' AR order is above the lag limit, so its fit goes through the lag search.
		ArrayList<Double> doubledSecond = new ArrayList<>();
		second.forEach(eachValue -> doubledSecond.add(2 * eachValue));
		assertForecasts(new MultivariateForecastHandler().forecast(rows(second, doubledSecond), new ForecastParameters().setForecast(7)), false);
		// With the univariate fallback disallowed, the singular case has no other path and must
		// throw.
		ZMLException singular = assertThrows(ZMLException.class, () -> new MultivariateForecastHandler().forecast(rows(second, doubledSecond), new ForecastParameters().setForecast(7).setAllowUnivariateModel(false)));
		// Checks the exact class, not just any subtype of ZMLException.
		assertEquals(ZMLException.class, singular.getClass());
	}

	@Test
	void exogenousRowsJoinTheRegression() throws Exception {
		ArrayList<String> pastExogenous = new ArrayList<>();
		ArrayList<String> futureExogenous = new ArrayList<>();
		// Indices 0-119 feed the past rows and 120-126 the future ones, each holding the value i %
		// 7.
		for (int eachPoint = 0; eachPoint < 127; eachPoint++) {
			(eachPoint < 120 ? pastExogenous : futureExogenous).add(String.valueOf(eachPoint % 7));
		}
		MultivariateForecast forecast = handler.forecast(rows(first, second), pastExogenous, futureExogenous, new ForecastParameters().setForecast(7));
		assertForecasts(forecast, true);
		// A blank future value is filled between its neighbours: 4, between 3 and 5.
		futureExogenous.set(3, "");
		// Future index 3 is point 123, whose value 123 % 7 = 4 equals the filled one, so the
		// forecasts must match exactly.
		MultivariateForecast filled = new MultivariateForecastHandler().forecast(rows(first, second), pastExogenous, futureExogenous, new ForecastParameters().setForecast(7));
		for (int eachVariable = 0; eachVariable < 2; eachVariable++) {
			assertArrayEquals((double[]) forecast.toMap().get(eachVariable).get("forecasts"), (double[]) filled.toMap().get(eachVariable).get("forecasts"));
		}

		// Without future exogenous rows, the forecast still completes with the usual shape.
		forecast = new MultivariateForecastHandler().forecast(rows(first, second), pastExogenous, null, new ForecastParameters().setForecast(7));
		assertForecasts(forecast, true);
	}

	@Test
	void lagHelpersReadTheSeries() throws Exception {
		double[][] series = { first.stream().mapToDouble(Double::doubleValue).toArray(), second.stream().mapToDouble(Double::doubleValue).toArray() };

		// For 120 points and 2 variables the lag cap is 39, and the lag found under it for the
		// first series is 7, its weekly period.
		assertEquals(39, handler.getMaxLag(120, 2, false));
		assertEquals(7, handler.getLag(series, 39)[0]);
		int[] arLags = handler.getARLag(series, 39);
		assertEquals(2, arLags.length);
		assertTrue(arLags[0] > 0);
		// appendColumn adds the values as a new last column, one value per row.
		assertArrayEquals(new double[][] { { 1, 5 }, { 2, 6 } }, handler.appendColumn(new double[][] { { 1 }, { 2 } }, new double[] { 5, 6 }));
		ArrayList<Double> single = new ArrayList<>(List.of(1.0, 2.0));
		// A flat list is wrapped as a single-series list.
		assertEquals(List.of(single), MultivariateForecastHandler.seriesDataToArrayList(single));
		ArrayList<ArrayList<Double>> nested = new ArrayList<>(List.of(single));
		// An already nested list is returned as the same instance.
		assertSame(nested, MultivariateForecastHandler.seriesDataToArrayList(nested));
	}

}
