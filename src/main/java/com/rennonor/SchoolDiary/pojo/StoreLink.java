package com.rennonor.SchoolDiary.pojo;

public class StoreLink implements java.io.Serializable {
}
