package reader;

import java.io.BufferedReader;
import java.util.Iterator;

import traverse.Traversable;

/* Traversal view that returns lines read from BufferedReader. */
public final class ReaderLines implements Traversable<String> {
	public ReaderLines(BufferedReader reader) { super(); this.reader = reader; }
	/**
	 * Every iterator reads from the same shared reader, so lines taken by one iterator are not
	 * seen by another.
	 */
	@Override public final Iterator<String> iterator() { return new LineIterator(this); }
	public final BufferedReader reader;
}
