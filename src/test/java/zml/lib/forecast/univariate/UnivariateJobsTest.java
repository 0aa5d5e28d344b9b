/*
 * Runs each univariate job end to end through UnivariateForecastHandler on TestSeries data: a
 * plain forecast, each chosen model, rows column by column, anomaly profiling of held-out and
 * training rows, level shifts, reporting rules, business hours with holidays, train then update
 * and query, and a Kryo round trip of the trained state. Timestamps run from START in steps of
 * HOUR, and forecast keys are those timestamps written as strings, which is why key(n) names point
 * n. train returns a forecast together with a cache or row model. update and query take that state
 * back, along with points that continue it in time.
 */
package zml.lib.forecast.univariate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zml.lib.forecast.TestSeries.HOUR;
import static zml.lib.forecast.TestSeries.START;
import static zml.lib.forecast.TestSeries.rows;
import static zml.lib.forecast.TestSeries.seasonal;
import static zml.lib.forecast.TestSeries.stepped;
import static zml.lib.forecast.TestSeries.timestamps;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.esotericsoftware.kryo.kryo5.objenesis.strategy.StdInstantiatorStrategy;
import com.esotericsoftware.kryo.kryo5.util.DefaultInstantiatorStrategy;

import zml.lib.forecast.ForecastModel;
import zml.lib.forecast.ForecastOperationType;
import zml.lib.forecast.ForecastParameters;
import zml.lib.forecast.arima.ARIMAParameters;
import zml.lib.forecast.arima.OptimizationStrategy;
import zml.lib.forecast.ets.ETSParameters;
import zml.lib.forecast.serialization.ForecastModuleRegistrar;
import zml.lib.forecast.stl.STLModel;
import zml.lib.tuples.Pair;

/**
 * One test for each univariate job, as a caller of the library runs it.
 */
class UnivariateJobsTest {

	private final UnivariateForecastHandler handler = new UnivariateForecastHandler();

	/**
	 * Seven points is one full season of the seasonal series, whose frequency the checks below
	 * find to be 7.
	 */
	private static ForecastParameters sevenPoints() throws Exception {
		return new ForecastParameters().setForecast(7);
	}

	/**
	 * Gives the forecast-map key for point n, the decimal string of START + n·HOUR. After an
	 * 84-point series, forecasting starts at key(84).
	 */
	private static String key(int point) {
		return String.valueOf(START + point * HOUR);
	}

	@Test
	void defaultForecastFindsTheSeasonAndTheTrend() throws Exception {
		UnivariateForecast forecast = handler.forecast(timestamps(84), seasonal(84), sevenPoints());

		// toMap exposes the detected season and trend under fixed keys.
		HashMap<String, Object> map = forecast.toMap();
		assertEquals(7, map.get("frequency"));
		assertEquals(true, map.get("isSeasonal"));
		assertEquals(true, map.get("hasTrend"));
		// The automatic choice may settle on either STL or regression, so both are accepted.
		assertTrue(List.of(ForecastModel.STL_MODELS, ForecastModel.REGRESSION_MODELS).contains(forecast.getForecastModel()));
		assertEquals(7, forecast.getForecast().size());
		// Seven points after an 84-point series run from key(84) to key(90).
		assertTrue(forecast.getForecast().containsKey(key(84)) && forecast.getForecast().containsKey(key(90)));
		assertTrue(forecast.toString().contains("refinedSeries=["));
	}

