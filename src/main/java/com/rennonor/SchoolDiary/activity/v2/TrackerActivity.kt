/*
 * Shows a parent's active bus trips, draws their routes on a map, and sets a distance alert for
 * each child's stop. The view model is the hub: its trips, routes and showDialog LiveData drive
 * the list, the map and the stop dialog. The route-alert menu item asks it to load stop data for
 * the parent's children. Coroutines run on the main dispatcher under a SupervisorJob that
 * onDestroy cancels. Lifecycle calls are forwarded to the MapView by hand.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.PolylineOptions
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.models.ChildRouteDetails
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.RouteStopAlertDialogPojo
import com.rennonor.SchoolDiary.viewmodels.TrackerActivityViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.UUID
import kotlin.coroutines.CoroutineContext

/**
 * The parent's active bus trips, their routes drawn on the map, and the alert radius of each
 * child's stop. Without a live-location connection the subscription uses a connection id kept in
 * the user's preferences.
 */
class TrackerActivity : BaseActivity(), CoroutineScope {

    /**
     * With a supervisor job, one failing launch does not cancel the others. Cancelling it in
     * onDestroy stops them all.
     */
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    private lateinit var viewModel: TrackerActivityViewModel
    /**
     * Null when map creation throws. Every later call uses ?., so the rest of the screen still
     * works without a map.
     */
    private var mapView: MapView? = null
    /**
     * Set only once getMapAsync delivers. drawRoutes returns early until then.
     */
    private var map: GoogleMap? = null
    /**
     * Divided by 1000.0 for display, so the choices are passed to the label as 0.5, 1.0, 2.0 and
     * 5.0.
     */
    private val alertRadii = longArrayOf(500, 1000, 2000, 5000)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tracker)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.tracker_title)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        try {
            mapView = MapView(this).also {
                findViewById<FrameLayout>(R.id.mapContainer).addView(it)
                // Forwards the saved state, since MapView needs its own onCreate before it can
                // show a map.
                it.onCreate(savedInstanceState)
                it.getMapAsync { googleMap ->
                    map = googleMap
                    // Both map readiness and route updates call drawRoutes. Whichever of the two
                    // happens second draws with both available.
                    drawRoutes()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            findViewById<View>(R.id.mapContainer).visibility = View.GONE
        }

        viewModel = ViewModelProviders.of(this).get(TrackerActivityViewModel::class.java)
        viewModel.forUserId = loggedInUserId
        val tripList = findViewById<ListView>(R.id.tripList)
        tripList.emptyView = findViewById(R.id.tripEmpty)
        // Each emission builds a new adapter from the whole trip list instead of updating the old
        // one.
        viewModel.getTrips().observe(this, Observer { trips ->
            tripList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
                trips.map { getString(R.string.tracker_trip, it.tripId, it.routeId) })
        })
        viewModel.routes.observe(this, Observer { drawRoutes() })
        viewModel.showDialog.observe(this, Observer { children -> showStops(children) })

        val preferences = UserPreferenceManager.forUser(loggedInUserId, this)
        // Reuses the stored id when there is one. Otherwise a random id is created and saved, so
        // later launches subscribe with the same id.
        val connectionId = preferences.getConnectionId() ?: UUID.randomUUID().toString().also { preferences.setConnectionId(it) }
        launch { viewModel.subscribeForParent(loggedInUserId, connectionId) }
    }

    private fun drawRoutes() {
        val googleMap = map ?: return
        // Clears everything before drawing, so routes that left the map data disappear. Empty
        // point lists are skipped.
        googleMap.clear()
        viewModel.routes.value?.values?.forEach { points ->
            if (points.isNotEmpty()) {
                googleMap.addPolyline(PolylineOptions().addAll(points).color(Color.BLUE).width(8f))
            }
        }
    }

    /**
     * One entry per stop and direction; choosing one asks for the radius and posts it for each
     * child at that stop.
     */
    private fun showStops(children: ArrayList<Child>) {
        // If the view model finds no stops, no dialog is shown.
        val stops = viewModel.dataListForRoute(children, this)
        if (stops.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle(R.string.tracker_stop_alerts)
            .setItems(stops.map {
                it.routeName + " - " + it.stopName + " (" + getString(if (it.isOutRoute) R.string.tracker_out_route else R.string.tracker_in_route) + ")\n" + it.radius
            }.toTypedArray()) { _, which -> chooseRadius(stops[which]) }
            .show()
    }

    private fun chooseRadius(stop: RouteStopAlertDialogPojo) {
        AlertDialog.Builder(this)
            .setTitle(stop.stopName)
            .setItems(alertRadii.map { getString(R.string.tracker_radius, it / 1000.0) }.toTypedArray()) { _, which ->
                val distance = alertRadii[which]
                launch {
                    var saved = true
                    // Out-route stops fill the third field and in-route stops the second, each
                    // with the chosen distance, once per child at the stop.
                    stop.childrenIds.forEach { childId ->
                        val details = if (stop.isOutRoute) ChildRouteDetails(childId, null, distance)
                        else ChildRouteDetails(childId, distance, null)
                        // The post runs before the && check, so a failure for one child still lets
                        // the remaining children be posted. One failure makes the toast report an
                        // error.
                        saved = appRennonor.dataTasksComponent.childRouteServiceTask.postAlertRequest(details) && saved
                    }
                    Toast.makeText(this@TrackerActivity,
                        if (saved) R.string.saved else R.string.oops_something_went_wrong_please_try_again_later, Toast.LENGTH_SHORT).show()
                }
            }
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_tracker, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            // The result comes back through showDialog, which opens the stop list.
            R.id.action_route_alert -> viewModel.fetchdata(db.getChildrenByParent(loggedInUserId))
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        mapView?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        mapView?.onDestroy()
        // Cancels the scope's job, stopping subscription and alert posts still running.
        cancel()
        super.onDestroy()
    }
}
