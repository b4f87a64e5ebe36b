package com.rennonor.SchoolDiary.pojo;

public class TagAssignedType implements java.io.Serializable {
}