	@Test
	void chosenModelsForecastWithThatModel() throws Exception {
		STLModel[] stlModels = { STLModel.ADDITIVE, STLModel.MULTIPLICATIVE, STLModel.COMPETE };
		for (STLModel eachModel : stlModels) {
			UnivariateForecast forecast = handler.forecast(timestamps(84), seasonal(84), sevenPoints()
					.setForecastModels(new ForecastModel[] { ForecastModel.STL_MODELS }).setSTLModels(new STLModel[] { eachModel }));
			assertEquals(ForecastModel.STL_MODELS, forecast.getForecastModel());
			// For COMPETE only the model family is checked, not the stlModel name.
			if (eachModel != STLModel.COMPETE) {
				assertEquals(eachModel.name(), forecast.toMap().get("stlModel"));
			}
		}

		UnivariateForecast ets = handler.forecast(timestamps(84), seasonal(84), sevenPoints()
				.setForecastModels(new ForecastModel[] { ForecastModel.ETS_MODELS }).setETSParameters(new ETSParameters[] { new ETSParameters() }));
		assertEquals(ForecastModel.ETS_MODELS, ets.getForecastModel());
		assertNotNull(ets.toMap().get("etsModel"));

		// Every optimization strategy must keep the given period 7, which appears as "-7(" in the
		// model text.
		for (OptimizationStrategy eachStrategy : OptimizationStrategy.values()) {
			UnivariateForecast arima = handler.forecast(timestamps(84), seasonal(84), sevenPoints().setFrequencies(new int[] { 7 })
					.setForecastModels(new ForecastModel[] { ForecastModel.ARIMA_MODELS })
					.setARIMAParameters(new ARIMAParameters[] { new ARIMAParameters().setOptimizationStrategy(eachStrategy) }));
			assertEquals(ForecastModel.ARIMA_MODELS, arima.getForecastModel());
			assertTrue(((String) arima.toMap().get("arimaModel")).contains("-7("), eachStrategy.name());
		}

		// A null entry leaves the frequency to be detected, while { 7 } gives it explicitly. Both
		// runs must pick the frequency-domain model.
		for (int[] eachFrequencies : new int[][] { null, { 7 } }) {
			ForecastParameters parameters = sevenPoints().setForecastModels(new ForecastModel[] { ForecastModel.FREQUENCY_DOMAIN_MODEL });
			if (eachFrequencies != null) {
				parameters.setFrequencies(eachFrequencies);
			}
			UnivariateForecast frequencyDomain = handler.forecast(timestamps(84), seasonal(84), parameters);
			assertEquals(ForecastModel.FREQUENCY_DOMAIN_MODEL, frequencyDomain.getForecastModel());
			// On the series' own scale: the series ends near 140.
			frequencyDomain.getForecast().values().forEach(eachValue -> assertTrue(eachValue > 120 && eachValue < 170, String.valueOf(eachValue)));
		}

		// Each of these must still return seven points, but only regression is checked to report
		// itself as the chosen model.
		ForecastModel[] combinations = { ForecastModel.REGRESSION_MODELS, ForecastModel.BLEND_2, ForecastModel.ENSEMBLE_MODEL };
		for (ForecastModel eachModel : combinations) {
			UnivariateForecast forecast = handler.forecast(timestamps(84), seasonal(84), sevenPoints().setForecastModels(new ForecastModel[] { eachModel }));
			assertEquals(7, forecast.getForecast().size(), eachModel.name());
			if (eachModel == ForecastModel.REGRESSION_MODELS) {
				assertEquals(ForecastModel.REGRESSION_MODELS, forecast.getForecastModel());
			}
		}
	}

	@Test
	void rowsAreForecastColumnByColumnAndKeepEachColumnsError() throws Exception {
		// A column made of 84 nulls must fail by itself without stopping the seasonal column
		// beside it.
		ArrayList<Double> empty = new ArrayList<>();
		for (int eachPoint = 0; eachPoint < 84; eachPoint++) {
			empty.add(null);
		}
		UnivariateForecastEnsemble ensemble = handler.forecast(rows(empty, seasonal(84)), sevenPoints());

		// Forecasts come back one per column, in column order, and the error stays on the failed
		// column's own forecast.
		List<UnivariateForecast> forecasts = ensemble.getUnivariateForecast();
		assertEquals(2, forecasts.size());
		assertNotNull(forecasts.get(0).getException());
		assertNull(forecasts.get(1).getException());
		assertEquals(7, forecasts.get(1).getFrequency());
		assertEquals(2, ensemble.toMap().size());
		String text = ensemble.toString();
		assertTrue(text.contains("exception=") && text.contains("Series has no values") && text.contains("estimates=["), text);
	}

