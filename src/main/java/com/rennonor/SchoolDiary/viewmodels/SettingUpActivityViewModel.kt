/*
 * Runs the first-time setup of one user account. It shows the cached account details, confirms the
 * login and refreshes the server copy of the user, then stores contacts, children, grades and
 * daycare children in per-user preferences and the local database. Each step starts from the
 * previous step's callback, and every step is keyed by the forUserId given to setUp. Only the
 * login result and the current-user request can stop the chain early; every later error callback
 * moves on to the next step, so those paths end in finishSetUp. Progress reaches the screen
 * through six lazily created LiveData holders.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.RegistrationIntentService
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.async.AttendanceTask
import com.rennonor.SchoolDiary.async.ContactHandlerTask
import com.rennonor.SchoolDiary.async.GetDataFromServer
import com.rennonor.SchoolDiary.async.TaskExecutor
import com.rennonor.SchoolDiary.async.UserTask
import com.rennonor.SchoolDiary.dbflow.DBQuerys
import com.rennonor.SchoolDiary.getRegId
import com.rennonor.SchoolDiary.getUserVariants
import com.rennonor.SchoolDiary.listener.CustomListener
import com.rennonor.SchoolDiary.listener.IAsyncTaskCompleteListener
import com.rennonor.SchoolDiary.pojo.Authorization
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.Grade
import com.rennonor.SchoolDiary.pojo.MyContact
import com.rennonor.SchoolDiary.pojo.Profile
import com.rennonor.SchoolDiary.pojo.ResponseData
import com.rennonor.SchoolDiary.pojo.Tag
import com.rennonor.SchoolDiary.pojo.UserResponse
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.ServiceResultThrowable
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.util.IOUtils
import com.rennonor.SchoolDiary.util.Logger
import java.util.ArrayList
import java.util.Calendar
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Get Profile information and etc. from API
 */
class SettingUpActivityViewModel(application: Application) : AndroidViewModel(application), CoroutineScope {

    /**
     * Each holder stays null until its public getter is first read. Every post in this class uses
     * a safe call, so a value posted before the screen reads the matching getter is dropped, not
     * queued.
     */
    private var _avatarUrl: MutableLiveData<String>? = null
    private var _name: MutableLiveData<String>? = null
    private var _schoolName: MutableLiveData<String>? = null
    private var _role: MutableLiveData<String>? = null
    private var _done: MutableLiveData<Boolean>? = null
    private var _loading: MutableLiveData<Boolean>? = null

    /**
     * Creates the holder on first read and returns that same instance afterwards. The !! cannot
     * throw because the field is only ever assigned non-null values.
     */
    val avatarUrl: LiveData<String>
        get() {
            if (_avatarUrl == null) {
                _avatarUrl = MutableLiveData<String>()
            }
            return _avatarUrl!!
        }

    val name: LiveData<String>
        get() {
            if (_name == null) {
                _name = MutableLiveData<String>()
            }
            return _name!!
        }

    val schoolName: LiveData<String>
        get() {
            if (_schoolName == null) {
                _schoolName = MutableLiveData<String>()
            }
            return _schoolName!!
        }

    val role: LiveData<String>
        get() {
            if (_role == null) {
                _role = MutableLiveData<String>()
            }
            return _role!!
        }

    val done: LiveData<Boolean>
        get() {
            if (_done == null) {
                _done = MutableLiveData<Boolean>()
            }
            return _done!!
        }

    val loading: LiveData<Boolean>
        get() {
            if (_loading == null) {
                _loading = MutableLiveData<Boolean>()
            }
            return _loading!!
        }

