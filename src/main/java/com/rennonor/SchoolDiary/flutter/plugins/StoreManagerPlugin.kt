/*
 * Serves a Flutter method channel for a store's deliver-to form and turns the submitted fields
 * into a checkout request on the native side. Flutter asks for the product ids, then sends the
 * filled fields as JSON. isZeroCostProduct, fixed at construction, decides whether the fields go
 * into a zero-cost verify request or into the cart checkout. Results come back through one of two
 * string listeners. The cart path hands the parsed CheckOut to onComplete, while the zero-cost
 * path may show a message dialog and then acts on the status code in navigate, which ends by
 * calling onZeroCostComplete.
 */
package com.rennonor.SchoolDiary.flutter.plugins

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.activity.store.MyOrdersActivity
import com.rennonor.SchoolDiary.activity.store.PaymentGatewaySelectionActivity
import com.rennonor.SchoolDiary.activity.v3.StoreProductsListActivity
import com.rennonor.SchoolDiary.async.StoreTask
import com.rennonor.SchoolDiary.async.TaskExecutor
import com.rennonor.SchoolDiary.listener.CustomListener
import com.rennonor.SchoolDiary.pojo.CartCheckOut
import com.rennonor.SchoolDiary.pojo.CheckOut
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.DeliverToField
import com.rennonor.SchoolDiary.services.models.ZeroCostProductCheckoutVerifyRequest

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.Serializable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

/**
 * The constructor values are the state read by every handler; skuId must be non-null when
 * isZeroCostProduct is true, and cartCheckOut is read only on the other path.
 */
