/*
 * Fits exponential smoothing models to a numeric time series and returns one-step fitted values
 * followed by forecasts. bestFitETS checks that each fixed coefficient is used by at least one
 * requested model, then fits each model on its own parameter copy and keeps the fit with the
 * lowest RMSE; a single requested model is instead fitted directly with strict relevance checks.
 * fitUsingESModel sets component types and neutral values for the components a model lacks, fills
 * missing starters from the series, hands still-missing coefficients to ParameterOptimizer, then
 * calls forecastByETS. The recursive forecastByETS runs the level, trend and season updates over
 * the data and on through the forecast horizon, feeding its own estimates back in as observations.
 */
package zml.lib.forecast.ets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.DoubleStream;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.stat.StatUtils;

import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;
import zml.lib.utils.common.DecimalFormatUtils;
import zml.lib.utils.timeseries.TimeSeriesUtils;

/**
 * Holds no fields, so each call works only on the arrays and ETSParameters passed in; the
 * ETSParameters object handed to fitUsingESModel is mutated as a model is prepared and fitted.
 */
public class ExponentialSmoothing {

	/**
	 * Using best estimate of time series after fitting using different models
	 */
	public double[] bestFitEstimate(double[] series, ETSParameters etsParameters, int forecastPoints) throws ZMLException {

		// The returned array has series.length + forecastPoints values: the first series.length
		// are one-step fitted values, with index 0 set to the level starter, and the rest are
		// forecasts, all rounded to two decimals with non-finite values replaced by 0.
		return bestFitETS(series, etsParameters, forecastPoints).getEstimate();
	}

	/**
	 * Returns fit details of the model with the lowest RMSE after fitting the input time series using the
	 * configured exponential smoothing models
	 */
	public ETSFitDetails bestFitETS(double[] series, ETSParameters etsParameters, int forecastPoints)
			throws ZMLException {

		ETSModel[] etsModels = etsParameters.getModels();

		// With one model the caller's ETSParameters is fitted directly and mutated, with relevance
		// checks on, so a coefficient or starter that model does not use throws a
		// ParameterException instead of being overwritten.
		if (etsModels.length == 1) {
			return fitUsingESModel(series, etsParameters, etsModels[0], forecastPoints, true);
		}

		HashSet<ETSModel> modelSet = new HashSet<>();
		for (ETSModel eachModel : etsModels) {
			modelSet.add(eachModel);
		}

		// Each of the three checks below rejects a fixed coefficient when none of the requested
		// models is in the matching set from ETSParameters. Relevance checks inside
		// fitUsingESModel are off in the loop below, so with several models these are the only
		// checks that reject such inputs.
		boolean applicable = false;
		if (etsParameters.getTrendSmoothingCoefficient() != null) {
			for (ETSModel eachModel : etsModels) {
				if (ETSParameters.TREND_MODELS.contains(eachModel)) {
					applicable = true;
				}
			}
			if (!applicable) {
				throw new ParameterException(3023, "TrendSmoothingCoefficient not applicable !");
			}
		}

		applicable = false;
		if (etsParameters.getSeasonalSmoothingCoefficient() != null) {
			for (ETSModel eachModel : etsModels) {
				if (ETSParameters.SEASONAL_MODELS.contains(eachModel)) {
					applicable = true;
				}
			}
			if (!applicable) {
				throw new ParameterException(3024, "SeasonalSmoothingCoefficient not applicable !");
			}
		}

		applicable = false;
		if (etsParameters.getDampeningCoefficient() != null) {
			for (ETSModel eachModel : etsModels) {
				if (ETSParameters.DAMPED_TREND_MODELS.contains(eachModel)) {
					applicable = true;
				}
			}
			if (!applicable) {
				throw new ParameterException(3025, "DampeningCoefficient not applicable !");
			}
		}

		// rmse starts at infinity so the first fit with a finite RMSE is taken; the strict
		// comparison keeps the earliest of models with equal RMSE, and a fit whose RMSE is NaN
		// never compares as smaller, so it is never chosen.
		double rmse = Double.POSITIVE_INFINITY;
		ETSFitDetails etsFitDetails = null, eachFitDetails = null;
		int frequency = etsParameters.getFrequency();

		for (ETSModel eachModel : etsModels) {

			try {
				// The shared frequency is switched per model before copying: seasonal models get
				// the requested frequency, others 0, which forecastByETS treats as a one-phase
				// season. Copying after the switch gives each model its own ETSParameters, so
				// starters and coefficients filled in for one model do not carry into the next;
				// the caller's object is left with the frequency of the last model.
				etsParameters.setFrequencyInternally(ETSParameters.SEASONAL_MODELS.contains(eachModel) ? frequency : 0);
				eachFitDetails = fitUsingESModel(series, new ETSParameters(etsParameters), eachModel, forecastPoints,
						false);
			} catch (ZMLException e) {
				// models that fail to fit are skipped
			}

			// A model that threw leaves eachFitDetails holding the previous model's fit, whose
			// RMSE is no longer below rmse, so the selection does not change.
			if (eachFitDetails != null && rmse > eachFitDetails.getPerformanceIndicators().getRMSE()) {
				rmse = eachFitDetails.getPerformanceIndicators().getRMSE();
				etsFitDetails = eachFitDetails;
			}
		}

		// Fails when every model threw or none gave an RMSE below infinity.
		if (etsFitDetails == null)
			throw new ZMLException(500, "Could not fit any of the ETS models !");
		return etsFitDetails;
	}

