/*
 * Keeps one user's cached app data and settings in an Android SharedPreferences file chosen by
 * user id, with a getter and setter for each entry. Every accessor goes through a few private
 * helpers. saveToPref stores Long, Int, Boolean and String values natively, stores any other
 * object as its toJson() text, removes the key on null and commits at once.
 * getValueFromPrefNullable and getValueFromPref read primitives and strings back with fallbacks,
 * and getParsedJsonFromPref rebuilds objects and lists with Gson. Some setters take raw JSON
 * strings that the matching getter later parses, so that text must fit the getter's type.
 */
package com.rennonor.SchoolDiary

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rennonor.SchoolDiary.pojo.AttendanceHolidayResponse
import com.rennonor.SchoolDiary.pojo.AttendanceResponse
import com.rennonor.SchoolDiary.pojo.Authorization
import com.rennonor.SchoolDiary.pojo.AuthorizedGaurdian
import com.rennonor.SchoolDiary.pojo.Channel
import com.rennonor.SchoolDiary.pojo.ChannelMessage
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.DayCareFood
import com.rennonor.SchoolDiary.pojo.DayCareHeader
import com.rennonor.SchoolDiary.pojo.EventDetails
import com.rennonor.SchoolDiary.pojo.FeesData
import com.rennonor.SchoolDiary.pojo.Grade
import com.rennonor.SchoolDiary.pojo.LibrarySearchBook
import com.rennonor.SchoolDiary.pojo.PushDetails
import com.rennonor.SchoolDiary.pojo.Question
import com.rennonor.SchoolDiary.pojo.Subscription
import com.rennonor.SchoolDiary.pojo.Summary
import com.rennonor.SchoolDiary.pojo.TripSubscription
import com.rennonor.SchoolDiary.pojo.UserResponse
import com.rennonor.SchoolDiary.pojo.Word
import com.rennonor.SchoolDiary.services.models.AttendanceTypesResponse
import com.rennonor.SchoolDiary.services.models.DaycareActivitiesGroupResponse
import com.rennonor.SchoolDiary.util.Constants
import com.rennonor.SchoolDiary.util.Logger

import java.util.ArrayList
import java.util.Date

/**
 * Bound to one preference file. The constructor is private, so instances come from forUser in the
 * companion, and each call there builds a new object over the same file for the same user id.
 */
