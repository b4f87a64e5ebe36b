/*
 * Declares one suspend call that loads the Cctv external links for a user, returning a
 * NullableResult around the list.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.pojo.ExternalLinks
import com.rennonor.SchoolDiary.services.NullableResult

interface IExternalLinksTask {
    suspend fun getCctvLinks(forUserId: Long): NullableResult<ArrayList<ExternalLinks>>
}
