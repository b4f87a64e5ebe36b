package com.rennonor.SchoolDiary.pojo;

public class RouteStopAlertDialogPojo implements java.io.Serializable {
}
