package com.rennonor.SchoolDiary.pojo

/**
 * One stop of one direction; children who share it are collected in childrenIds.
 */
data class RouteStopAlertDialogPojo(
    val routeName: String,
    val isOutRoute: Boolean,
    val stopName: String,
    val childrenIds: ArrayList<Long>,
    val radius: String,
    val inRouteAlertDistance: Long,
    val outRouteAlertDistance: Long,
    val stopLocation: Coordinate?
)
