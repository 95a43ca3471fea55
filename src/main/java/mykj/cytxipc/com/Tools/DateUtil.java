package mykj.cytxipc.com.Tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date to text and back, in the local time zone.
 */
public class DateUtil {

    public static String parseDateToStr(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * time is in milliseconds, or in seconds when isSeconds.
     */
    public static String getDateToString(long time, String pattern, boolean isSeconds) {
        return parseDateToStr(new Date(isSeconds ? time * 1000 : time), pattern);
    }

    /**
     * Null when the text does not match the pattern.
     */
    public static Date parseStrToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
