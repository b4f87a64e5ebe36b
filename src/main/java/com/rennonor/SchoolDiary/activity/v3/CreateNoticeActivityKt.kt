/*
 * Declares private permission and intent request codes plus string keys naming attachment kinds;
 * as private top-level constants they are visible only within this file, which compiles to the JVM
 * class CreateNoticeActivityKt.
 */
@file:JvmName("CreateNoticeActivityKt")

package com.rennonor.SchoolDiary.activity.v3

private const val PERMISSION_WRITE_EXTERNAL_STORAGE1 = 0

private const val PERMISSION_RECORD_AUDIO1 = 1

private const val PERMISSION_WRITE_EXTERNAL_STORAGE_IMAGE1 = 3

private const val PERMISSION_WRITE_EXTERNAL_STORAGE_PDF1 = 4

//Intent codes
private const val AUDIO_VIEW = 1

private const val PICK_VIDEO_FROM_GALLERY = 200

private const val CAPTURE_VIDEO = 101

//Attachment types
private const val SINGLE_IMAGE = "single_image"

private const val MULTIPLE_IMAGES = "multiple_images"

private const val AUDIO_ATTACHMENTS = "audio_attachment"

private const val RECORDED_AUDIO_ATTACHMENTS = "recorded_audio_attachment"

private const val PDF_ATTACHMENTS = "pdf_attachment"

private const val OTHER_ATTACHMENT = "other_attachment"
