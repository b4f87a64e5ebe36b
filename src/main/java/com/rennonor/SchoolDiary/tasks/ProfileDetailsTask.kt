/*
 * Delegates to WallQueries with no extra logic: both user ids are passed in the same order, and
 * the query's list or null comes back unchanged.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.datalayer.WallQueries
import com.rennonor.SchoolDiary.pojo.MediaDetails

class ProfileDetailsTask(private val wallQueries: WallQueries) : IProfileDetailsTask {
    override suspend fun getMediaBetweenTwoUsers(
        forUserId: Long,
        otherUserId: Long
    ): ArrayList<MediaDetails>? {
        return wallQueries.getMediaBetweenTwoUsers(forUserId,otherUserId)
    }
}
