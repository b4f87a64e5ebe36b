/*
 * Builds a user's home menu by reading a menu XML resource and keeping only the items that the
 * user's modules and server permissions allow, and also provides small helpers for the UI,
 * drawables and form fields. parseXml stores the user's module list and permission ids in this
 * object's fields. checkMenuItem, checkPermission and isValidMenuItem read those stored values, so
 * they return false until parseXml has run, and afterwards they reflect the user from the most
 * recent call. The other helpers do not depend on each other: action bar setup, placeholder and
 * indicator drawables, counters kept in a TextView tag, a view-intent launcher, field visibility
 * across FieldEntryRequest headers, and image downloads either on the calling thread or in an
 * AsyncTask.
 */
package com.rennonor.SchoolDiary.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.widget.TextView

import androidx.appcompat.app.ActionBar

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.activity.BaseFragmentActivity
import com.rennonor.SchoolDiary.pojo.DayCareBase
import com.rennonor.SchoolDiary.pojo.FieldEntry
import com.rennonor.SchoolDiary.pojo.FieldEntryRequest
import com.rennonor.SchoolDiary.pojo.HomeMenu
import com.rennonor.SchoolDiary.pojo.Module
import com.rennonor.SchoolDiary.util.Constants.Permission

import org.xmlpull.v1.XmlPullParser

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/**
 * A singleton, so the cached fields below are shared by every caller, and each parseXml call
 * replaces what the previous call stored, whatever user it was for.
 */
object Common {

    /**
     * Modules of the user from the last parseXml call; while null, checkMenuItem answers false for
     * every key.
     */
    private var modules: List<Module>? = null
    /**
     * Permission ids from the last parseXml call; while null, checkPermission answers false for
     * every id.
     */
    private var serverPermission: List<Int>? = null
    /**
     * Eight placeholder drawables that getPlaceholder cycles through by position.
     */
    private val resources = arrayOf(R.drawable.i1, R.drawable.i2, R.drawable.i3, R.drawable.i4, R.drawable.i5, R.drawable.i6, R.drawable.i7, R.drawable.i8)

