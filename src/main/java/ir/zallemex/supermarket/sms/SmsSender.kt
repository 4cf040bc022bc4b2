/*
 * Sends one text message, split into parts when long, and reports its progress to a listener by
 * acting as its own broadcast receiver. sendSms stores the number, signals onStart on the UI
 * thread and checks for telephony and SMS permission. It then registers itself for sent and
 * delivered actions whose names end with the phone number and hands the parts to SmsManager.
 * onReceive matches only those two actions for the stored number and maps the result code to
 * listener callbacks. Set the listener before sending and call unregister when done.
 */
package ir.zallemex.supermarket.sms

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.telephony.SmsManager
import ir.zallemex.supermarket.R
import tools.AppDialogs
import tools.AppUtils

open class SmsSender : BroadcastReceiver() {

    private var listener: SmsResultListener? = null
    /**
     * Both action names get the phone number appended, so broadcasts for different recipients
     * carry distinct actions.
     */
    private val sentAction = "SMS_SENT"
    private val deliveredAction = "SMS_DELIVERED"
    private var phoneNumber = ""

    private fun notifyStart(sender: SmsSender) {
        val d = sender.listener
        if (d != null) {
            d.onStart()
        }
    }

    fun hasTelephony(activity: Activity): Boolean {
        return activity.packageManager.hasSystemFeature(
            PackageManager.FEATURE_TELEPHONY
        )
    }

    fun sendSms(activity: Activity, phoneNumber: String, message: String?) {
        this.phoneNumber = phoneNumber
        // onStart is signalled before the checks below, so it fires even when sending stops early.
        activity.runOnUiThread {  notifyStart(this@SmsSender)  }

        // Without telephony the user sees a dialog and nothing is registered or sent.
        if (!hasTelephony(activity)) {
            AppDialogs.showTwoButtonDialogWithDefaults(
                activity,
                activity.getString(R.string.attention),
                activity.getString(R.string.smsUnavailable)
            )
            return
        }
        if (!AppUtils.checkSmsPermission(activity)) {
            return
        }

        val sentPI = PendingIntent.getBroadcast(
            activity, 0,
            Intent(sentAction + phoneNumber), PendingIntent.FLAG_IMMUTABLE
        )
        val deliveredPI = PendingIntent.getBroadcast(
            activity, 0,
            Intent(deliveredAction + phoneNumber), PendingIntent.FLAG_IMMUTABLE
        )
        activity.registerReceiver(this, IntentFilter(sentAction + phoneNumber))
        activity.registerReceiver(this, IntentFilter(deliveredAction + phoneNumber))

        val sms = SmsManager.getDefault()

        // divideMessage splits the text into parts that each fit one SMS; the parts go out as one
        // multipart send.
        val smsList = sms.divideMessage(message)

        val pendingIntentListSent = ArrayList<PendingIntent>().also {
            it.add(sentPI)
        }
        val pendingIntentListDelivered = ArrayList<PendingIntent>().also {
            it.add(deliveredPI)
        }
        sms.sendMultipartTextMessage(
            phoneNumber, null, smsList, pendingIntentListSent, pendingIntentListDelivered
        )
    }

    fun setListener(smsResult: SmsResultListener) {
        this.listener = smsResult
    }

    /**
     * One call removes both registrations, since the same receiver instance was registered for
     * both filters. Exceptions are swallowed, so calling it when never registered does nothing.
     */
    fun unregister(activity: Activity) {
        try {
            activity.unregisterReceiver(this)
        } catch (ign: Exception) {
        }

    }

    /**
     * resultCode is the code set on the incoming broadcast. The four listed error codes all map to
     * onFailed, and any code not listed produces no callback.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when {
            intent.action == "$sentAction$phoneNumber" -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        this.listener?.onSent()
                    }
                    SmsManager.RESULT_ERROR_NULL_PDU -> {
                        this.listener?.onFailed()
                    }
                    SmsManager.RESULT_ERROR_RADIO_OFF -> {
                        this.listener?.onFailed()
                    }
                    SmsManager.RESULT_ERROR_GENERIC_FAILURE -> {
                        this.listener?.onFailed()
                    }
                    SmsManager.RESULT_ERROR_NO_SERVICE -> {
                        this.listener?.onFailed()
                    }
                }
            }
            // For delivery reports, only RESULT_OK and RESULT_CANCELED are told apart.
            intent.action == "$deliveredAction$phoneNumber" -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        this.listener?.onDelivered()
                    }
                    Activity.RESULT_CANCELED -> {
                        this.listener?.onNotDelivered()
                    }
                }
            }
        }
    }

    /**
     * Callbacks arrive in this order: onStart from sendSms, then onSent or onFailed, then
     * onDelivered or onNotDelivered as reports come in.
     */
    interface SmsResultListener {
        fun onStart()
        fun onDelivered()
        fun onNotDelivered()
        fun onFailed()
        fun onSent()
    }
}
