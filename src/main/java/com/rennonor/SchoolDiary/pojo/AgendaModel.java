/*
 * Holds one agenda event, with its day, month and year kept as separate strings that are set
 * together, plus description, type, status, attachment, grades and parents. Lists of these sort by
 * day of month through compareTo, which parses the day string as a number.
 */
package com.rennonor.SchoolDiary.pojo;

import java.util.ArrayList;

public class AgendaModel implements Comparable<AgendaModel> {
    private String date;
    private String month;
    private String year;
    private String eventDescription;
    private String eventType;
    private long eventId;
    private String eventStatus;
    private boolean holiday;
    private String dateTime;
    private Attachment attachment;
    private ArrayList<Grade> grades;
    private ArrayList<MyContact> parents;

    public String getDate() { return date; }
    public String getMonth() { return month; }
    public String getYear() { return year; }

    public String getEventDescription() { return eventDescription; }
    public void setEventDescription(String eventDescription) { this.eventDescription = eventDescription; }

    public String getEventType() { return eventType; }
    public void setEventType(String eventType) { this.eventType = eventType; }

    public long getEventId() { return eventId; }
    public void setEventId(long eventId) { this.eventId = eventId; }

    public String getEventStatus() { return eventStatus; }
    public void setEventStatus(String eventStatus) { this.eventStatus = eventStatus; }

    public boolean isHoliday() { return holiday; }
    public void setHoliday(boolean holiday) { this.holiday = holiday; }

    public String getDateTime() { return dateTime; }
    public void setDateTime(String dateTime) { this.dateTime = dateTime; }

    public Attachment getAttachment() { return attachment; }
    public void setAttachment(Attachment attachment) { this.attachment = attachment; }

    public ArrayList<Grade> getGrades() { return grades; }
    public void setGrades(ArrayList<Grade> grades) { this.grades = grades; }

    public ArrayList<MyContact> getParents() { return parents; }
    public void setParents(ArrayList<MyContact> parents) { this.parents = parents; }

    /**
     * Sets all three date parts at once; there are no single setters, so date cannot change
     * without month and year.
     */
    public void setAllDateFiles(String date, String month, String year) {
        this.date = date;
        this.month = month;
        this.year = year;
    }

    /**
     * Orders the events of one month by day of month.
     */
    @Override
    public int compareTo(AgendaModel other) {
        // Parses both days as numbers so "9" sorts before "10", which string comparison would
        // reverse; a null or non-numeric date throws NumberFormatException. Only the day is
        // compared, so the 5th of two different months compare equal.
        return Integer.compare(Integer.parseInt(date), Integer.parseInt(other.date));
    }
}
