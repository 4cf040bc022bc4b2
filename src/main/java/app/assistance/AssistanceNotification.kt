/*
 * Builds and posts a persistent custom notification that shows three rendered button images, and
 * can remove it again. showNotification inflates or creates ordinary views and renders each one to
 * a bitmap through captureView. It then places those bitmaps into a RemoteViews layout, since the
 * notification can only carry remote content. updateNotification reads the showAssistance
 * preference and either shows or cancels. Both paths use notification id 52640, so a later notify
 * replaces the current notification and cancel removes it.
 */
package app.assistance

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.RemoteViews
import android.widget.TextView
import androidx.core.app.NotificationCompat
import app.account.AccountManager as SessionStore
import android.app.NotificationChannel
import ir.zallemex.supermarket.ActivitySplash
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import tools.AppUtils
import tools.depricated.customer.pay.ActivityAddOrEditPayRecive
import widgets.FormViews

object AssistanceNotification {
    val instance get() = this

    private val channelId = "Assistance"

    /**
     * Renders a view off-screen by measuring it, sizing an ARGB_8888 bitmap to the measured width
     * and height, laying the view out at the origin and drawing it onto a canvas backed by that
     * bitmap. Measuring must come first because the view is not attached and has no size until
     * then. Bitmap.createBitmap throws if either measured dimension is zero.
     */
    fun captureView(tv: View): Bitmap {

        tv.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val bitmap = Bitmap.createBitmap(tv.measuredWidth, tv.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        tv.layout(0, 0, tv.measuredWidth, tv.measuredHeight)
        tv.draw(canvas)

        return bitmap
    }

    fun cancelNotification(activity: Activity) {

        val mNotificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Must match the id passed to notify in showNotification, or this call removes nothing.
        mNotificationManager.cancel(52640)
    }

    fun showNotification(activity: Activity) {

        // Nothing is posted for a signed-out session, and a notification that is already shown is
        // left as it is.
        if (!SessionStore.isLoggedIn())
            return

        val isNight = AppUtils.isNightMode(activity)

        val btn1 = activity.layoutInflater.inflate(R.layout.assistance_button, null)
        val tvTitle1 = btn1.findViewById<TextView>(R.id.tvTitle)
        val tvSubTitle1 = btn1.findViewById<TextView>(R.id.tvSubTitle)
        tvTitle1.text = activity.getString(R.string.as_new_order)
        tvSubTitle1.text = activity.getString(R.string.un_complete_buy_sell)
        AppUtils.applyFontToViews(btn1 as ViewGroup)

        val btn2 = activity.layoutInflater.inflate(R.layout.assistance_button, null)
        AppUtils.applyFontToViews(btn1 as ViewGroup)
        val tvTitle2 = btn2.findViewById<TextView>(R.id.tvTitle)
        val tvSubTitle2 = btn2.findViewById<TextView>(R.id.tvSubTitle)
        tvTitle2.text = activity.getString(R.string.as_new_inventory)
        tvSubTitle2.text = activity.getString(R.string.un_ok_qty)
        AppUtils.applyFontToViews(btn2 as ViewGroup)

        // Holds a color resource id that switches to the dark-mode text color in night mode; it is
        // used only for the third label.
        var textColorTitle = R.color.col_black_text

        if (isNight)
            textColorTitle = R.color.col_dark_mode_text

        val btn3 = FormViews.createTextView(
            activity,
            null,
            "مدیریت فروشگاه",
            textColorTitle,
            activity.resources.getDimension(R.dimen.medium_text).toFloat()
        )

        btn3.typeface = SupermarketApp.textTypeface()

        // Tapping the notification body opens the splash screen.
        val i = Intent(activity, ActivitySplash::class.java)
        val pendingIntent = PendingIntent.getActivity(activity, 10, i, PendingIntent.FLAG_IMMUTABLE)

        // The two button intents share request code 20 but target different activities, so the
        // system keeps them as separate PendingIntents. FLAG_UPDATE_CURRENT refreshes their extras
        // on each call.
        val buttonClick = PendingIntent.getActivity(
            activity,
            20,
            Intent(
                activity,
                ActivityAddOrEditBuySell::class.java
            ).putExtra("buyer_id", 0L),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val buttonClick2 = PendingIntent.getActivity(
            activity,
            20,
            Intent(
                activity,
                ActivityAddOrEditPayRecive::class.java
            ).putExtra("payer_id", 0L),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Only the first two images get click handlers; the third is for display only.
        val remoteViews = RemoteViews(activity.packageName, R.layout.assistance_notification)
        remoteViews.setImageViewBitmap(R.id.notificationButton1, captureView(btn1))
        remoteViews.setImageViewBitmap(R.id.notificationButton2, captureView(btn2))
        remoteViews.setImageViewBitmap(R.id.notificationButton3, captureView(btn3))

        remoteViews.setOnClickPendingIntent(R.id.notificationButton1, buttonClick)
        remoteViews.setOnClickPendingIntent(R.id.notificationButton2, buttonClick2)

        val mNotificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from Android O onward. There, the channel's low importance, not the
        // builder priority, decides how the notification appears. Creating a channel whose id
        // already exists does not reset settings the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val importance = NotificationManager.IMPORTANCE_LOW

            val mChannel = NotificationChannel(channelId, "دستیار", importance)
            mChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET
            mChannel.setSound(null, null)
            mChannel.enableLights(false)

            mNotificationManager.createNotificationChannel(mChannel)
        }

        // Because the notification is ongoing and auto-cancel is off, the user cannot swipe it
        // away and it stays after a tap. It disappears only through cancelNotification or when a
        // notification with the same id replaces it.
        val mBuilder = NotificationCompat.Builder(activity, channelId)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(pendingIntent)
            .setSound(null)
            .setSmallIcon(R.drawable.pic_leaf)
            .setPriority(Notification.PRIORITY_MAX)
            .setCustomContentView(remoteViews)
            .setCustomBigContentView(remoteViews)
            .setVisibility(Notification.VISIBILITY_SECRET)
            .build()

        mNotificationManager.notify(52640, mBuilder)
    }

    fun updateNotification(activity: Activity) {
        // The preference defaults to true, so the notification shows until showAssistance is
        // stored as false.
        val showAssistance = SupermarketApp.prefs.getBoolean("showAssistance", true)

        if (showAssistance)
            showNotification(activity)
        else
            cancelNotification(activity)
    }
}
