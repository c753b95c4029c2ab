/*
 * Emptiness checks that treat a null collection or array the same as one with zero elements.
 */
package com.obdemex.util;

import java.util.Collection;

public class CollectionUtil {
    public static boolean isEmpty(Collection col) {
        return col == null || col.size() == 0;
    }

    public static boolean isEmpty(Object[] col) {
        return col == null || col.length <= 0;
    }
}
