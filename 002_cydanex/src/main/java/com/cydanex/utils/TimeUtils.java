package com.cydanex.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * UTC times in milliseconds, and the date format of the ascii dumps, e.g. "22-01-2014 16:02:14.489".
 */
public class TimeUtils
{
    private static final String pattern = "dd-MM-yyyy HH:mm:ss.SSS";

    private static SimpleDateFormat makeFormat()
    {
        // SimpleDateFormat is not thread-safe, so every call gets its own.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static long getUTCTime()
    {
        return System.currentTimeMillis();
    }

    /**
     * A text that does not match the pattern throws IllegalArgumentException.
     */
    public static Date parseDate(String text)
    {
        try
        {
            return makeFormat().parse(text);
        }
        catch (ParseException ex)
        {
            throw new IllegalArgumentException(ex);
        }
    }

    public static String formatDate(long time)
    {
        return makeFormat().format(new Date(time));
    }
}
