package com.rennonor.SchoolDiary.pojo;

public class DayCareBase implements java.io.Serializable {
}
