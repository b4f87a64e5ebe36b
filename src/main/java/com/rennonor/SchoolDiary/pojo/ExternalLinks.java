package com.rennonor.SchoolDiary.pojo;

public class ExternalLinks implements java.io.Serializable {
}
