/*
 * Wraps a single non-null new password string with no other fields.
 */
package com.rennonor.SchoolDiary.services.models

data class ChangePasswordRequest(
  val newPassword: String
)
