package com.rennonor.SchoolDiary.pojo;

public class HolidayEvent implements java.io.Serializable {
}
