/*
 * Turns dates into short display strings relative to the current day, and turns millisecond spans
 * into readable durations. formatRelative and formatDay share one ladder of checks on the calendar
 * year and day of year. Another year gives the locale's short date, and a date more than a day
 * away gives month, day and time. Today, yesterday or tomorrow give a localized word. The three
 * pattern fields are shared by all calls and use the device's default time zone.
 */
package com.peltenor.appcurl.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.peltenor.appcurl.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateFormatter {

        private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMMM d, HH:mm");
        private static final SimpleDateFormat timeSuffixFormat = new SimpleDateFormat(", HH:mm");
        private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

        public static String formatRelative(Context context, Date what) {
            Calendar today = Calendar.getInstance();
            today.setTime(new Date());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(what);
            DateFormat df = android.text.format.DateFormat.getDateFormat(context);
            // Across a year boundary, a date only one day away still takes this branch, so the
            // words for yesterday and tomorrow appear only within one calendar year.
            if (calendar.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
                return df.format(what);
            }

            // For example, if today is day 100 and the date is day 97, they differ by 3, so the
            // result is the month, day and time.
            if (Math.abs(today.get(Calendar.DAY_OF_YEAR) - calendar.get(Calendar.DAY_OF_YEAR)) > 1) {
                return dateTimeFormat.format(what);
            }

            if (today.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
                return context.getString(R.string.date_today) + timeSuffixFormat.format(what);
            }
            if (calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) - 1) {
                return context.getString(R.string.date_yesterday) + timeSuffixFormat.format(what);
            }
            if (calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) + 1) {
                return context.getString(R.string.date_tomorrow) + timeSuffixFormat.format(what);
            }
            return dateTimeFormat.format(what);
        }

        public static String formatDay(Context context, Date what) {
            Calendar today = Calendar.getInstance();
            // Both sides are cut to midnight so the comparison is by calendar day. The formats
            // below still receive the original date, so the month, day and time branch prints its
            // real time.
            today.setTime(startOfDay(new Date()));
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startOfDay(what));
            DateFormat df = android.text.format.DateFormat.getDateFormat(context);

            if (calendar.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
                return df.format(what);
            }

            if (Math.abs(today.get(Calendar.DAY_OF_YEAR) - calendar.get(Calendar.DAY_OF_YEAR)) > 1) {
                return dateTimeFormat.format(what);
            }

            if (today.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
                return context.getString(R.string.date_today);
            }
            if (calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) - 1) {
                return context.getString(R.string.date_yesterday);
            }
            if (calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) + 1) {
                return context.getString(R.string.date_tomorrow);
            }
            return dateTimeFormat.format(what);
        }

        public static Date startOfDay(Date what) {
            Calendar result = Calendar.getInstance();
            result.setTime(what);
            // The Date constructor takes years since 1900 and reads the fields in the default time
            // zone, which gives local midnight of the same day.
            return new Date(result.get(Calendar.YEAR) - 1900, result.get(Calendar.MONTH),
                    result.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        }

        /**
         * Spans under a day are printed as a time of day measured from the epoch; longer ones
         * count whole years, days and hours.
         */
        public static String formatDuration(long millis) {
            // The pattern branches format the span as a date after the epoch in GMT, so 3,723,000
            // ms reads as 1 hrs, 2 min and 125,000 ms reads as 2 min, 5sec.
            SimpleDateFormat format;
            if (millis >= 31557599232L) {
                return millis / 31557599232L + " years, " + millis % 31557599232L / DateUtils.DAY_IN_MILLIS + " days";
            } else if (millis >= DateUtils.DAY_IN_MILLIS) {
                // For example, 90,000,000 ms is 25 hours, which gives 1 days, 1 hrs.
                return millis / DateUtils.DAY_IN_MILLIS + " days, " + millis % DateUtils.DAY_IN_MILLIS / DateUtils.HOUR_IN_MILLIS + " hrs";
            } else if (millis >= DateUtils.HOUR_IN_MILLIS) {
                format = new SimpleDateFormat("H 'hrs', m 'min'");
            } else {
                format = new SimpleDateFormat("m 'min', s'sec'");
            }
            format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            return format.format(new Date(millis));
        }
}
