/*
 * Serializable pairing of a child with a numeric attendance mode.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;

public class AttendanceResponse implements Serializable {
    private Child child;
    private long attendance_Mode;

    public Child getChild() { return child; }
    public void setChild(Child child) { this.child = child; }

    public long getAttendance_Mode() { return attendance_Mode; }
    public void setAttendance_Mode(long attendance_Mode) { this.attendance_Mode = attendance_Mode; }

    /**
     * Returns the mode as decimal text, e.g. 2 becomes "2".
     */
    public String getMode() {
        return String.valueOf(attendance_Mode);
    }
}
