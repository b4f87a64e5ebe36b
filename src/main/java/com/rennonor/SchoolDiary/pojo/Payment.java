package com.rennonor.SchoolDiary.pojo;

public class Payment implements java.io.Serializable {
}
