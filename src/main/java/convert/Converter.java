package convert;

/** Converter function. */
public interface Converter { String convert(Object value); }
