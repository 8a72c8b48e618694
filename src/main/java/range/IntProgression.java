package range;

import java.util.Iterator;

/** Progression of numbers. */
public abstract class IntProgression implements Iterable<Integer> {
	/** Creates progression of int values. */
	public IntProgression(int first, final int last, final int step) {
		super();
		if (step == 0) throw new IllegalArgumentException("Step must be non-zero.");
		// Negating Integer.MIN_VALUE overflows, and the negative-step branch negates the step.
		if (step == Integer.MIN_VALUE) throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
		this.first = first;
		int adjustedLast = last;
		if (step > 0) {
			// Rounds last down to the last value reachable from first, e.g. first 1, last 9, step
			// 3 gives 9 - 2 = 7.
			if (first < last) adjustedLast = last - mod(mod(last, step) - mod(first, step), step);
		} else {
			if (step >= 0) throw new IllegalArgumentException("Step is zero.");
			// Same rounding for a negative step, e.g. first 10, last 2, step -3 gives 2 + 2 = 4.
			if (first > last) adjustedLast = last + mod(mod(first, -step) - mod(last, -step), -step);
		}
		this.last = adjustedLast;
		this.step = step;
	}
	/** Remainder of value divided by modulus, never negative for a positive modulus. */
	private static int mod(int value, int modulus) { final int remainder = value % modulus; return remainder < 0 ? remainder + modulus : remainder; }
	/** iterator of values. */
	@Override public final Iterator<Integer> iterator() { return new IntProgressionIterator(first, last, step); }
	/** last value. */
	public final int last;
	/** first value. */
	public final int first;
	/** incremental step. */
	public final int step;
}
