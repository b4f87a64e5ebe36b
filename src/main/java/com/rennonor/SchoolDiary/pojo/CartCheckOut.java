package com.rennonor.SchoolDiary.pojo;

public class CartCheckOut implements java.io.Serializable {
}
