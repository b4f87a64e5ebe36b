/*
 * Names one observation entry by its id in the completed batch.
 */
package com.rennonor.SchoolDiary.services.models

class ObservationEntryIsCompletedRequest(
    val id: Long
)
