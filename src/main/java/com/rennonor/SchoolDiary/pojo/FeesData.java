package com.rennonor.SchoolDiary.pojo;

public class FeesData implements java.io.Serializable {
}
