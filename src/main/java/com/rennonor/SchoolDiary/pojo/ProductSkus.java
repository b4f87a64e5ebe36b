package com.rennonor.SchoolDiary.pojo;

public class ProductSkus implements java.io.Serializable {
}
