package com.rennonor.SchoolDiary.pojo;

public class AttendanceResponse implements java.io.Serializable {
}
