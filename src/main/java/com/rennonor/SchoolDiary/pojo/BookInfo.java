package com.rennonor.SchoolDiary.pojo;

public class BookInfo implements java.io.Serializable {
}
