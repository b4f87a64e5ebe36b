/*
 * Describes one child's immunization record: vaccine details, scheduled and administered dates,
 * dosage, status and deletion flag.
 */
package com.rennonor.SchoolDiary.services.models

import java.util.Date

/**
 * All properties are non-null and have no defaults, so Kotlin callers must pass every one; dates
 * are java.util.Date objects rather than strings.
 */
data class ImmunizationResponse(

    val id: Long,
    val schoolBranchId: Long,
    val dayOfImmunization: Long,
    val vaccinationName: String,
    val childId: Long,
    val immunizationId: Long,
    val vaccinationManufacturer: String,
    val scheduleDate: Date,
    val administeredDate: Date,
    val description: String,
    val dosage: String,
    val unit: String,
    val remarks: String,
    val isMandatory: Boolean,
    val immunizationStatus: String,
    val isDeleted: Boolean

)
