/*
 * Decides from regular expressions alone whether text needs processing at runtime, either because
 * it has braced tags or because it looks like an arithmetic or comparison expression. Nothing is
 * evaluated here.
 */
package com.obdemex.watchface;

import com.obdemex.util.NullUtil;
import com.obdemex.util.RegexHelper;

public class ExpressionDetector {
    /**
     * Any operator with characters on both sides matches, so a dash in 10-5 is enough; so are
     * var_, parentheses, or a digit followed by ++ or --. {-dd} fails tagPattern but matches here
     * through its dash.
     */
    private static final RegexHelper expressionPattern = new RegexHelper("(.+(\\+|\\-|\\*|/|%|\\^|>|<|>=|<=|==).+)|(\\d\\+\\+)|(\\d\\-\\-)|(\\(.+\\))|(var_)");
    private static final RegexHelper tagPattern = new RegexHelper("\\{(\\w+)\\}");

    public static boolean isDynamicText(String text) {
        if (NullUtil.isEmpty(text))
            return false;
        else {
            return tagPattern.containsMatch(text) || expressionPattern.containsMatch(text);
        }
    }

    public static boolean isExpression(String text) {
        if (NullUtil.isEmpty(text))
            return false;
        else
            return expressionPattern.containsMatch(text);
    }
}
