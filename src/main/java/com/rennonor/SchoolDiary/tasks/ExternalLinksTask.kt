/*
 * Fetches a user's CCTV links from the backend through Retrofit and hands them back as a nullable
 * result.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.pojo.ExternalLinks
import com.rennonor.SchoolDiary.services.ExternalLinksService
import com.rennonor.SchoolDiary.services.NullableResult
import com.rennonor.SchoolDiary.services.awaitResultNullable
import retrofit2.Retrofit

class ExternalLinksTask(val retrofit: Retrofit) : IExternalLinksTask {
    override suspend fun getCctvLinks(forUserId: Long): NullableResult<ArrayList<ExternalLinks>> {
        // A new ExternalLinksService proxy is built on each call. awaitResultNullable suspends
        // until the request finishes and wraps its outcome.
        return retrofit.create(ExternalLinksService::class.java).getCctvLinks(forUserId).awaitResultNullable()
    }
}
