/*
 * Moves daycare diary data between a Retrofit DaycareService and the local DaycareQueries and
 * MediaQueries stores. Some network methods run in GlobalScope coroutines on the main dispatcher
 * and report through onGetFieldEntries or an onComplete callback. The suspend methods return the
 * service result directly. After a successful post, the server's updatedGroups and insertedGroups
 * are copied into the local store, matching each inserted group to the request's fields by header
 * key and groupReferenceId. Local reads turn flat field entries into per-group models (food items,
 * photos, activities) by grouping on groupId and picking values by field key.
 */
package com.rennonor.SchoolDiary.tasks

import android.os.Environment
import android.text.TextUtils
import android.util.Base64
import com.google.gson.Gson
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.datalayer.DaycareQueries
import com.rennonor.SchoolDiary.datalayer.MediaQueries
import com.rennonor.SchoolDiary.models.DayCareActivityModel
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.DayCare
import com.rennonor.SchoolDiary.pojo.DayCareActivities
import com.rennonor.SchoolDiary.pojo.DayCareFood
import com.rennonor.SchoolDiary.pojo.DaycareFieldsGroupResponse
import com.rennonor.SchoolDiary.pojo.DaycareMediaRequest
import com.rennonor.SchoolDiary.pojo.DaycarePhotos
import com.rennonor.SchoolDiary.pojo.DaycareRatings
import com.rennonor.SchoolDiary.pojo.FieldEntry
import com.rennonor.SchoolDiary.pojo.FieldEntryRequest
import com.rennonor.SchoolDiary.services.DaycareService
import com.rennonor.SchoolDiary.services.NullableResult
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.awaitResult
import com.rennonor.SchoolDiary.services.awaitResultNullable
import com.rennonor.SchoolDiary.services.models.DaycareActivitiesGroupResponse
import com.rennonor.SchoolDiary.services.response.RetrofitResponse
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.util.DateUtils
import com.rennonor.SchoolDiary.util.FileUtils
import com.rennonor.SchoolDiary.util.Logger
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import retrofit2.Retrofit

/**
 * The only mutable state is the onGetFieldEntries callback; every method otherwise delegates to
 * daycareService or to the injected query objects.
 */
class DaycareTask(val daycareQueries: DaycareQueries, val mediaQueries: MediaQueries, val retrofit: Retrofit) {
    /**
     * Built once per task from the injected Retrofit instance, and every network call in this
     * class goes through it.
     */
    val daycareService: DaycareService = retrofit.create(DaycareService::class.java)
    /**
     * Assign this before calling fetchFieldEntriesForChild, because while it is null the fetched
     * result is dropped. On failure it receives hasFailed = true with a null DayCare and a null
     * message.
     */
    var onGetFieldEntries: ((hasFailed: Boolean, result: DayCare?, message: String?) -> Unit)? = null

    /**
     * Returns right away; the outcome arrives later on the main thread through onGetFieldEntries.
     */
    fun fetchFieldEntriesForChild(dateTime: Calendar, childId: Long, forUserId: Long) {
        val call = daycareService.getFieldEntriesForChild(forUserId, 1, 1, 1, childId)
        // The call object is built before launching, so only the await runs inside the coroutine,
        // and Dispatchers.Main lets the callback work with views directly.
        GlobalScope.launch(Dispatchers.Main) {
            val result = call.awaitResult()
            if (result is Result.Ok) onGetFieldEntries?.invoke(false, result.value, null)
            else {
                onGetFieldEntries?.invoke(true, null, null)
            }
        }
    }

    /**
     * With a null groupId this posts new groups; with a groupId it posts into that group. The
     * local write-back is the same for both cases.
     */
    fun postFieldEntries(fieldEntryRequest: FieldEntryRequest, forUserId: Long, groupId: Long? = null, onComplete: ((RetrofitResponse<DaycareFieldsGroupResponse, String>) -> Unit)? = null) {
        postOrSplitFieldEntries(fieldEntryRequest, forUserId, groupId, onComplete, false)
    }

