/*
 * Wraps ChildrenService for coroutines: each call builds the service from the injected Retrofit,
 * passes the vararg ids as the LongArray body and awaits it, so an empty body yields Ok with null.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.services.ChildrenService
import com.rennonor.SchoolDiary.services.NullableResult
import com.rennonor.SchoolDiary.services.awaitResultNullable

import java.util.ArrayList

import javax.inject.Inject

import retrofit2.Retrofit

class ChildrenServiceTask @Inject constructor(val retrofit: Retrofit) {

    suspend fun getChildrenFromIds(forUserId: Long, vararg childIds: Long): NullableResult<ArrayList<Child>> =
            retrofit.create(ChildrenService::class.java).getChildrenFromIds(forUserId, childIds).awaitResultNullable()
}
