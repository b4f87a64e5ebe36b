package com.rennonor.SchoolDiary.pojo;

public class StoreCategory implements java.io.Serializable {
}
