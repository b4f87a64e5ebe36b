/*
 * Holds a single message text for a Razorpay configuration note.
 */
package com.rennonor.SchoolDiary.services.models

data class RazorPayConfigNoteResponse(val message: String)
