package com.rennonor.SchoolDiary.pojo;

public class StaffAttendanceRequest implements java.io.Serializable {
}
