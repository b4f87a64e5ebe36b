/*
 * Holds one media item's id, file name, MIME type and stream text, all nullable.
 */
package com.rennonor.SchoolDiary.services.models

import java.io.Serializable

data class IncidentMedia(
    var id: Long? = null,
    var fileName: String? = null,
    var mimeType: String? = null,
    var stream: String? = null
) : Serializable
