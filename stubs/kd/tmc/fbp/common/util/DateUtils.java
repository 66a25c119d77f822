/* Stand-in for the treasury framework's date utilities: parse text with a pattern, and move a date
 * to the start or end of its day. */
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.exception.KDBizException;

public class DateUtils {

    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            KDBizException ex = new KDBizException("cannot parse date '" + text + "' with pattern " + pattern);
            ex.initCause(e);
            throw ex;
        }
    }

    public static Date getDataFormat(Date d, boolean startOfDay) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        if (startOfDay) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
        } else {
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
        }
        return cal.getTime();
    }
}
