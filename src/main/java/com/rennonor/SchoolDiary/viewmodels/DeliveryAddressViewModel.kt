/*
 * Drives a delivery-address form by asking the store task for states, cities and pin codes,
 * resolving a pin back into a city and state, and checking a complete address. Each public action
 * launches a coroutine on the main dispatcher, raises the loading flag around one store call, then
 * routes the Result to the matching holders: a data list, the validity flag, the pin error or the
 * shared error text. The holders are created lazily by their public getters, and every write uses
 * a safe call. A UI must therefore read a property before starting an action, or that action's
 * results for it are dropped.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.tasks.IEcommerceStoreTask
import com.rennonor.SchoolDiary.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Implements CoroutineScope itself, so the action methods call launch directly on the context
 * built below.
 */
class DeliveryAddressViewModel(application: Application) : AndroidViewModel(application), CoroutineScope {

    /**
     * Recomputed on each access, it combines the main dispatcher with sJob, so every launched
     * block starts on the main thread under one parent job. Reading sJob here works despite the
     * declaration order because the getter is not evaluated until after construction.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the parent or the other
     * pending requests.
     */
    val sJob: Job = SupervisorJob()

    /**
     * Resolved once at construction from the application's dependency component; the cast throws
     * if the Application is not an AppRennonor.
     */
    private val storeTask: IEcommerceStoreTask = (application as AppRennonor).dataTasksComponent.ecommerceStoreTask

    private var _posted: MutableLiveData<Boolean>? = null

    private var _isFromApi: MutableLiveData<Boolean>? = null

    /**
     * Like the other public properties, it creates its backing holder on first read and returns
     * that same instance afterwards, exposed read-only.
     */
    val isFromApi: LiveData<Boolean>
        get() {
            if (_isFromApi == null) {
                _isFromApi = MutableLiveData()
            }
            return _isFromApi!!
        }

    private var _isAddressValid: MutableLiveData<Boolean>? = null

    /**
     * Carries the Boolean returned by addressVerification. A failed call leaves it unchanged and
     * posts to error instead.
     */
    val isAddressValid: LiveData<Boolean>
        get() {
            if (_isAddressValid == null) {
                _isAddressValid = MutableLiveData()
            }
            return _isAddressValid!!
        }

    private var _cities: MutableLiveData<ArrayList<String>>? = null

    /**
     * Filled by getCities with the full list, or by reverseZipCode with a single city.
     */
    val cityList: LiveData<ArrayList<String>>
        get() {
            if (_cities == null) {
                _cities = MutableLiveData()
            }
            return _cities!!
        }

    private var _states: MutableLiveData<ArrayList<String>>? = null

    /**
     * Filled by getStates with the full list, or by reverseZipCode with a single state.
     */
    val stateList: LiveData<ArrayList<String>>
        get() {
            if (_states == null) {
                _states = MutableLiveData()
            }
            return _states!!
        }
    private var _pins: MutableLiveData<ArrayList<String>>? = null

    /**
     * Filled only by getPinCodes, and only with non-empty lists.
     */
    val pinList: LiveData<ArrayList<String>>
        get() {
            if (_pins == null) {
                _pins = MutableLiveData()
            }
            return _pins!!
        }

    private var _loading: MutableLiveData<Boolean>? = null

    /**
     * Unlike the other holders, it starts at false when created, so an observer attached before
     * any action sees an idle state.
     */
    val loading: LiveData<Boolean>
        get() {
            if (_loading == null) {
                _loading = MutableLiveData()
                _loading!!.value = false
            }
            return _loading!!
        }

    private var _error: MutableLiveData<String>? = null

    /**
     * Shared by all actions. Empty lists and failed calls both end up here, except an unknown pin
     * in reverseZipCode, which goes to pinError.
     */
    val error: LiveData<String>
        get() {
            if (_error == null) {
                _error = MutableLiveData()
            }
            return _error!!
        }

    private var _pinError: MutableLiveData<String>? = null

    val pinError: LiveData<String>
        get() {
            if (_pinError == null) {
                _pinError = MutableLiveData()
            }
            return _pinError!!
        }

    val posted: LiveData<Boolean>
        get() {
            if (_posted == null) {
                _posted = MutableLiveData()
            }
            return _posted!!
        }

