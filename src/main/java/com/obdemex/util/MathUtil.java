/*
 * Maps a 0 to 100 opacity to 0 to 255 by multiplying by 255 first and then integer-dividing by
 * 100, so 50 gives 12750 and then 127.
 */
package com.obdemex.util;

public class MathUtil {
    /**
     * 透明度值 0-100 转码成 0-255
     */
    public static int toAlphaValue(float percent) {
        int alpha = (int) (percent * 255f);
        alpha /= 100;
        return alpha;
    }
}
