/*
 * Declares one suspend call that loads the media between two users, or null.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.pojo.MediaDetails

interface IProfileDetailsTask {
    suspend fun getMediaBetweenTwoUsers(forUserId: Long, otherUserId: Long): ArrayList<MediaDetails>?
}