    /**
     * Uses the split endpoint, which needs a group id, so groupId is non-null here and the
     * force-unwrap in postOrSplitFieldEntries cannot fail on this path.
     */
    fun splitFieldEntries(fieldEntryRequest: FieldEntryRequest, groupId: Long, forUserId: Long, onComplete: ((RetrofitResponse<DaycareFieldsGroupResponse, String>) -> Unit)? = null) {
        postOrSplitFieldEntries(fieldEntryRequest, forUserId, groupId, onComplete, true)
    }

    /**
     * Picks one of three endpoints, then on success copies the server's group changes into
     * DaycareQueries before calling onComplete, so the callback sees the local store already
     * updated. Any failed result reaches the caller only as success false with the message
     * "error".
     */
    private fun postOrSplitFieldEntries(fieldEntryRequest: FieldEntryRequest, forUserId: Long, groupId: Long? = null, onComplete: ((RetrofitResponse<DaycareFieldsGroupResponse, String>) -> Unit)? = null, isSplit: Boolean) {
        // isSplit is tested before groupId, so the split endpoint wins even when a groupId is
        // given, and a split with a null groupId throws before any request is sent.
        val call = when {
            isSplit -> daycareService.splitFieldEntriesForChild(forUserId, fieldEntryRequest, groupId!!)
            groupId == null -> daycareService.postFieldEntriesForChild(forUserId, fieldEntryRequest)
            else -> daycareService.postFieldEntriesForChild(forUserId, fieldEntryRequest, groupId)
        }

        GlobalScope.launch(Dispatchers.Main) {
            val result = call.awaitResult()
            Logger.logger("PostResult## = $result")
            if (result is Result.Ok) {
                Logger.logger("PostResult** =${Gson().toJson(result.value)}")
                //fill updated groups
                result.value.updatedGroups?.forEach { updatedGroup ->
                    daycareQueries.updateGroupChildren(forUserId, updatedGroup.groupId, updatedGroup.childIds)
                }
                // Only the first header of the request is copied locally; a request with no
                // headers stores only the updatedGroups changes.
                val headerKey = fieldEntryRequest.headers.firstOrNull()?.key
                headerKey?.let { key ->
                    val fields = fieldEntryRequest.headers.first().fields
                    // Fields are bucketed by groupReferenceId so each bucket can be paired with
                    // the group the server created for it. Example: reference ids 0, 0, 1 give two
                    // buckets, and bucket 1 is stored only if insertedGroups holds an entry with
                    // this header key and groupReferenceId 1.
                    fields.groupBy { it.groupReferenceId }.forEach {
                        val groupReferenceId = it.key
                        val newGroup = result.value.insertedGroups?.find { it.headerKey == key && it.groupReferenceId == groupReferenceId }
                        val groupId = newGroup?.groupId
                        val fieldEntry = ArrayList(it.value)
                        // A bucket with no matching inserted group is skipped, so nothing is
                        // stored locally for it.
                        if (groupId != null) {
                            Logger.logger("groupId_POST =$groupId")
                            // The group's children are updated, then the request's child ids are
                            // attached, then the fields are stored under the header key and
                            // timestamp. childIds and timeStamp must be set on the request, or the
                            // !! throws inside the coroutine and onComplete is not called.
                            daycareQueries.updateGroupChildren(forUserId, groupId)
                            daycareQueries.addInsertedGroups(forUserId, groupId, fieldEntryRequest.childIds!!)
                            daycareQueries.addGroupFieldEntries(forUserId, groupId,
                                    key, fieldEntry,
                                    fieldEntryRequest.timeStamp!!)
                        }
                    }
                }
                onComplete?.invoke(RetrofitResponse(true, result.value, "ok"))
            } else {
                onComplete?.invoke(RetrofitResponse(false, null, "error"))
            }

        }
    }

