/*
 * Converts date strings to epoch milliseconds and back using SimpleDateFormat patterns. The parse
 * direction subtracts six hours before it returns the value; the format direction applies no
 * shift.
 */
package com.melraro.nms.server.telecontroller.agent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

class DateUtil {

    /**
     * The pattern uses HH, a 24-hour clock, like the HH that Response uses for the same
     * layout.
     */
    public static final String YYMMDDHHMISS_FORMAT  = "yyMMddHHmmss";
    public static final String DDMMYYYYHHMMSS_FORMAT = "dd/MM/yyyy HH:mm:ss";
   
   /**
    * Example: "010203" with pattern yyMMdd is parsed in the default time zone, moved back six
    * hours, and returned as decimal milliseconds. A string that does not match the pattern throws
    * ParseException.
    */
   public static String getDateInMilis(String date, String format) throws ParseException {

        String dateInMilis = null;

        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date dateTmp = sdf.parse(date);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateTmp);
        calendar.add(Calendar.HOUR, -6);
        dateInMilis = Long.toString(calendar.getTimeInMillis());
      
        return dateInMilis;

    }
   
   
    /**
     * Parses the decimal string with Long.parseLong, so non-numeric input throws
     * NumberFormatException.
     */
    public static String getDateFromMilis(String dateInMilis, String format) throws ParseException {

        String dateFormatted = null;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        Calendar calTemp = Calendar.getInstance();
        calTemp.setTimeInMillis(Long.parseLong(dateInMilis));
        dateFormatted = simpleDateFormat.format(calTemp.getTime());

        return dateFormatted;
    }

    /**
     * Only static helpers; instances cannot be created.
     */
    private DateUtil() {

    }
}
