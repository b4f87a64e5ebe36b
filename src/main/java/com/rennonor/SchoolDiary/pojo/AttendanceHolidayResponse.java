package com.rennonor.SchoolDiary.pojo;

public class AttendanceHolidayResponse implements java.io.Serializable {
}