    /**
     * The Main dispatcher makes setUp's outer coroutine run on the main thread. SupervisorJob
     * keeps one failing child from cancelling the others, and onCleared cancels those children.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main + SupervisorJob()

    /**
     * Runs the whole setup chain: cached user variant, login response, current user, profile
     * update, contacts, children, then grades and daycare children for roles other than "user".
     * finishSetUp ends loading and posts done; a failed login response or current-user step posts
     * false for both without marking setup complete.
     */
    fun setUp(forUserId: Long) {
        // This is posted before the coroutine starts, so it only shows if the screen has already
        // read loading.
        _loading?.postValue(true)
        launch {
            // Cached variants are read on the IO dispatcher. Both joins make the login step wait
            // until the cached name, school and role are posted, so the login's role and school,
            // posted later, replace them.
            launch(Dispatchers.IO) {
                val userVariants = getUserVariants(this@SettingUpActivityViewModel.getApplication())
                // If no cached variant has this id, nothing is posted and setup still goes on to
                // the login step.
                val userInfo = userVariants.firstOrNull {
                    it.id == forUserId
                }

                userInfo?.let {
                    launch(Dispatchers.Main) {
                        _name?.postValue(it.fullName)
                        _schoolName?.postValue(it.instituteName)
                        _role?.postValue(it.role)
                    }.join()
                }
            }.join()

            val userVariantsTask =
                getApplication<AppRennonor>().dataTasksComponent.userVariantsTask
            val response = userVariantsTask.getLoginResponse(forUserId)
            // A result that is neither Result.Ok nor ServiceResultThrowable falls into the empty
            // else branch. That leaves loading true and posts nothing to done.
            when (response) {
                is Result.Ok -> {
                    // The cast throws ClassCastException if the Ok value is not an Authorization.
                    val authorization: Authorization = response.value as Authorization
                    _role?.postValue(authorization.role)
                    _schoolName?.postValue(authorization.school.name)

                    // The role saved here with setUserRole is later read with !! by both
                    // childsListener callbacks, so it must be stored before the children step
                    // runs.
                    val prefHelper = UserPreferenceManager.forUser(
                        forUserId,
                        getApplication()
                    )
                    prefHelper.defaultRecipient = authorization.defaultRecipient
                    prefHelper.setSchoolDetails(authorization.school.toJson())
                    prefHelper.setModules(authorization.school.modules)
                    prefHelper.setUserRole(authorization.role)
                    prefHelper.unAuthorized = false
                    AppRennonor.setLoggedInUserId(authorization.userId)

                    // The callback's forUserId parameter shadows setUp's parameter; updateUser
                    // gets the id that the task reports back.
                    UserTask.CurrentUserTask(object :
                        CustomListener.UserListener {
                        override fun onSuccess(userResponse: UserResponse?, forUserId: Long) {
                            updateUser(forUserId)
                        }

                        // An error or unauthorized reply ends loading and reports false. Unlike
                        // finishSetUp, it does not set setupComplete.
                        override fun onError() {
                            _loading?.postValue(false)
                            _done?.postValue(false)
                        }

                        override fun onUnauthorized() {
                            _loading?.postValue(false)
                            _done?.postValue(false)
                        }

                    }, forUserId).execute()
                }
                is ServiceResultThrowable -> {
                    // A login failure also reports false and stops the chain before any user,
                    // contact or children request.
                    Log.e("Debug-Result: ", "ServiceResultThrowable", response.throwable)
                    _loading?.postValue(false)
                    _done?.postValue(false)
                }
                else -> {}
            }
        }
    }

