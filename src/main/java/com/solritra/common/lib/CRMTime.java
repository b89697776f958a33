package com.solritra.common.lib;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The clock every component reads, so that times come from one place.
 */
public final class CRMTime
{
    public static long getCurrentMillis()
    {
        return System.currentTimeMillis();
    }

    public static Date getCurrentDate()
    {
        return new Date();
    }

    /**
     * Local midnight at the start of the given date's day.
     */
    public static Date truncToDay(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static int getDateOfMonth(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * @param pattern a SimpleDateFormat pattern, such as "MM/dd/yy HH:mm:ss"
     */
    public static String getDateString(Date date, String pattern)
    {
        return new SimpleDateFormat(pattern).format(date);
    }
}
