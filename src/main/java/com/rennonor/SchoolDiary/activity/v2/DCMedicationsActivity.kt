/*
 * One screen serves two entries, chosen by the intent extra "WhichScreen". "Nap" gives a nap
 * header with start and end times. Any other value, or no extra, gives the medication header with
 * time, name and dose.
 */
package com.rennonor.SchoolDiary.activity.v2

import com.rennonor.SchoolDiary.R

/**
 * Medication given ("WhichScreen" "Medication"), or a nap's start and end ("Nap").
 */
class DCMedicationsActivity : DCEntryActivity() {

    /**
     * This is a getter rather than a stored list, so the intent is read each time headers is used,
     * not when the object is built.
     */
    override val headers: List<Pair<String, Int>>
        get() = if (intent.getStringExtra("WhichScreen") == "Nap") listOf(Pair("a3dca6", R.string.HEADER_NAP))
        else listOf(Pair("ba0a08", R.string.HEADER_MEDICATION))

    /**
     * Only the nap key gets the two time fields; every other key gets the medication fields.
     */
    override fun fields(headerKey: String) = if (headerKey == "a3dca6") listOf(
        Field("start", R.string.dc_start_time, Kind.TIME),
        Field("end", R.string.dc_end_time, Kind.TIME)
    ) else listOf(
        Field("time", R.string.dc_time, Kind.TIME),
        Field("name", R.string.dc_medicine, Kind.TEXT),
        Field("dose", R.string.dc_dose, Kind.TEXT)
    )
}