    /**
     * Suspends until the upload finishes and returns the raw Result, so the caller handles errors.
     * Every file becomes a media field under one key, plus one caption field built from the tags.
     * These fixed keys are the ones getMediaFieldEntries reads back.
     */
    suspend fun postPhotos(forUserId: Long, childIds: ArrayList<Long>, files: ArrayList<String>, headers: ArrayList<String>, dateTime: Calendar): Result<DaycareFieldsGroupResponse> {
        val photosHeaderKey = "m97ekj"
        val fieldKey = "a5ghe8"
        val captionKey = "m3wd4r"
        // Each tag gets a leading # and the tags are joined with a comma and space: headers [a, b]
        // give the caption "#a, #b".
        val header = TextUtils.join(", ", headers.map { "#$it" })
        // If any file throws IOException in getMedia, the reading stops there, so only the files
        // read before it are uploaded.
        val fields = ArrayList(getMedia(files).map { mediaRequest ->
            FieldEntry.getMediaField(fieldKey, 0L, dateTime, mediaRequest)
        })
        val captionField = FieldEntry.getField(captionKey, header, 0L, dateTime)
        fields.add(captionField)

        val fieldEntryRequest = FieldEntryRequest()
        // The request's timestamp comes from DateUtils.getDaycareDate, and one request carries the
        // fields for all the childIds together.
        val daycareDate = DateUtils.getDaycareDate(dateTime)
        fieldEntryRequest.setFieldEntries(fields, photosHeaderKey, daycareDate, childIds)
        Logger.logger("fieldEntryRequest = ${Gson().toJson(fieldEntryRequest)}")
        val result = daycareService.postFieldEntriesForChild(forUserId, fieldEntryRequest).awaitResult()
        if (result is Result.Ok) {
            Logger.logger("PostResult** =${Gson().toJson(result.value)}")
            //fill updated groups
            val insertedMedia = result.value
            // The same write-back as postOrSplitFieldEntries: first the server's updatedGroups,
            // then one inserted group per groupReferenceId bucket.
            result.value.updatedGroups?.forEach { updatedGroup ->
                daycareQueries.updateGroupChildren(forUserId, updatedGroup.groupId, updatedGroup.childIds)
            }
            val headerKey = fieldEntryRequest.headers.firstOrNull()?.key
            headerKey?.let { key ->
                val fields = fieldEntryRequest.headers.first().fields
                fields.groupBy { it.groupReferenceId }.forEach {
                    val groupReferenceId = it.key
                    val newGroup = result.value.insertedGroups?.find { it.headerKey == key && it.groupReferenceId == groupReferenceId }
                    val groupId = newGroup?.groupId
                    val fieldEntry = ArrayList(it.value)

                    // Each returned media item is matched to a field in this bucket by a non-null
                    // referenceId. The field's media then takes the server url, file name, mime
                    // type and thumbnail url, so the entries stored below point at the uploaded
                    // copy.
                    insertedMedia.media?.let { insertedMediaList ->
                        if (insertedMediaList.isNotEmpty()) {
                            val folderPath = Environment.getExternalStorageDirectory().path
                            val recentlyPostedMedia = ArrayList<DaycareMediaRequest>()
                            insertedMediaList.forEach { mediaRequest ->
                                fieldEntry.firstOrNull { it.media?.referenceId != null && it.media?.referenceId == mediaRequest.referenceId }?.let {fieldEntry->
                                    fieldEntry.media.url = mediaRequest.url
                                    fieldEntry.media.fileName = mediaRequest.fileName
                                    fieldEntry.media.mimeType = mediaRequest.mimeType
                                    fieldEntry.media.thumbUrl = mediaRequest.thumbUrl
                                    // The local copy is looked up by the server-returned fileName
                                    // in the app's image folder on external storage. If no file is
                                    // there, that item is neither renamed nor recorded in static
                                    // media.
                                    val filePath = folderPath + "/School Diary/Media/School Diary Images/${fieldEntry.media.fileName}"
                                    val file = File(filePath)
                                    Logger.logger("filePath = ${file.path}")
                                    // rename the locally stored image to the file name of the uploaded url
                                    if (file.exists()) {
                                        // Only the last path segment of the server url is kept, so
                                        // the local file takes the uploaded file's name in the
                                        // same folder.
                                        val newFile = File(mediaRequest.url)
                                        val renamedFile = File(folderPath + "/School Diary/Media/School Diary Images/${newFile.name}")
                                        Logger.logger("renamedFilePath = ${renamedFile.path}")
                                        file.renameTo(renamedFile)
                                        file.delete()
                                        recentlyPostedMedia.add(mediaRequest)
                                    }
                                }
                            }
                            // Recorded as "fieldEntryAttachment" media, stamped with the current
                            // time in the device's default time zone.
                            if (recentlyPostedMedia.isNotEmpty()) {
                                mediaQueries.addDaycarePhotosInStaticMedia(forUserId, "fieldEntryAttachment", Calendar.getInstance().apply { timeZone = TimeZone.getDefault() }, *recentlyPostedMedia.toTypedArray())
                            }
                        }
                    }

                    // The group is stored only when the server returned an inserted group for this
                    // bucket; the media rewrite above runs whether or not it did.
                    if (groupId != null) {
                        Logger.logger("groupId_POST =$groupId")
                        daycareQueries.updateGroupChildren(forUserId, groupId)
                        daycareQueries.addInsertedGroups(forUserId, groupId, fieldEntryRequest.childIds!!)
                        daycareQueries.addGroupFieldEntries(forUserId, groupId,
                                key, fieldEntry,
                                fieldEntryRequest.timeStamp!!)
                    }
                }
            }

        }
        // The result is returned either way; when it is not Ok, nothing local is changed.
        return result
    }

