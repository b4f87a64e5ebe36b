/*
 * Serializable checkout result with a status code, a delivery target, and optional delivery fields
 * that default to null.
 */
package com.rennonor.SchoolDiary.services.models

import com.rennonor.SchoolDiary.pojo.StoreProduct

import java.io.Serializable

data class CheckOutStatus(
  val statusCode: Int,
  val deliverTo: String,
  val deliverToFields: ArrayList<StoreProduct.DeliverToFields>? = null
) : Serializable
