/*
 * Exposes attendance requests through an AttendanceService that Retrofit builds once for each
 * instance. getAttendanceTypes is fire-and-forget: it launches a coroutine on the main dispatcher
 * and awaits the call. A successful list goes to the callback, is logged, and is then cached in
 * the user's preferences if the context has not been collected. The three suspend methods instead
 * log the Result and return it unchanged, so their callers must handle failures themselves.
 */
package com.rennonor.SchoolDiary.tasks

import android.content.Context
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.pojo.AttendanceChildResponse
import com.rennonor.SchoolDiary.services.AttendanceService
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.awaitResult
import com.rennonor.SchoolDiary.services.models.AttendanceTypesResponse
import com.rennonor.SchoolDiary.services.models.PeriodResponse
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import java.lang.ref.WeakReference

class AttendanceServiceTask(val context: WeakReference<Context>, val retrofit: Retrofit) :
    IAttendanceServiceTask {
    private val attendanceService = retrofit.create(AttendanceService::class.java)

    override fun getAttendanceTypes(
        forUserId: Long,
        onComplete: ((ArrayList<AttendanceTypesResponse>) -> Unit)?
    ) {
        // GlobalScope ties the coroutine to no lifecycle, so it can outlive the caller; that is
        // why the context is held weakly and checked before use.
        GlobalScope.launch(Dispatchers.Main) {
            val data = attendanceService.getAttendanceTypes(
                forUserId
            ).awaitResult()

            // Any result that is not Ok is dropped: the callback is not invoked, so callers get no
            // failure signal.
            if (data is Result.Ok) {
                onComplete?.invoke(data.value)
                Logger.logger("AttendanceTypes = ${toJson(data.value)}")
                // Cache the types for the user while the context is still alive
                context.get()?.run {
                    // Caching runs after the callback, so a collected context skips only the cache
                    // write, not the delivery.
                    UserPreferenceManager.forUser(forUserId, this)
                        .setAttendanceTypesData(data.value)
                }
            }
        }
    }

    override suspend fun getPeriodList(
        forUserId: Long,
        gradeId: Long,
        date: String
    ): Result<out ArrayList<PeriodResponse>> {
        // Unlike getAttendanceTypes, errors come back to the caller inside the Result rather than
        // being swallowed.
        val data = attendanceService.getPeriodList(
            forUserId,
            gradeId, date
        ).awaitResult()
        Logger.logger("Data received +++++ ${data.toString()}")
        return data
    }

    override suspend fun getPeriodSummary(
        forUserId: Long,
        gradeId: Long,
        date: String
    ): Result<out AttendanceChildResponse> {
        val data = attendanceService.getPeriodSummary(
            forUserId,
            gradeId, date
        ).awaitResult()
        Logger.logger("Data received +++++ ${data.toString()}")
        return data
    }

    override suspend fun getChildAttendance(
        forUserId: Long,
        childId: Long,
        date: String
    ): Result<out AttendanceChildResponse> {
        val data = attendanceService.getChildAttendance(
            forUserId,
            childId, date
        ).awaitResult()
        Logger.logger("Data received +++++ ${toJson(data)}")
        return data
    }
}
