package com.rennonor.SchoolDiary.pojo;

public class Notifications implements java.io.Serializable {
}
