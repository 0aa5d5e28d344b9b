/*
 * Collects the caller's settings for fitting exponential smoothing models: a season frequency,
 * four coefficients, starting values for level, trend and seasons, the trend and season component
 * types, and the ETSModel values to try. Setters return this so calls chain, and the validating
 * ones throw ParameterException with a numeric code before any field changes. Unset coefficients
 * and starters stay null and frequency stays -1. Static tables give each model its hyperparameter
 * count, which ETSFitDetails reads, and group models into arrays and sets by trend, season and
 * damping.
 */
package zml.lib.forecast.ets;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import zml.lib.exception.ParameterException;

public class ETSParameters
{    
    /**
     * Fallback coefficients, each inside the closed 0 to 1 range the setters accept; NON_DAMPENING
     * is 1, the top of that range for dampening.
     */
    public static final double LEVEL_SMOOTHING_COEFFICIENT_DEFAULT = 0.9;
    public static final double TREND_SMOOTHING_COEFFICIENT_DEFAULT  = 0.8;
    public static final double SEASONAL_SMOOTHING_COEFFICIENT_DEFAULT = 0.1;
    public static final double DAMPENING_COEFFICIENT_DEFAULT = 0.88;
    public static final double NON_DAMPENING_COEFFICIENT_DEFAULT = 1;
    
    /**
     * Built once when the class loads; ETSFitDetails passes the entry for its model to
     * PerformanceIndicators.
     */
    public static final Map<ETSModel, Integer> HYPERPARAMETER_COUNTS = createHyperparameterCounts();

    /**
     * Starts from 1 for SIMPLE_ES and adds one each for a trend, a season and damping: Holt's
     * double gets 2, its damped form 3, a Holt-Winters model 3 and a damped Holt-Winters model 4.
     * BROWNS_LINEAR_ES counts as a trend model with 2. A model not put here makes get return null.
     */
    private static Map<ETSModel, Integer> createHyperparameterCounts()
    {
        Map<ETSModel, Integer> counts = new EnumMap<>(ETSModel.class);
        counts.put(ETSModel.SIMPLE_ES, 1);
        counts.put(ETSModel.BROWNS_LINEAR_ES, 2);
        counts.put(ETSModel.HOLTS_ADDITIVE_DOUBLE_ES, 2);
        counts.put(ETSModel.HOLTS_MULTIPLICATIVE_DOUBLE_ES, 2);
        counts.put(ETSModel.HOLTS_ADDITIVE_DAMPED_TREND_ES, 3);
        counts.put(ETSModel.HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES, 3);
        counts.put(ETSModel.SIMPLE_ADDITIVE_SEASON_ES, 2);
        counts.put(ETSModel.SIMPLE_MULTIPLICATIVE_SEASON_ES, 2);
        counts.put(ETSModel.HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES, 3);
        counts.put(ETSModel.HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES, 3);
        counts.put(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES, 3);
        counts.put(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES, 3);
        counts.put(ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES, 4);
        counts.put(ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES, 4);
        counts.put(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES, 4);
        counts.put(ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES, 4);
        // EnumMap keeps keys in enum order, and the unmodifiable wrapper makes put on the shared
        // constant throw UnsupportedOperationException.
        return Collections.unmodifiableMap(counts);
    }
    
    /**
     * -1 marks a frequency never set; setFrequency stores only 2 or more, while
     * setFrequencyInternally and the copy constructor store any int.
     */
    private int frequency = -1;
    /**
     * Boxed so that null means no value was given; the same holds for the other coefficients and
     * the level and trend starters.
     */
    private Double levelSmoothingCoefficient = null;
    private Double trendSmoothingCoefficient = null;
    private Double seasonalSmoothingCoefficient = null;
    private Double dampeningCoefficient = null;
    private Double levelStarter = null, trendStarter = null;
    /**
     * Stored and returned by reference with no length check, so later edits to the caller's array
     * show through.
     */
    private double [] seasonalStarters = null;
    /**
     * Both component types start as NONE; trendType accepts any constant, while seasonType refuses
     * BROWN.
     */
    private ComponentType trendType = ComponentType.NONE;
    private ComponentType seasonType = ComponentType.NONE;
    /**
     * Defaults to every ETSModel constant; values() makes a new array on each call, so each
     * instance starts with its own array.
     */
    private ETSModel models [] = ETSModel.values();
    
