package com.rennonor.SchoolDiary.pojo;

public class Wall implements java.io.Serializable {
}