    fun getChildIdsFromGroup(forUserId: Long, groupId: Long): ArrayList<Long> {
        return daycareQueries.getChildIdsFromGroup(forUserId, groupId)
    }

    /**
     * groupBy keeps input order within each group, but the HashMap gives no order across groups.
     * Example: entries with groupIds 5, 7, 5 give {5: [first, third], 7: [second]}.
     */
    fun groupByGroupId(fields: ArrayList<FieldEntry>): HashMap<Long, ArrayList<FieldEntry>> {
        val hashMap = HashMap<Long, ArrayList<FieldEntry>>()
        fields.groupBy { it.groupId }.forEach { (groupId, fieldEntries) ->
            hashMap[groupId] = ArrayList(fieldEntries)
        }
        return hashMap
    }


    /**
     * childId is passed on unchanged to the service. On success only updatedGroups are copied
     * locally, and the callback receives no payload.
     */
    fun deleteGroup(forUserId: Long, groupId: Long, childId: Long?, onComplete: ((RetrofitResponse<Unit, String>) -> Unit)? = null) {
        val call = daycareService.deleteGroup(forUserId, groupId, childId)
        GlobalScope.launch(Dispatchers.Main) {
            val result = call.awaitResult()
            if (result is Result.Ok) {
                //fill updated groups
                result.value.updatedGroups?.forEach { updatedGroup ->
                    daycareQueries.updateGroupChildren(forUserId, updatedGroup.groupId, updatedGroup.childIds)
                }
                onComplete?.invoke(RetrofitResponse(true, null, null))

            } else {
                onComplete?.invoke(RetrofitResponse(false, null, "error"))
            }

        }
    }

    /**
     * Removes the whole group, for every child in it.
     */
    fun deleteGroupAllChild(loggedInUserId: Long, groupId: Long, childId: Long, onComplete: ((RetrofitResponse<Unit, String>) -> Unit)? = null) {
        deleteGroup(loggedInUserId, groupId, null, onComplete)
    }

