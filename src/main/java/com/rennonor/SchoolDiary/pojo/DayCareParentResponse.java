package com.rennonor.SchoolDiary.pojo;

public class DayCareParentResponse implements java.io.Serializable {
}
