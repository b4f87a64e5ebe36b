/*
 * Groups media items with a group id and optional hash-tag text.
 */
package com.rennonor.SchoolDiary.pojo

import java.util.ArrayList

data class DaycarePhotos(
    var groupId: Long,
    var hashTags: String?,
    var media: ArrayList<DaycareMediaRequest>
)