    public ETSParameters()
    {
    }

    /**
     * Copies frequency, the four coefficients and the starters. trendType, seasonType and models
     * are not copied and keep NONE, NONE and all models. Frequency skips the setFrequency check,
     * and the seasonalStarters array is shared with the source, not cloned.
     */
    protected ETSParameters(ETSParameters superParameters)
    {
        this.frequency = superParameters.getFrequency();
        this.levelSmoothingCoefficient = superParameters.getLevelSmoothingCoefficient();
        this.trendSmoothingCoefficient = superParameters.getTrendSmoothingCoefficient();
        this.seasonalSmoothingCoefficient = superParameters.getSeasonalSmoothingCoefficient();
        this.dampeningCoefficient = superParameters.getDampeningCoefficient();
        this.levelStarter = superParameters.getLevelStarter();
        this.trendStarter = superParameters.getTrendStarter();
        this.seasonalStarters = superParameters.getSeasonalStarters();
    }
    
    /**
     * Returns -1 until a frequency is stored.
     */
    public int getFrequency()
    {
        return frequency;
    }

    /**
     * A negative value fails first with 3012, then 0 or 1 fail with 3013, so setFrequency(1)
     * throws 3013 and setFrequency(12) stores 12; after a throw the old frequency stays.
     */
    public ETSParameters setFrequency(int frequency) throws ParameterException
    {
        if (frequency < 0)
            throw new ParameterException(3012, "Invalid frequency - given is negative !");
        if (frequency < 2)
            throw new ParameterException(3013, "Frequency must be atleast 2 !");
        this.frequency = frequency;
        return this;
    }
    
    /**
     * Stores without the checks in setFrequency, so values below 2, -1 included, can be set from
     * the package or a subclass.
     */
    protected ETSParameters setFrequencyInternally(int frequency)
    {
        this.frequency = frequency;
        return this;
    }

    /**
     * Returns null until the setter or the copy constructor supplies a value; the other
     * coefficient and starter getters behave the same.
     */
    public Double getLevelSmoothingCoefficient()
    {
        return levelSmoothingCoefficient;
    }

    /**
     * Accepts the closed range 0 to 1, so 0 and 1 both pass, -0.1 throws 3014 and 1.1 throws 3015;
     * once stored the getter no longer returns null.
     */
    public ETSParameters setLevelSmoothingCoefficient(double levelSmoothingCoefficient) throws ParameterException
    {
        if (levelSmoothingCoefficient < 0)
            throw new ParameterException(3014, "LevelSmoothingCoefficient should be positive !");
        
        if (levelSmoothingCoefficient > 1)
            throw new ParameterException(3015, "LevelSmoothingCoefficient should be less than 1 !");
        this.levelSmoothingCoefficient = levelSmoothingCoefficient;
        return this;
    }

    public Double getTrendSmoothingCoefficient()
    {
        return trendSmoothingCoefficient;
    }

    /**
     * Same closed 0 to 1 range as the level coefficient, with 3016 below and 3017 above.
     */
    public ETSParameters setTrendSmoothingCoefficient(double trendSmoothingCoefficient) throws ParameterException
    {
        if (trendSmoothingCoefficient < 0)
            throw new ParameterException(3016, "TrendSmoothingCoefficient should be positive !");
        
        if (trendSmoothingCoefficient > 1)
            throw new ParameterException(3017, "TrendSmoothingCoefficient should not be greater than 1 !");
        this.trendSmoothingCoefficient = trendSmoothingCoefficient;
        return this;
    }

    public Double getSeasonalSmoothingCoefficient()
    {
        return seasonalSmoothingCoefficient;
    }

