package com.rennonor.SchoolDiary.pojo;

public class MyContact implements java.io.Serializable {
}
