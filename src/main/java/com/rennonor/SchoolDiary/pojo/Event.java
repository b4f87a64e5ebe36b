package com.rennonor.SchoolDiary.pojo;

public class Event implements java.io.Serializable {
}