    /**
     * Walks every START_TAG event, turns each "item" element into a HomeMenu, then filters it. An
     * exception anywhere inside the try stops parsing and returns the items collected so far,
     * including failures in the user lookup, the reflection or the number parsing.
     */
    fun parseXml(context: Context, menu: Int, forUserId: Long): ArrayList<HomeMenu> {

        val menuItems = ArrayList<HomeMenu>()

        try {
            val manager = UserPreferenceManager.forUser(forUserId, context)
            // Throws when the manager has no current user, which the catch below turns into an
            // empty list.
            val currentUser = manager.currentUser!!
            modules = currentUser.modules
            serverPermission = manager.permissions

            val parser = context.resources.getXml(menu)
            // Moves the parser off its initial position before the loop starts reading event
            // types.
            parser.next()
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {

                val name: String
                when (eventType) {
                    XmlPullParser.START_DOCUMENT -> {
                    }
                    XmlPullParser.START_TAG -> {
                        name = parser.name
                        if (name == "item") {

                            // An item missing any of the five attributes read below throws on the
                            // null value, which ends parsing through the outer catch.
                            var fullTitle: String
                            var icon: String
                            var id: String

                            val androidns = "http://schemas.android.com/apk/res/android"

                            fullTitle = parser.getAttributeValue(androidns, "title")

                            // "@type/name" references are resolved to their numeric resource ids via reflection on R
                            if (fullTitle.contains("/")) {
                                // Example: "@string/home" splits into ["@string", "home"], and
                                // tokens[1] is the field name looked up on R.string.
                                val tokens = fullTitle.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                val separator = tokens[1]
                                val resourceName = R.string::class.java.getField(separator)
                                val resourceValue = resourceName.getInt(null).toString()
                                // The "@" prefix is kept so that resourceIdToString treats the
                                // value as an id to look up, not as literal text.
                                fullTitle = "@$resourceValue"
                            }

                            icon = parser.getAttributeValue(androidns, "icon")
                            if (icon.contains("/")) {
                                val tokens = icon.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                val separator = tokens[1]
                                val resourceName = R.drawable::class.java.getField(separator)
                                val resourceValue = resourceName.getInt(null).toString()
                                // Unlike the title, the icon keeps no "@"; the replace call below
                                // removes "@" either way before toInt.
                                icon = resourceValue
                            }

                            id = parser.getAttributeValue(androidns, "id")
                            if (id.contains("/")) {
                                val tokens = id.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                val separator = tokens[1]
                                val resourceName = R.id::class.java.getField(separator)
                                val resourceValue = resourceName.getInt(null).toString()
                                id = resourceValue
                            }

                            // titleCondensed supplies the key used for filtering, and
                            // alphabeticShortcut supplies the color; either can be literal text or
                            // an "@<id>" reference.
                            val splTitle = parser.getAttributeValue(androidns, "titleCondensed")
                            val splColor = parser.getAttributeValue(androidns, "alphabeticShortcut")
                            val module = HomeMenu()
                            module.menuId = (id.replace("@", "")).toInt()
                            module.title = resourceIdToString(context, fullTitle)
                            module.icon = context.resources.getDrawable((icon.replace("@", "")).toInt())
                            module.color = resourceIdToString(context, splColor)
                            module.key = resourceIdToString(context, splTitle)

                            // The title check runs first, so the downloads entry is gated only by
                            // its permission, whatever its key is.
                            if ((module.title).equals(AppRennonor.getAppContext().resources.getString(R.string.my_downloads), ignoreCase = true)) {
                                if (checkPermission(Permission.My_Downloads.value)) {
                                    menuItems.add(module)
                                }
                            } else if ((module.key).equals("ECBA73", ignoreCase = true)) {
                                // Each keyed item needs its key among the user's modules (matched
                                // ignoring case) and its matching permission id.
                                if (checkMenuItem("ECBA73") && checkPermission(Permission.Messages_View.value)) {
                                    menuItems.add(module)
                                }
                            } else if ((module.key).equals("4FA137", ignoreCase = true)) {
                                if (checkMenuItem("4FA137") && checkPermission(Permission.NoticeBoard_View.value)) {
                                    menuItems.add(module)
                                }
                            } else if ((module.key).equals("FBF617", ignoreCase = true)) {
                                if (checkMenuItem("FBF617") && checkPermission(Permission.Events_View.value)) {
                                    menuItems.add(module)
                                }
                            } else if ((module.key).equals("0FAA32", ignoreCase = true)) {
                                if (checkMenuItem("0FAA32") && checkPermission(Permission.Attendance_View.value)) {
                                    menuItems.add(module)
                                }
                            } else if ((module.key).equals("SKL7HJ2", ignoreCase = true)) {
                                if (checkMenuItem("SKL7HJ2") && checkPermission(Permission.StaffAttendance_Update.value)) {
                                    menuItems.add(module)
                                }
                            } else if ((module.key).equals("8C5167", ignoreCase = true)) {
                                if (checkMenuItem("8C5167") && checkPermission(Permission.Route_View.value)) {
                                    menuItems.add(module)
                                }
                            } else if ((module.key).equals("874134", ignoreCase = true)) {
                                if (checkMenuItem("874134") && checkPermission(Permission.DayCare_View.value)) {
                                    menuItems.add(module)
                                }
                            } else if ((module.key).equals("384C07", ignoreCase = true)) {
                                if (checkMenuItem("384C07") && checkPermission(Permission.Contacts_View.value)) {
                                    menuItems.add(module)
                                }
                            } else if ((module.key).equals("1694E2", ignoreCase = true)) {
                                if (checkMenuItem("1694E2") && checkPermission(Permission.Fees_View.value)) {
                                    menuItems.add(module)
                                }
                            } else if ((module.key).equals("4D6S7U", ignoreCase = true)) {
                                if (checkMenuItem("4D6S7U") && checkPermission(Permission.PerformanceReport_View.value)) {
                                    menuItems.add(module)
                                }
                            } else if ((module.key).equals("67THB25", ignoreCase = true)) {
                                if (checkMenuItem("67THB25") && checkPermission(Permission.WeeklyPlanner_View.value)) {
                                    menuItems.add(module)
                                }
                            } else if ((module.key).equals("OTF0TQT", ignoreCase = true)) {
                                if (checkMenuItem("OTF0TQT") && checkPermission(Permission.Library_View.value)) {
                                    menuItems.add(module)
                                }
                            } else if ((module.key).equals("KXNH8AZ", ignoreCase = true)) {
                                if (checkMenuItem("KXNH8AZ") && checkPermission(Permission.Store_View.value)) {
                                    menuItems.add(module)
                                }
                            } else if ((module.key).equals("H85RXNQ", ignoreCase = true)) {
                                if (checkMenuItem("H85RXNQ") && checkPermission(Permission.Observation_View.value)) {
                                    menuItems.add(module)
                                }
                            } else if ((module.key).equals("IM4SHKY", ignoreCase = true)) {
                                if (checkMenuItem("IM4SHKY") && checkPermission(Permission.Vaccination_View.value)) {
                                    menuItems.add(module)
                                }
                            } else if ((module.key).equals("ECBA73", ignoreCase = true)) {
                                if (checkMenuItem("ECBA73") && checkPermission(Permission.Messages_View.value)) {
                                    menuItems.add(module)
                                }
                            } else if ((module.key).equals("EX5LINK", ignoreCase = true)) {
                                if (checkMenuItem("EX5LINK") && checkPermission(Permission.Cctv_View.value)) {
                                    menuItems.add(module)
                                }
                            } else if ((module.key).equals("EA9C8R", ignoreCase = true)) {
                                if (checkMenuItem("EA9C8R") && checkPermission(Permission.Survey_View.value)) {
                                    menuItems.add(module)
                                }
                            } else if ((module.key).equals("1CD4BT", ignoreCase = true)) {
                                if (checkMenuItem("1CD4BT") && checkPermission(Permission.Quiz_View.value)) {
                                    menuItems.add(module)
                                }
                            } else if ((module.key).equals("AA476B", ignoreCase = true)) {
                                if (checkMenuItem("AA476B") && checkPermission(Permission.Approval_View.value)) {
                                    menuItems.add(module)
                                }
                            } else if ((module.key).equals("WHZ18D2", ignoreCase = true)) {
                                if (checkMenuItem("WHZ18D2") && checkPermission(Permission.Whizzards_View.value)) {
                                    menuItems.add(module)
                                }
                            } else if ((module.key).equals("INC4DT6", ignoreCase = true)) {
                                if (checkMenuItem("INC4DT6") && checkPermission(Permission.Incident_View.value)) {
                                    menuItems.add(module)
                                }
                            } else if ((module.key).equals("5VC4RA", ignoreCase = true)) {
                                if (checkMenuItem("5VC4RA") && checkPermission(Permission.VirtualClassroom_View.value)) {
                                    menuItems.add(module)
                                }
                            } else if ((module.key).equals("GH7H67V", ignoreCase = true)) {
                                if (checkMenuItem("GH7H67V") && checkPermission(Permission.ChildPickup_View.value)) {
                                    menuItems.add(module)
                                }
                            } else {

                                val moduleKeys = manager.moduleKeys
                                if (moduleKeys.size == 0 || moduleKeys.contains(module.key)) {
                                    menuItems.add(module)
                                }
                            }
                        }
                    }
                }
                eventType = parser.next()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return menuItems
    }

    private fun resourceIdToString(context: Context, resourceId: String): String {
        return if (!resourceId.contains("@")) resourceId else context.resources.getString((resourceId.replace("@", "")).toInt())
    }

    /**
     * getIdentifier returns 0 for an unknown name, and getDrawable(0) then throws
     * Resources.NotFoundException.
     */
    fun getDrwableByName(context: Context, name: String): Drawable {
        val drawable = context.resources.getIdentifier(name, "drawable", context.packageName)
        return context.resources.getDrawable(drawable)
    }

    /**
     * Downloads on the calling thread. On Android's main thread this throws
     * NetworkOnMainThreadException, which the catches here do not handle. Only malformed URLs, IO
     * failures and content that is not a decodable image return null.
     */
    fun drawableFromUrl(url: String): Drawable? {
        var x: Bitmap

        try {
            // The URL must use http or https; other schemes return a connection that fails this
            // cast with a ClassCastException that is not caught.
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connect()
            val input = connection.inputStream

            // decodeStream returns null for content it cannot decode, and that null is returned as
            // is.
            x = BitmapFactory.decodeStream(input) ?: return null
            return BitmapDrawable(x)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Throws on the !! when the activity has no support action bar. A null subtitle leaves the
     * current subtitle as it is, while a null title is still assigned.
     */
    fun showActionBar(activity: BaseActivity, title: String?, subtitle: String?): ActionBar {
        val supportActionBar = activity.supportActionBar!!
        supportActionBar.setDisplayHomeAsUpEnabled(true)
        activity.title = title
        if (subtitle != null) {
            supportActionBar.setSubtitle(subtitle)
            activity.setSubTitle(subtitle)
        }

        return supportActionBar
    }

    // for fragment activity
    fun showActionBar(activity: BaseFragmentActivity, title: String?, subtitle: String?): ActionBar {
        val supportActionBar = activity.supportActionBar!!
        supportActionBar.setDisplayHomeAsUpEnabled(true)
        activity.title = title
        if (subtitle != null) {
            supportActionBar.setSubtitle(subtitle)
            activity.setSubTitle(subtitle)
        }

        return supportActionBar
    }

    /**
     * position must not be negative, because Kotlin's % keeps the sign and would give a negative
     * index. Example: position 10 gives 10 % 8 = 2, which is R.drawable.i3.
     */
    fun getPlaceholder(position: Int): Int {
        return resources[position % 8]
    }

    fun setIndicatorTo(context: Context, textView: TextView) {
        val dotImage = context.resources.getDrawable(R.drawable.bluedot)
        // setCompoundDrawables draws nothing unless bounds are set first; 20 is in pixels, not dp.
        dotImage.setBounds(0, 0, 20, 20)
        textView.setCompoundDrawables(null, null, dotImage, null)

    }

    /**
     * Shows a "present" dot and a counter of tag + 1 out of size. Example: after setTagTo has run
     * twice the tag is 2, so size 5 displays the fill_for string followed by " 3/5".
     */
    fun setIndicatorTo(context: Context, textView: TextView, size: Int) {
        val text = textView.text.toString()
        val dotImage = context.resources.getDrawable(R.drawable.present)
        dotImage.setBounds(0, 0, 25, 25)
        textView.setCompoundDrawables(null, null, dotImage, null)

        var num: Int? = 1
        if (textView.tag != null) {
            // The tag must hold an Int, as setTagTo stores; any other type throws
            // ClassCastException.
            num = 1 + textView.tag as Int
        }

        textView.text = context.resources.getString(R.string.fill_for) + " " + num + "/" + size

    }

    /**
     * Counts calls in the view's tag: null becomes 1 and each later call adds 1; setIndicatorTo
     * reads this count.
     */
    fun setTagTo(view: TextView) {
        if ((view.tag) == null) {
            view.tag = 1
        } else {
            view.tag = 1 + (view.tag as Int)
        }
    }

    /**
     * context must be an Activity, because no FLAG_ACTIVITY_NEW_TASK is added. If no app handles
     * the URI, startActivity throws ActivityNotFoundException.
     */
    fun navigateToHelp(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.putExtra("link", url)
        context.startActivity(intent)
    }

    /**
     * True when at least one request's first header has a field whose isHidden equals false; an
     * empty list gives false. Each request needs at least one header, otherwise headers[0] throws.
     */
    fun checkDataFieldOrNot(requests: ArrayList<FieldEntryRequest>): Boolean {

        var avilable = false
        for (request in requests) {

            val header: DayCareBase.Header = request.headers[0]
            for (sub: FieldEntry in header.fields) {

                if (sub.isHidden == false) {
                    avilable = true
                    // Leaves only the inner loop, but the outer loop cannot clear the flag once it
                    // is set.
                    break
                }
            }
        }

        return avilable
    }

    /**
     * Only unhides fields whose key is listed, and never hides any. It changes the given requests
     * in place and returns that same list; only each request's first header is touched.
     */
    fun manageVisibleEntries(requests: ArrayList<FieldEntryRequest>, visibleEntries: ArrayList<String>): ArrayList<FieldEntryRequest> {

        for (request in requests) {

            val header: DayCareBase.Header = request.headers[0]
            for (sub: FieldEntry in header.fields) {

                if (visibleEntries.contains(sub.key)) {
                    sub.isHidden = false
                }
            }
        }

        return requests
    }

    /**
     * Reads the module keys from a fresh manager on each call and compares them case-sensitively,
     * unlike checkMenuItem, which uses the cached modules and ignores case.
     */
    fun checkModule(context: Context, module: String, forUserId: Long): Boolean {

        var b = false
        val manager = UserPreferenceManager.forUser(forUserId, context)
        val list = manager.moduleKeys
        for (s in list) {

            if ((s == module)) {
                b = true
            }
        }

        return b
    }

    /**
     * Depends on the modules cached by the latest parseXml call.
     */
    fun checkMenuItem(key: String): Boolean {

        var result = false
        if (modules == null) return false

        for (module in modules!!) {

            if (module.key.equals(key, true)) {
                result = true
                break
            }
        }

        return result
    }

    /**
     * Depends on the permission ids cached by the latest parseXml call; the match must be exact.
     */
    fun checkPermission(localPermission: Int): Boolean {

        var result = false
        if (serverPermission == null) return false

        for (permission in serverPermission!!) {

            if (permission == localPermission) {
                result = true
                break
            }
        }

        return result
    }

    /**
     * permissionId 0 means only the module key is checked. Example: ("874134", 0) is true whenever
     * that module is cached, whatever the permissions are.
     */
    internal fun isValidMenuItem(key: String, permissionId: Int): Boolean {
        return if (checkMenuItem(key)) {
            if (permissionId != 0) checkPermission(permissionId)
            else return true
        } else false
    }

    /**
     * Background-thread version of drawableFromUrl that avoids the main-thread network
     * restriction. The result is null on a malformed URL, an IO failure or content that is not a
     * decodable image.
     */
    class MyAsyncTask(val url: String) : AsyncTask<Void, Int, Drawable>() {

        /**
         * Runs on the AsyncTask worker thread after execute() is called with no arguments. The
         * result goes to onPostExecute or get(), and this class does not override onPostExecute.
         */
        override fun doInBackground(vararg arg0: Void): Drawable? {

            var x: Bitmap

            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connect()
                val input = connection.inputStream
                // Returns null when the downloaded content cannot be decoded as an image.
                x = BitmapFactory.decodeStream(input) ?: return null
                return BitmapDrawable(x)
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return null
        }
    }
}
