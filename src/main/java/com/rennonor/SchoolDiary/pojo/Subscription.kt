/*
 * Value holder for a nullable list of TripSubscription entries; not Serializable.
 */
package com.rennonor.SchoolDiary.pojo

data class Subscription(val trips: ArrayList<TripSubscription>?)
