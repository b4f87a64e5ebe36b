/*
 * Groups a calendar's events by kind. School, grade, parent and staff events share the fields of
 * BaseEvent, while birthdays and festivals are separate classes with their own fields. GradeEvent
 * adds the grades it targets, and ParentEvent and StaffEvent each add a list of MyContact held in
 * a field named parents. A Birthday keeps its original dateTime and also an eventOn string that
 * setEventOn derives for a chosen year, so the same birthday can be placed in the year being
 * shown. Every class here is Serializable, so an EventDetails can be serialized whole only if the
 * Grade, MyContact and Attachment objects it holds are Serializable too.
 */
package com.rennonor.SchoolDiary.pojo;

import java.io.Serializable;
import java.util.ArrayList;

public class EventDetails implements Serializable {
    /**
     * Each list is null, not empty, until it is set, so a missing kind of event reads as null.
     */
    private ArrayList<SchoolEvent> schoolEvents;
    private ArrayList<GradeEvent> gradeEvents;
    private ArrayList<ParentEvent> parentEvents;
    private ArrayList<StaffEvent> staffEvents;
    private ArrayList<Birthday> birthdays;
    private ArrayList<Festival> festivals;

    /**
     * Fields shared by the four BaseEvent kinds; eventId is a primitive long, so it reads 0 when
     * it was never set.
     */
    public static class BaseEvent implements Serializable {
        private long eventId;
        private String description;
        private String dateTime;
        private String eventStatus;
        private boolean holiday;
        private Attachment attachment;

        public long getEventId() { return eventId; }
        public void setEventId(long eventId) { this.eventId = eventId; }

        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }

        public String getDateTime() { return dateTime; }
        public void setDateTime(String dateTime) { this.dateTime = dateTime; }

        public String getEventStatus() { return eventStatus; }
        public void setEventStatus(String eventStatus) { this.eventStatus = eventStatus; }

        public boolean isHoliday() { return holiday; }
        public void setHoliday(boolean holiday) { this.holiday = holiday; }

        public Attachment getAttachment() { return attachment; }
        public void setAttachment(Attachment attachment) { this.attachment = attachment; }
    }

    /**
     * Adds nothing to BaseEvent; the separate type only keeps school events in their own list.
     */
    public static class SchoolEvent extends BaseEvent {
    }

    public static class GradeEvent extends BaseEvent {
        private ArrayList<Grade> grades;

        public ArrayList<Grade> getGrades() { return grades; }
        public void setGrades(ArrayList<Grade> grades) { this.grades = grades; }
    }

    public static class ParentEvent extends BaseEvent {
        private ArrayList<MyContact> parents;

        public ArrayList<MyContact> getParents() { return parents; }
        public void setParents(ArrayList<MyContact> parents) { this.parents = parents; }
    }

    /**
     * Holds its contacts in a field and accessors named parents, the same names ParentEvent uses.
     */
    public static class StaffEvent extends BaseEvent {
        private ArrayList<MyContact> parents;

        public ArrayList<MyContact> getParents() { return parents; }
        public void setParents(ArrayList<MyContact> parents) { this.parents = parents; }
    }

    /**
     * Not a BaseEvent: it has no eventId, status, holiday flag or attachment, only a name, a grade
     * and its dates.
     */
    public static class Birthday implements Serializable {
        private String firstName;
        private String lastName;
        private String dateTime;
        private Grade grade;
        /**
         * Filled only through setEventOn, never by a direct setter; it stays null until that call,
         * and after a call with a null dateTime.
         */
        private String eventOn;

        public String getFirstName() { return firstName; }
        public void setFirstName(String firstName) { this.firstName = firstName; }

        public String getLastName() { return lastName; }
        public void setLastName(String lastName) { this.lastName = lastName; }

        public String getDateTime() { return dateTime; }
        public void setDateTime(String dateTime) { this.dateTime = dateTime; }

        public Grade getGrade() { return grade; }
        public void setGrade(Grade grade) { this.grade = grade; }

        public String getEventOn() { return eventOn; }

        /**
         * The birthday in the given year: the year part of dateTime is replaced, month and day are kept.
         */
        public void setEventOn(String dateTime, int year) {
            // Treats the first four characters as the year: "2012-05-14T00:00:00" with year 2024
            // gives "2024-05-14T00:00:00". A dateTime shorter than four characters throws
            // StringIndexOutOfBoundsException.
            this.eventOn = dateTime == null ? null : year + dateTime.substring(4);
        }
    }

    /**
     * Holds an id, a description and a date-time, like a BaseEvent without the status, holiday
     * flag or attachment.
     */
    public static class Festival implements Serializable {
        private long eventId;
        private String description;
        private String dateTime;

        public long getEventId() { return eventId; }
        public void setEventId(long eventId) { this.eventId = eventId; }

        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }

        public String getDateTime() { return dateTime; }
        public void setDateTime(String dateTime) { this.dateTime = dateTime; }
    }

    public ArrayList<SchoolEvent> getSchoolEvents() { return schoolEvents; }
    public void setSchoolEvents(ArrayList<SchoolEvent> schoolEvents) { this.schoolEvents = schoolEvents; }

    public ArrayList<GradeEvent> getGradeEvents() { return gradeEvents; }
    public void setGradeEvents(ArrayList<GradeEvent> gradeEvents) { this.gradeEvents = gradeEvents; }

    public ArrayList<ParentEvent> getParentEvents() { return parentEvents; }
    public void setParentEvents(ArrayList<ParentEvent> parentEvents) { this.parentEvents = parentEvents; }

    public ArrayList<StaffEvent> getStaffEvents() { return staffEvents; }
    public void setStaffEvents(ArrayList<StaffEvent> staffEvents) { this.staffEvents = staffEvents; }

    public ArrayList<Birthday> getBirthdays() { return birthdays; }
    public void setBirthdays(ArrayList<Birthday> birthdays) { this.birthdays = birthdays; }

    public ArrayList<Festival> getFestivals() { return festivals; }
    public void setFestivals(ArrayList<Festival> festivals) { this.festivals = festivals; }
}
