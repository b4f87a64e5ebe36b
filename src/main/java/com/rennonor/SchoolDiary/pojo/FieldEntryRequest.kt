/*
 * Builds a Serializable request carrying a timestamp and a header list. Each setFieldEntries
 * overload sets the timestamp and replaces headers with one header built from the given key and
 * fields. Only the overload taking a child-id list also stores childIds; none of them set child.
 */
package com.rennonor.SchoolDiary.pojo

import java.io.Serializable
import java.util.ArrayList

class FieldEntryRequest : Serializable {
    var child: Child? = null
    var timeStamp: String? = null
    var headers: ArrayList<DayCareBase.Header> = arrayListOf()
    var childIds: ArrayList<Long>? = null


    fun setFieldEntries(
        fields: ArrayList<FieldEntry>,
        headerKey: String,
        childId: Long,
        timestamp: String
    ) {
        this.timeStamp = timestamp
        // Replaces rather than appends, so repeated calls keep just the latest header.
        this.headers = arrayListOf()

        val header = DayCareBase.Header()
        header.key = headerKey
        header.fields = fields

        this.headers.add(header)
    }

    fun setFieldEntries(fields: ArrayList<FieldEntry>, headerKey: String, timestamp: String) {
        this.timeStamp = timestamp
        this.headers = arrayListOf()

        val header = DayCareBase.Header()
        header.key = headerKey
        header.fields = fields

        this.headers.add(header)
    }

    fun setFieldEntries(
        fields: ArrayList<FieldEntry>,
        headerKey: String,
        timestamp: String,
        childIds: ArrayList<Long>
    ) {
        this.timeStamp = timestamp
        // The other overloads leave childIds untouched, so an earlier value persists.
        this.childIds = childIds
        this.headers = arrayListOf()

        val header = DayCareBase.Header()
        header.key = headerKey
        header.fields = fields

        this.headers.add(header)
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
