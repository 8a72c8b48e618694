/*
 * Hands out the lines of the BufferedReader held by a ReaderLines one at a time, reading one line
 * ahead. hasNext fetches and buffers a line, and next returns that buffered line and clears it.
 * Iterators made from the same ReaderLines share one reader position.
 */
package reader;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/* Iterator for lines of text. */
public final class LineIterator implements Iterator<String> {
	public LineIterator(ReaderLines lines) {
		super();
		this.lines = lines;
	}
	@Override public final boolean hasNext() {
		// Reads only when nothing is buffered and the end has not been seen, so repeated hasNext
		// calls consume no extra lines. A null from readLine sets endReached, which stops any
		// further reads.
		if (pendingLine == null && !endReached) {
			// An IOException is thrown on as it is, without wrapping.
			try { pendingLine = lines.reader.readLine(); }
			catch (IOException error) { throw rethrowUnchecked(error); }
			if (pendingLine == null) endReached = true;
		}
		return pendingLine != null;
	}
	@Override public final String next() {
		if (!hasNext()) throw new NoSuchElementException();
		String line = this.pendingLine;
		this.pendingLine = null;
		return line;
	}
	@Override public final void remove() {
		throw new UnsupportedOperationException("Operation is not supported for read-only collection");
	}
	/* Rethrows a checked exception without wrapping it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T { throw (T) thrown; }
	public final ReaderLines lines;
	public String pendingLine;
	public boolean endReached;
}
