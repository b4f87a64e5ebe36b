package com.rennonor.SchoolDiary.pojo;

public class TagType implements java.io.Serializable {
}