    /**
     * Same closed range again, with 3018 below and 3019 above.
     */
    public ETSParameters setSeasonalSmoothingCoefficient(double seasonalSmoothingCoefficient) throws ParameterException
    {
        if (seasonalSmoothingCoefficient < 0)
            throw new ParameterException(3018, "SeasonalSmoothingCoefficient should be positive ! ");
        
        if (seasonalSmoothingCoefficient > 1)
            throw new ParameterException(3019, "SeasonalSmoothingCoefficient should not be greater than 1 !");
        this.seasonalSmoothingCoefficient = seasonalSmoothingCoefficient;
        return this;
    }

    public Double getDampeningCoefficient()
    {
        return dampeningCoefficient;
    }

    /**
     * Codes 3020 below 0 and 3021 above 1; both defaults pass, 0.88 for damping and 1 for none.
     */
    public ETSParameters setDampeningCoefficient(double dampeningCoefficient) throws ParameterException
    {
        if (dampeningCoefficient < 0)
            throw new ParameterException(3020, "DampeningCoefficient should be positive !");
        
        if (dampeningCoefficient > 1)
            throw new ParameterException(3021, "DampeningCoefficient should not be greater than 1 !");
        this.dampeningCoefficient = dampeningCoefficient;
        return this;
    }

    public Double getLevelStarter()
    {
        return levelStarter;
    }

    /**
     * No range check: any double, negative included, is stored as the starting level.
     */
    public ETSParameters setLevelStarter(double levelStarter)
    {
        this.levelStarter = levelStarter;
        return this;
    }

    public Double getTrendStarter()
    {
        return trendStarter;
    }

    /**
     * Unchecked like the level starter.
     */
    public ETSParameters setTrendStarter(double trendStarter)
    {
        this.trendStarter = trendStarter;
        return this;
    }

    public double[] getSeasonalStarters()
    {
        return seasonalStarters;
    }

    /**
     * The array length is not compared with frequency here, and null puts the starters back to
     * unset.
     */
    public ETSParameters setSeasonalStarters(double[] seasonalStarters)
    {
        this.seasonalStarters = seasonalStarters;
        return this;
    }

    public ComponentType getTrendType()
    {
        return trendType;
    }

    /**
     * Unlike setSeasonType this accepts BROWN, and a null argument is stored as given.
     */
    public ETSParameters setTrendType(ComponentType trendType)
    {
        this.trendType = trendType;
        return this;
    }

    public ComponentType getSeasonType()
    {
        return seasonType;
    }

    /**
     * BROWN is refused with 3022; a null argument throws NullPointerException from equals before
     * anything is stored.
     */
    public ETSParameters setSeasonType(ComponentType seasonType) throws ParameterException
    {
        if (seasonType.equals(ComponentType.BROWN))
            throw new ParameterException(3022, "Invalid seasonType !");
        this.seasonType = seasonType;
        return this;
    }

    /**
     * Returns the internal array, not a copy.
     */
    public ETSModel[] getModels()
    {
        return models;
    }

    /**
     * Keeps the caller's array itself, so later edits to it change which models this instance
     * lists.
     */
    public ETSParameters setModels(ETSModel[] models)
    {
        this.models = models;
        return this;
    }
    
    /**
     * Builds a new array on each call, so callers may change it; unlike PURE_TREND_MODELS it also
     * holds SIMPLE_ES, six entries in all.
     */
    public static final ETSModel[] getPureTrendModels()
    {
        return new ETSModel[] 
                            {
                            ETSModel.SIMPLE_ES,
                            ETSModel.BROWNS_LINEAR_ES, 
                            ETSModel.HOLTS_ADDITIVE_DOUBLE_ES, ETSModel.HOLTS_MULTIPLICATIVE_DOUBLE_ES,
                            ETSModel.HOLTS_ADDITIVE_DAMPED_TREND_ES, ETSModel.HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES
                            };
    }
    
    /**
     * SIMPLE_ES plus the two season-only models, three entries; the next method returns the same
     * without SIMPLE_ES.
     */
    public static final ETSModel[] getPureSeasonalModels()
    {
        return new ETSModel[] {
                                ETSModel.SIMPLE_ES,
                                ETSModel.SIMPLE_ADDITIVE_SEASON_ES, ETSModel.SIMPLE_MULTIPLICATIVE_SEASON_ES 
                             };
    }
    
