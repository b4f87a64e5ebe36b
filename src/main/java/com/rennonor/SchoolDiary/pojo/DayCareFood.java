package com.rennonor.SchoolDiary.pojo;

public class DayCareFood implements java.io.Serializable {
}
