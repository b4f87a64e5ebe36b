package com.rennonor.SchoolDiary.pojo;

public class StoreDeliveryChallan implements java.io.Serializable {
}
