package com.rennonor.SchoolDiary.pojo;

public class RouteStop implements java.io.Serializable {
}