    /**
     * Takes only this child out of the group.
     */
    fun deleteGroupSingleChild(loggedInUserId: Long, groupId: Long, childId: Long, onComplete: ((RetrofitResponse<Unit, String>) -> Unit)? = null) {
        deleteGroup(loggedInUserId, groupId, childId, onComplete)
    }

    /**
     * The header keys are spread back into a vararg, so the query receives them as separate
     * values.
     */
    fun hasFilledHeader(forUserId: Long, childId: Long, time: String, vararg headerKeys: String): Boolean {
        return daycareQueries.hasFilledHeader(forUserId, childId, time, *headerKeys)
    }

    /**
     * This and getPreFilledFoodItems share the same per-header mapping; they differ only in which
     * query supplies the entries.
     */
    fun getAllFieldEntries(forUserId: Long, headerKey: String, timestamp: String, defaultChildId: Long): ArrayList<DayCareFood> {
        return getFieldEntries(forUserId, headerKey, timestamp, defaultChildId, false)
    }

    fun getPreFilledFoodItems(forUserId: Long, headerKey: String, timestamp: String, defaultChildId: Long): ArrayList<DayCareFood> {
        return getFieldEntries(forUserId, headerKey, timestamp, defaultChildId, true)
    }

    /**
     * The header key decides which field keys supply each group's time, name, unit and quantity. A
     * header not listed below gives an empty list even when entries exist.
     */
    private fun getFieldEntries(forUserId: Long, headerKey: String, timestamp: String, defaultChildId: Long, forPreFilledEntries: Boolean): ArrayList<DayCareFood> {
        val fieldEntries = if (forPreFilledEntries) {
            daycareQueries.getPreFilledItems(forUserId, headerKey, timestamp, defaultChildId)
        } else {
            daycareQueries.getAllFieldEntries(forUserId, headerKey, timestamp, defaultChildId, false)
        }
        return when (headerKey) {
            "vf3h9q" -> {
                // Positional arguments fill timeKey, nameKey, unitKey, quantityKey in that order;
                // this header has no unit key, so unit stays unset.
                getPreFilledFoodItems(fieldEntries, "gjy6kd", "rbs68m", quantityKey = "tsq30k")
            }
            "bgd33q" -> {
                // Only the time and quantity keys are given, so name and unit keep their
                // DayCareFood defaults.
                getPreFilledFoodItems(fieldEntries, "fbwj5p", quantityKey = "4gbc58")
            }
            "wq3vto" -> {
                getPreFilledFoodItems(fieldEntries, "wdd35n", "qq28nr", "bnd4g2", "d5g2f6")
            }
            "dc22gh" -> {
                getPreFilledFoodItems(fieldEntries, "3srw4g", "4gh6ui", "e45tbn", "wss23g")
            }
            "ee21ui" -> {
                getPreFilledFoodItems(fieldEntries, "weg55jn", "vfs32n", "wqnn53h", "ff43jo")
            }
            "swk1l3" -> {
                getPreFilledFoodItems(fieldEntries, "sbcx2a", quantityKey = "gr4j3u")
            }
            "efh2t5" -> {
                getPreFilledFoodItems(fieldEntries, "5hfds2", "wwf3r2", "gee23r", "q22rht")
            }
            "cb26j9" -> {
                getPreFilledFoodItems(fieldEntries, "dw33fb", "yfa3z1", quantityKey = "dbhw43")
            }
            "3g1wg5" -> {
                getPreFilledFoodItems(fieldEntries, "6f3sw1", "r1wnns", "jure3k", "q34b7m")
            }
            else -> ArrayList()
        }
    }

