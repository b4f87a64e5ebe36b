/*
 * Carries one entry id together with the EYFSEntry.Status to send for it; both are required and
 * immutable.
 */
package com.rennonor.SchoolDiary.services.models

import com.rennonor.SchoolDiary.pojo.EYFSEntry

class ObservationEntryStatusRequest(
    val entryId: Long,
    val status: EYFSEntry.Status
)
