package com.rennonor.SchoolDiary.pojo;

public class TimeTable implements java.io.Serializable {
}
