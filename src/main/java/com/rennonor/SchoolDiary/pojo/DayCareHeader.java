package com.rennonor.SchoolDiary.pojo;

public class DayCareHeader implements java.io.Serializable {
}
