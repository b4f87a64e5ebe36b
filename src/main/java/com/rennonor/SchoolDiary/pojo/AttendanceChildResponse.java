package com.rennonor.SchoolDiary.pojo;

public class AttendanceChildResponse implements java.io.Serializable {
}
