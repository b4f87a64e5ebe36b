/*
 * Base ViewModel that is itself a coroutine scope, running on the main thread under a
 * SupervisorJob, so one failed child coroutine does not cancel the others.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

open class AndroidViewModelSupervisor(application: Application) : AndroidViewModel(application),
    CoroutineScope {
    val sJob: Job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    override fun onCleared() {
        // Cancels running work when the ViewModel is cleared.
        sJob.cancelChildren()
        super.onCleared()
    }
}
