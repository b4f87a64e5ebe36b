/*
 * Read-only attendance reply listing days, each a date-time string paired with a numeric mode.
 */
package com.rennonor.SchoolDiary.pojo;

import java.util.ArrayList;

public class AttendanceHolidayResponse {
    private ArrayList<Day> attendance;

    public static class Day {
        private String dateTime;
        private long mode;

        public String getDateTime() { return dateTime; }
        public long getMode() { return mode; }
    }

    public ArrayList<Day> getAttendance() { return attendance; }
}
