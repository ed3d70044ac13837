/*
 * Null-safe emptiness check in which a null collection counts as empty.
 */
package com.beldedor.dailygames.ext;

import java.util.Collection;

public class CollectionUtils {
    public static <T> boolean isEmpty(Collection<T> c) {
        return c == null || c.isEmpty();
    }
}
