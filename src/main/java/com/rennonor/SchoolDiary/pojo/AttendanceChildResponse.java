/*
 * Serializable attendance reply saying whether attendance can be taken and listing per-child
 * records, each with a child id, a numeric mode, a period id and a period number. Fields are
 * read-only, with no setters.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;
import java.util.ArrayList;

public class AttendanceChildResponse implements Serializable {
    private boolean canTakeAttendance;
    private ArrayList<Attendance> attendance;

    public static class Attendance implements Serializable {
        private long childId;
        private long mode;
        private long periodId;
        private int periodNumber;

        public long getChildId() { return childId; }
        public long getMode() { return mode; }
        public long getPeriodId() { return periodId; }
        public int getPeriodNumber() { return periodNumber; }
    }

    public boolean isCanTakeAttendance() { return canTakeAttendance; }
    public ArrayList<Attendance> getAttendance() { return attendance; }
}
