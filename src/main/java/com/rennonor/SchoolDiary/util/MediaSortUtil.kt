/*
 * Splits a media list by MIME type: with isDoc set it keeps only PDFs, otherwise only the non-PDF
 * items, in input order.
 */
package com.rennonor.SchoolDiary.util

import com.rennonor.SchoolDiary.pojo.MediaDetails

object MediaSortUtil {
    fun sortMediaByTpe(
        allMedia: ArrayList<MediaDetails>,
        isDoc: Boolean
    ): ArrayList<MediaDetails> {
        val docAttachment = ArrayList<MediaDetails>()
        val attachments = ArrayList<MediaDetails>()
        for (details in allMedia) {
            // The match ignores case, so "APPLICATION/PDF" also counts as a PDF.
            if (isDoc && details.type.equals("application/pdf", true)) {
                docAttachment.add(details)
            } else if (!isDoc && !details.type.equals("application/pdf", true)) {
                attachments.add(details)
            }
        }
        return if (isDoc) {
            docAttachment
        } else {
            attachments
        }
    }
}