class StoreManagerPlugin(
    var context: Context,
    var productIds: ArrayList<Long>,
    var child: Child,
    var vendorId: Long,
    var skuId: Long?,
    var isZeroCostProduct: Boolean,
    var cartCheckOut: CartCheckOut?
) : FlutterPlugin, MethodChannel.MethodCallHandler, CoroutineScope {

    /**
     * Assigned in onAttachedToEngine; detaching before attaching throws because the lateinit
     * property is still unset.
     */
    lateinit var channel: MethodChannel

    /**
     * Set by the host to receive the parsed result of a cart checkout; if it is left null, that
     * result is dropped.
     */
    var onComplete: ((CheckOut) -> Unit)? = null
    /**
     * Receives true from navigate once it has acted on a zero-cost result.
     */
    var onZeroCostComplete: ((Boolean)-> Unit)? = null

    /**
     * SupervisorJob keeps a failure in one launched call from cancelling the scope, so later calls
     * can still launch.
     */
    val sJob: Job = SupervisorJob()

    /**
     * Method-call bodies run on the main dispatcher as children of sJob, so onDetachedFromEngine
     * can cancel those still pending.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the one the Flutter side opens, or its calls never reach
        // this handler.
        channel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "schooldiary.store.deliverto"
        )
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Each call is dispatched as a new coroutine, so its body runs after onMethodCall has
        // returned.
        launch {
            when (call.method) {

                // Replies with the productIds list given at construction.
                StoreManagerPluginCallMethod.GetProductIds.value -> result.success(productIds)

                StoreManagerPluginCallMethod.Send.value -> {
                    // The arguments must be a JSON string; any other type makes this cast throw
                    // inside the coroutine.
                    val json = call.arguments as String
                    // The TypeToken keeps the element type, so Gson builds DeliverToField objects
                    // rather than generic maps.
                    val fields = Gson().fromJson<ArrayList<DeliverToField>>(
                        json,
                        object : TypeToken<ArrayList<DeliverToField>>() {}.type
                    )
                    // Zero-cost products skip the cart: a verify request is built from the child
                    // id, the sku and the fields, and its result goes to zeroCostProductListener;
                    // skuId!! throws if this plugin was built with a null skuId.
                    if (isZeroCostProduct) {
                        val checkOut =
                            ZeroCostProductCheckoutVerifyRequest(
                                child.id,
                                true,
                                skuId!!,
                                fields
                            )

                        TaskExecutor.execute(
                            StoreTask.DynamicFieldsCheckOutTask(
                                context,
                                zeroCostProductListener,
                                checkOut,
                                AppRennonor.getLoggedInUserId(),
                                vendorId
                            )
                        )
                    } else {
                        // With a null cartCheckOut neither assignment happens, and null is passed
                        // to the task as it is.
                        cartCheckOut?.deliverToFields = fields
                        cartCheckOut?.postCheckout = false
                        TaskExecutor.execute(
                            StoreTask.checkOutCartCheckTask(
                                context,
                                checkCartProductListener,
                                cartCheckOut,
                                AppRennonor.getLoggedInUserId(),
                                vendorId
                            )
                        )
                    }
                }

                else -> result.notImplemented()
            }
        }
    }

    /**
     * Receives the cart checkout result; on success it only parses the result and forwards it to
     * onComplete, leaving any navigation to the host.
     */
    private var checkCartProductListener = object : CustomListener.StringListener {

        override fun onSuccess(response: String?, forUserId: Long) {
            val checkOut =
                Gson().fromJson<CheckOut>(response, object : TypeToken<CheckOut>() {}.type)
            onComplete?.invoke(checkOut)
        }

        override fun onUnauthorized() {
            Toast.makeText(
                context,
                context.resources.getString(R.string.unauthorized_access),
                Toast.LENGTH_SHORT
            )
                .show()
        }

        // A null message falls back to the generic no-data string.
        override fun onError(msg: String?) {
            if (msg != null)
                Toast.makeText(
                    context,
                    msg,
                    Toast.LENGTH_SHORT
                ).show() else Toast.makeText(
                context,
                R.string.msg_no_data_found,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * show returns at once, and the screen change happens later from the dismiss listener.
     */
    fun showDialog(checkOut: CheckOut) {
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(context)
        alertDialog.setTitle("Message")
        alertDialog.setMessage(checkOut.message)
        // Every way of closing the dialog, the OK button included, ends in a single navigate call
        alertDialog.setOnDismissListener { navigate(checkOut) }
        // A null click listener just closes the dialog, which fires the dismiss listener set
        // above.
        alertDialog.setPositiveButton(
            "OK",
            null
        )
        alertDialog.show()
    }

    private var zeroCostProductListener = object : CustomListener.StringListener {

        // For example, a response whose message is "" or missing goes straight to navigate, while
        // any text shows the dialog first.
        override fun onSuccess(response: String, forUserId: Long) {
            val checkOut = Gson().fromJson<CheckOut>(
                response,
                object : TypeToken<CheckOut>() {}.type
            )
            if (!checkOut.message.isNullOrEmpty())
                showDialog(checkOut)
            else navigate(checkOut)
        }

        override fun onUnauthorized() {
            Toast.makeText(
                context,
                context.resources.getString(R.string.unauthorized_access),
                Toast.LENGTH_SHORT
            )
                .show()
        }

        override fun onError(msg: String?) {
            if (msg != null)
                Toast.makeText(
                    context,
                    msg,
                    Toast.LENGTH_SHORT
                ).show() else Toast.makeText(
                context,
                R.string.msg_no_data_found,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * cancelChildren stops pending launched calls but keeps sJob active, so a later attach can
     * launch again.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        sJob.cancelChildren()
        channel.setMethodCallHandler(null)
    }

    /**
     * Maps the server status code to a screen or a Toast, and every branch, the else included,
     * ends with onZeroCostComplete(true).
     */
    private fun navigate(checkOut: CheckOut) {
        when (checkOut.statusCode) {
            // Status 0 opens payment gateway selection with the CheckOut itself passed as the
            // tag_ids extra; both Serializable casts throw if those types do not implement it.
            0 -> {
                val intent = Intent(context, PaymentGatewaySelectionActivity::class.java)
                intent.putExtra("child_details", child as Serializable?)
                intent.putExtra("tag_ids", checkOut as Serializable)
                intent.putExtra(
                    "isFromKit", false
                )
                intent.putExtra("vendorId", vendorId)
                context.startActivity(intent)
                onZeroCostComplete?.invoke(true)
            }
            1 -> {
                val intent = Intent(context, StoreProductsListActivity::class.java)
                intent.putExtra("child_details", child as Serializable?)
                intent.putExtra("vendorId", vendorId)
                // CLEAR_TOP with SINGLE_TOP reuses an existing product list instance in the task
                // and closes the screens above it, instead of stacking a new copy.
                intent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                context.startActivity(intent)
                Toast.makeText(
                    context,
                    context.resources.getString(R.string.cart_is_empty),
                    Toast.LENGTH_SHORT
                )
                    .show()
                onZeroCostComplete?.invoke(true)
            }
            100 -> {
                val intent = Intent(context, MyOrdersActivity::class.java)
                intent.putExtra("child_details", child as Serializable?)
                intent.putExtra("vendorId", vendorId)
                intent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                context.startActivity(intent)
                onZeroCostComplete?.invoke(true)
            }
            // Codes 2 and 3 only show a message and stay on the current screen.
            2 -> {
                Toast.makeText(
                    context,
                    context.resources.getString(R.string.cart_items_has_been_changed),
                    Toast.LENGTH_SHORT
                )
                    .show()
                onZeroCostComplete?.invoke(true)
            }
            3 -> {
                Toast.makeText(
                    context,
                    context.resources.getString(R.string.price_has_been_changed),
                    Toast.LENGTH_SHORT
                )
                    .show()
                onZeroCostComplete?.invoke(true)
            }
            else -> {
                // Any other code, such as 4 or -1, shows the generic server error.
                Toast.makeText(
                    context,
                    context.resources.getString(R.string.error_occured_At_server_please_try_again),
                    Toast.LENGTH_SHORT
                )
                    .show()
                onZeroCostComplete?.invoke(true)
            }
        }
    }


}
