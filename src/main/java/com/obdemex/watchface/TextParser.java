/*
 * Turns attribute text that contains braced tags into concrete values and stores them on a layer's
 * fields. applyAttributes walks the layer's key/value pairs. expandTags replaces each tag with the
 * string resolveTag builds from the renderer's calendar and battery monitors, and hands text that
 * still looks like an expression to the renderer to evaluate. The result is then converted by
 * reflection to the type of the target field. Time tags read whatever time the renderer's calendar
 * holds at that moment.
 */
package com.obdemex.watchface;

import android.util.Log;

import com.obdemex.util.NullUtil;
import com.obdemex.util.RegexHelper;
import com.obdemex.watchxml.error.WatchFormatException;
import com.obdemex.watchxml.error.WatchMessageException;
import com.obdemex.watchxml.error.WatchParseException;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;

public class TextParser {
    /**
     * Tags are word characters after an optional "-", so "{-dd}" is matched as well.
     */
    private static final RegexHelper tagPattern = new RegexHelper("\\{(-?\\w+)\\}");

    /**
     * Unit suffixes appended to battery temperatures by the tags ending in cd and fd.
     */
    public final String celsiusUnit = "°C",
            celsiusShort = "C",
            fahrenheitUnit = "°F";

    /**
     * Chinese numerals indexed by value from 0 to 24, so an hour from either the 1 to 12 or the 1
     * to 24 range can be looked up directly.
     */
    public final String[] chineseNumbers = new String[]{"零", "一", "二", "三", "四", "五", "六", "七", "八", "九",
            "十", "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十",
            "廿一", "廿二", "廿三", "廿四"};
    /**
     * chineseDigits covers 0 to 9 and chineseTens covers tens of minutes from 0 to 50; dmtt and
     * dmot use them together to spell a minute in two parts.
     */
    public final String[] chineseDigits = new String[]{"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
    public final String[] chineseTens = new String[]{"零", "十", "二十", "三十", "四十", "五十"};

    /**
     * Both month arrays are indexed by Calendar.MONTH, which starts at 0 for January.
     */
    public final String[] monthNames = new String[]{"1月", "2月", "3月", "4月", "5月", "6月",
            "7月", "8月", "9月", "10月", "11月", "12月",};

    public final String[] chineseMonths = new String[]{"一月", "二月", "三月", "四月", "五月",
            "六月", "七月", "八月", "九月", "十月", "十一月", "十二月"};

    /**
     * The weekday arrays start at Sunday because they are indexed by DAY_OF_WEEK minus 1, and
     * Calendar uses 1 for Sunday.
     */
    public final String[] weekdayNames = new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    public final String[] shortDayNames = new String[]{"日", "一", "二", "三", "四", "五", "六"};

    public final String[] fullWeekdayNames = new String[]{"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    /**
     * Renderer that supplies the calendar, both battery monitors and expression evaluation.
     */
    private WatchFaceRenderer source;

    public TextParser(WatchFaceRenderer source) {
        this.source = source;
    }

    /**
     * Replaces every tag and then evaluates the text if it still looks like an expression. At 10
     * seconds, {drs}+90 becomes 60+90, which matches the expression pattern and goes to evaluate.
     * At 9:05, {dh}:{dmz} becomes 9:05 and is returned as is, because : is not an operator.
     */
    private String expandTags(String text) throws WatchParseException, WatchMessageException {
        Matcher matcher = tagPattern.matcher(text);
        String newText = text;

        // The matcher walks the original text, so every occurrence of a tag is found. replaceAll
        // swaps all copies of a tag at once, so a repeated tag is resolved again but finds nothing
        // left to replace.
        while (matcher.find()) {
            String tag = matcher.group(1);
            String paramText = resolveTag(tag);

            // Tag text is only word characters and an optional leading -, and none of these needs
            // escaping in the rebuilt pattern.
            newText = newText.replaceAll("\\{" + tag + "\\}", paramText);
        }

        // A failure inside evaluate propagates as WatchParseException, and applyAttributes decides
        // whether to fall back to the raw text.
        if (!NullUtil.isEmpty(newText) && ExpressionDetector.isExpression(newText)) {
            String appliedExp = source.evaluate(newText);
            Log.d(getClass().getCanonicalName(), "ParseAll Lua:" + text + "->" + newText + "->" + appliedExp);
            newText = appliedExp;
        } else
            Log.d(getClass().getCanonicalName(), "ParseAll:" + text + "->" + newText);

        return newText;
    }

    /**
     * Maps one tag to its display string. The tag is lower-cased first, so {DD} and {dd} match. A
     * leading - is removed here and put back in front of the result, so {-drs} at 15 seconds gives
     * -90. A tag not listed below is logged and then raises WatchMessageException.
     */
    private String resolveTag(String tag) throws WatchMessageException {
        String value;
        BatteryMonitor batteryMonitor = source.getBatteryMonitor();
        BatteryMonitor secondaryBatteryMonitor = source.getSecondaryBatteryMonitor();

        boolean hadMinusSign = tag.startsWith("-");

        String originalTag = tag;
        tag = tag.toLowerCase();

        if (hadMinusSign)
            tag = tag.substring(1);

        // Day tags: dd is the unpadded day of the month, ddy the day of the year, ddim the number
        // of days in the current month (29 in a leap-year February), and ddw0 the weekday from 0
        // for Sunday to 6 for Saturday.
        if ("dd".equals(tag))
            value = String.valueOf(source.calendar.get(Calendar.DATE));

        else if ("ddz".equals(tag)) {
            // Day 7 gives 07 here, while dd gives 7.
            int day = source.calendar.get(Calendar.DATE);
            if (day < 10)
                value = "0" + day;
            else
                value = String.valueOf(day);
        }

        else if ("ddy".equals(tag))
            value = String.valueOf(source.calendar.get(Calendar.DAY_OF_YEAR));

        else if ("ddw2".equals(tag))
            value = shortDayNames[source.calendar.get(Calendar.DAY_OF_WEEK) - 1];

        else if ("ddw".equals(tag))
            value = weekdayNames[source.calendar.get(Calendar.DAY_OF_WEEK) - 1];

        else if ("ddww".equals(tag))
            value = fullWeekdayNames[source.calendar.get(Calendar.DAY_OF_WEEK) - 1];

        else if ("ddw0".equals(tag))
            value = String.valueOf(source.calendar.get(Calendar.DAY_OF_WEEK) - 1);

        else if ("ddim".equals(tag))
            value = String.valueOf(source.calendar.getActualMaximum(Calendar.DATE));

        else if ("dn".equals(tag))
            value = String.valueOf(source.calendar.get(Calendar.MONTH) + 1);

        else if ("dnn".equals(tag)) {
            // MONTH is 0-based, so adding 1 gives 1 to 12, and dnn pads that to 01 to 09. dnnn and
            // dnnnn index their arrays with the raw value. Of the following tags, dy keeps the
            // year string from its third character on, so a four-digit year gives its last two
            // digits; dwm and dw use the calendar's own week rules.
            int month = source.calendar.get(Calendar.MONTH) + 1;
            if (month < 10)
                value = "0" + month;
            else
                value = String.valueOf(month);
        }

        else if ("dnnn".equals(tag))
            value = monthNames[source.calendar.get(Calendar.MONTH)];

        else if ("dnnnn".equals(tag))
            value = chineseMonths[source.calendar.get(Calendar.MONTH)];

        else if ("dy".equals(tag))
            value = String.valueOf(source.calendar.get(Calendar.YEAR)).substring(2);
        else if ("dyy".equals(tag))
            value = String.valueOf(source.calendar.get(Calendar.YEAR));

        else if ("dwm".equals(tag))
            value = String.valueOf(source.calendar.get(Calendar.WEEK_OF_MONTH));

        else if ("dw".equals(tag))
            value = String.valueOf(source.calendar.get(Calendar.WEEK_OF_YEAR));

        else if ("dh".equals(tag)) {
            // Calendar.HOUR runs from 0 to 11; dh shows 0 as 12, so midnight and noon both read
            // 12, while dh11 keeps the raw 0 to 11.
            int hour = source.calendar.get(Calendar.HOUR);
            value = String.valueOf(hour == 0 ? 12 : hour);
        }

        else if ("dh11".equals(tag))
            value = String.valueOf(source.calendar.get(Calendar.HOUR));

        else if ("dh24".equals(tag)) {
            // HOUR_OF_DAY runs from 0 to 23; dh24 shows midnight as 24, giving 1 to 24, while dh23
            // keeps 0 to 23.
            int hour = source.calendar.get(Calendar.HOUR_OF_DAY);
            value = String.valueOf(hour == 0 ? 24 : hour);
        }

        else if ("dh23".equals(tag))
            value = String.valueOf(source.calendar.get(Calendar.HOUR_OF_DAY));

        else if ("dht".equals(tag)) {
            int hour = source.calendar.get(Calendar.HOUR);
            hour = hour == 0 ? 12 : hour;
            // After the mapping the index is 1 to 12, always within chineseNumbers.
            value = chineseNumbers[hour];
        }

        else if ("dh24t".equals(tag)) {
            int hour = source.calendar.get(Calendar.HOUR_OF_DAY);
            hour = hour == 0 ? 24 : hour;
            // Midnight maps to 24, which is the last index of chineseNumbers.
            value = chineseNumbers[hour];
        }

        else if ("dhz".equals(tag)) {
            int hour = source.calendar.get(Calendar.HOUR);
            hour = hour == 0 ? 12 : hour;

            // Padded 12-hour value from 01 to 12.
            if (hour < 10)
                value = "0" + hour;
            else
                value = String.valueOf(hour);
        }

        else if ("dh11z".equals(tag)) {
            int hour = source.calendar.get(Calendar.HOUR);
            // Pads the raw 0 to 11 hour, so midnight gives 00.
            if (hour < 10)
                value = "0" + hour;
            else
                value = String.valueOf(hour);
        }

        else if ("dh24z".equals(tag)) {
            int hour = source.calendar.get(Calendar.HOUR_OF_DAY);
            hour = hour == 0 ? 24 : hour;

            // Padded 1 to 24, so 00:30 shows 24 and 09:00 shows 09.
            if (hour < 10)
                value = "0" + hour;
            else
                value = String.valueOf(hour);
        }

        else if ("dh23z".equals(tag)) {
            int hour = source.calendar.get(Calendar.HOUR_OF_DAY);

            // Padded 00 to 23.
            if (hour < 10)
                value = "0" + hour;
            else
                value = String.valueOf(hour);
        }

        else if ("dm".equals(tag))
            value = String.valueOf(source.calendar.get(Calendar.MINUTE));

        else if ("dmz".equals(tag)) {
            int min = source.calendar.get(Calendar.MINUTE);

            // Minute 5 gives 05.
            if (min < 10)
                value = "0" + min;
            else
                value = String.valueOf(min);
        }

        else if ("dhtt".equals(tag)) {
            // The digit tags split an hour into parts: tt gives the tens digit and to the ones
            // digit, within the range of the matching hour tag. Here 12 gives 1 and 2, and 9 gives
            // 0 and 9.
            int hour = source.calendar.get(Calendar.HOUR);
            hour = hour == 0 ? 12 : hour;
            value = String.valueOf((hour / 10));
        }

        else if ("dhto".equals(tag)) {
            int hour = source.calendar.get(Calendar.HOUR);
            hour = hour == 0 ? 12 : hour;
            value = String.valueOf(hour % 10);
        }

        else if ("dh11tt".equals(tag)) {
            // The dh11 variants use the raw 0 to 11 hour, so midnight gives 0 and 0.
            int hour = source.calendar.get(Calendar.HOUR);
            value = String.valueOf(hour / 10);
        }

        else if ("dh11to".equals(tag)) {
            int hour = source.calendar.get(Calendar.HOUR);
            value = String.valueOf(hour % 10);
        }

        else if ("dh24tt".equals(tag)) {
            // Midnight becomes 24 and gives 2 and 4; the dh23 variants below give 0 and 0 for
            // midnight.
            int hour = source.calendar.get(Calendar.HOUR_OF_DAY);
            hour = hour == 0 ? 24 : hour;
            value = String.valueOf((hour / 10));
        }

        else if ("dh24to".equals(tag)) {
            int hour = source.calendar.get(Calendar.HOUR_OF_DAY);
            hour = hour == 0 ? 24 : hour;
            value = String.valueOf(hour % 10);
        }

        else if ("dh23tt".equals(tag)) {
            int hour = source.calendar.get(Calendar.HOUR_OF_DAY);
            value = String.valueOf((hour / 10));
        }

        else if ("dh23to".equals(tag)) {
            int hour = source.calendar.get(Calendar.HOUR_OF_DAY);
            value = String.valueOf(hour % 10);
        }

        else if ("dmt".equals(tag)) {
            // Minute digits: 47 gives 4 here and 7 for dmo.
            int min = source.calendar.get(Calendar.MINUTE);
            value = String.valueOf(min / 10);
        }

        else if ("dmo".equals(tag)) {
            int min = source.calendar.get(Calendar.MINUTE);
            value = String.valueOf(min % 10);
        }

        else if ("dmtt".equals(tag)) {
            // The tens of the minute are spelled with chineseTens and left empty below 10, so
            // minute 5 shows only the ones part; 35 gives the entry for 30.
            int min = source.calendar.get(Calendar.MINUTE);
            int tens = min / 10;
            if (tens > 0)
                value = chineseTens[tens];
            else
                value = "";
        }

        else if ("dmot".equals(tag)) {
            // Pairs with dmtt. The ones part is empty when the ones digit is 0 but the minute is
            // not, so 30 shows only the tens part. Minute 0 gives the zero numeral, so the pair
            // never comes out blank.
            int min = source.calendar.get(Calendar.MINUTE);
            int units = min % 10;
            if (units > 0)
                value = chineseDigits[units];
            else if (source.calendar.get(Calendar.MINUTE) == 0)
                value = chineseDigits[0];
            else
                value = "";
        }

        else if ("ds".equals(tag))
            value = String.valueOf(source.calendar.get(Calendar.SECOND));

        else if ("dsz".equals(tag)) {
            int sec = source.calendar.get(Calendar.SECOND);
            if (sec < 10)
                value = "0" + sec;
            else
                value = String.valueOf(sec);
        }

        else if ("dss".equals(tag))
            value = String.valueOf(source.calendar.get(Calendar.MILLISECOND));

        else if ("dssz".equals(tag)) {
            // Pads milliseconds to three digits: 7 gives 007, 45 gives 045 and 450 stays as is.
            // The next tag, dsps, counts milliseconds into the minute, so 12.345 seconds gives
            // 12345.
            int ms = source.calendar.get(Calendar.MILLISECOND);
            value = String.valueOf(ms);
            if (ms < 10)
                value = "00" + value;
            else if (ms < 100)
                value = "0" + value;
        }

        else if ("dsps".equals(tag))
            value = String.valueOf(source.calendar.get(Calendar.SECOND) * 1000 + source.calendar.get(Calendar.MILLISECOND));

        else if ("da".equals(tag)) {
            // Noon and later give the afternoon marker. The tags after this one return float
            // strings. dtp is the share of the day elapsed, so 12:00:00 gives 0.5. drh turns 30
            // degrees per hour plus the minute share, so 3:30 gives 105.0, and drh24 turns 15
            // degrees per hour. drm turns 6 degrees per minute including seconds, so 15:30 gives
            // 93.0. drh0 and drs step in whole units. drss adds the milliseconds, and drms gives
            // 0.36 degrees per millisecond, one full turn per second.
            if (source.calendar.get(Calendar.HOUR_OF_DAY) < 12)
                value = "上午";
            else
                value = "下午";
        }

        else if ("dz".equals(tag))
            value = source.calendar.getTimeZone().getID();

        else if ("dtp".equals(tag))
            value = String.valueOf((source.calendar.get(Calendar.HOUR_OF_DAY) * 3600 + source.calendar.get(Calendar.MINUTE) * 60 + source.calendar.get(Calendar.SECOND)) / (24f * 3600f));

        else if ("drh".equals(tag))
            value = String.valueOf((source.calendar.get(Calendar.HOUR) + source.calendar.get(Calendar.MINUTE) / 60f) * 30f);

        else if ("drh24".equals(tag))
            value = String.valueOf((source.calendar.get(Calendar.HOUR_OF_DAY) + source.calendar.get(Calendar.MINUTE) / 60f) * 15f);

        else if ("drh0".equals(tag))
            value = String.valueOf(source.calendar.get(Calendar.HOUR) * 30);

        else if ("drm".equals(tag))
            value = String.valueOf((source.calendar.get(Calendar.MINUTE) + source.calendar.get(Calendar.SECOND) / 60f) * 6f);

        else if ("drs".equals(tag))
            value = String.valueOf(source.calendar.get(Calendar.SECOND) * 6);

        else if ("drss".equals(tag))
            value = String.valueOf((source.calendar.get(Calendar.SECOND) + source.calendar.get(Calendar.MILLISECOND) / 1000f) * 6f);

        else if ("drms".equals(tag))
            value = String.valueOf(source.calendar.get(Calendar.MILLISECOND) * 0.36f);

        else if ("bl".equals(tag))
            value = String.valueOf(batteryMonitor.level);
        else if ("blp".equals(tag))
            value = String.valueOf(batteryMonitor.level) + "%";
        else if ("btc".equals(tag))
            value = String.valueOf(batteryMonitor.temperature);

        else if ("btf".equals(tag)) {
            // Fahrenheit is computed from the raw temperature field as t times 1.8 plus 32, so 25
            // gives 77.0. The d variants append the unit suffix, so btcd gives 25°C.
            double fahrenheit = batteryMonitor.temperature * 1.8 + 32;
            value = String.valueOf(fahrenheit);
        }
        else if ("btcd".equals(tag))
            value = batteryMonitor.temperature + celsiusUnit;

        else if ("btfd".equals(tag)) {
            double fahrenheit = batteryMonitor.temperature * 1.8 + 32;
            value = fahrenheit + fahrenheitUnit;
        }
        else if ("bc".equals(tag))
            value = batteryMonitor.chargingState;

        else if ("pbl".equals(tag))
            value = String.valueOf(secondaryBatteryMonitor.level);
        else if ("pblp".equals(tag))
            value = String.valueOf(secondaryBatteryMonitor.level) + "%";
        else if ("pbtc".equals(tag))
            value = String.valueOf(secondaryBatteryMonitor.temperature);

        else if ("pbtf".equals(tag)) {
            // The pb tags repeat the battery tags, reading from the renderer's secondary monitor.
            double fahrenheit = secondaryBatteryMonitor.temperature * 1.8 + 32;
            value = String.valueOf(fahrenheit);
        }
        else if ("pbtcd".equals(tag))
            value = secondaryBatteryMonitor.temperature + celsiusUnit;

        else if ("pbtfd".equals(tag)) {
            double fahrenheit = secondaryBatteryMonitor.temperature * 1.8 + 32;
            value = fahrenheit + fahrenheitUnit;
        }
        else if ("pbc".equals(tag))
            value = secondaryBatteryMonitor.chargingState;

        else {
            // An unknown tag stops the whole expansion, because the exception passes through
            // expandTags and applyAttributes to their caller.
            Log.e(getClass().getCanonicalName(), "Tag not parsed:" + tag);
            throw new WatchMessageException("Tag not parsed:" + tag);
        }

        Log.d(getClass().getCanonicalName(), "ParseTag:" + originalTag + "->" + value);

        // The stripped minus is put back only after logging, so a negated hand angle comes out as,
        // for example, -105.0.
        if (hadMinusSign)
            value = "-" + value;

        return value;
    }

    /**
     * Assigns each pair in layer.errors to the public layer field named by its key, after tag
     * expansion and conversion to that field's type.
     */
    public void applyAttributes(Layer layer) throws WatchFormatException, WatchParseException, WatchMessageException {
        List<KeyValue> attributes = layer.errors;
        try {
            for (KeyValue attribute : attributes) {

                // getField finds only public fields, inherited ones included. A missing name
                // raises NoSuchFieldException, which is caught outside the loop and logged, so the
                // pairs after it are not applied.
                Field field = layer.getClass().getField(attribute.key);
                field.setAccessible(true);
                Class<?> type = field.getType();

                try {
                    String paramText = expandTags(attribute.value);

                    if (type == int.class) {
                        // int fields are parsed as float and truncated, so 12.7 stores 12 and -3.9
                        // stores -3. Unparsable text raises NumberFormatException, which is an
                        // IllegalArgumentException and is rethrown below as WatchFormatException.
                        field.setInt(layer, (int) Float.parseFloat(paramText));
                    } else if (type == float.class) {
                        field.setFloat(layer, Float.parseFloat(paramText));
                    } else if (type == String.class) {
                        field.set(layer, paramText);
                    } else if (type == WatchColor.class) {
                        field.set(layer, WatchColor.fromHex(paramText));
                    } else
                        Log.e(getClass().getCanonicalName(), "parseExpression type not found:" + type.getName());

                } catch (WatchParseException ex) {
                    // A failed evaluation leaves a String field holding the unexpanded attribute
                    // text; for every other type the error is rethrown.
                    if (type == String.class)
                        field.set(layer, attribute.value);
                    else
                        throw ex;
                } catch (IllegalArgumentException ex) {
                    // The message names the key, the raw value and the field type so the failing
                    // attribute can be found.
                    throw new WatchFormatException(
                            String.format("Convert type wrong, fieldName:%s, attributeValue:%s, type:%s",
                            attribute.key, attribute.value, type.toString()), ex);
                }
            }
        } catch (NoSuchFieldException | IllegalAccessException ex) {
            Log.e(getClass().getCanonicalName(), ex.getMessage(), ex);
        }
    }
}
