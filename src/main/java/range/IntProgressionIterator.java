package range;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterates first, first + step, ... up to and including last. */
public final class IntProgressionIterator implements Iterator<Integer> {
	private final int last;
	private final int step;
	private boolean hasNext;
	private int next;

	public IntProgressionIterator(int first, int last, int step) {
		this.last = last;
		this.step = step;
		this.hasNext = step > 0 ? first <= last : first >= last;
		this.next = first;
	}

	@Override public boolean hasNext() { return hasNext; }

	@Override public Integer next() {
		if (!hasNext) throw new NoSuchElementException();
		int value = next;
		if (value == last) hasNext = false; else next += step;
		return value;
	}
}
