package com.obdemex.watchface;

public enum DisplayMode {
    ALWAYS, BRIGHT_ONLY, DIMMED_ONLY, NEVER;

    /**
     * Codes name the screen states where the element shows; unknown codes hide it.
     */
    public static DisplayMode fromString(String cat) {
        if ("bd".equals(cat))
            return ALWAYS;
        else if ("b".equals(cat))
            return BRIGHT_ONLY;
        else if ("d".equals(cat))
            return DIMMED_ONLY;
        else
            return NEVER;
    }
}
