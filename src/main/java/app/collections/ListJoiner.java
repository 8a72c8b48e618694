package app.collections;

import java.util.List;
import java.util.StringJoiner;

import convert.Converter;

public final class ListJoiner {
	/** Each value converted, separated by separator; "" for an empty list. */
	public static String joinToString(List<?> values, String separator, Converter converter) {
		StringJoiner joined = new StringJoiner(separator);
		for (Object value : values) joined.add(converter.convert(value));
		return joined.toString();
	}
}
