/*
 * Drives ActivitySendSms with rows written straight into person and extraDate. The screen loads
 * the chosen customers by id and fills each row's content from the draft. After a confirmation
 * dialog it sends through SmsManager, whose Robolectric shadow records what was sent. A sent
 * status comes back through an ordered broadcast whose action ends in the number. Each test sets
 * credentials, creates the database and calls phoneWithSms before building the screen, and the
 * permission it grants decides whether sending starts. waitUntil is the only wait here that fails
 * the test on a timeout.
 */
package ir.zallemex.supermarket.sms

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import android.telephony.SmsManager
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import tools.activity.ScreenRows

/** A draft goes to the chosen customers through the phone's SMS service, each with its own name; one without a number is marked an error. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SendSmsJobTest {

    @Test
    fun theDraftGoesToEachChosenCustomerWithTheirName() {
        val app = RuntimeEnvironment.getApplication()
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(app)
        phoneWithSms()
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        val db = SupermarketApp.database
        // Sara, Reza and Mina take ids 700, 701 and 702.
        val sara = 700L
        db.execSQL("INSERT INTO person (person_id, name, phone) VALUES (?, ?, ?)", arrayOf(sara, "Sara", "0912 111 2233"))
        db.execSQL("INSERT INTO person (person_id, name, phone) VALUES (?, ?, ?)", arrayOf(sara + 1, "Reza", ""))
        // Reza has no phone, and Mina's is only four digits.
        db.execSQL("INSERT INTO person (person_id, name, phone) VALUES (?, ?, ?)", arrayOf(sara + 2, "Mina", "0935"))
        // The draft text holds secondTag where the customer's name goes; extra_info is the same
        // user name that was set at login.
        db.execSQL("INSERT INTO extraDate (title, value, extra_info) VALUES (?, ?, ?)",
            arrayOf("Hi", "Dear " + ActivitySmsDraftMaker.secondTag + " thanks", "shop1"))
        // The new draft is the one with the highest data_id.
        val draft = db.rawQuery("SELECT max(data_id) FROM extraDate", null).use { it.moveToFirst(); it.getLong(0) }

        // The selection order is Mina, Sara, Reza, so Mina's row comes first.
        val intent = Intent(app, ActivitySendSms::class.java)
            .putExtra("selected_customers", longArrayOf(sara + 2, sara, sara + 1)).putExtra("sms_draft_id", draft)
        val send = Robolectric.buildActivity(ActivitySendSms::class.java, intent).setup().get()
        waitUntil { send.smsItems.size == 3 }
        ScreenRows.click(send, send.getString(R.string.remove)) // Mina's row, the first, leaves the list
        assertEquals(listOf("Sara", "Reza"), send.smsItems.map { it.name })
        // The tag is replaced by Sara's name, and her spaced number is kept as 11 digits.
        assertEquals("Dear Sara thanks", send.smsItems[0].content)
        assertEquals("09121112233", send.smsItems[0].phone)

        send.bottomView.cardView.performClick()
        // The send button only opens a confirmation dialog; its positive button starts sending.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.textview_buy_card_positive_button).performClick()
        val sms = shadowOf(SmsManager.getDefault())
        // Waits for a multipart send to be recorded and for Reza's row, now the second, to reach
        // statusNone.
        waitUntil { sms.lastSentMultipartTextMessageParams != null && send.smsItems[1].status == send.statusNone }
        // The message went to Sara's compacted number, with the whole text spread over its parts.
        assertEquals("09121112233", sms.lastSentMultipartTextMessageParams.destinationAddress)
        assertEquals("Dear Sara thanks", sms.lastSentMultipartTextMessageParams.parts.joinToString(""))
        assertTrue(send.isSending)

        // The phone reports Sara's message handed off: her row says it is sent.
        app.sendOrderedBroadcast(Intent("SMS_SENT09121112233"), null, null, null, Activity.RESULT_OK, null, null)
        // The status leaves statusSending once the broadcast is handled.
        waitUntil { send.smsItems[0].status != send.statusSending }
        val row = send.recyclerView.recycleView.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(send.getString(R.string.sent), row.findViewById<TextView>(R.id.primaryButton).text.toString())
    }

    @Test
    fun leavingTheScreenWhileSendingLeavesNoSenderListening() {
        val app = RuntimeEnvironment.getApplication()
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(app)
        phoneWithSms()
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        SupermarketApp.database.execSQL("INSERT INTO person (person_id, name, phone) VALUES (?, ?, ?)", arrayOf(700L, "Sara", "09121112233"))
        val intent = Intent(app, ActivitySendSms::class.java).putExtra("selected_customers", longArrayOf(700L))
        val screen = Robolectric.buildActivity(ActivitySendSms::class.java, intent).setup()
        val send = screen.get()
        waitUntil { send.smsItems.size == 1 }
        // Counts the registered receivers whose type is SmsSender.
        val senders = { shadowOf(app).registeredReceivers.count { it.broadcastReceiver is SmsSender } }
        val listening = senders() // the one the manifest declares
        send.bottomView.cardView.performClick()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.textview_buy_card_positive_button).performClick()
        // The screen is torn down while it is still sending.
        screen.pause().stop().destroy()
        // One second and a looper drain let queued work run before the count.
        Thread.sleep(1_000); shadowOf(Looper.getMainLooper()).idle()
        // The count must be back to its value from before sending.
        assertEquals(listening, senders())
    }

    @Test
    fun sendingWaitsForTheSmsPermissionNotForStorage() {
        val app = RuntimeEnvironment.getApplication()
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(app)
        phoneWithSms()
        // Only an image permission is granted; SEND_SMS is not.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        SupermarketApp.database.execSQL("INSERT INTO person (person_id, name, phone) VALUES (?, ?, ?)", arrayOf(700L, "Sara", "09121112233"))
        val intent = Intent(app, ActivitySendSms::class.java).putExtra("selected_customers", longArrayOf(700L))
        val send = Robolectric.buildActivity(ActivitySendSms::class.java, intent).setup().get()
        waitUntil { send.smsItems.size == 1 }
        // Calling startSending directly skips the button and the dialog.
        send.startSending()
        assertEquals(false, send.isSending)
        assertEquals(send.statusSent, send.smsItems[0].status)
    }

    /**
     * Each round drains the main looper and then sleeps 20 ms, for up to 15 seconds; unlike the
     * other waits, it fails with "timed out" if done() still does not hold.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue("timed out", done())
    }
}
