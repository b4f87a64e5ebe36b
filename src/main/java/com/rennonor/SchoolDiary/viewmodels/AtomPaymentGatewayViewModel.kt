/*
 * Drives the Atom payment flow. fetchAtomConfigNote loads a tax-charges note and, only when that
 * succeeds, requests the gateway config using the feeDetailIds and orderId fields, which callers
 * set beforehand. Results and failures go to lazily created LiveData holders, so anything posted
 * before the matching public getter has been read is dropped by the null-safe call.
 * atomPaymentVerify turns the gateway's parallel key and value arrays into an AtomPaymentVerify,
 * sends it to the server and returns the response or null.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.models.AtomAppConfigResponse
import com.rennonor.SchoolDiary.services.models.AtomPaymentVerify
import com.rennonor.SchoolDiary.services.models.AtomPaymentVerifyResponse
import com.rennonor.SchoolDiary.util.Logger

class AtomPaymentGatewayViewModel(application: Application) : AndroidViewModel(application) {

    private val paymentGatewayTask = (application as AppRennonor).dataTasksComponent.paymentGatewayTask

    private var _atomConfig: MutableLiveData<AtomAppConfigResponse>? = null
    val atomConfig: LiveData<AtomAppConfigResponse> get() {
        if (_atomConfig == null) {
            _atomConfig = MutableLiveData()
        }
        return _atomConfig!!
    }

    private var _taxChargesText: MutableLiveData<String?>? = null
    val taxChargesText: LiveData<String?> get() {
        if (_taxChargesText == null) {
            _taxChargesText = MutableLiveData()
        }
        return _taxChargesText!!
    }

    private var _error: MutableLiveData<String>? = null
    val error: LiveData<String> get() {
        if (_error == null)
            _error = MutableLiveData()
        return _error!!
    }

    var posted = MutableLiveData<Boolean>()

    /**
     * Must be non-null before fetchAtomAppConfig runs, because it is unwrapped with !! there; an
     * empty string together with an orderId of 0 counts as having neither identifier.
     */
    var feeDetailIds : String? = ""
    var orderId : Long = 0

    fun fetchAtomConfigNote(forUserId: Long, type: Int){
        paymentGatewayTask.getAtomConfigNote(forUserId, type){ response ->
            if(response.isSuccess){
                _taxChargesText?.postValue(response.result)
                // Chained here so the config request runs only after the note succeeds; a failed
                // note posts its error and stops.
                fetchAtomAppConfig(forUserId)
            } else {
                _error?.postValue(response.error)
            }
        }
    }

    private fun fetchAtomAppConfig(forUserId: Long) {
        val feeDetailsIdsValue = feeDetailIds
        if(feeDetailsIdsValue!!.isEmpty() && orderId == 0L) {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.recordException(Throwable("Both feeDetailId and orderId is null"))
            _error?.postValue("Something went wrong")
        }
        Logger.logger("feeDetailId = $feeDetailIds")
        Logger.logger("orderId = $orderId")
        paymentGatewayTask.getAtomAppConfig(forUserId, feeDetailsIdsValue, orderId){ response ->
            if(response.isSuccess && response.result!=null){
                // A successful response with a null result takes the else branch and posts
                // response.error instead.
                _atomConfig?.postValue(response.result)
            } else {
                _error?.postValue(response.error)
            }
        }
    }

    suspend fun atomPaymentVerify(forUserId: Long, resKey: Array<String>, resValue: Array<String>): AtomPaymentVerifyResponse? {

        var verify = AtomPaymentVerify()

(0 until resKey.size).forEach{ j ->
            when {
                resKey[j] == "udf4" -> verify.udf4 = resValue[j]
                resKey[j] == "amt" -> verify.amount = resValue[j]
                resKey[j] == "udf2" -> verify.udf2 = resValue[j]
                resKey[j] == "udf1" -> verify.udf1 = resValue[j]
                resKey[j] == "bank_txn" -> verify.bankTransaction = resValue[j]
                // The gateway code success_00 is turned into ok, and any other code is passed
                // through unchanged.
                resKey[j] == "f_code" -> if (resValue[j] == "success_00") verify.responseCode = "ok" else verify.responseCode = resValue[j]
                resKey[j] == "mer_txn" -> verify.merchantTransactionId = resValue[j]
                resKey[j] == "discriminator" -> verify.discriminator = resValue[j]
                resKey[j] == "date" -> verify.date = resValue[j]
                resKey[j] == "mmp_txn" -> verify.mmpTransaction = resValue[j]
            }
        }
        Logger.logger("atomPaymentVerify = ${toJson(verify)}")

        val result = paymentGatewayTask.postAtomPaymentVerify(forUserId, verify)
        // Any non-Ok result yields null, so callers cannot tell an error from an exception.
        if(result is Result.Ok){
            return result.value as AtomPaymentVerifyResponse?
        }
        return null
    }
}
