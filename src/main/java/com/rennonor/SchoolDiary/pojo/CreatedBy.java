package com.rennonor.SchoolDiary.pojo;

public class CreatedBy implements java.io.Serializable {
}
