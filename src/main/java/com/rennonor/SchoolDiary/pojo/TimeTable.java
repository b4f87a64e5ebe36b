/*
 * Serializable timetable for one date string: an ordered list of day-plan slots, each with a name,
 * start and end time strings and the subjects taught in it. The three nesting levels, TimeTable to
 * DayPlan to TeachersSubjects, are all Serializable, so the whole tree serializes together.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;
import java.util.ArrayList;

public class TimeTable implements Serializable {
    private String date;
    private ArrayList<DayPlan> dayPlan;

    public static class DayPlan implements Serializable {
        private String name;
        /**
         * Times stay as strings; compared as text, "10:00" sorts before "9:00", so they must be
         * parsed before sorting or checking for overlaps.
         */
        private String startTime;
        private String endTime;
        private ArrayList<TeachersSubjects> teacherSubjects;

        public static class TeachersSubjects implements Serializable {
            private String subjectName;

            public String getSubjectName() { return subjectName; }
            public void setSubjectName(String subjectName) { this.subjectName = subjectName; }
        }

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }

        public String getStartTime() { return startTime; }
        public void setStartTime(String startTime) { this.startTime = startTime; }

        public String getEndTime() { return endTime; }
        public void setEndTime(String endTime) { this.endTime = endTime; }

        public ArrayList<TeachersSubjects> getTeacherSubjects() { return teacherSubjects; }
        public void setTeacherSubjects(ArrayList<TeachersSubjects> teacherSubjects) { this.teacherSubjects = teacherSubjects; }
    }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }

    public ArrayList<DayPlan> getDayPlan() { return dayPlan; }
    public void setDayPlan(ArrayList<DayPlan> dayPlan) { this.dayPlan = dayPlan; }
}
