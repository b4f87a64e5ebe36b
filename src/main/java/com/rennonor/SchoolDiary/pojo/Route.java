package com.rennonor.SchoolDiary.pojo;

public class Route implements java.io.Serializable {
}
