package app.text;

public final class StringExtensions {
	/** The text after the last dot, or the whole text when it has none. */
	public static String substringAfterLastDot(String text) { return text.substring(text.lastIndexOf('.') + 1); }
}