class UserPreferenceManager private constructor(
    private val prefName: String,
    private val userId: Long,
    private val context: Context
) {

    /**
     * Looks the file up again on every call instead of keeping it. Every read and write in the
     * class goes through here, using the name built in forUser.
     */
    fun getUserSharedPreferences(): SharedPreferences {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
    }

    /**
     * Null when the key has never been written; setting null removes the key.
     */
    var channelRejectedNewerThan: Long?
        get() = getValueFromPrefNullable("channel_rejected_newerthan")
        set(value) = saveToPref("channel_rejected_newerthan", value)

    /**
     * Parsed again from the stored JSON on each read, so each access returns a new list. Null when
     * the key is missing or the text fails to parse.
     */
    val channelRejected: List<ChannelMessage>?
        get() {
            return getParsedJsonFromPref("channel_rejected")
        }

    fun setChannelRejected(value: List<ChannelMessage>?) {
        saveToPref("channel_rejected", value)
    }

    val channelApproved: List<ChannelMessage>?
        get() {
            return getParsedJsonFromPref("channel_approved")
        }

    var channelApprovedNewerThan: Long?
        get() = getValueFromPrefNullable("channel_approved_newerthan")
        set(value) = saveToPref("channel_approved_newerthan", value)

    fun setChannelApproved(value: List<ChannelMessage>?) {
        saveToPref("channel_approved", value)
    }

    /**
     * Unlike the approved and rejected cursors, this one is non-null and reads 0 when absent,
     * through the Long branch of getValueFromPrefNullable.
     */
    val channelPendingNewerThan: Long
        get() = getValueFromPrefNullable("channel_pending_newerthan") ?: 0


    val channelPending: List<ChannelMessage>?
        get() {
            return getParsedJsonFromPref("channel_pending")
        }

    /**
     * Written as a Long, which is the type channelPendingNewerThan reads back.
     */
    fun setChannelPendingNewerThan(value: Long) {
        saveToPref("channel_pending_newerthan", value)
    }

    fun setChannelPending(value: List<ChannelMessage>?) {
        saveToPref("channel_pending", value)
    }

    /**
     * Accepts raw JSON only when the trimmed text starts with '[', because channelPending parses
     * it as a list. Other text is dropped without a write, so the previous value stays. A null
     * argument clears the key, and the untrimmed string is what gets stored: "  [..]" is saved as
     * given, while "{..}" is ignored.
     */
    fun setChannelPending(json: String?) {
        val trimmed = json?.trim()
        if (trimmed == null || trimmed.startsWith("["))
            saveToPref("channel_pending", json)
    }

    /**
     * -1 means no time has been saved yet.
     */
    fun getPreviousDayTimeForWord(): Long {
        return getValueFromPrefNullable("word_a_day_time") ?: -1
    }

    fun setPreviousDayTimeForWord(value: Long) {
        saveToPref("word_a_day_time", value)
    }

    /**
     * Defaults to true, so the feature counts as on until it is switched off.
     */
    fun getWordADayStatus(): Boolean {
        return getUserSharedPreferences().getBoolean("word_a_day_status", true)
    }

    fun setWordADayStatus(value: Boolean) {
        saveToPref("word_a_day_status", value)
    }

    /**
     * Reads getInt directly and gives 0 when unset.
     */
    fun getWordADayCount(): Int {
        return getUserSharedPreferences().getInt("word_count", 0)
    }

    fun setWordADayCount(value: Int) {
        saveToPref("word_count", value)
    }

    val wordADayList: List<Word>?
        get() {
            return getParsedJsonFromPref("word_list")
        }

    fun setWordADayList(value: List<Word>?) {
        saveToPref("word_list", value)
    }

    fun setBirthdayReminder(value: Long) {
        saveToPref("Birthday_Reminder", value)
    }

    fun getBirthdayReminder(): Long {
        return getValueFromPrefNullable("Birthday_Reminder") ?: 0
    }

    /**
     * A plain string entry, returned as stored, or null when absent.
     */
    val schoolDetails: String?
        get() {
            return getValueFromPrefNullable("school_details")
        }

    fun setSchoolDetails(value: String?) {
        saveToPref("school_details", value)
    }

    val userRole: String?
        get() {
            return getValueFromPrefNullable("userrole")
        }

    fun setUserRole(value: String?) {
        saveToPref("userrole", value)
    }

    /**
     * The list setter stores toJson() text and the String overload stores its text as given. Both
     * write this one key, which must hold a JSON array of AuthorizedGaurdian for this getter to
     * parse it.
     */
    val authorizedPeople: ArrayList<AuthorizedGaurdian>?
        get() {
            return getParsedJsonFromPref("authorized_people")
        }


    fun setAuthorizedPeople(value: ArrayList<AuthorizedGaurdian>?) {
        saveToPref("authorized_people", value)
    }

    fun setAuthorizedPeople(json: String?) {
        saveToPref("authorized_people", json)
    }

    /**
     * The whole UserResponse is kept as one JSON entry and rebuilt on each read.
     */
    val currentUser: UserResponse?
        get() {
            return getParsedJsonFromPref("shared_user")
        }

    fun setCurrentUser(value: UserResponse?) {
        saveToPref("shared_user", value)
    }

    val grades: ArrayList<Grade>?
        get() {
            return getParsedJsonFromPref("allGrades")
        }

    fun setGrades(value: ArrayList<Grade>?) {
        saveToPref("allGrades", value)
    }

    val children: ArrayList<Child>?
        get() {
            return getParsedJsonFromPref("allChilds")
        }

    fun setChildren(value: ArrayList<Child>?) {
        saveToPref("allChilds", value)
    }

    /**
     * The key argument is appended to the stored key, so each value gets its own entry: key "X"
     * reads "attendance_of_monthX". Missing or unparsable data gives an empty
     * AttendanceHolidayResponse instead of null.
     */
    fun getAttendanceForMonth(key: String): AttendanceHolidayResponse {
        return getParsedJsonFromPref("attendance_of_month$key")
            ?: AttendanceHolidayResponse()
    }


    /**
     * Stores the text as given; it must be JSON for one AttendanceHolidayResponse to be read back.
     */
    fun setAttendanceForMonth(attendances: String, key: String) {
        saveToPref("attendance_of_month$key", attendances)
    }

    /**
     * Same per-key scheme under "attendance_of_grade", returning an empty list when nothing usable
     * is stored.
     */
    fun getGradeAttendanceForMonth(key: String): List<AttendanceResponse> {
        val grades: List<AttendanceResponse> =
            getParsedJsonFromPref("attendance_of_grade$key")
                ?: ArrayList()
        return grades
    }

    fun setGradeAttendanceForMonth(attendances: String, key: String) {
        saveToPref("attendance_of_grade$key", attendances)
    }

    val eventDetails: EventDetails?
        get() {
            return getParsedJsonFromPref("birthdays")
        }

    fun setEventDetails(value: EventDetails?) {
        saveToPref("birthdays", value)
    }

    /**
     * Raw-JSON overload writing the same "birthdays" key as the object setter.
     */
    fun setEventDetails(json: String?) {
        saveToPref("birthdays", json)
    }

    // TODO: Why is this synchronized?
    @get:Synchronized
    val pushDetails: ArrayList<PushDetails>?
        get() {
            // A missing or unparsable entry becomes an empty list, so this getter never returns
            // null.
            return getParsedJsonFromPref("push_details")?: ArrayList()

        }

    fun setPushDetails(value: ArrayList<PushDetails>?) {
        saveToPref("push_details", value)
    }


    /**
     * The tag is appended to the key, giving one flag per tag. getTipAttendance reads an unset
     * flag as true.
     */
    fun setTipAttendance(chanel: Boolean, tag: String) {
        saveToPref("attendance_tip$tag", chanel)
    }

    fun getTipAttendance(tag: String): Boolean {
        return getUserSharedPreferences().getBoolean("attendance_tip$tag", true)
    }

    /**
     * Stored as the Uri's string form and parsed back with Uri.parse; null when nothing is stored.
     */
    fun getCameraUri(): Uri? {
        val result = getValueFromPrefNullable<String>("camera_uri")
        return result?.let { Uri.parse(result) }
    }

    fun setCameraUri(value: Uri?) {
        // A null Uri removes the key.
        saveToPref("camera_uri", value?.toString())
    }


    fun getLatitude(): String? {
        return getValueFromPrefNullable("lat")
    }

    fun setLatitude(value: String?) {
        saveToPref("lat", value)
    }

    fun getLongitude(): String? {
        return getValueFromPrefNullable("lon")
    }

    fun setLongitude(value: String?) {
        saveToPref("lon", value)
    }


    /**
     * The caller supplies the whole key, so these entries share one namespace with every fixed key
     * in this class.
     */
    fun getDayCareField(key: String): String? {
        return getValueFromPrefNullable(key)
    }

    fun setDayCareField(key: String, value: String) {
        saveToPref(key, value)
    }


    fun getRegId(): String? {
        return getValueFromPrefNullable("reg_id")
    }

    fun setRegId(value: String?) {
        saveToPref("reg_id", value)
    }

    /**
     * -1 when unset.
     */
    fun getBackgroundTime(): Int {
        return getValueFromPrefNullable("background_time") ?: -1
    }

    fun setBackgroundTime(value: Int) {
        saveToPref("background_time", value)
    }


    /**
     * One Int per child, stored under "FEES_FLAG" followed by the id; 0 when unset.
     */
    fun getFeesForChild(childId: Long): Int {
        return getUserSharedPreferences().getInt("FEES_FLAG$childId", 0)
    }

    fun setFeesForChild(childId: Long, time: Int) {
        saveToPref("FEES_FLAG$childId", time)
    }

    /**
     * A single fee list is cached for all children under "child_fees". It is returned when childId
     * is 0, or when the list is non-empty and its first entry belongs to childId. Example: with
     * fees cached for child 42, getFeesChild(42) returns them, getFeesChild(7) returns null, and
     * getFeesChild(0) returns whatever is stored, null included.
     */
    fun getFeesChild(childId: Long): List<FeesData>? {
        val fees: List<FeesData>? = getParsedJsonFromPref("child_fees")
        if (childId == 0L || (fees != null && fees.isNotEmpty() && fees[0].childId == childId)) {
            return fees
        }
        return null
    }

    /**
     * Overwrites that single cached list; the text must be a JSON array of FeesData.
     */
    fun setFeesChild(fees: String) {
        saveToPref("child_fees", fees)
    }


    fun getPreviousDayTime(): Long {
        return getValueFromPrefNullable("previous_day_time") ?: -1
    }

    fun setPreviousDayTime(value: Long) {
        saveToPref("previous_day_time", value)
    }


    /**
     * Numeric paging cursors read 0 when unset, while the DateTime cursors stay null.
     */
    fun getNewerThan(): Long {
        return getValueFromPrefNullable("newer_than_id") ?: 0
    }

    fun setNewerThan(value: Long) {
        saveToPref("newer_than_id", value)
    }

    fun getNewerThanDateTime(): String? {
        return getValueFromPrefNullable("requestDateTime")
    }

    fun setNewerThanDateTime(value: String?) {
        saveToPref("requestDateTime", value)
    }

    fun getOlderThanDateTime(): String? {
        return getValueFromPrefNullable("olderThanDateTime")
    }

    fun setOlderThanDateTime(value: String?) {
        saveToPref("olderThanDateTime", value)
    }

    fun getOlderThan(): Long {
        return getValueFromPrefNullable("older_than_id") ?: 0
    }

    fun setOlderThan(value: Long) {
        saveToPref("older_than_id", value)
    }

    fun getThreadId(): String? {
        return getValueFromPrefNullable("threadid")
    }

    fun setThreadId(value: String?) {
        saveToPref("threadid", value)
    }

    /**
     * The key is just the thread id as text: thread 15 uses key "15". It therefore shares a
     * namespace with other bare keys, such as those written by setProfilePicPath.
     */
    fun setFirstTimeChatLoading(threadId: Long) {
        saveToPref(threadId.toString(), true)
    }

    /**
     * False until setFirstTimeChatLoading has run for that thread.
     */
    fun getFirstTimeChatLoading(threadId: Long): Boolean {
        return getValueFromPrefNullable<Boolean>(threadId.toString()) ?: false
    }

    fun getRemindTime(): String? {
        return getValueFromPrefNullable("lastUpgradeShownTime")
    }

    fun setRemindTime(value: String?) {
        saveToPref("lastUpgradeShownTime", value)
    }

    fun setConnectionId(value: String?) {
        saveToPref("connectionId", value)
    }

    /**
     * Reads getString directly, which gives null when unset.
     */
    fun getConnectionId(): String? {
        return getUserSharedPreferences().getString("connectionId", null)
    }

    /**
     * An empty list rather than null when no modules are stored or they fail to parse; moduleKeys
     * builds on this.
     */
    val modules: ArrayList<com.rennonor.SchoolDiary.pojo.Module>
        get() {
            val modules: ArrayList<com.rennonor.SchoolDiary.pojo.Module>? = getParsedJsonFromPref("UserModules")
            return modules ?: ArrayList()
        }

    fun setModules(value: ArrayList<com.rennonor.SchoolDiary.pojo.Module>) {
        saveToPref("UserModules", value)
    }

    fun setMessagesToRead(value: ArrayList<String>?) {
        saveToPref("unreadMessages", value)
    }

    fun getMessagesToRead(): ArrayList<String>? {
        return getParsedJsonFromPref("unreadMessages")
    }


    //Get Only Key value from modules
    val moduleKeys: ArrayList<String>
        get() {
            // Takes one snapshot, because each read of modules parses the JSON again.
            val modulesList = modules
            val mList: MutableList<String> = ArrayList()
            for (moduleData in modulesList) {
                mList.add(moduleData.key)

            }
            return ArrayList(mList)
        }


    /**
     * The text must be JSON for a Subscription object, not a bare list; tripSubScription reads its
     * trips field.
     */
    fun setTripSubScription(trips: String) {
        saveToPref("subscribe_user", trips)
    }

    val tripSubScription: ArrayList<TripSubscription>
        get() {
            // Empty when nothing is stored, parsing fails, or the subscription has no trips.
            val subscribed: Subscription? = getParsedJsonFromPref("subscribe_user")
            return subscribed?.trips ?: ArrayList()
        }


    val runningTrips: ArrayList<Long>
        get() {
            // Collects the tripId of each subscribed trip, in stored order.
            val mutableList = mutableListOf<Long>()
            tripSubScription.forEach {
                mutableList.add(it.tripId)
            }
            return ArrayList(mutableList)
        }

    fun getChildProfilePic(): Boolean {
        return getUserSharedPreferences().getBoolean("CHILD_PROFILE_PIC_UPDTAE", true)
    }

    fun setChildProfilePic(value: Boolean) {
        saveToPref("CHILD_PROFILE_PIC_UPDTAE", value)
    }

    fun getForcefullUpdate(): Boolean {
        return getUserSharedPreferences().getBoolean("isForceUpdate", false)
    }

    fun setForcefullUpdate(value: Boolean) {
        saveToPref("isForceUpdate", value)
    }

    /**
     * Defaults to true, so a user counts as unauthorized until false is stored.
     */
    fun getUnAuthorized(): Boolean {
        return getUserSharedPreferences().getBoolean("user_unathourised", true)
    }

    fun setUnAuthorized(value: Boolean) {
        saveToPref("user_unathourised", value)
    }

    fun getSummary(): Summary? {
        return getParsedJsonFromPref("summary")
    }

    fun setSummary(value: Summary?) {
        saveToPref("summary", value)
    }

    fun setChatWallpaper(value: String?) {
        saveToPref("ChatWallPaper", value)
    }

    fun getChatWallpaper(): String? {
        return getValueFromPrefNullable("ChatWallPaper")
    }

    /**
     * The id is used directly as the key, with no prefix.
     */
    fun setProfilePicPath(id: String, path: String) {
        saveToPref(id, path)
    }

    fun getProfilePicPath(id: String): String? {
        return getUserSharedPreferences().getString(id, null)
    }

    /**
     * An empty list instead of null when nothing usable is stored.
     */
    fun getChannels(): ArrayList<Channel> {
        val chanelList: ArrayList<Channel>? = getParsedJsonFromPref("CHANNELS")
        return chanelList ?: ArrayList()
    }

    fun setChannels(value: ArrayList<Channel>) {
        saveToPref("CHANNELS", value)
    }

    fun setNotificationNewerThan(value: Long) {
        saveToPref("notification_newerthan", value)
    }

    fun getNotificationNewerThan(): Long {
        return getValueFromPrefNullable("notification_newerthan") ?: 0
    }

    fun setNotificationOlderThan(value: Long) {
        saveToPref("notification_olderthan", value)
    }

    fun getNotificationOlderThan(): Long {
        return getValueFromPrefNullable("notification_olderthan") ?: 0
    }


    /**
     * True until setIntroScreen(false) is stored.
     */
    fun isIntroScreen(): Boolean {
        return getUserSharedPreferences().getBoolean("isIntroScreen", true)
    }

    fun setIntroScreen(value: Boolean) {
        saveToPref("isIntroScreen", value)
    }

    fun getContctTimeNewerThan(): String? {
        return getValueFromPrefNullable("contact_requestDateTime")
    }

    fun setContctTimeNewerThan(value: String?) {
        saveToPref("contact_requestDateTime", value)
    }

    fun getGradeTimeNewerThan(): String? {
        return getValueFromPrefNullable("grade_requestDateTime")
    }

    fun setGradeTimeNewerThan(value: String?) {
        saveToPref("grade_requestDateTime", value)
    }

    fun getChildrenTimeNewerThan(): String? {
        return getValueFromPrefNullable("child_requestDateTime")
    }

    fun setChildrenTimeNewerThan(value: String?) {
        saveToPref("child_requestDateTime", value)
    }

    fun getDayCareFoodData(): ArrayList<DayCareFood>? {
        return getParsedJsonFromPref("food_data_list")
    }

    fun setDayCareFoodData(value: ArrayList<DayCareFood>?) {
        saveToPref("food_data_list", value)
    }

    fun getDayCareLiquidData(): ArrayList<DayCareFood>? {
        return getParsedJsonFromPref("liquid_data_list")
    }

    fun setDayCareLiquidData(value: ArrayList<DayCareFood>?) {
        saveToPref("liquid_data_list", value)
    }

    fun getDayCareHeaders(): ArrayList<DayCareHeader>? {
        return getParsedJsonFromPref("daycare_header")
    }

    fun setDayCareHeaders(value: ArrayList<DayCareHeader>?) {
        saveToPref("daycare_header", value)
    }

    /**
     * Uses the same "food_data_list" key as getDayCareFoodData, so both pairs read and write one
     * stored list.
     */
    fun getDayCareAllList(): ArrayList<DayCareFood>? {
        return getParsedJsonFromPref("food_data_list")
    }

    fun setDayCareAllList(value: ArrayList<DayCareFood>?) {
        saveToPref("food_data_list", value)
    }

    fun getPermissions(): List<Int>? {
        return getParsedJsonFromPref("RolePermission")
    }

    fun setPermissions(value: List<Int>?) {
        saveToPref("RolePermission", value)
    }


    /**
     * Compares each stored id with permission.value. Gives false when no list is stored, the list
     * fails to parse, or nothing matches. Example: a stored [3, 7] and a permission with value 7
     * give true.
     */
    fun hasPermission(permission: Constants.Permission): Boolean {
        return getPermissions()?.any { it == permission.value } ?: false
    }


    fun getLibrarySearchBook(): LibrarySearchBook? {
        return getParsedJsonFromPref("search_book")
    }

    fun setLibrarySearchBook(value: LibrarySearchBook?) {
        saveToPref("search_book", value)
    }

    /**
     * Reads through the String branch of getValueFromPref, so an unset entry comes back as the
     * text "[]". There is one entry per child id.
     */
    fun getMyOrders(childId: Long): String {
        return getValueFromPref("my_orders$childId", "[]")
    }

    fun setMyOrders(data: String, childId: Long) {
        saveToPref("my_orders$childId", data)
    }

    fun getStoreHelpScreen(): Boolean {
        return getUserSharedPreferences().getBoolean("store_help_screen", false)
    }

    fun setStoreHelpScreen(value: Boolean) {
        saveToPref("store_help_screen", value)
    }

    fun getStoreKitFlow(): Boolean {
        return getUserSharedPreferences().getBoolean("storeKitFlow", false)
    }

    fun setStoreKitFlow(value: Boolean) {
        saveToPref("storeKitFlow", value)
    }

    fun getStoreKitFlowOptional(): Boolean {
        return getUserSharedPreferences().getBoolean("storeKitFlowOptional", false)
    }

    fun setStoreKitFlowOptional(value: Boolean) {
        saveToPref("storeKitFlowOptional", value)
    }

    fun getStoreNormalFlow(): Boolean {
        return getUserSharedPreferences().getBoolean("storeNormalFlow", false)
    }

    fun setStoreNormalFlow(value: Boolean) {
        saveToPref("storeNormalFlow", value)
    }

    /**
     * One timestamp string per child, null until set.
     */
    fun getObservationTimeNewerThan(childId: Long): String? {
        return getUserSharedPreferences().getString("observation_requestDateTime" + childId, null)
    }

    fun setObservationTimeNewerThan(childId: Long, time: String) {
        saveToPref("observation_requestDateTime" + childId, time)
    }

    /**
     * headerKey is the full key. The value is read with getLong because the default is a Long, and
     * 0 means unset.
     */
    fun getDaycareLastEnteredChildId(headerKey: String): Long {
        return getValueFromPref(headerKey, 0L)
    }

    fun setDaycareLastEnteredChildId(headerKey: String, childId: Long) {
        saveToPref(headerKey, childId)
    }

    /**
     * An empty list when nothing is stored.
     */
    fun getDaycareActivities(): ArrayList<DaycareActivitiesGroupResponse> {
        return getParsedJsonFromPref<ArrayList<DaycareActivitiesGroupResponse>>("daycare_activities")
            ?: ArrayList()
    }

    fun setDaycareActivities(value: ArrayList<DaycareActivitiesGroupResponse>) {
        saveToPref("daycare_activities", value)
    }

    fun getAttendanceTypesData(): ArrayList<AttendanceTypesResponse>? {
        return getParsedJsonFromPref<ArrayList<AttendanceTypesResponse>?>("attendance_types_list")
    }

    fun setAttendanceTypesData(value: ArrayList<AttendanceTypesResponse>?) {
        saveToPref("attendance_types_list", value)
    }

    /**
     * Dates go through Gson's Date handling both ways; an empty list when missing.
     */
    fun getPendingRatingsList(): ArrayList<Date> {
        return getParsedJsonFromPref<ArrayList<Date>>("pending_ratings")
            ?: ArrayList()
    }

    fun setPendingRatingsList(value: ArrayList<Date>) {
        saveToPref("pending_ratings", value)
    }

    /**
     * False until setSetupComplete(true) is stored.
     */
    fun isSetupComplete(): Boolean {
        return getUserSharedPreferences().getBoolean("isSetupComplete", false)
    }

    fun setSetupComplete(value: Boolean) {
        saveToPref("isSetupComplete", value)
    }

    fun getDefaultRecipient(): Authorization.DefaultRecipient? {
        return getParsedJsonFromPref(DEFAULT_RECIPIENT)
    }

    fun setDefaultRecipient(value: Authorization.DefaultRecipient?) {
        saveToPref(DEFAULT_RECIPIENT, value)
    }

    fun setUserSummaryCallTime(value: Long)  {
        saveToPref(USER_SUMMARY_CALL_TIME, value)
    }
    fun getUserSummaryCallTime(): Long {
        // -1 when no call time has been stored.
        return getValueFromPrefNullable<Long>(USER_SUMMARY_CALL_TIME) ?: -1
    }


    /**
     * Each channel message id gets its own reply cursors: id 9 uses "replies_newer_than_id9". The
     * numeric cursor reads 0 when unset.
     */
    fun getRepliesNewerThan(channelMessageId: Long): Long {
        return getValueFromPrefNullable<Long>("replies_newer_than_id$channelMessageId") ?: 0
    }

    fun setRepliesNewerThan(channelMessageId: Long, newerThanId: Long) {
        saveToPref("replies_newer_than_id$channelMessageId", newerThanId)
    }

    fun getRepliesNewerThanDateTime(channelMessageId: Long): String? {
        return getValueFromPrefNullable("replies_requestDateTime$channelMessageId")
    }

    fun setRepliesNewerThanDateTime(channelMessageId: Long, newerThanId: String) {
        saveToPref("replies_requestDateTime$channelMessageId", newerThanId)
    }

    /**
     * Unlike the numeric newer-than cursor, this older-than value is stored and read as a String.
     */
    fun getRepliesOlderThan(channelMessageId: Long): String? {
        return getValueFromPrefNullable("replies_older_than_id$channelMessageId")
    }

    fun setRepliesOlderThan(channelMessageId: Long, newerThanId: String) {
        saveToPref("replies_older_than_id$channelMessageId", newerThanId)
    }

    fun getQuestionList(): ArrayList<Question>? {
        return getParsedJsonFromPref("question_list")
    }

    fun setQuestionList(value: ArrayList<Question>?) {
        saveToPref("question_list", value)
    }

    /**
     * Reads getInt with a default of 0, so the result is never null. Passing null to the setter
     * removes the key, which makes it read 0 again.
     */
    fun getTimeZoneOffset(): Int? {
        return getUserSharedPreferences().getInt("timezone_offset", 0)
    }

    fun setTimeZoneOffset(value: Int?) {
        saveToPref("timezone_offset", value)
    }

    // Property forms of get/set pairs above, for Kotlin callers. Their JVM names differ, so Java
    // keeps calling the plain getters and setters.
    @get:JvmName("isSetupCompleteProperty") @set:JvmName("setSetupCompleteProperty")
    var isSetupComplete: Boolean
        get() = isSetupComplete()
        set(value) = setSetupComplete(value)

    /**
     * No getter name is given, so the JVM getter is getSetupComplete. The setter is renamed
     * because the function setSetupComplete(Boolean) already has that name.
     */
    @set:JvmName("setSetupCompleteFlag")
    var setupComplete: Boolean
        get() = isSetupComplete()
        set(value) = setSetupComplete(value)

    @get:JvmName("getUnAuthorizedProperty") @set:JvmName("setUnAuthorizedProperty")
    var unAuthorized: Boolean
        get() = getUnAuthorized()
        set(value) = setUnAuthorized(value)

    @get:JvmName("getPermissionsProperty") @set:JvmName("setPermissionsProperty")
    var permissions: List<Int>?
        get() = getPermissions()
        set(value) = setPermissions(value)

    @get:JvmName("getDefaultRecipientProperty") @set:JvmName("setDefaultRecipientProperty")
    var defaultRecipient: Authorization.DefaultRecipient?
        get() = getDefaultRecipient()
        set(value) = setDefaultRecipient(value)

    @get:JvmName("getPreviousDayTimeProperty") @set:JvmName("setPreviousDayTimeProperty")
    var previousDayTime: Long
        get() = getPreviousDayTime()
        set(value) = setPreviousDayTime(value)

    @get:JvmName("getChildrenTimeNewerThanProperty") @set:JvmName("setChildrenTimeNewerThanProperty")
    var childrenTimeNewerThan: String?
        get() = getChildrenTimeNewerThan()
        set(value) = setChildrenTimeNewerThan(value)

    @get:JvmName("getGradeTimeNewerThanProperty") @set:JvmName("setGradeTimeNewerThanProperty")
    var gradeTimeNewerThan: String?
        get() = getGradeTimeNewerThan()
        set(value) = setGradeTimeNewerThan(value)

    @get:JvmName("getPendingRatingsListProperty")
    val pendingRatingsList: ArrayList<Date>
        get() = getPendingRatingsList()

    @get:JvmName("getStoreNormalFlowProperty") @set:JvmName("setStoreNormalFlowProperty")
    var storeNormalFlow: Boolean
        get() = getStoreNormalFlow()
        set(value) = setStoreNormalFlow(value)

    @get:JvmName("getSummaryProperty") @set:JvmName("setSummaryProperty")
    var summary: Summary?
        get() = getSummary()
        set(value) = setSummary(value)

    @get:JvmName("getTimeZoneOffsetProperty")
    val timeZoneOffset: Int?
        get() = getTimeZoneOffset()

    @get:JvmName("getQuestionListProperty") @set:JvmName("setQuestionListProperty")
    var questionList: ArrayList<Question>?
        get() = getQuestionList()
        set(value) = setQuestionList(value)

    @get:JvmName("getUserSharedPreferencesProperty")
    val userSharedPreferences: SharedPreferences
        get() = getUserSharedPreferences()

    @get:JvmName("getDaycareActivitiesProperty")
    val daycareActivities: ArrayList<DaycareActivitiesGroupResponse>
        get() = getDaycareActivities()

    // Function form of the userRole property
    @JvmName("getUserRoleFunction")
    fun getUserRole(): String? = userRole

    // --------------------------------------------------------------------------------------------
    // PRIVATE FUNCTIONS
    // --------------------------------------------------------------------------------------------

    private inline fun <reified T> getParsedJsonFromPref(key: String?): T? {
        val json = getUserSharedPreferences().getString(key, null)

        // Parses only when text exists; a missing key gives null without calling Gson.
        return json?.let {
            try {
                // The reified T lets the anonymous TypeToken capture the full generic type, such
                // as ArrayList<ChannelMessage>, so list elements are rebuilt as their own class.
                Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
            } catch (ex: Throwable) {
                //Print Value in Log Cat
                Logger.logger("Value: '$json'")
                //Send error
                FirebaseCrashlytics.getInstance().recordException(ex);
                // Returns from getParsedJsonFromPref itself, because the function is inline. The
                // bad text is logged and the exception is sent to Crashlytics, so a corrupt entry
                // reads the same as a missing one.
                return null
            }
        }
    }

    /**
     * Turns the value into its toJson() text first, so saveToPref always receives a String; null
     * removes the key.
     */
    private fun parseAndSaveJsonToPref(key: String?, value: Any?) {
        saveToPref(key, value?.let { it.toJson() })
    }


    // picks the typed getter from the runtime type of the default value
    private inline fun <reified T> getValueFromPref(key: String?, defaultValue: T): T {
        // Dispatches on the runtime type of defaultValue. Any other type, String included, is read
        // with getString using defaultValue.toString() as the fallback, then cast to T. Example:
        // ("k", "[]") returns "[]" when k is absent.
        return getUserSharedPreferences().run {
            val value = when (defaultValue) {
                is Long -> getLong(key, defaultValue)
                is Boolean -> getBoolean(key, defaultValue)
                is Int -> getInt(key, defaultValue)
                is Float -> getFloat(key, defaultValue)
                else -> getString(key, defaultValue.toString())
            }

            value as T
        }
    }



    /**
     * Picks the reader from the declared type T rather than from a value, so absence can be
     * reported. With no default, Int, Float, Boolean and Long check contains(key) and give null
     * when the key is missing. Example for Long: absent key gives null, a stored 5 gives 5, and an
     * absent key with default -1 gives -1.
     */
    private inline fun <reified T> getValueFromPrefNullable(
        key: String?,
        defaultValue: T? = null
    ): T? {
        return getUserSharedPreferences().run {
            val value = when(T::class) {
                Int::class ->
                    if (defaultValue != null)
                        getInt(key, defaultValue as Int)
                    else if (contains(key))
                        getInt(key, 0)
                    else
                        defaultValue
                Float::class ->
                    if (defaultValue != null)
                        getFloat(key, defaultValue as Float)
                    else if (contains(key))
                        getFloat(key, 0f)
                    else
                        defaultValue
                Boolean::class ->
                    if (defaultValue != null)
                        getBoolean(key, defaultValue as Boolean)
                    else if (contains(key))
                        getBoolean(key, false)
                    else
                        defaultValue
                Long::class ->
                    if (defaultValue != null)
                        getLong(key, defaultValue as Long)
                    else if (contains(key))
                        getLong(key, 0)
                    else
                        defaultValue
                else -> getString(key, defaultValue?.toString())
            }

            // Every other T, String included, goes through getString with the default's text as
            // fallback. A String with no default therefore reads null when absent.
            value as T?
        }
    }

    /**
     * Each call opens its own editor and commits one key before returning.
     */
    private fun saveToPref(key: String?, value: Any?) {
        val editor = getUserSharedPreferences().edit()
        // Null removes the key, so every nullable getter reads it back as absent.
        if(value!= null) {
            when(value) {
                is Long -> editor.putLong(key, value)
                is Int -> editor.putInt(key, value)
                is Boolean -> editor.putBoolean(key, value)
                // strings must be matched before the `else` case, which stores values as JSON
                is String -> editor.putString(key, value)
                else -> editor.putString(key, value.toJson())
            }
        } else {
            editor.remove(key)
        }
        // commit writes synchronously, so a read right after this call sees the new value.
        editor.commit()

    }

    companion object {
        /**
         * Every user's file name starts with this prefix.
         */
        private const val AUTHO = "shared_prefs"
        private const val DEFAULT_PREF_NAME = AUTHO
        private const val DEFAULT_USER_ID = "default_user_id"
        private const val DEFAULT_RECIPIENT = "default_recipient"
        private const val USER_SUMMARY_CALL_TIME = "user_summary_call_time"

        /**
         * Uses the application context from AppRennonor.
         */
        fun forUser(userId: Long): UserPreferenceManager {
            return forUser(userId, AppRennonor.getAppContext())
        }

        fun forUser(userId: Long, context: Context): UserPreferenceManager {
            Log.d("SAM-USER", "$userId")
            // The file name is the prefix, an underscore and the id: user 42 maps to
            // "shared_prefs_42". Different users therefore never share keys.
            return UserPreferenceManager(DEFAULT_PREF_NAME + "_" + userId, userId, context)
        }

    }
}