    //Update Current User Data
    fun updateUser(forUserId: Long) {
        val profile = Profile()
        profile.deviceOsVersion = IOUtils.getDeviceOSVersion()

        // With no stored token, the registration service is started and this profile is sent
        // without a device token. The update does not wait for a new token.
        val regId: String? = getRegId(getApplication())
        Logger.logger("Device Token = $regId")
        if (regId == null || regId.isEmpty()) {
            val intent = Intent(getApplication(), RegistrationIntentService::class.java)
            getApplication<Application>().startService(intent)
        } else {
            profile.deviceToken = regId
        }
        profile.deviceType = "android"
        if (IOUtils.getDeviceId(getApplication()) != null) {
            profile.deviceUniqueId = IOUtils.getDeviceId(getApplication())
        }
        val profileString = profile.toJson()
        // Success and error both lead to the contact fetch, so a failed profile update does not
        // stop setup; only success refreshes the stored user.
        UserTask.UpdateUserLocationTask(
            profileString,
            object : CustomListener.ResponseListener {
                override fun onSuccess(responseString: String?, forUserId: Long) {
                    val prefManager = UserPreferenceManager.forUser(forUserId, getApplication())
                    val updatedUser = Gson().fromJson(responseString, UserResponse::class.java)
                    updatedUser.imageUrl?.let { _avatarUrl?.postValue(it) }

                    // Missing name parts become empty strings and the result is trimmed. For
                    // example, first name "Ana" with a null last name gives "Ana " and then "Ana";
                    // both null gives "".
                    _name?.let {
                        it.postValue(
                            "${updatedUser.firstName
                                ?: ""} ${updatedUser.lastName
                                ?: ""}".trim()
                        )
                    }

                    prefManager.setCurrentUser(updatedUser)

                    // Children sent with the user response are stored under the returned user's
                    // id, before the separate children request later in the chain.
                    AppRennonor.getSqliteHelper(forUserId)
                        .mOpenHelper.addChildrenFromChildResponse(
                        updatedUser.id,
                        updatedUser.children
                    )
                    prefManager.setModules(updatedUser.modules)
                    prefManager.permissions = updatedUser.permissions

                    // Contacts are fetched only after the user, modules and permissions are saved;
                    // contactFetchListener then hands over to the children request.
                    val contactFetch =
                        ContactHandlerTask.ContactFetch(contactFetchListener, forUserId)
                    contactFetch.execute()
                }

                override fun onError(responseString: String?, forUserId: Long) {
                    val contactFetch =
                        ContactHandlerTask.ContactFetch(contactFetchListener, forUserId)
                    contactFetch.execute()
                }
            }, forUserId
        ).execute()
    }

    /**
     * This listener and the two below are created during construction, so they exist before any
     * request started by setUp can call back.
     */
    val contactFetchListener: CustomListener.ContactFetchListener = object :
        CustomListener.ContactFetchListener {
        override fun onSuccess(
            contactList: ArrayList<MyContact?>?,
            tagList: ArrayList<Tag?>?,
            forUserId: Long
        ) {
            // A null list logs "null" here rather than failing.
            Logger.logger("contactList = " + contactList?.size)
            DBQuerys.addAllContact(
                IOUtils.getContactWithChildDetails(contactList),
                getApplication(),
                forUserId
            )
            AppRennonor.getSqliteHelper(forUserId).mOpenHelper.addTags(tagList, false)
            val mPreferenceManager = UserPreferenceManager.forUser(forUserId, getApplication())
            // The current time is saved only when contacts were fetched successfully; the error
            // path leaves the previous value.
            val calendar = Calendar.getInstance()
            mPreferenceManager.previousDayTime = calendar.timeInMillis

            TaskExecutor.execute(AttendanceTask.GetChilds(childsListener, "", forUserId))
        }

        override fun onError(responseString: String?, forUserId: Long) {
            // A failed contact fetch still goes on to the children request.
            TaskExecutor.execute(AttendanceTask.GetChilds(childsListener, "", forUserId))
        }
    }

    val childsListener: CustomListener.ResponseListener = object :
        CustomListener.ResponseListener {
        override fun onSuccess(childResponse: String?, forUserId: Long) {
            val preferenceManager = UserPreferenceManager.forUser(forUserId, getApplication())
            val gradeList = ArrayList<Grade>()
            var childArray: JSONArray? = null
            var childArrayList: ArrayList<Child>? = null
            try {
                // The "children" array is read before "requestDateTime". A missing array therefore
                // also skips saving the newer-than time, while a missing time still keeps the
                // parsed array.
                val jsonObject = JSONObject(childResponse)
                childArray = jsonObject.getJSONArray("children")
                preferenceManager.childrenTimeNewerThan =
                    jsonObject.getString("requestDateTime")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // A non-null JSONArray always prints as at least "[]", so any array that was read
            // passes this check, including an empty one.
            if (childArray != null && !TextUtils.isEmpty(childArray.toString())) {
                childArrayList = ArrayList()
                val gson = Gson()
                // After this block childArrayList is null if Gson returned null. It stays the
                // empty list from above if Gson threw, or holds the parsed children otherwise.
                try {
                    val `type` = object : TypeToken<ArrayList<Child>>() {}.type
                    childArrayList = gson.fromJson(childArray.toString(), `type`)
                    Logger.logger("rollNochildren =" + Gson().toJson(childArrayList))
                    if (childArrayList == null) throw NullPointerException()
                    // Children and their routes are both derived from the same parsed list; an
                    // exception in either is printed and does not stop the chain.
                    DBQuerys.addAllChildren(
                        IOUtils.getChildDetails(childArrayList),
                        getApplication(),
                        forUserId
                    )

                    DBQuerys.addAllRoute(
                        IOUtils.getRouteDetails(childArrayList),
                        getApplication(),
                        forUserId
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The role comparison ignores case, so "User" or "USER" takes the local-grades path
            // below. The !! throws if no role was saved for this user.
            if (!preferenceManager.userRole!!.equals("user", ignoreCase = true)) {
                TaskExecutor.execute(
                    AttendanceTask.GetGrades(
                        gradeListener,
                        true,
                        forUserId
                    )
                )
            } else {
                // For the "user" role, grades come from each child's own grade field instead of a
                // request. If the children could not be parsed, an empty list is stored.
                try {
                    if (childArrayList != null) {
                        for (child in childArrayList) {
                            gradeList.add(child.grade)
                        }
                    }
                    AppRennonor.getSqliteHelper(forUserId)
                        .mOpenHelper.addAllGrades(gradeList, false)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // This path ends setup here and never requests grades or daycare children.
                finishSetUp(forUserId, true)
            }
        }

        // For the "user" role this error path starts no further step and finishes setup at once.
        override fun onError(childResponse: String?, forUserId: Long) {
            if (!UserPreferenceManager.forUser(
                    forUserId,
                    getApplication()
                ).userRole!!.equals("user", ignoreCase = true)
            ) {
                // For other roles, a failed children request still goes on to the grade request.
                TaskExecutor.execute(
                    AttendanceTask.GetGrades(
                        gradeListener,
                        true,
                        forUserId
                    )
                )
            } else {
                finishSetUp(forUserId, true)
            }
        }

    }

    /**
     * This is a var, and childsListener reads it only when a callback fires, so a replacement
     * assigned before that point is the one used.
     */
    internal var gradeListener: CustomListener.ResponseListener = object :
        CustomListener.ResponseListener {
        override fun onSuccess(gradeResponse: String, forUserId: Long) {
            var gradeArray: JSONArray? = null
            try {
                // As with children, "grades" is read before "requestDateTime", so the grade
                // newer-than time is saved only when the array exists.
                val jsonObject = JSONObject(gradeResponse)
                gradeArray = jsonObject.getJSONArray("grades")
                val requestTime = jsonObject.getString("requestDateTime")
                UserPreferenceManager.forUser(
                    forUserId,
                    getApplication()
                ).gradeTimeNewerThan = requestTime
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            if (gradeArray != null && !TextUtils.isEmpty(gradeArray.toString())) {
                val gson = Gson()
                try {
                    val `type` = object : TypeToken<ArrayList<Grade>>() {}.type
                    // A parse failure is printed and no grades are stored, but the daycare step
                    // below still runs.
                    val arrayList: ArrayList<Grade> = gson.fromJson(gradeArray.toString(), `type`)
                    AppRennonor.getSqliteHelper(forUserId)
                        .mOpenHelper.addAllGrades(arrayList, true)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            // The grade step always hands over to the daycare request, whatever happened in
            // parsing.
            fetchDaycareChildren(forUserId)
        }

        override fun onError(msg: String, forUserId: Long) {
            fetchDaycareChildren(forUserId)
        }
    }

    /**
     * This is the last request in the chain for roles other than "user". Success and error both
     * call finishSetUp with true, so a failed daycare request still marks setup complete.
     */
    private fun fetchDaycareChildren(forUserId: Long) {
        val getDataFromServer = GetDataFromServer(object :
            IAsyncTaskCompleteListener<ResponseData> {
            override fun OnTaskSuccess(result: ResponseData, count: Int) {
                val responseString = result.response
                // An empty or null response stores no daycare children but still finishes setup.
                if (responseString != null && !TextUtils.isEmpty(responseString)) {
                    val gson = Gson()
                    val type = object : TypeToken<ArrayList<Child>>() {}.type
                    val arrayList = gson.fromJson<ArrayList<Child>>(
                        responseString,
                        type
                    )

                    AppRennonor.getSqliteHelper(forUserId)
                        .mOpenHelper.addDayCareChildren(arrayList)
                }
                finishSetUp(forUserId, true)
            }

            override fun OnTaskError(result: ResponseData, count: Int) {
                finishSetUp(forUserId, true)
            }

        }, 1, 1)
        getDataFromServer.InitialiseRequest(
            getApplication(),
            "https://app.example/api/school/children/daycare",
            null,
            forUserId
        )
    }

    /**
     * setupComplete and unAuthorized are written whatever the success value is. Every call in this
     * file passes true, so done receives true on all of these paths.
     */
    fun finishSetUp(userId: Long, success: Boolean) {
        _loading?.postValue(false)
        UserPreferenceManager.forUser(userId, getApplication()).unAuthorized = false
        UserPreferenceManager.forUser(userId, getApplication()).setupComplete = true
        _done?.postValue(success)
    }

    override fun onCleared() {
        // Cancels only coroutines started in this scope, such as the one from setUp. The scope's
        // SupervisorJob itself is left active.
        coroutineContext.cancelChildren()
        super.onCleared()
    }

}
