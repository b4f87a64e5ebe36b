/*
 * Bundle keys shared by the dialog's factory and its argument reading.
 */
@file:JvmName("VirtualClassroomSubjectsDialogKt")

package com.rennonor.SchoolDiary.dialogs

const val ARG_CHANNEL_ID = "channel_id"

const val ARG_SUBJECT_ID = "subject_id"
