// Stand-in for the support library's ArraySet (com.android.support is not served here): a Set.
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * This iterates in insertion order, unlike the support library's ArraySet, which orders by hash.
 */
public final class ArraySet<E> extends LinkedHashSet<E> {
}
