package com.rennonor.SchoolDiary.pojo;

public class DayCare implements java.io.Serializable {
}
