package com.rennonor.SchoolDiary.pojo;

public class BookHistory implements java.io.Serializable {
}
