package com.rennonor.SchoolDiary.pojo;

public class Tag implements java.io.Serializable {
}
