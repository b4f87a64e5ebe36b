package com.rennonor.SchoolDiary.pojo;

public class Grade implements java.io.Serializable {
}
