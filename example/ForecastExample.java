/*
 * Reads the CSV named by the first argument, drops blank lines, and prints each handler's toMap()
 * result; the multivariate handler runs only when the first row has more than two fields.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import zml.lib.forecast.ForecastParameters;
import zml.lib.forecast.multivariate.MultivariateForecastHandler;
import zml.lib.forecast.univariate.UnivariateForecastHandler;

/**
 * Reads rows "timestamp,v1,v2,..." from the CSV file given as the argument, forecasts every
 * column on its own and, with two or more columns, all columns together.
 */
public class ForecastExample {

	public static void main(String[] args) throws Exception {
		ArrayList<String> rows = new ArrayList<>(Files.readAllLines(Path.of(args[0])));
		rows.removeIf(String::isBlank);

		// Each handler gets its own copy of the row list, so neither sees changes the other makes
		// to it.
		System.out.println("Univariate: " + new UnivariateForecastHandler().forecast(new ArrayList<>(rows), new ForecastParameters().setForecast(7)).toMap());

		if (rows.get(0).split(",").length > 2) {
			System.out.println("Multivariate: " + new MultivariateForecastHandler().forecast(new ArrayList<>(rows), new ForecastParameters().setForecast(7)).toMap());
		}
	}

}
