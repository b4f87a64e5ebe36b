package com.rennonor.SchoolDiary.pojo;

public class Question implements java.io.Serializable {
}