    /**
     * Builds one DayCareFood per groupId, taking the first entry whose key matches each requested
     * key. A null key, or a key missing from the group, leaves that property unset or null. The
     * list follows HashMap order, not the order of the entries.
     */
    private fun getPreFilledFoodItems(fieldEntries: ArrayList<FieldEntry>, timeKey: String? = null, nameKey: String? = null, unitKey: String? = null, quantityKey: String? = null): ArrayList<DayCareFood> {
        val fieldEntryList = groupByGroupId(fieldEntries)
        val fieldEntriesSize = fieldEntryList.size
        val list = ArrayList<DayCareFood>(fieldEntriesSize)
        for ((groupId, fieldEntryList) in fieldEntryList) {
            val food = DayCareFood()
            if (nameKey != null) food.name = fieldEntryList.find { it.key == nameKey }?.value
            if (unitKey != null) food.unit = fieldEntryList.find { it.key == unitKey }?.value
            if (quantityKey != null) food.quantity = fieldEntryList.find { it.key == quantityKey }?.value
            if (timeKey != null) food.timestamp = fieldEntryList.find { it.key == timeKey }?.value
            food.groupId = groupId
            list.add(food)
        }
        return list
    }

    fun deleteAllFieldEntriesForChild(forUserId: Long, childId: Long, timestamp: String) {
        daycareQueries.deleteAllFieldEntriesForChild(forUserId, childId, timestamp)
    }

