package app.support;

import convert.Converter;

/** The controller page address for an IPv4 address. */
public final class AddressLineFormatter implements Converter {
	@Override public String convert(Object address) { return "http://" + address + ":8081/"; }
}
