/*
 * Keeps the state behind a route-tracking screen in LiveData: decoded route polylines keyed by
 * route id, the parent's trip subscriptions, and a list of children for a stop dialog.
 * subscribeForParent asks the tracker task for active trips, stores them through
 * saveTripSubsriptions, then decodes each trip's drawn route into the routes map with
 * loadRoutePolyline. fetchdata fetches children by id, writes their routes and stops to the local
 * database, re-reads the children and posts them to showDialog. dataListForRoute groups children
 * under the stops they use. Coroutines started with launch run on the main dispatcher and are
 * cancelled in onCleared.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.maps.model.LatLng
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.db.SqliteHelper
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.Coordinate
import com.rennonor.SchoolDiary.pojo.Route
import com.rennonor.SchoolDiary.pojo.RouteStop
import com.rennonor.SchoolDiary.pojo.RouteStopAlertDialogPojo
import com.rennonor.SchoolDiary.pojo.TripSubscription
import com.rennonor.SchoolDiary.services.NullableResult
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.tasks.ChildrenServiceTask
import com.rennonor.SchoolDiary.tasks.ITrackerTask
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import kotlin.coroutines.CoroutineContext

class TrackerActivityViewModel(application: Application) : AndroidViewModel(application), CoroutineScope {

    /**
     * A getter, so sJob is read on each access even though it is declared below; SupervisorJob
     * keeps one failed child from cancelling the others.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    private val sJob = SupervisorJob()

    /**
     * Resolved on first use, which happens inside fetchdata.
     */
    private val childrenServiceTask: ChildrenServiceTask by lazy {
        getApplication<AppRennonor>().dataTasksComponent.childrenServiceTask

    }
    private var retrofit: Retrofit = getApplication<AppRennonor>().netComponent.retrofit
    private var trackerTask: ITrackerTask =
        getApplication<AppRennonor>().dataTasksComponent.trackerTask
    /**
     * Created on first read of routes; maps a route id to its decoded points.
     */
    private var _routes: MutableLiveData<HashMap<Long, List<LatLng>>>? = null

    @Deprecated("No longer used. It is hold for future used.")
    fun loadRoute(coordinates: List<Coordinate>, routeId: Long) {
        if (routes.value != null && routes.value?.containsKey(routeId) == true) {
            routes.postValue(routes.value);
            return
        };

        // Runs in GlobalScope, so onCleared does not cancel this work.
        GlobalScope.launch(Dispatchers.Main) {
            when (val coordinateResult = trackerTask.getRouteCords(coordinates)) {

                is Result.Ok -> {
                    val encodedString =
                        coordinateResult.value.routes?.firstOrNull()?.overviewPolyline?.points
                    // Only the overview polyline of the first returned route is used; a null or
                    // empty string leaves the map untouched.
                    if (encodedString != null && encodedString.isNotEmpty()) {
                        val _routes = routes.value ?: kotlin.collections.HashMap();
                        // Checked again after the suspend call, because another call may have
                        // stored this routeId while the request was running.
                        if (_routes.containsKey(routeId)) {
                            return@launch
                        }

                        _routes[routeId] = decodePoly(encodedString)
                        routes.postValue(_routes)

                    }
                }
                else -> {
                }
            }
        }
    }

    fun loadRoutePolyline(routeId: Long, drawnRoute: String?) {
        // An already cached route is not decoded again; the existing map is reposted so observers
        // still get a notification.
        if (routes.value != null && routes.value?.containsKey(routeId) == true) {
            routes.postValue(routes.value);
            return
        };

        var _routes = routes.value ?: kotlin.collections.HashMap();

        // A null drawnRoute stores an empty list, which still counts as cached and stops later
        // decoding for this id.
        _routes[routeId] = if (drawnRoute == null) ArrayList() else decodePoly(drawnRoute);

        // setValue has to run on the main thread, and the postValue after it can deliver the same
        // map to observers a second time.
        routes.setValue(_routes)
        routes.postValue(routes.value)
    }

    // Decodes an encoded polyline string into a list of coordinates.
    private fun decodePoly(encoded: String): List<LatLng> {
        val poly: MutableList<LatLng> = ArrayList()
        val len = encoded.length
        var index = 0
        var lat = 0
        var lng = 0
        while (index < len) {
            var shift = 0
            var result = 0
            while (true) {
                // Each character minus 63 gives a 6-bit chunk: the low 5 bits are data, and bit
                // 0x20 means another chunk follows. A string that ends partway through a value
                // throws when index runs past the end.
                val b = encoded[index++].toInt() - 63
                result = result or (b and 0x1F shl shift)
                shift += 5
                if (b < 0x20) {
                    break
                }
            }
            // The lowest bit holds the sign: result 2 gives 1, and result 3 gives (1).inv() = -2.
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            // Deltas add up, so each point is relative to the one before it.
            lat += dlat
            shift = 0
            result = 0
            while (true) {
                val b = encoded[index++].toInt() - 63
                result = result or (b and 0x1F shl shift)
                shift += 5
                if (b < 0x20) {
                    break
                }
            }
            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng
            // Coordinates are stored with five decimal places, so 3850000 becomes 38.5.
            val p = LatLng(
                lat.toDouble() / 1E5,
                lng.toDouble() / 1E5
            )
            poly.add(p)
        }
        return poly
    }

    val routes: MutableLiveData<HashMap<Long, List<LatLng>>>
        get() {
            if (_routes == null) {
                _routes = MutableLiveData()
            }
            return _routes!!
        }
    /**
     * Trips are saved before filtering, so a null trip list is stored and posted as an empty list.
     */
    suspend fun subscribeForParent(forUserId: Long, connectionId: String) {
        Logger.logger("Tracker: Subscribing for parent")
        val subscribeResult = trackerTask.subscribeForParent(forUserId, connectionId)
        Logger.logger("Tracker: Subscribing for parent finished")
        when (subscribeResult) {
            is Result.Ok -> {
                Logger.logger("Tracker: Result ok");
                saveTripSubsriptions(subscribeResult.value.trips);
                val trips = subscribeResult.value.trips ?: ArrayList();
                (trips.filter {
                    // Only trips with a non-empty drawn route reach the polyline cache.
                    it.drawnRoute != null && it.drawnRoute!!.isNotEmpty();
                }).forEach { this.loadRoutePolyline(it.routeId, it.drawnRoute) }
                if (trips.isEmpty()) {
                    Toast.makeText(getApplication(), "No active trips", Toast.LENGTH_LONG).show();
                }
            }
            else -> {
                Toast.makeText(
                    getApplication(),
                    "An error occurred while fetching active trips",
                    Toast.LENGTH_LONG
                ).show();
            }
        }
    }

    /**
     * Persists the list as JSON under forUserId only when that id is set; postValue lets this run
     * from any thread.
     */
    fun saveTripSubsriptions(tripSubscriptions: ArrayList<TripSubscription>?) {

        val _trips = tripSubscriptions ?: ArrayList();
        if (this.forUserId != null) {
            UserPreferenceManager.forUser(this.forUserId!!.toLong(), getApplication()).setTripSubScription(_trips.toJson());
        }
        getTrips().postValue(_trips);
    }

    /**
     * Must be set before saveTripSubsriptions for the trips to be written to preferences.
     */
    var forUserId: Long? = null
    /**
     * The first call seeds an empty list, so observers never see a null value.
     */
    fun getTrips(): MutableLiveData<ArrayList<TripSubscription>> {
        if (_trips == null) {
            _trips = MutableLiveData()
            _trips!!.value = ArrayList()
        }
        return _trips!!
    }
    private var _trips: MutableLiveData<ArrayList<TripSubscription>>? = null
    private var _showDialog: MutableLiveData<ArrayList<Child>>? = null
    private var children: ArrayList<Child> = ArrayList()
    /**
     * Assigned in fetchdata before the launched coroutine writes to it.
     */
    lateinit var db: SqliteHelper.DatabaseHandler

    /**
     * Read-only view of _showDialog, filled by fetchdata after the database refresh.
     */
    val showDialog: LiveData<ArrayList<Child>>
        get() {
            if (_showDialog == null)
                _showDialog = MutableLiveData()

            return _showDialog!!
        }
    /**
     * Read once, when the view model is constructed.
     */
    protected var loggedInUserId : Long = AppRennonor.getLoggedInUserId()

    fun fetchdata(child: ArrayList<Child>) {

        try {
            db = AppRennonor.getSqliteHelper(loggedInUserId).mOpenHelper

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The child ids are passed to the service as a vararg.
        val list = child.map { it.id }.toLongArray()
        launch {
            when (val dataResult =
                childrenServiceTask.getChildrenFromIds(
                    loggedInUserId,
                    *list
                )) {
                is NullableResult.Ok -> {
                    val value = dataResult.value
                        if (value != null) {
                        // Every route and stop a returned child references is stored before the
                        // children themselves are updated.
                        for (item in value) {
                            if (item.inRoute != null) {
                                db.addRoute(item.inRoute!!)
                            }
                            if (item.outRoute != null) {
                                db.addRoute(item.outRoute!!)
                            }
                            if (item.inRouteStop != null) {
                                db.addRouteStop(item.inRouteStop!!)
                            }
                            if (item.outRouteStop != null) {
                                db.addRouteStop(item.outRouteStop!!)
                            }
                        }
                        db.updateChildren(value)
                        // Re-read from the database, so the dialog gets the stored rows and not
                        // the raw response.
                        children = db.getChildrenByParent(loggedInUserId)
                        // Posts nothing unless showDialog has been read before, because its
                        // backing field is created there.
                        _showDialog?.postValue(children)
                    }

                }
                else -> {}

            }


        }

    }

    public
    fun dataListForRoute(profiles: ArrayList<Child>,context: Context) : ArrayList<RouteStopAlertDialogPojo>{
        val dataList : ArrayList<RouteStopAlertDialogPojo> = ArrayList()

        // Adds the child to a row for its stop in one direction and returns true, or returns null
        // when that direction has no stop; the caller ignores the result.
        fun filter(child: Child, isOutRoute: Boolean): Boolean? {

            var routeStop: RouteStop? = if (isOutRoute) child.outRouteStop else child.inRouteStop

            if (routeStop != null) {
                var route: Route? = if (isOutRoute) child.outRoute else child.inRoute

                var distance = if (isOutRoute) child.outRouteAlertDistance else child.inRouteAlertDistance

                // Rows are matched on stop name and direction only, so a stop with the same name
                // on another route of that direction joins the first row and keeps that row's
                // route name.
                var routeStopAlertDialogPojo = dataList.firstOrNull { it -> it.stopName == routeStop.name && it.isOutRoute == isOutRoute
                }

                if (routeStopAlertDialogPojo == null) {

                    dataList.add(
                        RouteStopAlertDialogPojo(
                            routeName = route!!.name, isOutRoute = isOutRoute,
                            stopName = routeStop.name, childrenIds = arrayListOf(
                                child.id
                            ),
                            radius = "Alert Radius : " + ((distance / 100) / 10.0),
                            inRouteAlertDistance = child.inRouteAlertDistance,
                            outRouteAlertDistance = child.outRouteAlertDistance,
                            stopLocation = routeStop.stopLocation
                        )
                    )
                } else
                    routeStopAlertDialogPojo.childrenIds.add(child.id)
                return true
            }
            return null
        }

        // True when at least one child has a stop in either direction; otherwise a toast is shown
        // and the empty list is returned.
        var hasEmptyData = profiles.any { it -> it.inRouteStop != null || it.outRouteStop != null }
        if (hasEmptyData) {
            // For each child the in-route is handled before the out-route, so rows appear in the
            // order their stops are first met.
            profiles.forEach { it ->
                filter(it, false);
                filter(it, true);
            }
        } else
            Toast.makeText(context, "No data", Toast.LENGTH_LONG).show()

        Logger.logger("Alex",dataList.toJson())
        return dataList
    }


    /**
     * Cancels only coroutines started in this scope, not the GlobalScope ones from loadRoute.
     */
    override fun onCleared() {
        sJob.cancelChildren()
        super.onCleared()
    }
}
