// Stand-in for the Android support library's android.support.v4.util.ArraySet, which no registry here serves:
// own code; the set is kept in a HashSet instead of the library's packed arrays.
package android.support.v4.util;

import java.util.HashSet;

/** A set of values. */
public final class ArraySet<E> extends HashSet<E> {
}
