package com.rennonor.SchoolDiary.pojo;

public class TripSubscription implements java.io.Serializable {
}
