/*
 * Shows which users have viewed a channel message, grouped by the date each user read it. onCreate
 * reads the message id from the launching intent, starts the spinner and runs a background task,
 * and that task reports back through getMessageViewedListener. On success the JSON array is parsed
 * into UserViewMessage items and bucketed by formatted read date in createList. The buckets are
 * then flattened into date headers, each followed by its user rows, for the RecyclerView adapter.
 * The error and unauthorized callbacks hide the spinner and show a toast.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.adapter.ViewedMessageAdapterKt
import com.rennonor.SchoolDiary.async.TaskExecutor
import com.rennonor.SchoolDiary.async.UserTask
import com.rennonor.SchoolDiary.listener.CustomListener
import com.rennonor.SchoolDiary.models.DateHeader
import com.rennonor.SchoolDiary.models.IMessageViews
import com.rennonor.SchoolDiary.models.UserDetailsItem
import com.rennonor.SchoolDiary.pojo.UserViewMessage
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.util.Common
import com.rennonor.SchoolDiary.util.DateUtils
import com.rennonor.SchoolDiary.util.Logger

class ChannelMessageViewsActivity : BaseActivity() {
    private lateinit var context: Context
    private lateinit var listView: RecyclerView
    private lateinit var progressView: ProgressView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel_message_views)
        context = this

        progressView = findViewById(R.id.progressView) as ProgressView
        listView = findViewById(R.id.listView) as RecyclerView
        listView.layoutManager = LinearLayoutManager(context)

        Common.showActionBar(this, resources.getString(R.string.message_view), null)

        // The request is only sent when the intent has extras. If "MESSAGEID" is absent the id
        // defaults to 0, and "0" is still sent.
        if (intent.extras != null) {
            val messageId = intent.getLongExtra("MESSAGEID", 0)
            Logger.logger("messageId  from Adaptor = $messageId")
            progressView.visibility = View.VISIBLE
            progressView.start()
            // The id is passed as text built by concatenation, so 42 becomes "42".
            TaskExecutor.execute(UserTask.GetMessgaeViewedList(context, "" + messageId, getMessageViewedListener, loggedInUserId))
        }
    }

    /**
     * Returns true for every item, so home closes the screen and any other item is reported as
     * handled without doing anything.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home)
            finish()
        return true
    }

    var getMessageViewedListener: CustomListener.GetMessageViewListener = object : CustomListener.GetMessageViewListener {
        override fun onSuccess(response: String) {
            // The spinner is hidden only inside this branch, so an empty response leaves the
            // spinner running and the list unset.
            if (!TextUtils.isEmpty(response)) {
                progressView.visibility = View.GONE
                progressView.stop()
                val gson = Gson()
                try {
                    // The TypeToken subclass keeps the generic List<UserViewMessage> type at
                    // runtime, which Gson needs to build typed elements.
                    val collectionType = object : TypeToken<List<UserViewMessage>>() {}.type
                    val authorizedPeopleList: List<UserViewMessage> = gson.fromJson(response, collectionType)
                    Logger.logger("authorizedPeopleList size = ${authorizedPeopleList.size}")
                    // Groups come from a HashMap, so the order of the date headers is not fixed.
                    // Within a group, users keep the order they had in the response.
                    val map = createList(ArrayList(authorizedPeopleList))
                    // One header per read date, followed by the users who read on that date
                    val listDatum = ArrayList<IMessageViews>()
                    for ((date, users) in map) {
                        listDatum.add(DateHeader(date))
                        for (user in users) {
                            listDatum.add(UserDetailsItem(user))
                        }
                    }
                    Logger.logger("authorizedPeopleList size = ${listDatum.toJson()}")
                    val adapter = ViewedMessageAdapterKt(context, listDatum)
                    listView.adapter = adapter
                    adapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun onError(msg: String) {
            progressView.visibility = View.GONE
            progressView.stop()
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

        }

        // Shows a fixed string resource instead of a message from the server.
        override fun onUnauthorized() {
            progressView.visibility = View.GONE
            progressView.stop()
            Toast.makeText(context, resources.getString(R.string.unauthorized_access), Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Buckets users by DateUtils.getCommentDate(readDate). For an existing key the bucket is
     * copied into a new ArrayList, appended to and stored back under the same key. For example,
     * readDates formatting to A, B, A give {A: [u1, u3], B: [u2]}. An empty list returns an empty
     * map.
     */
    fun createList(list: ArrayList<UserViewMessage>): HashMap<String, ArrayList<UserViewMessage>> {
        val map = HashMap<String, ArrayList<UserViewMessage>>()
        for (userViewMessage in list) {
            if (map.containsKey(DateUtils.getCommentDate(userViewMessage.readDate))) {
                var itr = map[DateUtils.getCommentDate(userViewMessage.readDate)]
                itr = ArrayList(itr)
                itr.add(userViewMessage)
                map[DateUtils.getCommentDate(userViewMessage.readDate)] = itr
            } else {
                val itr: ArrayList<UserViewMessage> = ArrayList()
                itr.add(userViewMessage)
                map[DateUtils.getCommentDate(userViewMessage.readDate)] = itr
            }
        }
        return map
    }

}
