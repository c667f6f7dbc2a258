/*
 * Compares timestamps by calendar day in the device's default time zone, turning each one into a
 * year, month and day triple.
 */
package com.lanrono.cpucooler.master.utils;

import java.util.Calendar;

public class DateUtils {
    /**
     * Two times a few minutes apart on either side of local midnight count as different days.
     */
    public static boolean isSameDay(long timestamp1, long timestamp2) {
        DayDate dayDate1 = toDayDate(timestamp1);
        DayDate dayDate2 = toDayDate(timestamp2);
        return isSameDate(dayDate1, dayDate2);
    }

    public static boolean isSameDate(DayDate date1, DayDate date2) {
        return date1.year == date2.year && date1.month == date2.month && date1.day == date2.day;
    }

    public static DayDate toDayDate(long timestamp) {
        DayDate dayDate = new DayDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        dayDate.year = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, so one is added to give 1 to 12.
        dayDate.month = calendar.get(Calendar.MONTH) + 1;
        dayDate.day = calendar.get(Calendar.DAY_OF_MONTH);
        return dayDate;
    }

    public static class DayDate {
        public int year;
        public int month;
        public int day;

        @Override
        public String toString() {
            // No zero padding is added, so month 3 and day 7 print as 3 and 7, not 03 and 07.
            return year + ":" + month + ":" + day;
        }
    }
}
