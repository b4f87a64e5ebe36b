/*
 * Map marker identified by id and type, with a changeable active flag.
 */
package com.rennonor.SchoolDiary.models

data class GoogleMapMarkerInfo(val id:Long, var isActive:Boolean, val markerType: GoogleMapMarkerType)
