package com.rennonor.SchoolDiary.pojo;

public class StoreVendor implements java.io.Serializable {
}