    /**
     * Requests the cities of one state. An empty list is reported as an error instead of being
     * posted, so cityList never receives an empty list from here.
     */
    fun getCities(forUserId: Long, vendorId: Long, country: String, state: String) {
        launch {
            // Loading goes true before the call and false right after it, before the result is
            // inspected, so it clears for every Result variant.
            _loading?.postValue(true)
            val result = storeTask.getCities(forUserId, vendorId, country, state)
            _loading?.postValue(false)
            when (result) {
                is Result.Ok -> {
                    if (result.value.size > 0) {
                        _cities?.postValue(result.value)
                    } else {
                        _error?.postValue("Sorry. No cities found.")
                    }
                }
                is Result.Exception -> {
                    // The Exception and Error variants are handled identically: a generic message
                    // for the user and the underlying exception for the log.
                    _error?.postValue("Something went wrong. Please try again later.")
                    Logger.logger("Exception " + result.exception)
                }
                is Result.Error -> {
                    _error?.postValue("Something went wrong. Please try again later.")
                    Logger.logger("Exception " + result.exception)
                }
            }
        }
    }

    /**
     * Same flow as getCities one level up, keyed by country only, with results going to stateList.
     */
    fun getStates(forUserId: Long, vendorId: Long, country: String) {
        launch {
            _loading?.postValue(true)
            val result = storeTask.getStates(forUserId, vendorId, country)
            _loading?.postValue(false)
            when (result) {
                is Result.Ok -> {
                    if (result.value.size > 0) {
                        _states?.postValue(result.value)
                    } else {
                        _error?.postValue("Sorry. No state found.")
                    }
                }
                is Result.Exception -> {
                    _error?.postValue("Something went wrong. Please try again later.")
                    Logger.logger("Exception " + result.exception)
                }
                is Result.Error -> {
                    _error?.postValue("Something went wrong. Please try again later.")
                    Logger.logger("Exception " + result.exception)
                }
            }
        }
    }

    /**
     * Same flow narrowed to a single city, with results going to pinList.
     */
    fun getPinCodes(forUserId: Long, vendorId: Long, country: String, state: String, city: String) {
        launch {
            _loading?.postValue(true)
            val result = storeTask.getPinCodes(forUserId, vendorId, country, state, city)
            _loading?.postValue(false)
            when (result) {
                is Result.Ok -> {
                    if (result.value.size > 0) {
                        _pins?.postValue(result.value)
                    } else {
                        _error?.postValue("Sorry. No pin found.")
                    }
                }
                is Result.Exception -> {
                    _error?.postValue("Something went wrong. Please try again later.")
                    Logger.logger("Exception " + result.exception)
                }
                is Result.Error -> {
                    _error?.postValue("Something went wrong. Please try again later.")
                    Logger.logger("Exception " + result.exception)
                }
            }
        }
    }

    /**
     * Looks up the addresses for a pin and, on a match, replaces cityList and stateList with one
     * entry each.
     */
    fun reverseZipCode(forUserId: Long, vendorId: Long, country: String, zipCode: String) {
        launch {
            _loading?.postValue(true)
            val result = storeTask.reverseZipCode(forUserId, vendorId, country, zipCode)
            _loading?.postValue(false)
            when (result) {
                is Result.Ok -> {
                    if (result.value.size > 0) {
                        // Fill city and state from the first address matching the zip code
                        val cityList = arrayListOf<String>()
                        // For example, if the lookup returns three addresses, only index 0 is
                        // read: cityList becomes a one-item list holding its city, stateList a
                        // one-item list holding its state.
                        cityList.add(result.value[0].city)
                        val stateList = arrayListOf<String>()
                        stateList.add(result.value[0].state)
                        _cities?.postValue(cityList)
                        _states?.postValue(stateList)
                        _isFromApi?.postValue(true)
                    } else {
                        // An empty result means the pin matched nothing. It is reported on
                        // pinError, kept apart from the general error channel.
                        _pinError?.postValue("Please enter a valid pin.")
                    }
                }
                is Result.Exception -> {
                    _error?.postValue("Something went wrong. Please try again later.")
                    Logger.logger("Exception " + result.exception)
                }
                is Result.Error -> {
                    _error?.postValue("Something went wrong. Please try again later.")
                    Logger.logger("Exception " + result.exception)
                }
            }
        }
    }

    /**
     * Checks a complete address and posts the store's Boolean verdict as it is. There is no
     * empty-result branch because the value is a single Boolean, not a list.
     */
    fun addressVerification(forUserId: Long, vendorId: Long, country: String, state: String, city: String, zipCode: String) {
        launch {
            _loading?.postValue(true)
            val result = storeTask.addressVerification(forUserId, vendorId, country, state, city, zipCode)
            _loading?.postValue(false)
            when (result) {
                is Result.Ok -> {
                    _isAddressValid?.postValue(result.value)
                }
                is Result.Exception -> {
                    _error?.postValue("Something went wrong. Please try again later.")
                    Logger.logger("Exception " + result.exception)
                }
                is Result.Error -> {
                    _error?.postValue("Something went wrong. Please try again later.")
                    Logger.logger("Exception " + result.exception)
                }
            }
        }
    }

}