    public static final ETSModel[] getPureSeasonalModelsWithoutSimpleES()
    {
        return new ETSModel[] {
                                ETSModel.SIMPLE_ADDITIVE_SEASON_ES, ETSModel.SIMPLE_MULTIPLICATIVE_SEASON_ES 
                             };
    }
    
    /**
     * SIMPLE_ES followed by the eight Holt-Winters models that have both a trend and a season,
     * nine entries in all.
     */
    public static final ETSModel[] getCombinedModels()
    {
        return new ETSModel[] {
                                ETSModel.SIMPLE_ES,
                                
                                ETSModel.HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES,
                                ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES,
                                
                                ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES,
                                ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES
                             };
    }
    
    /**
     * These sets cannot be modified and, unlike the array getters, none holds SIMPLE_ES; this one
     * has the five trend-only models, Brown's included.
     */
    public static final Set<ETSModel> PURE_TREND_MODELS = Collections.unmodifiableSet(EnumSet.of(
                        ETSModel.HOLTS_ADDITIVE_DOUBLE_ES, ETSModel.HOLTS_ADDITIVE_DAMPED_TREND_ES,
                        ETSModel.HOLTS_MULTIPLICATIVE_DOUBLE_ES, ETSModel.HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES, ETSModel.BROWNS_LINEAR_ES
    ));
    
    /**
     * The five trend-only models plus the eight Holt-Winters models, thirteen in all, so a
     * membership test counts every Holt-Winters model as having a trend.
     */
    public static final Set<ETSModel> TREND_MODELS = Collections.unmodifiableSet(EnumSet.of(
            ETSModel.HOLTS_ADDITIVE_DOUBLE_ES, ETSModel.HOLTS_ADDITIVE_DAMPED_TREND_ES,
            ETSModel.HOLTS_MULTIPLICATIVE_DOUBLE_ES, ETSModel.HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES, ETSModel.BROWNS_LINEAR_ES,
            
            ETSModel.HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES,
            ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES,
                                
            ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES,
            ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES
    ));
    
    /**
     * The six models with a dampening coefficient; each has a count in HYPERPARAMETER_COUNTS one
     * above its undamped form, 3 or 4.
     */
    public static final Set<ETSModel> DAMPED_TREND_MODELS = Collections.unmodifiableSet(EnumSet.of(
            ETSModel.HOLTS_ADDITIVE_DAMPED_TREND_ES, ETSModel.HOLTS_MULTIPLICATIVE_DAMPED_TREND_ES, 
            ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES,
            ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES
    ));
    
    /**
     * Only the two season-only models, the same as getPureSeasonalModelsWithoutSimpleES.
     */
    public static final Set<ETSModel> PURE_SEASONAL_MODELS = Collections.unmodifiableSet(EnumSet.of(
            ETSModel.SIMPLE_ADDITIVE_SEASON_ES, ETSModel.SIMPLE_MULTIPLICATIVE_SEASON_ES
    ));
    
    /**
     * The two season-only models plus the eight Holt-Winters models, ten in all.
     */
    public static final Set<ETSModel> SEASONAL_MODELS = Collections.unmodifiableSet(EnumSet.of(
            ETSModel.SIMPLE_ADDITIVE_SEASON_ES, ETSModel.SIMPLE_MULTIPLICATIVE_SEASON_ES,
            
            ETSModel.HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES,
            ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES,
                                
            ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES,
            ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES
    ));
    
    /**
     * The eight Holt-Winters models with both trend and season; it equals the overlap of
     * TREND_MODELS and SEASONAL_MODELS and matches getCombinedModels without SIMPLE_ES.
     */
    public static final Set<ETSModel> COMBINED_MODELS = Collections.unmodifiableSet(EnumSet.of(
            ETSModel.HOLT_WINTERS_ADDITIVE_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_ADDITIVE_TREND_MULTIPLICATIVE_SEASON_ES,
            ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_MULTIPLICATIVE_TREND_MULTIPLICATIVE_SEASON_ES,
                                
            ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_ADDITIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES,
            ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_ADDITIVE_SEASON_ES, ETSModel.HOLT_WINTERS_MULTIPLICATIVE_DAMPED_TREND_MULTIPLICATIVE_SEASON_ES
    ));
}
