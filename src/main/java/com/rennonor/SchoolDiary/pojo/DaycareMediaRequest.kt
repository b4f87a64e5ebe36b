/*
 * Holds one media item's fields, all nullable and null by default, so instances can start empty.
 */
package com.rennonor.SchoolDiary.pojo

data class DaycareMediaRequest(
    var referenceId : Int? = null,

    var fileName:String? = null,

   var mimeType:String? = null,

    var stream:String? = null,

    var thumbUrl : String? = null,

    var url : String? = null,

    var attachmentId:Long?=null
)
