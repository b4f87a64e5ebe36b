package com.rennonor.SchoolDiary.pojo;

public class EventDetails implements java.io.Serializable {
}
