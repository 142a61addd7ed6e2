/*
 * Formats dates as strings with SimpleDateFormat, defaulting to the current time and the yyyyMMdd
 * pattern; the three-argument overload first shifts the date by whole days through Calendar.
 */
package cloud.pelvorix.demo.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    public static final String DEFAULT_DATE_FORMAT = "yyyyMMdd";
    public static final String DEFAULT_DATETIME_FORMAT = "yyyyMMddHHmmss";

    public static String getToday() {
        return getStringDate(null, null);
    }

    public static String getStringDate(Date d, String f) {

        Date date = d;
        String format = f;
        if (date == null) {
            date = new Date();
        }
        if (format == null) {
            format = DEFAULT_DATE_FORMAT;
        }
        // A new formatter on each call keeps callers from sharing a SimpleDateFormat, which is not
        // thread-safe.
        SimpleDateFormat df = new SimpleDateFormat(format);
        return df.format(date);

    }

    public static String getStringDate(Date d, String f, int offsetDays) {

        Calendar cal = Calendar.getInstance();
        // Here d must not be null, unlike the two-argument form; an offset of -1 formats the
        // previous day, and a null f still falls back to yyyyMMdd.
        cal.setTime(d);
        cal.add(Calendar.DATE, offsetDays);

        return getStringDate(cal.getTime(), f);

    }

    public static void main(String[] args) {

        long datetime = System.currentTimeMillis();
        System.out.println(getStringDate(new Date(), DEFAULT_DATE_FORMAT));
        System.out.println(getStringDate(new Date(datetime), DEFAULT_DATE_FORMAT, -1));
        System.out.println(getToday());
    }

}
