/*
 * Read-only dashboard counts: unread and channel messages, events, daycare reports, and nested
 * student attendance, staff attendance and tracker totals. Only events has a setter, so it is the
 * one count callers can change.
 */
package com.rennonor.SchoolDiary.pojo;

public class Summary {
    private int unreadMessages;
    private int channelMessages;
    private int events;
    private int daycareReports;
    private Attendances attendances;
    private StaffAttendances staffAttendances;
    private Tracker tracker;

    /**
     * Present and total counts stay separate ints; a caller turning them into a rate must guard
     * against allStudents being 0, and integer division such as 18 / 24 gives 0 unless one side is
     * widened first.
     */
    public static class Attendances {
        private int totalPresent;
        private int allStudents;

        public int getTotalPresent() { return totalPresent; }
        public int getAllStudents() { return allStudents; }
    }

    public static class StaffAttendances {
        private int totalPresent;
        private int allStaff;

        public int getTotalPresent() { return totalPresent; }
        public int getAllStaff() { return allStaff; }
    }

    public static class Tracker {
        private int trips;

        public int getTrips() { return trips; }
    }

    public int getUnreadMessages() { return unreadMessages; }
    public int getChannelMessages() { return channelMessages; }

    public int getEvents() { return events; }
    public void setEvents(int events) { this.events = events; }

    public int getDaycareReports() { return daycareReports; }
    public Attendances getAttendances() { return attendances; }
    public StaffAttendances getStaffAttendances() { return staffAttendances; }
    public Tracker getTracker() { return tracker; }
}