	/**
	 * Prepares etsParameters for one model and fits it, in a fixed order: component types and
	 * neutral values first, then missing starters (estimateTrendStarter reads the trend type just
	 * set), then optimisation of coefficients still null, and only then forecastByETS, which
	 * unboxes every coefficient and the level and trend starters. The flag enables checks that
	 * reject parameters the model does not use; bestFitETS enables it only when a single model is
	 * requested.
	 */
	private ETSFitDetails fitUsingESModel(double[] series, ETSParameters etsParameters, ETSModel model,
			int forecastPoints, boolean throwModelParameterRelevanceExceptions) throws ZMLException {

		ArrayList<ETSModelParameter> toBeOptimized;
		// In bestFitETS's multi-model loop this is the value set by setFrequencyInternally, so
		// seasonal models there see the requested frequency and the others see 0.
		int frequency = etsParameters.getFrequency();

		switch (model) {

		// SIMPLE EXPONENTIAL SMOOTHING
		case SIMPLE_ES:

			// Model relevance
			if (throwModelParameterRelevanceExceptions) {
				// Non-seasonal models reject only a frequency of 2 or more; values such as 1, 0 or
				// -1 pass.
				if (etsParameters.getFrequency() >= 2)
					throw new ParameterException(3026, "Frequency not applicable !");
				if (etsParameters.getTrendSmoothingCoefficient() != null)
					throw new ParameterException(3027, "TrendSmoothingCoefficient not required for SIMPLE_ES !");
				if (etsParameters.getTrendStarter() != null)
					throw new ParameterException(3028, "TrendStarter not required for SIMPLE_ES !");
				if (etsParameters.getSeasonalSmoothingCoefficient() != null)
					throw new ParameterException(3029, "SeasonalSmoothingCoefficient not required for SIMPLE_ES !");
				if (etsParameters.getSeasonalStarters() != null)
					throw new ParameterException(3030, "SeasonalStarters not required for SIMPLE_ES !");
				if (etsParameters.getDampeningCoefficient() != null)
					throw new ParameterException(3031, "DampeningCoefficient not required for SIMPLE_ES !");
			}

			// Components SIMPLE_ES lacks get neutral values: zero trend coefficient and starter,
			// zero season coefficient, no season starters and a dampening of 1.0, which leaves
			// trend[i-1] unchanged in the additive update. With relevance checks off, values the
			// caller gave for these components are overwritten rather than rejected.
			etsParameters.setTrendType(ComponentType.ADDITIVE).setSeasonType(ComponentType.ADDITIVE)
					.setTrendSmoothingCoefficient(0.0).setTrendStarter(0.0)
					.setSeasonalSmoothingCoefficient(0.0).setSeasonalStarters(null)
					.setDampeningCoefficient(1.0);

			// The level starter defaults to the mean of the whole series, so a series of 4, 6, 8
			// starts at level 6.
			if (etsParameters.getLevelStarter() == null)
				etsParameters.setLevelStarter(estimateLevelStarter(series));

			// Only a missing level coefficient is optimised; a given one is used as is.
			// ParameterOptimizer receives this same etsParameters with the series, and
			// forecastByETS later reads the coefficient back from it.
			if (etsParameters.getLevelSmoothingCoefficient() == null) {
				toBeOptimized = new ArrayList<>();
				toBeOptimized.add(ETSModelParameter.LEVEL_SMOOTHING_COEFFICIENT);
				new ParameterOptimizer(toBeOptimized, etsParameters).optimize(series);
			}

			// neutral trend and season starters for forecasting
			etsParameters.setTrendStarter(0.0)
					.setSeasonalStarters(new double[] { 0.0 });

			// The model passed here is the one recorded in the returned ETSFitDetails.
			return forecastByETS(series, forecastPoints, etsParameters, model);

		// BROWN'S LINEAR EXPONENTIAL SMOOTHING
		case BROWNS_LINEAR_ES:

			// Model relevance
			if (throwModelParameterRelevanceExceptions) {
				if (etsParameters.getFrequency() >= 2)
					throw new ParameterException(3026, "Frequency not applicable !");
				if (etsParameters.getSeasonalSmoothingCoefficient() != null)
					throw new ParameterException(3029, "SeasonalSmoothingCoefficient not required for BROWNS_LINEAR_ES !");
				if (etsParameters.getSeasonalStarters() != null)
					throw new ParameterException(3030, "SeasonalStarters not required for BROWNS_LINEAR_ES !");
				if (etsParameters.getDampeningCoefficient() != null)
					throw new ParameterException(3031, "DampeningCoefficient not required for BROWNS_LINEAR_ES !");
			}

			// Same neutral settings as SIMPLE_ES, so the optimiser below tunes the level
			// coefficient while the trend coefficient and starter are both 0.0.
			etsParameters.setTrendType(ComponentType.ADDITIVE).setSeasonType(ComponentType.ADDITIVE)
					.setTrendSmoothingCoefficient(0.0).setTrendStarter(0.0)
					.setSeasonalSmoothingCoefficient(0.0).setSeasonalStarters(null)
					.setDampeningCoefficient(1.0);

			if (etsParameters.getLevelStarter() == null)
				etsParameters.setLevelStarter(estimateLevelStarter(series));

			toBeOptimized = new ArrayList<>();
			if (etsParameters.getLevelSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.LEVEL_SMOOTHING_COEFFICIENT);
			}
			if (!toBeOptimized.isEmpty()) {
				new ParameterOptimizer(toBeOptimized, etsParameters).optimize(series);
			}

			// The trend coefficient was set to 0.0 above, so this test passes and the trend is
			// then smoothed with the same coefficient as the level, whether that came from the
			// caller or the optimiser.
			if (etsParameters.getTrendSmoothingCoefficient() != null)
				etsParameters.setTrendSmoothingCoefficient(etsParameters.getLevelSmoothingCoefficient());
			if (etsParameters.getTrendStarter() == null)
				etsParameters.setTrendStarter(estimateTrendStarter(series, etsParameters.getTrendType()));

			return forecastByETS(series, forecastPoints, etsParameters, model);

		// HOLT'S ADDITIVE DOUBLE EXPONENTIAL SMOOTHING
		case HOLTS_ADDITIVE_DOUBLE_ES:

			// Model relevance
			if (throwModelParameterRelevanceExceptions) {
				if (etsParameters.getFrequency() >= 2)
					throw new ParameterException(3026, "Frequency not applicable !");
				if (etsParameters.getSeasonalSmoothingCoefficient() != null)
					throw new ParameterException(3029,
							"SeasonalSmoothingCoefficient not required for HOLTS_ADDITIVE_DOUBLE_ES !");
				if (etsParameters.getSeasonalStarters() != null)
					throw new ParameterException(3030, "SeasonalStarters not required for HOLTS_ADDITIVE_DOUBLE_ES !");
				if (etsParameters.getDampeningCoefficient() != null)
					throw new ParameterException(3031, "DampeningCoefficient not required for HOLTS_ADDITIVE_DOUBLE_ES !");
			}

			// The trend coefficient and starter are left as given; only the season is neutralised,
			// and dampening is fixed at 1.0 so the trend carries forward undamped.
			etsParameters.setTrendType(ComponentType.ADDITIVE).setSeasonType(ComponentType.ADDITIVE)
					.setSeasonalSmoothingCoefficient(0.0).setSeasonalStarters(null)
					.setDampeningCoefficient(1.0);

			if (etsParameters.getLevelStarter() == null)
				etsParameters.setLevelStarter(estimateLevelStarter(series));
			// The trend starter must be estimated after setTrendType, since estimateTrendStarter
			// returns a slope for an additive trend but a growth ratio for a multiplicative one.
			if (etsParameters.getTrendStarter() == null)
				etsParameters.setTrendStarter(estimateTrendStarter(series, etsParameters.getTrendType()));

			// Coefficients still null are listed in a fixed order (level, trend, then season and
			// dampening where the model uses them); the optimiser is skipped when the caller fixed
			// them all.
			toBeOptimized = new ArrayList<>();
			if (etsParameters.getLevelSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.LEVEL_SMOOTHING_COEFFICIENT);
			}

