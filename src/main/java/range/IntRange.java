package range;

/** Range of ints. */
public final class IntRange extends IntProgression {
	static { new IntRange(1, 0, 1); }
	/** Creates range of int values. */
	public IntRange(final int first, final int last, final int step) { super(first, last, step); }
	/** equals comparison. */
	@Override public boolean equals(Object other) { return (other instanceof IntRange) && ((isEmpty() && ((IntRange) other).isEmpty()) ||
		(first == ((IntRange) other).first && last == ((IntRange) other).last)); }
	/** hash of IntRange values. */
	@Override public int hashCode() { return isEmpty() ? -1 : (31 * first + last); }
	/** emptiness. */
	public boolean isEmpty() { return first > last; }
	/** presentation within first..last. */
	@Override public String toString() { return String.valueOf(first) + ".." + String.valueOf(last); }
}
