/*
 * Parses one schedule line into start and end Calendars, plus either a list of weekday numbers or
 * fixed calendar dates, and answers whether a moment falls inside it. A weekly schedule keeps only
 * times of day, and alignToDate moves its start and end onto a given date before they are
 * compared. A dated schedule keeps absolute dates and skips alignment. matches and alignToDate
 * change the public startTime and endTime in place, so their values depend on the last alignment.
 */
package com.dorbefen.locationmanager.scheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Schedule {
    public Calendar startTime;
    public Calendar endTime;

    /**
     * Holds day numbers compared against Calendar.DAY_OF_WEEK, so they follow Calendar's
     * numbering, where Sunday is 1.
     */
    private List<Integer> days = new ArrayList<Integer>();
    private boolean dated = false;

    private static SimpleDateFormat timeFormat = new SimpleDateFormat(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")));
    private static Pattern datePattern = Pattern.compile(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")));

    public Schedule(String line) {
        parseSchedule(line);
    }

    /**
     * A weekly schedule is first aligned to the date of now and rejected if that weekday is not
     * listed. After that, only the end is compared. For example, if Tuesday is listed with an end
     * of 17:00, then 16:00 on a Tuesday matches, and so does 06:00 that day.
     */
    public boolean matches(Calendar now) {
        if (!this.dated) {
            alignToDate(now);

            if (!this.containsDay(now.get(Calendar.DAY_OF_WEEK))) {
                return false;
            }
        }
        if (now.before(this.endTime)) {
            return true;
        }
        return false;
    }

    public boolean isDated() {
        return this.dated;
    }

    /**
     * For a weekly schedule, this compares against whichever date the last alignment left in
     * endTime.
     */
    public boolean isExpired() {
        Calendar now = Calendar.getInstance(Locale.US);
        if (now.after(this.endTime)) {
            return true;
        }
        return false;
    }

    /**
     * Copies the year and day of year from date and keeps the time of day. If the span crosses
     * midnight, the end moves to the next day. For example, 22:00 to 06:00 aligned to day 100
     * gives an end at 06:00 on day 101.
     */
    public void alignToDate(Calendar date) {
        if (this.dated) { return; }

        this.startTime.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR));
        this.startTime.set(Calendar.YEAR, date.get(Calendar.YEAR));

        this.endTime.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR));
        this.endTime.set(Calendar.YEAR, date.get(Calendar.YEAR));

        if (this.endTime.before(this.startTime)) {
            this.endTime.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    /**
     * Splits the line into a day part and a time part. The day part is a date, a day range, or a
     * list of days. When a full date pattern matches, the line is a dated schedule. A date used as
     * the start also carries a time field, which is read as date[3].
     */
    private void parseSchedule(String line) {
        String[] daysFromTo = line.split(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")));

        this.startTime  = Calendar.getInstance(Locale.US);
        this.endTime    = Calendar.getInstance(Locale.US);

        if (daysFromTo[0].contains(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")))) {
            if (datePattern.matcher(daysFromTo[0]).matches()) {
                this.dated = true;
                String[] date = daysFromTo[0].split(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")));
                this.startTime.set(Calendar.YEAR, Integer.parseInt(date[0]));
                // Calendar months start at 0, so 1 is subtracted.
                this.startTime.set(Calendar.MONTH, Integer.parseInt(date[1]) - 1);
                this.startTime.set(Calendar.DATE, Integer.parseInt(date[2]));

                if (datePattern.matcher(daysFromTo[1]).matches()) {
                    String[] date2 = daysFromTo[1].split(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")));

                    this.endTime.set(Calendar.YEAR, Integer.parseInt(date2[0]));
                    this.endTime.set(Calendar.MONTH, Integer.parseInt(date2[1]) - 1);
                    this.endTime.set(Calendar.DATE, Integer.parseInt(date2[2]));

                    // When both ends are dates, their time fields are rejoined into the time-part
                    // format, so the shared time parsing below handles both kinds of line the same
                    // way.
                    daysFromTo[1] = date[3] + ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")) + date2[3];
                } else {
                    // With only one date, the end falls on the same day as the start, and its time
                    // comes from the time part.
                    this.endTime.set(Calendar.YEAR, startTime.get(Calendar.YEAR));
                    this.endTime.set(Calendar.MONTH, startTime.get(Calendar.MONTH));
                    this.endTime.set(Calendar.DATE, startTime.get(Calendar.DATE));
                }

            } else {
                String[] fromTo     = daysFromTo[0].split(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")));
                Integer fromDay     = Integer.parseInt(fromTo[0]);
                Integer toDay       = Integer.parseInt(fromTo[1]);

                // The range is inclusive, so 2 to 6 adds 2, 3, 4, 5 and 6. If from is greater than
                // to, no days are added.
                for (Integer i = fromDay; i <= toDay; i++) {
                    this.days.add(i);
                }
            }
        } else {
            String[] daysList = daysFromTo[0].split(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")));
            for (int i = 0, len = daysList.length; i < len; i++) {
                this.days.add(Integer.parseInt(daysList[i]));
            }
        }

        String[] startEndTimes = daysFromTo[1].split(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")));
        String[] startTimes = startEndTimes[0].split(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")));

        startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTimes[0]));
        startTime.set(Calendar.MINUTE, Integer.parseInt(startTimes[1]));
        // Seconds and milliseconds are cleared because getInstance starts at the current moment.
        // Without this, leftover seconds would shift the comparisons.
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);

        String[] endTimes = startEndTimes[1].split(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")));
        endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endTimes[0]));
        endTime.set(Calendar.MINUTE, Integer.parseInt(endTimes[1]));
        endTime.set(Calendar.SECOND, 0);
        endTime.set(Calendar.MILLISECOND, 0);

        // Only dated schedules roll over here. Weekly schedules get the same adjustment on each
        // alignToDate call.
        if (dated && endTime.before(startTime)) {
            endTime.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    public Boolean containsDay(int dayOfWeek) {
        return days.contains(dayOfWeek);
    }

    @Override
    public String toString() {
        return  ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")) +
                timeFormat.format(startTime.getTime()) +
                ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")) +
                timeFormat.format(endTime.getTime()) +
                ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")) +
                days +
                ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary(""));
    }
}