			if (etsParameters.getTrendSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.TREND_SMOOTHING_COEFFICIENT);
			}
			if (!toBeOptimized.isEmpty()) {
				new ParameterOptimizer(toBeOptimized, etsParameters).optimize(series);
			}
			return forecastByETS(series, forecastPoints, etsParameters, model);

		// HOLT'S MULTIPLICATIVE DOUBLE EXPONENTIAL SMOOTHING
		case HOLTS_MULTIPLICATIVE_DOUBLE_ES:

			// Model relevance
			if (throwModelParameterRelevanceExceptions) {
				if (etsParameters.getFrequency() >= 2)
					throw new ParameterException(3026, "Frequency not applicable !");
				if (etsParameters.getSeasonalSmoothingCoefficient() != null)
					throw new ParameterException(3029,
							"SeasonalSmoothingCoefficient not required for HOLTS_MULTIPLICATIVE_DOUBLE_ES !");
				if (etsParameters.getSeasonalStarters() != null)
					throw new ParameterException(3030,
							"SeasonalStarters not required for HOLTS_MULTIPLICATIVE_DOUBLE_ES !");
				if (etsParameters.getDampeningCoefficient() != null)
					throw new ParameterException(3031,
							"DampeningCoefficient not required for HOLTS_MULTIPLICATIVE_DOUBLE_ES !");
			}

			// A multiplicative trend makes trend a ratio: forecastByETS multiplies the level by it
			// instead of adding, so the trend starter is a ratio such as 1.05 rather than a slope.
			etsParameters.setTrendType(ComponentType.MULTIPLICATIVE).setSeasonType(ComponentType.ADDITIVE)
					.setSeasonalSmoothingCoefficient(0.0).setSeasonalStarters(null)
					.setDampeningCoefficient(1.0);

			if (etsParameters.getLevelStarter() == null)
				etsParameters.setLevelStarter(estimateLevelStarter(series));
			if (etsParameters.getTrendStarter() == null)
				etsParameters.setTrendStarter(estimateTrendStarter(series, etsParameters.getTrendType()));

			toBeOptimized = new ArrayList<>();
			if (etsParameters.getLevelSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.LEVEL_SMOOTHING_COEFFICIENT);
			}
			if (etsParameters.getTrendSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.TREND_SMOOTHING_COEFFICIENT);
			}
			if (!toBeOptimized.isEmpty()) {
				new ParameterOptimizer(toBeOptimized, etsParameters).optimize(series);
			}
			return forecastByETS(series, forecastPoints, etsParameters, model);

		// HOLT'S ADDITIVE DAMPED TREND EXPONENTIAL SMOOTHING
		case HOLTS_ADDITIVE_DAMPED_TREND_ES:

			// Model relevance
			if (throwModelParameterRelevanceExceptions) {
				if (etsParameters.getFrequency() >= 2)
					throw new ParameterException(3026, "Frequency not applicable");
				if (etsParameters.getSeasonalSmoothingCoefficient() != null)
					throw new ParameterException(3029,
							"SeasonalSmoothingCoefficient not required for HOLTS_ADDITIVE_DAMPED_TREND_ES !");
				if (etsParameters.getSeasonalStarters() != null)
					throw new ParameterException(3030,
							"SeasonalStarters not required for HOLTS_ADDITIVE_DAMPED_TREND_ES !");
			}

			// Damped models leave the dampening coefficient as given, so a fixed value is used and
			// a missing one is optimised together with the others below.
			etsParameters.setTrendType(ComponentType.ADDITIVE).setSeasonType(ComponentType.ADDITIVE)
					.setSeasonalSmoothingCoefficient(0.0).setSeasonalStarters(null);

			if (etsParameters.getLevelStarter() == null)
				etsParameters.setLevelStarter(estimateLevelStarter(series));
			if (etsParameters.getTrendStarter() == null)
				etsParameters.setTrendStarter(estimateTrendStarter(series, etsParameters.getTrendType()));

			toBeOptimized = new ArrayList<>();
			if (etsParameters.getLevelSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.LEVEL_SMOOTHING_COEFFICIENT);
			}
			if (etsParameters.getTrendSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.TREND_SMOOTHING_COEFFICIENT);
			}
			// With dampening d the additive trend is multiplied by d at each step, so a trend of 2
			// with d = 0.9 contributes 1.8 to the next level before smoothing.
			if (etsParameters.getDampeningCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.DAMPENING_COEFFICIENT);
			}
			if (!toBeOptimized.isEmpty()) {
				new ParameterOptimizer(toBeOptimized, etsParameters).optimize(series);
			}

			return forecastByETS(series, forecastPoints, etsParameters, model);

		// HOLT'S MULTIPLICATIVE DAMPED TREND EXPONENTIAL SMOOTHING
		case HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES:

			// Model relevance
			if (throwModelParameterRelevanceExceptions) {
				if (etsParameters.getFrequency() >= 2)
					throw new ParameterException(3026, "Frequency not applicable");
				if (etsParameters.getSeasonalSmoothingCoefficient() != null)
					throw new ParameterException(3029,
							"SeasonalSmoothingCoefficient not required for HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES !");
				if (etsParameters.getSeasonalStarters() != null)
					throw new ParameterException(3030,
							"SeasonalStarters not required for HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES !");
			}

			// For a multiplicative trend the dampening is an exponent, trend^d, so a ratio of 1.21
			// with d = 0.5 becomes 1.1, pulling growth toward a ratio of 1.
			etsParameters.setTrendType(ComponentType.MULTIPLICATIVE).setSeasonType(ComponentType.ADDITIVE)
					.setSeasonalSmoothingCoefficient(0.0).setSeasonalStarters(null);

			if (etsParameters.getLevelStarter() == null)
				etsParameters.setLevelStarter(estimateLevelStarter(series));
			if (etsParameters.getTrendStarter() == null)
				etsParameters.setTrendStarter(estimateTrendStarter(series, etsParameters.getTrendType()));

			toBeOptimized = new ArrayList<>();
			if (etsParameters.getLevelSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.LEVEL_SMOOTHING_COEFFICIENT);
			}
			if (etsParameters.getTrendSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.TREND_SMOOTHING_COEFFICIENT);
			}
			if (etsParameters.getDampeningCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.DAMPENING_COEFFICIENT);
			}
			if (!toBeOptimized.isEmpty()) {
				new ParameterOptimizer(toBeOptimized, etsParameters).optimize(series);
			}
			return forecastByETS(series, forecastPoints, etsParameters, model);

		// Seasonal cases use the frequency read on entry; with checks on, a frequency under 2 is
		// rejected, the same bound below which estimateSeasonalStarters returns null.
		case SIMPLE_ADDITIVE_SEASON_ES:

			// Model relevance
			if (throwModelParameterRelevanceExceptions) {
				if (frequency < 2)
					throw new ParameterException(3032, "Frequency is required !");
				if (etsParameters.getTrendSmoothingCoefficient() != null)
					throw new ParameterException(3027, "TrendSmoothingCoefficient not required for SIMPLE_ADDITIVE_SEASON_ES !");
				if (etsParameters.getTrendStarter() != null)
					throw new ParameterException(3028, "TrendStarter not required for SIMPLE_ADDITIVE_SEASON_ES !");
				if (etsParameters.getDampeningCoefficient() != null)
					throw new ParameterException(3031, "DampeningCoefficient not required for SIMPLE_ADDITIVE_SEASON_ES !");
			}

			// A season-only model keeps a zero trend coefficient and starter, so trend[i] stays 0
			// in forecastByETS and only level and season drive the estimate.
			etsParameters.setTrendType(ComponentType.ADDITIVE).setSeasonType(ComponentType.ADDITIVE)
					.setTrendSmoothingCoefficient(0.0).setTrendStarter(0.0)
					.setDampeningCoefficient(1.0);

			if (etsParameters.getLevelStarter() == null)
				etsParameters.setLevelStarter(estimateLevelStarter(series));
			// Default seasonal starters are per-phase ratios to each season's mean, one value for
			// each of the frequency phases.
			if (etsParameters.getSeasonalStarters() == null)
				etsParameters.setSeasonalStarters(estimateSeasonalStarters(series, frequency));

			toBeOptimized = new ArrayList<>();
			if (etsParameters.getLevelSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.LEVEL_SMOOTHING_COEFFICIENT);
			}

			if (etsParameters.getSeasonalSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.SEASONAL_SMOOTHING_COEFFICIENT);
			}
			if (!toBeOptimized.isEmpty()) {
				new ParameterOptimizer(toBeOptimized, etsParameters).optimize(series);
			}
			return forecastByETS(series, forecastPoints, etsParameters, ETSModel.SIMPLE_ADDITIVE_SEASON_ES);

		case SIMPLE_MULTIPLICATIVE_SEASON_ES:

			// Model relevance
			if (throwModelParameterRelevanceExceptions) {
				if (frequency < 2)
					throw new ParameterException(3032, "Frequency is required !");
				if (etsParameters.getTrendSmoothingCoefficient() != null)
					throw new ParameterException(3027,
							"TrendSmoothingCoefficient not required for SIMPLE_MULTIPLICATIVE_SEASON_ES !");
				if (etsParameters.getTrendStarter() != null)
					throw new ParameterException(3028, "TrendStarter not required for SIMPLE_MULTIPLICATIVE_SEASON_ES !");
				if (etsParameters.getDampeningCoefficient() != null)
					throw new ParameterException(3031,
							"DampeningCoefficient not required for SIMPLE_MULTIPLICATIVE_SEASON_ES !");
			}

			// Multiplicative season with a zero additive trend: forecastByETS divides each
			// observation by its phase's season factor and multiplies the level by it in the
			// estimate.
			etsParameters.setTrendType(ComponentType.ADDITIVE).setSeasonType(ComponentType.MULTIPLICATIVE)
					.setTrendSmoothingCoefficient(0.0).setTrendStarter(0.0)
					.setDampeningCoefficient(1.0);

			if (etsParameters.getLevelStarter() == null)
				etsParameters.setLevelStarter(estimateLevelStarter(series));
			if (etsParameters.getSeasonalStarters() == null)
				etsParameters.setSeasonalStarters(estimateSeasonalStarters(series, frequency));

			toBeOptimized = new ArrayList<>();
			if (etsParameters.getLevelSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.LEVEL_SMOOTHING_COEFFICIENT);
			}

			if (etsParameters.getSeasonalSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.SEASONAL_SMOOTHING_COEFFICIENT);
			}
			if (!toBeOptimized.isEmpty()) {
				new ParameterOptimizer(toBeOptimized, etsParameters).optimize(series);
			}

			return forecastByETS(series, forecastPoints, etsParameters, ETSModel.SIMPLE_MULTIPLICATIVE_SEASON_ES);

		case HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES:

			// Model relevance
			if (throwModelParameterRelevanceExceptions) {
				if (frequency < 2)
					throw new ParameterException(3032, "Frequency is required !");
				if (etsParameters.getDampeningCoefficient() != null)
					throw new ParameterException(3031,
							"DampeningCoefficient not required for HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES !");
			}

			// Holt-Winters models keep level, trend and season, so only dampening is fixed at 1.0
			// and up to three coefficients are optimised.
			etsParameters.setTrendType(ComponentType.ADDITIVE).setSeasonType(ComponentType.ADDITIVE)
					.setDampeningCoefficient(1.0);

			if (etsParameters.getLevelStarter() == null)
				etsParameters.setLevelStarter(estimateLevelStarter(series));
			if (etsParameters.getTrendStarter() == null)
				etsParameters.setTrendStarter(estimateTrendStarter(series, etsParameters.getTrendType()));
			if (etsParameters.getSeasonalStarters() == null)
				etsParameters.setSeasonalStarters(estimateSeasonalStarters(series, frequency));

			toBeOptimized = new ArrayList<>();
			if (etsParameters.getLevelSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.LEVEL_SMOOTHING_COEFFICIENT);
			}
			if (etsParameters.getTrendSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.TREND_SMOOTHING_COEFFICIENT);
			}
			if (etsParameters.getSeasonalSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.SEASONAL_SMOOTHING_COEFFICIENT);
			}
			if (!toBeOptimized.isEmpty()) {
				new ParameterOptimizer(toBeOptimized, etsParameters).optimize(series);
			}
			return forecastByETS(series, forecastPoints, etsParameters, ETSModel.HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES);

		case HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES:

			// Model relevance
			if (throwModelParameterRelevanceExceptions) {
				if (frequency < 2)
					throw new ParameterException(3032, "Frequency is required !");
				if (etsParameters.getDampeningCoefficient() != null)
					throw new ParameterException(3031,
							"DampeningCoefficient not required for HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES !");
			}

			etsParameters.setTrendType(ComponentType.ADDITIVE).setSeasonType(ComponentType.MULTIPLICATIVE)
					.setDampeningCoefficient(1.0);

			if (etsParameters.getLevelStarter() == null)
				etsParameters.setLevelStarter(estimateLevelStarter(series));
			if (etsParameters.getTrendStarter() == null)
				etsParameters.setTrendStarter(estimateTrendStarter(series, etsParameters.getTrendType()));
			if (etsParameters.getSeasonalStarters() == null)
				etsParameters.setSeasonalStarters(estimateSeasonalStarters(series, frequency));

			toBeOptimized = new ArrayList<>();
			if (etsParameters.getLevelSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.LEVEL_SMOOTHING_COEFFICIENT);
			}
			if (etsParameters.getTrendSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.TREND_SMOOTHING_COEFFICIENT);
			}
			if (etsParameters.getSeasonalSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.SEASONAL_SMOOTHING_COEFFICIENT);
			}
			if (!toBeOptimized.isEmpty()) {
				new ParameterOptimizer(toBeOptimized, etsParameters).optimize(series);
			}
			return forecastByETS(series, forecastPoints, etsParameters, ETSModel.HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES);

		case HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES:

			// Model relevance
			if (throwModelParameterRelevanceExceptions) {
				if (frequency < 2)
					throw new ParameterException(3032, "Frequency is required !");
				if (etsParameters.getDampeningCoefficient() != null)
					throw new ParameterException(3031,
							"DampeningCoefficient not required for HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES !");
			}

			etsParameters.setTrendType(ComponentType.MULTIPLICATIVE).setSeasonType(ComponentType.ADDITIVE)
					.setDampeningCoefficient(1.0);

			if (etsParameters.getLevelStarter() == null)
				etsParameters.setLevelStarter(estimateLevelStarter(series));
			if (etsParameters.getTrendStarter() == null)
				etsParameters.setTrendStarter(estimateTrendStarter(series, etsParameters.getTrendType()));
			if (etsParameters.getSeasonalStarters() == null)
				etsParameters.setSeasonalStarters(estimateSeasonalStarters(series, frequency));

			toBeOptimized = new ArrayList<>();
			if (etsParameters.getLevelSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.LEVEL_SMOOTHING_COEFFICIENT);
			}
			if (etsParameters.getTrendSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.TREND_SMOOTHING_COEFFICIENT);
			}
			if (etsParameters.getSeasonalSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.SEASONAL_SMOOTHING_COEFFICIENT);
			}
			if (!toBeOptimized.isEmpty()) {
				new ParameterOptimizer(toBeOptimized, etsParameters).optimize(series);
			}
			return forecastByETS(series, forecastPoints, etsParameters, ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES);

		case HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES:

			// Model relevance
			if (throwModelParameterRelevanceExceptions) {
				if (frequency < 2)
					throw new ParameterException(3032, "Frequency is required !");
				if (etsParameters.getDampeningCoefficient() != null)
					throw new ParameterException(3031,
							"DampeningCoefficient not required for HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES !");
			}

			etsParameters.setTrendType(ComponentType.MULTIPLICATIVE).setSeasonType(ComponentType.MULTIPLICATIVE)
					.setDampeningCoefficient(1.0);

			if (etsParameters.getLevelStarter() == null)
				etsParameters.setLevelStarter(estimateLevelStarter(series));
			if (etsParameters.getTrendStarter() == null)
				etsParameters.setTrendStarter(estimateTrendStarter(series, etsParameters.getTrendType()));
			if (etsParameters.getSeasonalStarters() == null)
				etsParameters.setSeasonalStarters(estimateSeasonalStarters(series, frequency));

			toBeOptimized = new ArrayList<>();
			if (etsParameters.getLevelSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.LEVEL_SMOOTHING_COEFFICIENT);
			}
			if (etsParameters.getTrendSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.TREND_SMOOTHING_COEFFICIENT);
			}
			if (etsParameters.getSeasonalSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.SEASONAL_SMOOTHING_COEFFICIENT);
			}
			if (!toBeOptimized.isEmpty()) {
				new ParameterOptimizer(toBeOptimized, etsParameters).optimize(series);
			}

			return forecastByETS(series, forecastPoints, etsParameters, ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES);

		case HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES:

			// Model relevance
			if (throwModelParameterRelevanceExceptions) {
				if (frequency < 2)
					throw new ParameterException(3032, "Frequency is required !");
			}

			// Damped Holt-Winters models fix nothing but the component types; any of the four
			// coefficients left null is optimised.
			etsParameters.setTrendType(ComponentType.ADDITIVE).setSeasonType(ComponentType.ADDITIVE);

			if (etsParameters.getLevelStarter() == null)
				etsParameters.setLevelStarter(estimateLevelStarter(series));
			if (etsParameters.getTrendStarter() == null)
				etsParameters.setTrendStarter(estimateTrendStarter(series, etsParameters.getTrendType()));
			if (etsParameters.getSeasonalStarters() == null)
				etsParameters.setSeasonalStarters(estimateSeasonalStarters(series, frequency));

			toBeOptimized = new ArrayList<>();
			if (etsParameters.getLevelSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.LEVEL_SMOOTHING_COEFFICIENT);
			}
			if (etsParameters.getTrendSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.TREND_SMOOTHING_COEFFICIENT);
			}
			if (etsParameters.getSeasonalSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.SEASONAL_SMOOTHING_COEFFICIENT);
			}
			// Dampening is optimised only in the damped cases; every other case, including the
			// default, fixes it at 1.0.
			if (etsParameters.getDampeningCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.DAMPENING_COEFFICIENT);
			}
			if (!toBeOptimized.isEmpty()) {
				new ParameterOptimizer(toBeOptimized, etsParameters).optimize(series);
			}

			return forecastByETS(series, forecastPoints, etsParameters, ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES);

		case HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES:

			// Model relevance
			if (throwModelParameterRelevanceExceptions) {
				if (frequency < 2)
					throw new ParameterException(3032, "Frequency is required !");
			}

			etsParameters.setTrendType(ComponentType.ADDITIVE).setSeasonType(ComponentType.MULTIPLICATIVE);

			if (etsParameters.getLevelStarter() == null)
				etsParameters.setLevelStarter(estimateLevelStarter(series));
			if (etsParameters.getTrendStarter() == null)
				etsParameters.setTrendStarter(estimateTrendStarter(series, etsParameters.getTrendType()));
			if (etsParameters.getSeasonalStarters() == null)
				etsParameters.setSeasonalStarters(estimateSeasonalStarters(series, frequency));

			toBeOptimized = new ArrayList<>();
			if (etsParameters.getLevelSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.LEVEL_SMOOTHING_COEFFICIENT);
			}
			if (etsParameters.getTrendSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.TREND_SMOOTHING_COEFFICIENT);
			}
			if (etsParameters.getSeasonalSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.SEASONAL_SMOOTHING_COEFFICIENT);
			}
			if (etsParameters.getDampeningCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.DAMPENING_COEFFICIENT);
			}
			if (!toBeOptimized.isEmpty()) {
				new ParameterOptimizer(toBeOptimized, etsParameters).optimize(series);
			}

			return forecastByETS(series, forecastPoints, etsParameters, ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES);

		case HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES:

			// Model relevance
			if (throwModelParameterRelevanceExceptions) {
				if (frequency < 2)
					throw new ParameterException(3032, "Frequency is required !");
			}

			etsParameters.setTrendType(ComponentType.MULTIPLICATIVE).setSeasonType(ComponentType.ADDITIVE);

			if (etsParameters.getLevelStarter() == null)
				etsParameters.setLevelStarter(estimateLevelStarter(series));
			if (etsParameters.getTrendStarter() == null)
				etsParameters.setTrendStarter(estimateTrendStarter(series, etsParameters.getTrendType()));
			if (etsParameters.getSeasonalStarters() == null)
				etsParameters.setSeasonalStarters(estimateSeasonalStarters(series, frequency));

			toBeOptimized = new ArrayList<>();
			if (etsParameters.getLevelSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.LEVEL_SMOOTHING_COEFFICIENT);
			}
			if (etsParameters.getTrendSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.TREND_SMOOTHING_COEFFICIENT);
			}
			if (etsParameters.getSeasonalSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.SEASONAL_SMOOTHING_COEFFICIENT);
			}
			if (etsParameters.getDampeningCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.DAMPENING_COEFFICIENT);
			}
			if (!toBeOptimized.isEmpty()) {
				new ParameterOptimizer(toBeOptimized, etsParameters).optimize(series);
			}

			return forecastByETS(series, forecastPoints, etsParameters, ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES);

		case HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES:

			// Model relevance
			if (throwModelParameterRelevanceExceptions) {
				if (frequency < 2)
					throw new ParameterException(3032, "Frequency is required !");
			}

			etsParameters.setTrendType(ComponentType.MULTIPLICATIVE).setSeasonType(ComponentType.MULTIPLICATIVE);

			if (etsParameters.getLevelStarter() == null)
				etsParameters.setLevelStarter(estimateLevelStarter(series));
			if (etsParameters.getTrendStarter() == null)
				etsParameters.setTrendStarter(estimateTrendStarter(series, etsParameters.getTrendType()));
			if (etsParameters.getSeasonalStarters() == null)
				etsParameters.setSeasonalStarters(estimateSeasonalStarters(series, frequency));

			toBeOptimized = new ArrayList<>();
			if (etsParameters.getLevelSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.LEVEL_SMOOTHING_COEFFICIENT);
			}
			if (etsParameters.getTrendSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.TREND_SMOOTHING_COEFFICIENT);
			}
			if (etsParameters.getSeasonalSmoothingCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.SEASONAL_SMOOTHING_COEFFICIENT);
			}
			if (etsParameters.getDampeningCoefficient() == null) {
				toBeOptimized.add(ETSModelParameter.DAMPENING_COEFFICIENT);
			}
			if (!toBeOptimized.isEmpty()) {
				new ParameterOptimizer(toBeOptimized, etsParameters).optimize(series);
			}

			return forecastByETS(series, forecastPoints, etsParameters, ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES);

		default:
			// An unlisted model is fitted as SIMPLE_ES with a level coefficient of 0.0, so the
			// level never moves from the level starter and every estimate equals it. No starter is
			// estimated here, so the level starter must already be set.
			etsParameters.setTrendType(ComponentType.ADDITIVE).setSeasonType(ComponentType.ADDITIVE)
					.setLevelSmoothingCoefficient(0.0)
					.setTrendSmoothingCoefficient(0.0).setTrendStarter(0.0)
					.setSeasonalSmoothingCoefficient(0.0).setSeasonalStarters(null)
					.setDampeningCoefficient(1.0);
			return forecastByETS(series, forecastPoints, etsParameters, ETSModel.SIMPLE_ES);
		}

	}

	/**
	 * Runs the recursion, then rounds each value: finite values go through
	 * DecimalFormatUtils.twoDecimalFormat and NaN or infinite values become 0, so a diverging fit
	 * yields zeros rather than infinities. The coefficients stored in ETSFitDetails are those left
	 * in etsParameters after optimisation.
	 */
	private ETSFitDetails forecastByETS(double[] series, int forecastPoints, ETSParameters etsParameters,
			ETSModel etsModel) throws ZMLException {

		double[] estimate = forecastByETS(series, etsParameters, forecastPoints);
		// rounding to 2 decimal
		estimate = DoubleStream.of(estimate).map(value -> {
			if (Double.isFinite(value))
				value = DecimalFormatUtils.twoDecimalFormat(value);
			else
				value = 0;
			return value;
		}).toArray();

		return new ETSFitDetails(series, estimate, etsParameters.getLevelSmoothingCoefficient(),
				etsParameters.getTrendSmoothingCoefficient(), etsParameters.getSeasonalSmoothingCoefficient(),
				etsParameters.getDampeningCoefficient(), etsModel);

	}

	/**
	 * Method to calculate forecast of time series using exponential smoothing
	 */
	protected double[] forecastByETS(double[] series, ETSParameters etsParameters, int forecastPoints) {

		// Needs every coefficient, the level and trend starters and both component types set, as
		// fitUsingESModel arranges; seasonal starters may be null. The update at instant i reads
		// the observation at i-1, so estimate[i] predicts series[i] from earlier values only.
		int frequency = etsParameters.getFrequency();
		int seriesLength = series.length;
		// For example 8 observations and 2 forecast points give 10 slots: indices 0 to 7 are
		// fitted values and 8 to 9 are forecasts.
		int totalLength = seriesLength + forecastPoints;

		double levelSmoothingCoefficient = etsParameters.getLevelSmoothingCoefficient();
		double trendSmoothingCoefficient = etsParameters.getTrendSmoothingCoefficient();
		double seasonalSmoothingCoefficient = etsParameters.getSeasonalSmoothingCoefficient();
		double dampeningCoefficient = etsParameters.getDampeningCoefficient();

		Double levelStarter = etsParameters.getLevelStarter();
		Double trendStarter = etsParameters.getTrendStarter();
		double[] seasonStarters = etsParameters.getSeasonalStarters();

		ComponentType trendType = etsParameters.getTrendType();
		ComponentType seasonType = etsParameters.getSeasonType();

		/*
		 * estimation of level, trend and seasonal components level[ i ] = levelSmoothingCoefficient * (timeSeries[ i - 1 ] -
		 * seasonality[ i - 1 ]) + ( 1 - levelSmoothingCoefficient ) * ( level[ i - 1 ] + trend[ i - 1 ] *
		 * dampeningCoefficient ) for additive, and level[ i ] = levelSmoothingCoefficient * (timeSeries[ i - 1 ] /
		 * seasonality[ i - 1 ]) + ( 1 - levelSmoothingCoefficient ) * ( level[ i - 1 ] * trend[i-1] ^
		 * dampeningCoefficient) for multiplicative
		 * 
		 * trend[ i ] = trendSmoothingCoefficient * ( level[ i ] - level[ i-1 ] ) + ( 1 - trendSmoothingCoefficient ) *
		 * trend[ i-1 ] * dampeningCoefficient for additive, and trend[ i ] = trendSmoothingCoefficient * ( level[ i ] /
		 * level[ i-1 ] ) + ( 1 - trendSmoothingCoefficient ) * trend[ i-1 ] ^ dampeningCoefficient for multiplicative
		 * trend, and
		 * 
		 * seasonality[ i - 1 + seasonLength ] = seasonalSmoothingCoefficient * ( timeSeries[ i - 1 ] - level[ i ] ) + (1 -
		 * seasonalSmoothingCoefficient) * seasonality[ i - 1 ] for additive, and seasonality[ i - 1 + seasonLength ] =
		 * seasonalSmoothingCoefficient * ( timeSeries[ i - 1 ] /level[ i ] ) + (1 - seasonalSmoothingCoefficient) *
		 * seasonality[ i - 1 ] for multiplicative season, so seasonality[ i ] is the latest season of the phase of i,
		 * the one the estimate of timeSeries[ i ] uses
		 */
		// frequency -1 means no seasonality
		if (frequency == -1) {
			// With frequency 0 the season has one phase, updated at every step as with frequency 1.
			// The additive season term therefore stays 0 when its coefficient is 0.
			frequency = 0;
		}
		// seasonLength is the lag between the observation that updates a season value and the slot
		// it writes; being at least 1, a non-seasonal run writes one slot past that observation.
		int seasonLength = Math.max(frequency, 1);

		double[] level = new double[totalLength];
		double[] trend = new double[totalLength];
		double[] seasonality = new double[totalLength];
		double[] estimate = new double[totalLength];
		// extendedSeries holds the observations followed by the model's own forecasts, filled in
		// as the loop reaches them, so the updates can read extendedSeries[i-1] with no special
		// case past the end of the data.
		double[] extendedSeries = new double[totalLength];

		System.arraycopy(series, 0, extendedSeries, 0, seriesLength);
		// Unboxing: a null level or trend starter throws NullPointerException here.
		level[0] = levelStarter;
		trend[0] = trendStarter;
		if (seasonStarters != null) {
			// Exactly frequency starters are copied, so the array must hold at least that many
			// values. Slots 0 to frequency-1 are never updated afterwards and serve as the first
			// season: starter j is the season of series[j].
			System.arraycopy(seasonStarters, 0, seasonality, 0, frequency);
		}

		// estimate[0]
		if (seasonType.equals(ComponentType.MULTIPLICATIVE)) {
			double multiplicativeSeasonality = seasonality[0] == 0.0 ? 1.0 : seasonality[0];
			if (trendType.equals(ComponentType.MULTIPLICATIVE)) {
				estimate[0] = level[0] * trend[0] * multiplicativeSeasonality;
			} else {
				estimate[0] = (level[0] + trend[0]) * multiplicativeSeasonality;
			}
		} else {
			if (trendType.equals(ComponentType.MULTIPLICATIVE)) {
				estimate[0] = level[0] * trend[0] +
						seasonality[0];
			} else {
				estimate[0] = level[0] + trend[0] + seasonality[0];
			}
		}

		double previousSeasonComponent = 1.0;

		// Each step updates the level, then the trend from the new and previous level, then the
		// season slot seasonLength ahead, then the estimate; the trend and season updates read
		// level[instant] computed just before them.
		for (int instant = 1; instant < totalLength; instant++) {

			// The multiplicative branch divides the observation by its phase's season and scales
			// the estimate by the season; the additive branch subtracts the season and adds it
			// back.
			if (seasonType.equals(ComponentType.MULTIPLICATIVE)) {
				// The season of the observation's phase is the one its estimate used. A zero season
				// factor becomes 1.0, so the divisions below never divide by a zero season.
				previousSeasonComponent = seasonality[instant - 1] == 0.0
						? 1.0
						: seasonality[instant - 1];

				if (trendType.equals(ComponentType.MULTIPLICATIVE)) {
					// The level blends the deseasonalised observation with the previous level
					// grown by the damped trend ratio; for example alpha 0.5, observation 22,
					// season 1.1, level 10, trend 1.2 and d 1 give 0.5*20 + 0.5*12 = 16.
					level[instant] = levelSmoothingCoefficient * extendedSeries[instant - 1] / previousSeasonComponent
							+ (1 - levelSmoothingCoefficient) * level[instant - 1]
									* Math.pow(trend[instant - 1], dampeningCoefficient);

					// The multiplicative trend is the ratio of the new level to the previous one,
					// smoothed against the damped previous ratio.
					trend[instant] = trendSmoothingCoefficient * level[instant] / level[instant - 1]
							+ (1 - trendSmoothingCoefficient) * Math.pow(trend[instant - 1], dampeningCoefficient);

					// The guard stops writes past the array end: with seasonLength 4 and 10 slots,
					// instants 7 to 9 would write indices 10 to 12 and are skipped, as those slots
					// would serve only estimates beyond the horizon.
					if (instant - 1 + seasonLength < totalLength) {
						seasonality[instant - 1 + seasonLength] = seasonalSmoothingCoefficient * extendedSeries[instant - 1] / level[instant]
								+ (1 - seasonalSmoothingCoefficient) * previousSeasonComponent;
					}

					// seasonality[instant] is a starter for instant < frequency and otherwise was
					// written seasonLength steps earlier; with frequency 4, estimate[5] uses the
					// value written at instant 2 from series[1].
					estimate[instant] = level[instant] * trend[instant] * seasonality[instant];
					// Past the data the estimate stands in for the missing observation, so the
					// next step's level update smooths toward the forecast itself.
					if (instant >= seriesLength) {
						extendedSeries[instant] = estimate[instant];
					}
				} else {
					// Additive trend with multiplicative season: the trend adds to the level and
					// the season factor scales their sum in the estimate.
					level[instant] = levelSmoothingCoefficient * extendedSeries[instant - 1] / previousSeasonComponent
							+ (1 - levelSmoothingCoefficient)
									* (level[instant - 1] + trend[instant - 1] * dampeningCoefficient);

					// The additive trend is the smoothed change in level, damped by multiplying
					// the previous trend by d.
					trend[instant] = trendSmoothingCoefficient * (level[instant] - level[instant - 1])
							+ (1 - trendSmoothingCoefficient) * trend[instant - 1] * dampeningCoefficient;

					if (instant - 1 + seasonLength < totalLength) {
						seasonality[instant - 1 + seasonLength] = seasonalSmoothingCoefficient * extendedSeries[instant - 1] / level[instant]
								+ (1 - seasonalSmoothingCoefficient) * previousSeasonComponent;
					}

					estimate[instant] = (level[instant] + trend[instant]) * seasonality[instant];
					if (instant >= seriesLength) {
						extendedSeries[instant] = estimate[instant];
					}
				}

			} else {
				// The season of the observation's phase is the one its estimate used.
				previousSeasonComponent = seasonality[instant - 1];

				if (trendType.equals(ComponentType.MULTIPLICATIVE)) {
					// Additive season with multiplicative trend: the season is subtracted from the
					// observation before smoothing and added back to level times trend in the
					// estimate.
					level[instant] = levelSmoothingCoefficient * (extendedSeries[instant - 1] - previousSeasonComponent)
							+ (1 - levelSmoothingCoefficient) * level[instant - 1]
									* Math.pow(trend[instant - 1], dampeningCoefficient);

					trend[instant] = trendSmoothingCoefficient * level[instant] / level[instant - 1]
							+ (1 - trendSmoothingCoefficient) * Math.pow(trend[instant - 1], dampeningCoefficient);

					if (instant - 1 + seasonLength < totalLength) {
						// The additive season value is the observation minus the new level,
						// smoothed against the previous value of the same phase; a coefficient of
						// 0 copies each phase's starter forward unchanged.
						seasonality[instant - 1 + seasonLength] = seasonalSmoothingCoefficient * (extendedSeries[instant - 1] - level[instant])
								+ (1 - seasonalSmoothingCoefficient) * previousSeasonComponent;
					}

					estimate[instant] = level[instant] * trend[instant] + seasonality[instant];
					if (instant >= seriesLength) {
						extendedSeries[instant] = estimate[instant];
					}
				} else {
					// Worked case with no season, alpha 0.5, beta 0.1 and d 1: level 10, trend 2
					// and observation 13 give level 0.5*13 + 0.5*12 = 12.5, trend 0.1*2.5 + 0.9*2
					// = 2.05 and estimate 14.55.
					level[instant] = levelSmoothingCoefficient * (extendedSeries[instant - 1] - previousSeasonComponent)
							+ (1 - levelSmoothingCoefficient)
									* (level[instant - 1] + trend[instant - 1] * dampeningCoefficient);

					trend[instant] = trendSmoothingCoefficient * (level[instant] - level[instant - 1])
							+ (1 - trendSmoothingCoefficient) * trend[instant - 1] * dampeningCoefficient;

					if (instant - 1 + seasonLength < totalLength) {
						seasonality[instant - 1 + seasonLength] = seasonalSmoothingCoefficient * (extendedSeries[instant - 1] - level[instant])
								+ (1 - seasonalSmoothingCoefficient) * previousSeasonComponent;
					}

					estimate[instant] = level[instant] + trend[instant] + seasonality[instant];
					if (instant >= seriesLength) {
						extendedSeries[instant] = estimate[instant];
					}
				}
			}
		}

		// first estimate is the level starter
		estimate[0] = levelStarter;

		return estimate;

	}

	/**
	 * Returns level starter as simple average of the whole input time series
	 */
	private double estimateLevelStarter(double[] series) {
		// StatUtils.mean of an empty array is NaN, so an empty series gives a NaN level starter.
		return StatUtils.mean(series);
	}

	/**
	 * Returns trend starter from a simple regression over the input time series: the slope for an additive trend,
	 * and for a multiplicative trend the growth ratio of the fitted line at the series mean, (mean + slope) / mean.
	 */
	private double estimateTrendStarter(double[] series, ComponentType trendType) throws ZMLException {

		// With series 10, 12, 14 and a slope of 2, an additive trend starts at 2 and a
		// multiplicative one at 1 + 2/12, about 1.167.
		double[] regressionResult = TimeSeriesUtils.simpleRegression(series);
		if (trendType.equals(ComponentType.MULTIPLICATIVE))
			return 1 + regressionResult[1] / StatUtils.mean(series);
		return regressionResult[1];
	}

	/**
	 * Returns seasonal starters as the average, over all complete seasons, of each season element divided by the
	 * average of its season. If any season average is zero, all starters are zero. Returns null if frequency is less
	 * than 2.
	 */
	private double[] estimateSeasonalStarters(double[] series, int frequency) throws ZMLException {

		if (frequency < 2) {
			return null;
		}

		// Integer division drops a trailing partial season: 10 values with frequency 4 give 2
		// seasons and the last 2 values are ignored.
		int seasons = series.length / frequency;
		RealMatrix trajectory = MatrixUtils.createRealMatrix(seasons, frequency);

		RealVector eachSeason = null;
		List<Double> seasonAverages = new ArrayList<>();

		// The first pass only records each complete season's mean; trajectory's rows stay zero
		// until the second pass fills them.
		for (int season = 0; season < seasons; season++) {
			eachSeason = MatrixUtils
					.createRealVector(Arrays.copyOfRange(series, season * frequency, (season * frequency) + frequency));
			seasonAverages.add(StatUtils.mean(eachSeason.toArray()));
		}
		// trajectory
		if (!seasonAverages.contains(0.0)) {
			double seasonAverage = 0.0;
			for (int season = 0; season < seasons; season++) {
				eachSeason = MatrixUtils
						.createRealVector(Arrays.copyOfRange(series, season * frequency, (season * frequency) + frequency));
				seasonAverage = seasonAverages.get(season);
				// mapDivideToSelf rescales the season vector in place, and setRowVector stores it
				// as one row of ratios to that season's mean.
				trajectory.setRowVector(season, eachSeason.mapDivideToSelf(seasonAverage));
			}
		}

		double[] seasonStarters = new double[frequency];
		// Each starter is the mean ratio of one phase over all seasons; for 2, 4, 6, 8 and 4, 8,
		// 12, 16 the means are 5 and 10, both rows become 0.4, 0.8, 1.2, 1.6, and those are the
		// starters.
		for (int eachSeasonStarter = 0; eachSeasonStarter < frequency; eachSeasonStarter++) {
			seasonStarters[eachSeasonStarter] = StatUtils.mean(trajectory.getColumnVector(eachSeasonStarter).toArray());
		}
		// The array holds exactly frequency values, the count forecastByETS copies into the first
		// season.
		return seasonStarters;
	}

}
