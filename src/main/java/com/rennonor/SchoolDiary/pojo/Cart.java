package com.rennonor.SchoolDiary.pojo;

public class Cart implements java.io.Serializable {
}
