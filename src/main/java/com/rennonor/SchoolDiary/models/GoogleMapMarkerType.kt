/*
 * The two kinds of map marker: device and driver.
 */
package com.rennonor.SchoolDiary.models

enum class GoogleMapMarkerType {
    Device,
    Driver
}
