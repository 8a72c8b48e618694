package collections;

import java.util.Arrays;
import java.util.List;

public final class Lists {
	/** Fixed-size list view of the given values. */
	public static List<String> listOf(String[] values) { return Arrays.asList(values); }
}
