package com.rennonor.SchoolDiary.pojo;

public class StoreProduct implements java.io.Serializable {
}
