package com.rennonor.SchoolDiary.pojo;

public class ExamReport implements java.io.Serializable {
}
