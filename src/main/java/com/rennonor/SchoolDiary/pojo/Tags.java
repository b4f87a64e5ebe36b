package com.rennonor.SchoolDiary.pojo;

public class Tags implements java.io.Serializable {
}
