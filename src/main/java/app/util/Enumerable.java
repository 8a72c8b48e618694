/*
 * Single-method interface exposing a raw Iterator so implementers can be walked element by
 * element.
 */
package app.util;

import java.util.Iterator;

public interface Enumerable {
  Iterator iterator();
}
