package com.rennonor.SchoolDiary.pojo;

public class Coordinate implements java.io.Serializable {
}
