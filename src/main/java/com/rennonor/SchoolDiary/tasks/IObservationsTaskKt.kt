/*
 * Declares two calls on one observation entry of a user, deleting it or posting it as completed;
 * both take a nullable onComplete text and return nothing.
 */
package com.rennonor.SchoolDiary.tasks

interface IObservationsTaskKt {
    fun deleteObservation(forUserId: Long, entryId: Long, onComplete: String?)
    fun postCompletedObservations(forUserId: Long, entryId: Long, onComplete: String?)
}
