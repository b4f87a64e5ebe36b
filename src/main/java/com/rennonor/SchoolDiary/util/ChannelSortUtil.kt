/*
 * Orders, groups and heads channel lists for display. sortList gives the order, and
 * getChannelHeaders and getHashMapChannel key groups by the same header text. sortChannelsByPinned
 * then reorders within each group. Headers and map keys match only when they are built with the
 * same isCollege flag.
 */
package com.rennonor.SchoolDiary.util

import com.rennonor.SchoolDiary.pojo.Channel

/**
 * Groups notice-board channels by type. School-wide channels come first, then grades, houses,
 * routes and any other type. A college's "Grade" channels are headed "Course".
 */
object ChannelSortUtil {

    private val typeOrder = listOf("School", "AllParent", "AllTeacher", "AllStaff", "Grade", "House", "Route")

    private fun typeRank(type: String?): Int {
        val index = typeOrder.indexOf(type)
        // Unknown or null types share the rank after Route.
        return if (index < 0) typeOrder.size else index
    }

    /**
     * Numbers inside names compare by value, so "Grade 2" comes before "Grade 10". A college's
     * names compare as plain text.
     */
    private fun nameKey(name: String?, isCollege: Boolean): String {
        val text = name?.lowercase() ?: ""
        if (isCollege) return text
        // Digit runs are zero-padded to ten places, so "grade 2" becomes "grade 0000000002", which
        // sorts before "grade 0000000010".
        return Regex("\\d+").replace(text) { it.value.padStart(10, '0') }
    }

    private fun header(type: String?, isCollege: Boolean): String {
        if (type == "Grade" && isCollege) return "Course"
        // Splits camel case: "AllParent" becomes "All Parent", and a null type becomes "".
        return (type ?: "").replace(Regex("([a-z])([A-Z])"), "$1 $2")
    }

    fun sortList(channels: ArrayList<Channel>?, isCollege: Boolean): ArrayList<Channel> {
        if (channels == null) return ArrayList()
        // Using the type text as the second key keeps different unknown types apart rather than
        // interleaved by name; null input gives an empty list.
        return ArrayList(channels.sortedWith(compareBy<Channel>({ typeRank(it.type) }, { it.type ?: "" }, { nameKey(it.name, isCollege) })))
    }

    /**
     * One header per type, in the order the types appear in the list.
     */
    fun getChannelHeaders(channels: ArrayList<Channel>?, isCollege: Boolean): ArrayList<String> {
        val headers = ArrayList<String>()
        channels?.forEach {
            val header = header(it.type, isCollege)
            if (!headers.contains(header)) headers.add(header)
        }
        return headers
    }

    fun getHashMapChannel(channels: ArrayList<Channel>?, isCollege: Boolean): HashMap<String, List<Channel>> {
        val map = HashMap<String, List<Channel>>()
        channels?.groupBy { header(it.type, isCollege) }?.forEach { (key, value) -> map[key] = value }
        return map
    }

    /**
     * Pinned channels move to the top of their group; otherwise the order is kept.
     */
    fun sortChannelsByPinned(channels: HashMap<String, List<Channel>>): HashMap<String, List<Channel>> {
        val map = HashMap<String, List<Channel>>()
        // sortedBy is stable, so pinned and unpinned channels each keep their earlier order.
        channels.forEach { (key, value) -> map[key] = value.sortedBy { if (it.isPinned) 0 else 1 } }
        return map
    }
}
