/*
 * Null checks for objects and strings, where a null or zero-length string counts as empty.
 */
package com.obdemex.util;

public class NullUtil
{
    public static boolean isNull(Object obj) {
        return obj == null;
    }

    public static boolean isEmpty(String str){
        return str == null || str.length() == 0;
    }
}
