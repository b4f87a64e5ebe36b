package com.rennonor.SchoolDiary.pojo;

public class AttendanceHolidayResponse {
}