	@Test
	void heldOutRowsAreProfiledForAnomalies() throws Exception {
		// Tripling point 80 gives the series a single upper anomaly.
		ArrayList<Double> series = seasonal(90);
		series.set(80, series.get(80) * 3);
		// With only setAnomalyProfile set, the held-out tail is profiled and point 80 is the only
		// anomaly found.
		UnivariateForecastEnsemble ensemble = handler.forecast(rows(series), new ForecastParameters().setAnomalyProfile(true));
		assertEquals(List.of(key(80)), new ArrayList<>(ensemble.getAnomalyProfile().keySet()));
		assertTrue(ensemble.getAnomalyProfile().get(key(80)).containsKey("upperAnomalies"));

		// A 30 percent split of 90 rows holds out the last 27, points 63 to 89, so point 80 sits
		// at index 17 of the rebuilt query rows.
		ForecastParameters parameters = new ForecastParameters().setOperationType(ForecastOperationType.ANOMALY_PROFILE).setDataSplitRatio(30.0);
		ensemble = handler.forecast(rows(series), parameters);
		assertEquals(List.of(key(80)), new ArrayList<>(ensemble.getAnomalyProfile().keySet()));
		List<String> replaced = parameters.getanomalyReplacedQueryPoints();
		assertEquals(27, replaced.size());
		String[] anomalyRow = replaced.get(80 - 63).split(",");
		assertEquals(key(80), anomalyRow[0]);
		// The rebuilt row replaces the spike with a value below half of what was spiked.
		assertTrue(Double.parseDouble(anomalyRow[1]) < series.get(80) / 2);

		// A blank training cell and a blank held-out cell are no anomalies; the rebuilt row keeps its blank.
		series.set(10, null);
		series.set(85, null);
		parameters = new ForecastParameters().setOperationType(ForecastOperationType.ANOMALY_PROFILE).setDataSplitRatio(30.0);
		ensemble = handler.forecast(rows(series), parameters);
		assertEquals(List.of(key(80)), new ArrayList<>(ensemble.getAnomalyProfile().keySet()));
		// Point 85 sits at index 22, and its row ends in a comma with no value after it.
		assertEquals(key(85) + ",", parameters.getanomalyReplacedQueryPoints().get(85 - 63));
	}

	@Test
	void trainingRowsAreProfiledWithTheForecast() throws Exception {
		ArrayList<Double> series = seasonal(84);
		// Doubling point 40 puts an anomaly inside the training rows. This operation profiles
		// those rows while still forecasting seven points.
		series.set(40, series.get(40) * 2);
		UnivariateForecastEnsemble ensemble = handler.forecast(rows(series),
				sevenPoints().setOperationType(ForecastOperationType.ANOMALY_PROFILE_AND_FORECAST));

		assertTrue(ensemble.getAnomalyProfile().containsKey(key(40)));
		assertEquals(7, ensemble.getUnivariateForecast().get(0).getForecast().size());
	}

	@Test
	void levelShiftForecastsAtTheLevelAfterTheShift() throws Exception {
		// After the step, every forecast must stay within 3 of 80.
		UnivariateForecast forecast = handler.forecast(timestamps(60), stepped(60, 40), sevenPoints().setDetectLevelShift(true));
		forecast.getForecast().values().forEach(eachValue -> assertEquals(80, eachValue, 3));
		// A missing hour is filled, so the estimates run over the whole grid.
		ArrayList<Long> withGap = timestamps(60);
		ArrayList<Double> valuesWithGap = stepped(60, 40);
		withGap.remove(20);
		valuesWithGap.remove(20);
		forecast = handler.forecast(withGap, valuesWithGap, sevenPoints().setDetectLevelShift(true));
		// The 59 given points plus the filled hour make 60, and 67 matches those 60 fitted points
		// plus the 7 forecast points.
		assertEquals(67, forecast.getEstimates().length);
		forecast.getForecast().values().forEach(eachValue -> assertEquals(80, eachValue, 3));

		// Fluctuation must make the forecast vary, so at least two values differ, while each stays
		// within 5 of 80.
		forecast = handler.forecast(timestamps(60), stepped(60, 40), sevenPoints().setDetectLevelShift(true).setSuppressNegatives(true)
				.setFluctuateForecast(true).setForecastModels(new ForecastModel[] { ForecastModel.LEVEL_SHIFT_FORECAST_MODEL }));
		forecast.getForecast().values().forEach(eachValue -> assertEquals(80, eachValue, 5));
		assertTrue(forecast.getForecast().values().stream().distinct().count() > 1);
	}

