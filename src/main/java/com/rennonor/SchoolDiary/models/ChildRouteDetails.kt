/*
 * A child's id with in-route and out-route alert distances, either possibly null.
 */
package com.rennonor.SchoolDiary.models

data class ChildRouteDetails(val childId:Long, val inRouteAlertDistance:Long?, val outRouteAlertDistance:Long?)
