// Stand-in for Confluence's period reading: "1h", "2d 4h", "3w" and the like, in weeks, days, hours, minutes and seconds.
package com.atlassian.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtils {
    private static final Pattern PART = Pattern.compile("(\\d+)([wdhms])");
    private static final long[] SECONDS = {7 * 24 * 3600, 24 * 3600, 3600, 60, 1};

    /** Returns the period in seconds. */
    public static long getDuration(String period) throws InvalidDurationException {
        String text = period.trim().toLowerCase();
        if (!text.matches("(\\d+[wdhms]\\s*)+")) {
            throw new InvalidDurationException("Not a period: " + period);
        }
        long seconds = 0;
        Matcher matcher = PART.matcher(text);
        while (matcher.find()) {
            seconds += Long.parseLong(matcher.group(1)) * SECONDS["wdhms".indexOf(matcher.group(2))];
        }
        return seconds;
    }
}