	@Test
	void reportingRulesShapeTheForecast() throws Exception {
		// Count reporting rounds every forecast to a whole number.
		UnivariateForecast forecast = handler.forecast(timestamps(84), seasonal(84), sevenPoints().setAsCount(true));
		for (double eachValue : forecast.getForecast().values()) {
			assertEquals(Math.rint(eachValue), eachValue);
		}
	}

	@Test
	void businessHoursAndHolidaysDecideTheForecastTimestamps() throws Exception {
		// The series ends on 2026-01-04 11:00 UTC, a Sunday made a holiday here.
		UnivariateForecast forecast = handler.forecast(timestamps(84), seasonal(84), sevenPoints().setZoneId(ZoneId.of("UTC"))
				.setBusinessHours("09:00-17:00").setHolidays("2026-01-04"));

		// All seven keys fall on the day after the holiday and inside business hours, so the
		// holiday and the hours outside 09:00-17:00 are skipped.
		assertEquals(7, forecast.getForecast().size());
		for (String eachKey : forecast.getForecast().keySet()) {
			var time = Instant.ofEpochMilli(Long.parseLong(eachKey)).atOffset(ZoneOffset.UTC);
			assertEquals(5, time.getDayOfMonth());
			assertTrue(time.getHour() >= 9 && time.getHour() < 17);
		}
	}

	@Test
	void trainedArrayModelIsQueriedWithNewPoints() throws Exception {
		// train returns the forecast and the cache that query later extends.
		Pair<UnivariateForecast, UnivariateForecastCache> trained = handler.train(timestamps(84), seasonal(84), sevenPoints());
		assertEquals(7, trained.getValue0().getForecast().size());

		// The next three points, 84 to 86, follow straight on from the trained series.
		ArrayList<Long> newTimestamps = new ArrayList<>(timestamps(87).subList(84, 87));
		ArrayList<Double> newValues = new ArrayList<>(seasonal(87).subList(84, 87));
		Pair<UnivariateForecast, UnivariateForecastCache> queried = handler.query(newTimestamps, newValues, trained.getValue1(), sevenPoints(), true);

		// With updating on, the refined series grows to 87 points, the forecast starts at key(87),
		// and the cache records the timestamp of point 86.
		assertEquals(87, queried.getValue0().getRefinedSeries().length);
		assertTrue(queried.getValue0().getForecast().containsKey(key(87)));
		assertEquals(START + 86 * HOUR, queried.getValue1().getLastModelUpdatedTimestamp());

		// Without an update every cached model is refitted on the combined series.
		for (ForecastModel eachModel : new ForecastModel[] { ForecastModel.ETS_MODELS, ForecastModel.FREQUENCY_DOMAIN_MODEL }) {
			// Each cache is trained with the same model it is later queried with, so the queried
			// forecast must keep that model.
			ForecastParameters parameters = sevenPoints().setForecastModels(new ForecastModel[] { eachModel });
			UnivariateForecast forecast = handler.query(new ArrayList<>(timestamps(91).subList(84, 91)), new ArrayList<>(seasonal(91).subList(84, 91)),
					handler.train(timestamps(84), seasonal(84), parameters).getValue1(), parameters, false).getValue0();
			assertEquals(eachModel, forecast.getForecastModel());
			assertTrue(forecast.getForecast().containsKey(key(91)), eachModel.name());
		}

		// A series without season is queried on its own frequency (-1).
		ArrayList<Double> line = new ArrayList<>();
		for (int eachPoint = 0; eachPoint < 91; eachPoint++) {
			// A line of slope 0.3 with a 0.1 alternation between odd and even points. At point 91
			// the line is 50 + 27.3 = 77.3, and the forecast must land within 0.5 of it.
			line.add(50 + 0.3 * eachPoint + (eachPoint % 2) * 0.1);
		}
		UnivariateForecast forecast = handler.query(new ArrayList<>(timestamps(91).subList(84, 91)), new ArrayList<>(line.subList(84, 91)),
				handler.train(timestamps(84), new ArrayList<>(line.subList(0, 84)), sevenPoints()).getValue1(), sevenPoints(), true).getValue0();
		assertEquals(50 + 0.3 * 91, forecast.getForecast().get(key(91)), 0.5);

		// Business hours move the forecast, and its thresholds follow it.
		ZoneId berlin = ZoneId.of("Europe/Berlin");
		// The Berlin-time holiday pushes all forecast points to the following day, inside business
		// hours.
		ForecastParameters open = sevenPoints().setZoneId(berlin).setBusinessHours("09:00-17:00").setHolidays("2026-01-05");
		forecast = handler.query(new ArrayList<>(timestamps(91).subList(84, 91)), new ArrayList<>(seasonal(91).subList(84, 91)),
				handler.train(timestamps(84), seasonal(84), open).getValue1(), open, false).getValue0();
		// The thresholds are keyed on the same shifted timestamps as the forecast, one for each
		// point.
		assertEquals(forecast.getForecast().keySet(), forecast.getAdaptiveThresholds().keySet());
		for (String eachKey : forecast.getForecast().keySet()) {
			var time = Instant.ofEpochMilli(Long.parseLong(eachKey)).atZone(berlin);
			assertEquals(6, time.getDayOfMonth());
			assertTrue(time.getHour() >= 9 && time.getHour() < 17);
		}
	}

