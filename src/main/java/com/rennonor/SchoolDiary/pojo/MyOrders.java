package com.rennonor.SchoolDiary.pojo;

public class MyOrders implements java.io.Serializable {
}
