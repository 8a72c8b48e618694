package traverse;

import java.util.Iterator;

/** Ordered collection of values. */
public interface Traversable<T> {
	/** The iterator over the values. */
	Iterator<T> iterator();
}