	@Test
	void trainedRowModelIsUpdatedAndQueried() throws Exception {
		// Rows 0 to 69 train the model, rows 70 to 83 are appended by update, and rows 84 to 89
		// are queried. The query returns the model grown to 90 rows.
		ArrayList<String> rows = rows(seasonal(90));
		UnivariateForecastModel model = handler.train(rows.subList(0, 70));
		model = handler.update(rows.subList(70, 84), model, false);
		assertEquals(84, model.getData().size());

		Pair<UnivariateForecastEnsemble, UnivariateForecastModel> queried = handler.query(rows.subList(84, 90), sevenPoints(), model);
		assertNull(queried.getValue0().getException());
		assertTrue(queried.getValue0().getUnivariateForecast().get(0).getForecast().containsKey(key(90)));
		assertEquals(90, queried.getValue1().getData().size());
	}

	@Test
	void cacheAndModelRoundTripThroughKryo() throws Exception {
		Kryo kryo = new Kryo();
		// The module's classes are registered before the host settings below are applied.
		new ForecastModuleRegistrar().registerClasses(kryo);
		// The host's own settings: JDK types unregistered, classes built without constructors.
		kryo.setRegistrationRequired(false);
		kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));

		UnivariateForecastCache cache = handler.train(timestamps(84), seasonal(84), sevenPoints()).getValue1();
		// The buffer starts at 64 KiB, and a maximum of -1 lets Kryo grow it without limit.
		Output output = new Output(1 << 16, -1);
		kryo.writeObject(output, cache);
		// Reading back must reproduce the last timestamp, the model and the refined series
		// exactly.
		UnivariateForecastCache readCache = kryo.readObject(new Input(output.toBytes()), UnivariateForecastCache.class);
		assertEquals(cache.getLastTimestamp(), readCache.getLastTimestamp());
		assertEquals(cache.getForecastModel(), readCache.getForecastModel());
		assertTrue(java.util.Arrays.equals(cache.getRefinedSeries(), readCache.getRefinedSeries()));

		// A row model trained on 20 rows must round trip with the same data.
		UnivariateForecastModel model = handler.train(rows(seasonal(20)));
		output = new Output(1 << 16, -1);
		kryo.writeObject(output, model);
		assertEquals(model.getData(), kryo.readObject(new Input(output.toBytes()), UnivariateForecastModel.class).getData());
	}

}
