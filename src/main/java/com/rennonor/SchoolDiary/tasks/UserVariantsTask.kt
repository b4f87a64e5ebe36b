/*
 * Wraps the user-variant, password-change and login requests made through a Retrofit-built
 * UserManagementService. The two callback methods launch their request in GlobalScope and await
 * it. On success they save the returned data to preferences through PreferenceManagerKt, then pass
 * the outcome to onComplete on the main thread. getLoginResponse instead suspends and returns the
 * awaited Result without saving anything, so the caller chooses the coroutine.
 */
package com.rennonor.SchoolDiary.tasks

import android.content.Context
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.PreferenceManagerKt
import com.rennonor.SchoolDiary.pojo.Authorization
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.UserManagementService
import com.rennonor.SchoolDiary.services.awaitResult
import com.rennonor.SchoolDiary.services.models.ChangePasswordRequest
import com.rennonor.SchoolDiary.services.models.UserVariantBasicResponse
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import retrofit2.Retrofit

class UserVariantsTask(val retrofit: Retrofit) {

    fun fetchVariants(context: WeakReference<Context>, onComplete: (result: Result<ArrayList<UserVariantBasicResponse>>) -> Unit) {
        GlobalScope.launch {
            val userManagementService = retrofit.create(UserManagementService::class.java)
            val response = userManagementService.getVariants()
            val result = response.awaitResult()

            if(result is Result.Ok){
                // A cleared weak reference falls back to the application context, so the variants
                // are still saved after the calling screen is gone.
                val appContext = context.get() ?: AppRennonor.getAppContext()
                with(PreferenceManagerKt) {
                    result.value.setUserVariants(appContext)
                }
            }

            // Switch to the main thread and invoke onComplete()
            // with the result
            async(Dispatchers.Main) {
                // The callback gets the Result whether it is Ok or not, so callers must handle the
                // failure case themselves.
                onComplete(result)
            }
        }
    }

    fun changePassword(contextRef: WeakReference<Context>, loggedInUserId: Long, newPassword: String, onComplete: (result: Boolean) -> Unit) {
        GlobalScope.launch {
            val userManagementService = retrofit.create(UserManagementService::class.java)
            val response = userManagementService.changePassword(loggedInUserId, ChangePasswordRequest(newPassword))
            val result = response.awaitResult()

            if(result is Result.Ok){
                val appContext = contextRef.get() ?: AppRennonor.getAppContext()
                val data = result.value
                // allUsers is copied into a new ArrayList, the same list type that fetchVariants
                // stores.
                val users = ArrayList(data.allUsers)
                with(PreferenceManagerKt) {
                    users.setUserVariants(appContext)

                    // save new Session
                    data.session.id.setAuthorization(appContext)
                }

                // Switch to the main thread and invoke onComplete()
                // without any specific data
                async(Dispatchers.Main) {
                    onComplete(true)
                }
            }else{
                // Any non-Ok result collapses to false, and the error held in the Result is not
                // passed on.
                async(Dispatchers.Main) {
                    onComplete(false)
                }
            }
        }
    }

    /**
     * Unlike the methods above, this runs in the caller's coroutine and writes no preferences.
     */
    suspend fun getLoginResponse(forUserId: Long): Result<Authorization> {
        val userManagementService = retrofit.create(UserManagementService::class.java)
        val response = userManagementService.get(forUserId)
        return response.awaitResult()
    }
}
