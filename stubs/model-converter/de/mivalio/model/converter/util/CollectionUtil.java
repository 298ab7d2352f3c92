/*
 * Replacement for the maker's converter library, which can't be had here. It holds only the
 * members this project calls, written from those calls.
 */
package de.mivalio.model.converter.util;

import java.util.Collection;

public final class CollectionUtil {

    /**
     * The first element, or null when the collection is null or empty.
     */
    public static <T> T first(Collection<T> collection) {

        if (collection == null || collection.isEmpty()) {
            return null;
        }

        return collection.iterator().next();
    }

    private CollectionUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
