/*
 * Formats timestamps as hour:minute text, optionally with seconds, and as date strings built from
 * month and day names. Each time is first shifted by a user offset in milliseconds that is loaded
 * from and saved to configuration. The formatters share one Calendar and Date, so each method
 * first resets them through updateCalendar, and the methods that read them are synchronized on the
 * class. Day comparisons skip the calendar and use millisecond arithmetic with the default zone's
 * raw offset.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class TimeFormatter {

   /**
    * Milliseconds added to every time before formatting; it stays 0 when the stored value is
    * missing or not an integer.
    */
   public static int timeZoneOffset;
   private static Calendar calendar;
   public static int rawOffset;
   private static Date date;

   static {
      String value;
      if (!TextUtil.isEmpty(value = ConfigStore.loadConfig("TIMEZONE_OFFSET"))) {
         try {
            timeZoneOffset = Integer.parseInt(value);
         } catch (Exception e) {
            // A bad stored value is ignored so class initialization still completes.
            ;
         }
      }

      calendar = Calendar.getInstance();
      date = new Date();
      // Read once at class load; a raw offset excludes daylight saving.
      rawOffset = TimeZone.getDefault().getRawOffset();
   }

   public static void setTimeZoneOffset(int offset) {
      timeZoneOffset = offset;
      // Persisted so the static initializer restores it on the next load.
      ConfigStore.saveConfig("TIMEZONE_OFFSET", String.valueOf(offset));
   }

   public static int getTimeZoneOffset() {
      return timeZoneOffset;
   }

   private static void updateCalendar(long time) {
      // Only the Date is shifted; the calendar still reads it in the default zone, so the user
      // offset adds to that zone.
      date.setTime(time + (long)timeZoneOffset);
      calendar.setTime(date);
   }

   private static String padTwo(int value) {
      if (value < 10) {
         return new StringBuffer().append("0").append(value).toString();
      } else {
         return String.valueOf(value);
      }
   }

   public static synchronized String formatTime(long time) {
      Calendar cal = calendar;
      updateCalendar(time);
      StringBuffer stringBuffer = new StringBuffer();
      stringBuffer.append(padTwo(cal.get(11)));
      stringBuffer.append(":");
      stringBuffer.append(padTwo(cal.get(12)));
      return stringBuffer.toString();
   }

   public static boolean isSameDay(long first, long second) {
      return startOfDay(first) == startOfDay(second);
   }

   public static synchronized String formatDateOptionalYear(long time, boolean withYear) {
      Calendar cal = calendar;
      updateCalendar(time);
      // MONTH is zero-based, so it indexes monthNames directly.
      int i = cal.get(1);
      int month = cal.get(2);
      int day = cal.get(5);
      return new StringBuffer().append(withYear ? new StringBuffer().append(i).append(Strings.get("DATE_DELIMITER")).toString() : "").append(Strings.monthNames[month]).append(Strings.get("DATE_DELIMITER")).append(day).toString();
   }

   public static String formatDate(long time) {
      return formatDateOptionalYear(time, false);
   }

   public static synchronized String formatTimeWithSeconds(long time, boolean withSeconds) {
      Calendar cal = calendar;
      updateCalendar(time);
      int hour = cal.get(11);
      int minute = cal.get(12);
      int second = cal.get(13);
      return new StringBuffer().append(padTwo(hour)).append(":").append(padTwo(minute)).append(withSeconds ? new StringBuffer().append(":").append(padTwo(second)).toString() : "").toString();
   }

   private static synchronized String getDayName(long time) {
      Calendar cal = calendar;
      updateCalendar(time);
      // DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting 1 gives an index from 0 to 6.
      return Strings.dayNames[cal.get(7) - 1];
   }

   public static String formatDateTime(long time, boolean withDayName, boolean withYear) {
      return new StringBuffer().append(formatDateOptionalYear(time, withYear)).append(" ").append(withDayName ? new StringBuffer().append(getDayName(time)).append(" ").toString() : "").append(formatTimeWithSeconds(time, false)).toString();
   }

   public static String formatDateTimeShort(long time) {
      return formatDateTime(time, false, false);
   }

   // Start of the local day containing the given time
   private static long startOfDay(long time) {
      time += (long)(rawOffset + timeZoneOffset);
      // With rawOffset 3600000 and no user offset, time 82800000 shifts to 86400000, truncates to
      // 86400000, and returns 82800000, the local midnight in UTC milliseconds.
      return time - time % 86400000L - (long)rawOffset - (long)timeZoneOffset;
   }

   public static boolean isSameMinute(long first, long second) {
      // Compares whole minutes since the epoch, with no offset applied.
      return first / 60000L == second / 60000L;
   }
}
