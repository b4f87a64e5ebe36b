/*
 * Holds one holiday date-time string, readable only through its getter.
 */
package com.rennonor.SchoolDiary.pojo;

public class HolidayEvent {
    private String dateTime;

    public String getDateTime() { return dateTime; }
}
