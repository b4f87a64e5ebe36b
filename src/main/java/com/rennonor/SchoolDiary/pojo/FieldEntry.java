package com.rennonor.SchoolDiary.pojo;

public class FieldEntry implements java.io.Serializable {
}
