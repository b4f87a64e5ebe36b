/*
 * Summary item of type DESCRIPTION that holds a text and a list of attachments, both starting
 * empty.
 */
package com.rennonor.SchoolDiary.models

import com.rennonor.SchoolDiary.pojo.EYFSEntry

class TypeDescription(eyfsEntry: EYFSEntry): EYFSSummary {
    override val dataType: EYFSSummary.Type
        get() = EYFSSummary.Type.DESCRIPTION

    var description: String? = ""
    var attachmentList = ArrayList<EYFSEntry.Attachment>()
}
