package com.rennonor.SchoolDiary.pojo;

public class CartAdd implements java.io.Serializable {
}
