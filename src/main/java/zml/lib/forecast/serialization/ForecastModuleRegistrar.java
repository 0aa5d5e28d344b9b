/*
 * Registers the forecast module's model, cache and ARIMA control types with a Kryo instance
 * through register, then logs completion at INFO. ARIMAControls[] is registered on its own because
 * Kryo treats an array type as distinct from its element type.
 */
package zml.lib.forecast.serialization;

import com.esotericsoftware.kryo.kryo5.Kryo;

import java.util.logging.Level;

import zml.lib.forecast.ForecastModel;
import zml.lib.forecast.arima.ARIMAControls;
import zml.lib.forecast.stl.STLModel;
import zml.lib.forecast.univariate.UnivariateForecastCache;
import zml.lib.forecast.univariate.UnivariateForecastModel;
import zml.lib.serialization.KryoRegistrar;

public class ForecastModuleRegistrar implements KryoRegistrar {

	@Override
	public void registerClasses(Kryo kryo) throws ClassNotFoundException {

		register(UnivariateForecastModel.class, kryo);
		register(UnivariateForecastCache.class, kryo);
		register(ForecastModel.class, kryo);
		register(STLModel.class, kryo);
		register(ARIMAControls.class, kryo);
		register(ARIMAControls[].class, kryo);
		
		LOGGER.log(Level.INFO, "Kryo registration completed for module: {0}", ForecastModuleRegistrar.class.getName());

	}

}
