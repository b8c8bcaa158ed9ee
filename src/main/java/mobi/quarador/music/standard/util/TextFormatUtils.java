package mobi.quarador.music.standard.util;

import android.text.TextUtils;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextFormatUtils {
    protected static final String TAG = "x";

    public static String unescapeUnicode(String originalString) {
        if (TextUtils.isEmpty(originalString)) return "";
        StringBuffer unicodeBuffer = new StringBuffer();
        Pattern pattern = Pattern.compile("\\\\u([0-9A-Fa-f]{4})");
        Matcher matcher = pattern.matcher(originalString.trim());
        while (matcher.find()) {
            try {
                int unicodeInt = Integer.parseInt(matcher.group(1), 16);
                matcher.appendReplacement(unicodeBuffer, "");
                unicodeBuffer.appendCodePoint(unicodeInt);
            } catch (NumberFormatException e) {
                new StringBuilder("NumberFormatException = ").append(e);
            }
        }
        matcher.appendTail(unicodeBuffer);
        return unicodeBuffer.toString();
    }

    public static String formatTimeAgo(long currentTime, long checkTime) {
        return buildTimeAgo(currentTime, checkTime, true);
    }

    /**
     * Times are in milliseconds. A checkTime of 0 gives "", and a future checkTime counts as no
     * gap, giving "0s". Only the largest non-zero unit is returned, truncated: 90 minutes gives
     * "1h" or "1 HOUR AGO".
     */
    public static String buildTimeAgo(long currentTime, long checkTime, boolean showASingleCharacter) {
        // check for time ago
        if (checkTime == 0L) {
            return "";
        }
        long offsetTime = currentTime - checkTime;
        if (offsetTime < 0L) {
            offsetTime = 0L;
        }

        // check for weeks
        long days = TimeUnit.MILLISECONDS.toDays(offsetTime);
        long weeks = days / 7L;
        if (weeks > 0L) {
            return weeks + (showASingleCharacter ? "w" : (weeks > 1L ? " WEEKS AGO" : " WEEK AGO"));
        }

        // check for days
        days = TimeUnit.MILLISECONDS.toDays(offsetTime) % 7L;
        if (days > 0L) {
            return days + (showASingleCharacter ? "d" : (days > 1L ? " DAYS AGO" : " DAY AGO"));
        }

        // check for hours
        long hours = TimeUnit.MILLISECONDS.toHours(offsetTime) % 24L;
        if (hours > 0L) {
            return hours + (showASingleCharacter ? "h" : (hours > 1L ? " HOURS AGO" : " HOUR AGO"));
        }

        // check for minutes
        long minutes = TimeUnit.MILLISECONDS.toMinutes(offsetTime) % 60L;
        if (minutes > 0L) {
            return minutes + (showASingleCharacter ? "m" : (minutes > 1L ? " MINUTES AGO" : " MINUTE AGO"));
        }

        // else display seconds
        long seconds = TimeUnit.MILLISECONDS.toSeconds(offsetTime) % 60L;
        // A gap under one second gives "0s" or "0 SECOND AGO", as the plural is used only above 1.
        return seconds + (showASingleCharacter ? "s" : (seconds > 1L ? " SECONDS AGO" : " SECOND AGO"));
    }

    /**
     * Digits are truncated, not rounded. Examples: 1234 gives "1.2K", 1000 gives "1K", 9999 gives
     * "9.9K", 12345 gives "12K", 2500000 gives "2.5M", 15000000 gives "15M". Negative counts fall
     * into the first branch and print as they are.
     */
    public static String formatCount(int count) {
        String countText;
        if (count < 1000) {
            countText = String.valueOf(count);
        } else if (count < 10_000) {
            int countNumber = count / 1000;
            int float1 = (count % 1000) / 100;

            if (float1 > 0) {
                countText = String.valueOf(countNumber + "." + float1 + "K");
            } else {
                countText = String.valueOf(countNumber + "K");
            }
        } else if (count < 1_000_000) {
            int countNumber = count / 1000;
            countText = String.valueOf(countNumber + "K");
        } else if (count < 10_000_000) {
            int countNumber = count / 1_000_000;
            int float1 = (count % 1_000_000) / 100_000;

            if (float1 > 0) {
                countText = String.valueOf(countNumber + "." + float1 + "M");
            } else {
                countText = String.valueOf(countNumber + "M");
            }
        } else {
            int countNumber = count / 1_000_000;
            countText = String.valueOf(countNumber + "M");
        }
        return countText;
    }
}
