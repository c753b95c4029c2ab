/*
 * Wraps one regular expression that is compiled once in the constructor and reused for every
 * matcher and search.
 */
package com.obdemex.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexHelper {
    private Pattern pattern;

    public RegexHelper(String regex) {
        pattern = Pattern.compile(regex);
    }

    public Matcher matcher(String str) {
        return pattern.matcher(str);
    }

    /**
     * find searches anywhere in the text rather than requiring a whole-string match; null or empty
     * text returns false without running the pattern.
     */
    public boolean containsMatch(String str) {
        if (NullUtil.isEmpty(str))
            return false;
        else {
            Matcher matcher = pattern.matcher(str);
            return matcher.find();
        }
    }
}