    /**
     * Reads each path fully into memory in 1024-byte chunks and encodes it with Base64.DEFAULT.
     * Every request is labelled image/jpg and gets the loop index as its first argument. One try
     * covers the whole loop, so the first IOException ends it, and the list keeps only the files
     * read before it.
     */
    fun getMedia(filepaths: ArrayList<String>): ArrayList<DaycareMediaRequest> {
        val resultList = arrayListOf<DaycareMediaRequest>()
        try {
            Logger.logger("filepaths.size = ${filepaths.size}")
            for (i in 0 until filepaths.size) {
                val path = filepaths[i]
                Logger.logger("filePath= ${Gson().toJson(path)}")
                val fileName = getFileNameOnly(path)
                Logger.logger("fileName = $fileName")
                val file = FileInputStream(path)
                val bos = ByteArrayOutputStream()
                val b = ByteArray(1024)
                var bytesRead = file.read(b)
                while (bytesRead != -1) {
                    bos.write(b, 0, bytesRead)
                    bytesRead = file.read(b)
                }
                val bytes = bos.toByteArray()
                val base64 = Base64.encodeToString(bytes, Base64.DEFAULT)
                file.close()

                FileUtils.getFileExtension(path)
                val daycareMedia = DaycareMediaRequest(i, fileName, "image/jpg", base64)
                resultList.add(daycareMedia)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return resultList
    }

    /**
     * Example: "/sdcard/a/b.jpg" gives "b.jpg". A path with no slash comes back whole, because
     * lastIndexOf returns -1 and the substring starts at 0.
     */
    private fun getFileNameOnly(filePath: String): String {
        return filePath.substring(filePath.lastIndexOf("/") + 1)
    }

    /**
     * The caption and media field keys are the same ones postPhotos writes. The thumbnail url goes
     * into thumbUrl.
     */
    fun getMediaFieldEntries(forUserId: Long, headerKey: String, timestamp: String, childId: Long): ArrayList<DaycarePhotos> {
        // Produces one DaycarePhotos per groupId. Its text is the first caption field, and each
        // media-key field with non-null media becomes a new DaycareMediaRequest that copies only
        // the file name, mime type, thumbnail url and url.
        val fields = daycareQueries.getAllFieldEntries(forUserId, headerKey, timestamp, childId, true)
        Logger.logger("fields = ${fields.toJson()}")
        //group by groupId
        val groupByGroupId = fields.groupBy { it.groupId }
        val daycarePhotos = ArrayList<DaycarePhotos>(groupByGroupId.size)
        groupByGroupId.forEach { groupId, fields ->
            val caption = fields.find { it.key == "m3wd4r" }
            val medias = fields.filter { it.key == "a5ghe8" && it.media != null }.map { it.media }
            daycarePhotos.add(DaycarePhotos(groupId, caption?.value, ArrayList(medias.map { DaycareMediaRequest(fileName = it.fileName, mimeType = it.mimeType, thumbUrl = it.thumbUrl, url = it.url) })))
        }
        return daycarePhotos
    }

    /**
     * Reads entries under a fixed header key and fetches the child lists for all the groups
     * involved in one query. It then builds one DayCareActivities per group.
     */
    fun getActivitiesFieldEntries(forUserId: Long, headerKey: String, timestamp: String, childId: Long): ArrayList<DayCareActivities> {
        val fields = daycareQueries.getAllFieldEntries(forUserId, "s9d7za", timestamp, childId, false)
        // distinct() keeps each group id once, even though every group holds several field
        // entries.
        val groupIds = fields.map { it.groupId }.distinct()
        val groupChildren = daycareQueries.getGroupChildren(forUserId, groupIds.toTypedArray())

        Logger.logger("fields = ${fields.toJson()}")
        //group by groupId
        val groupByGroupId = fields.groupBy { it.groupId }
        val activities = ArrayList<DayCareActivities>(groupByGroupId.size)
        groupByGroupId.forEach { groupId, fields ->
            val timeStamp = fields.find { it.key == "tr1hf5" }?.value
            // Child ids are stored as one string joined with a comma and space, so "3, 8" becomes
            // ["3", "8"]; a missing field gives null.
            val childIds = fields.find { it.key == "a43dfe" }?.value?.split(", ")
            // A group with no entry in groupChildren gets an empty names string instead of null.
            val childNames = if (groupChildren.containsKey(groupId)) {
                TextUtils.join(", ", groupChildren[groupId])
            } else ""
            activities.add(DayCareActivities(timeStamp, childIds, childNames, groupId))
        }
        // Sorted newest first by timeInSeconds, since groupBy left the groups in storage order.
        val activityGroup = ArrayList(activities.sortedByDescending { it.timeInSeconds })
        Logger.logger("Activities group = ${activityGroup.toJson()}")
        return activityGroup

    }

    /**
     * Caches the whole list in the user's preferences before calling onComplete, so anything that
     * reads that preference inside the callback already sees the new data.
     */
    fun getActivities(forUserId: Long, onComplete: ((RetrofitResponse<Array<DaycareActivitiesGroupResponse>, String>) -> Unit)? = null) {
        GlobalScope.launch(Dispatchers.Main) {
            val result = daycareService.getActivities(forUserId).awaitResult()
            if (result is Result.Ok) {
                Logger.logger("Data received +++++${result.value.toJson()}")
                UserPreferenceManager.forUser(forUserId).setDaycareActivities(ArrayList(result.value.toList()))
                onComplete?.invoke(RetrofitResponse(true, result.value, "ok"))
            } else {
                onComplete?.invoke(RetrofitResponse(false, null, "error"))
            }
        }
    }

    fun getChildAgeInMonths(forUserId: Long, childId: Long): Int {
        return daycareQueries.getChildAgeInMonths(forUserId, childId)
    }

    /**
     * An async that is awaited at once inside coroutineScope runs the query on the caller's
     * dispatcher, so it adds no parallelism and no thread switch.
     */
    suspend fun getChildrenByAgeGroupsAsync(forUserId: Long, ageGroups: Array<DayCareActivityModel.DayCareActivityGroup>): Map<String, List<Child>> {
        return coroutineScope {
            async {
                daycareQueries.getChildrenList(forUserId, ageGroups)
            }.await()
        }
    }

    /**
     * Reduces the response to a Boolean that is true only for NullableResult.Ok; any other outcome
     * gives false with no detail.
     */
    suspend fun postMultipleRatings(forUserId: Long, dayCareRatings: DaycareRatings, childId: Long): Boolean {
        val call = daycareService.postMultipleRatings(forUserId, dayCareRatings, childId)
        val result = call.awaitResultNullable()
        return result is NullableResult.Ok
    }
}
