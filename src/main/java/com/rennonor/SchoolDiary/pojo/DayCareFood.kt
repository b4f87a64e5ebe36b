package com.rennonor.SchoolDiary.pojo

/**
 * One food or drink entry of a day sheet; the values are the raw field values of its group.
 */
class DayCareFood {
    var name: String? = null
    var unit: String? = null
    var quantity: String? = null
    var timestamp: String? = null
    var groupId: Long = 0
}
