/*
 * Turns one stored draft text into a personalised message per selected customer, lists them and
 * sends them one after another. onCreate reads the customer ids and the draft, then runs
 * buildMessages in the background. A confirmed tap on the bottom card calls startSending, whose
 * worker thread creates one SmsSender per valid number. Each sender gets an SmsSendListener that
 * writes integer status codes back into its SmsItem and refreshes the list. SmsAdapter turns those
 * codes into labels. smsItems, isSending and receivers are shared by these paths, and onDestroy
 * unregisters every sender kept in receivers.
 */
package ir.zallemex.supermarket.sms

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.util.concurrent.CopyOnWriteArrayList

import app.person.balance.PersonDao
import app.media.AnimationHelper
import app.media.BackgroundTask

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp

import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyRecyclerView

/**
 * Sends the selected SMS draft to the selected customers and shows the
 * sending status of each message.
 */

class ActivitySendSms: SecureBaseActivity() {

    /**
     * Built in code and put into refreshLayout in place of its layout children.
     */
    lateinit var recyclerView: MyRecyclerView
    lateinit var adapter: SmsAdapter
    /**
     * Read by the adapter and the send thread. It is refilled by buildMessages and shrunk by row
     * removal, both on the UI thread.
     */
    val smsItems = ArrayList<SmsItem>()

    private var smsDraftId = 0
    private var draftText = ""
    /**
     * Null when the intent has no "selected_customers" extra, in which case onCreate finishes at
     * once.
     */
    private var selectedCustomerIds: LongArray? = null

    lateinit var txtFab: TextView
    /**
     * Copy-on-write, so the send thread can add senders while onDestroy iterates a snapshot on the
     * UI thread without a ConcurrentModificationException.
     */
    lateinit var receivers: CopyOnWriteArrayList<SmsSender>
    /**
     * Only ever set to true, in startSending. Once set, further sends and row removals are
     * blocked.
     */
    var isSending = false
        private set

    /**
     * Codes stored in SmsItem.status. SmsItem's default status of 0 equals statusSent, so a
     * freshly built item carries statusSent, the only status that allows removal.
     */
    val statusNone = -1
    val statusSent = 0
    val statusSending = 1
    val statusFailed = 2
    val statusNoCredit = 3
    val statusDelivered = 4
    val statusCancelled = 5
    val statusInvalid = 6

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.layout_recycler_view)
        setHeaderTitle(getString(R.string.send_sms))
        titleResId = R.string.send_sms_title
        txtFab = findViewById(R.id.txtFab)

        val container = findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        // Clearing first leaves the created recycler view as the layout's only child.
        container.removeAllViews()

        recyclerView = MyRecyclerView(self)
        container.addView(recyclerView)

        findViewById<View>(R.id.llDaysContainer).visibility = View.GONE

        selectedCustomerIds = intent.getLongArrayExtra("selected_customers")
        if (selectedCustomerIds == null) {
            finish()
            return
        }

        // A missing extra gives 0. The long is narrowed to Int for the lookup.
        smsDraftId = intent.getLongExtra("sms_draft_id", 0).toInt()

        // ===== Load Draft =====
        val db = SupermarketApp.instance.database
        // Reads the extraDate row whose data_id matches the draft id. Only its "value" column is
        // used.
        val cursor = db.rawQuery(
            "SELECT * FROM extraDate where data_id = '" + smsDraftId + "';", null)

        // If no row matches, draftText keeps its initial value for every message.
        if (cursor.moveToFirst())
            draftText = Extensions.getCursorString(cursor,"value")

        cursor.close()

        recyclerView. setHasFixedSize(true)
        recyclerView. setLayoutManager(
            LinearLayoutManager(this))

        adapter = SmsAdapter()
        recyclerView. setAdapter(adapter)

        // Taps are ignored while sending. Otherwise a confirmation dialog must be accepted before
        // startSending runs.
        bottomView.cardView.setOnClickListener { view ->
            if (isSending)
                return@setOnClickListener

            if (smsItems.size == 0)
                AppUtils.showToast(this, getString(R.string.nothing_is_selected))
            else
                AppDialogs.instance.showTwoButtonDialogWithDefaults(
                    self,
                    getString(R.string.sms_confirm_send_title),
                    getString(R.string.sms_confirm_send_message),
                    getString(R.string.sms_action_send)
                ) {
                    startSending()
                }
        }


        val loadingDialog = AppUtils.createLoadingDialog(self)

        // buildMessages builds the messages off the main thread and fills smsItems on it. The list
        // refreshes and the loading dialog closes only in the completion callback.
        BackgroundTask(
            {
                buildMessages()
            }, self)
            .execute {
                adapter.notifyDataSetChanged()
                AppUtils.dismissSafely(loadingDialog)
            }

        receivers = CopyOnWriteArrayList()
    }


    /**
     * Builds one item per selected customer in selection order, in a list of its own. smsItems,
     * which the list draws, is cleared and refilled on the UI thread, so a second run does not add
     * duplicates and the list never grows unnoticed between layouts.
     */
    fun buildMessages() {
        if (selectedCustomerIds == null) return

        val built = ArrayList<SmsItem>()

        // The tags are trimmed so that whitespace around the hint text does not stop them from
        // matching the draft.
        val tagHints = ActivitySmsDraftMaker.TagHints
        val nameTag = tagHints.secondTag.trim()
        val balanceTag = tagHints.firstTag.trim()

        // Checked once, because the draft is the same for every customer. When the balance tag is
        // absent, no balance lookup is made.
        val containsName    = draftText.contains(nameTag)
        val containsBalance = draftText.contains(balanceTag)

        if (selectedCustomerIds != null) {
            for (customerId in selectedCustomerIds!!) {

                var message = draftText
                val dao = PersonDao

                val name = dao.getName(customerId)

                // replace tags
                if (containsName) message = message.replace(nameTag, name)

                if (containsBalance) {
                    // The balance is formatted with format2 and followed by a space and the app
                    // currency.
                    val balance = dao.getBalance(customerId)

                    message = message.replace(
                        balanceTag,
                        PriceFormatter.format2(balance)
                                + " "
                                + SupermarketApp.instance.currency
                    )
                }

                // Spaces are stripped, e.g. "123 456" becomes "123456". The length check in
                // startSending looks at this stripped value.
                val phoneNumber = dao.getPhone(customerId)
                // remove spaces from the phone number
                    .replace(" ", "")

                // No status is passed, so the item starts at 0, which is statusSent.
                built.add(SmsItem(customerId, name, phoneNumber, message))
            }
        }
        // Posted before the completion callback, which then refreshes the list.
        runOnUiThread {
            smsItems.clear()
            smsItems.addAll(built)
        }
    }

    fun startSending() {

        // Checked again here because rows can be removed after the card's own check.
        if (smsItems.size == 0) {
            AppUtils.showToast(this, getString(R.string.nothing_is_selected))
            return
        }

        // Without SMS permission it returns before isSending is set, so the user can tap again.
        if (!AppUtils.checkSmsPermission(self)) return

        // Bounces the card text while sending. The final UI callback stops it.
        val set = AnimationHelper.instance.playBounceSet(self, txtFab)

        // Set before the thread starts, so card taps and row removals are ignored from this point
        // on.
        isSending = true
        for (item in smsItems) {
            item. status = statusSending
            adapter.notifyDataSetChanged()
        }

        val bgThread = Thread {
            for (item in smsItems) {
                // A stripped number shorter than two characters gets statusNone and is skipped
                // with no sender and no delay.
                if (item.phone.length < 2) {
                    item. status = statusNone
                } else {
                    // Pauses 400 ms before each real send. For example, 5 valid numbers take at
                    // least 2 seconds before the final dialog.
                    Thread.sleep(400)
                    // Once the screen is gone no new sender is registered.
                    if (isDestroyed) break
                    val smsSender = SmsSender()
                    // Each sender is kept so onDestroy can unregister it.
                    receivers. add(smsSender)
                    // The listener writes this item's results back into it.
                    smsSender.setListener(SmsSendListener(item, this@ActivitySendSms))
                    smsSender. sendSms(self, item.phone, item.content)
                }
            }

            // Runs once every send has been started, not delivered; delivery reports arrive later
            // through the listeners.
            runOnUiThread {
                AppDialogs.instance.showTwoButtonDialogWithDefaults(
                    self,
                    getString(R.string.all_done),
                    getString(R.string.wait_for_delivery))

                // Listeners are removed before end() so that ending the set does not fire their
                // end callbacks.
                set.removeAllListeners()
                set.end()

                txtFab. clearAnimation()
                txtFab. text = getString(R.string.sent)
            }
        }
        bgThread.start()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregisters every sender the send thread registered.
        for (item in receivers) item. unregister(self)
    }

    /**
     * status is mutable. It is written by startSending, its worker thread and SmsSendListener, and
     * read on each bind.
     */
    class SmsItem (

        val recipientId: Long = 0,
        val name: String = "",
        val phone: String = "",
        val content: String = "",
        var status: Int = 0)

    /**
     * An inner class, so it reads the activity's smsItems, isSending and status codes directly.
     */
    inner class SmsAdapter : RecyclerView.Adapter<SmsAdapter.SmsViewHolder>() {

       inner class SmsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val cardView: CardView = itemView.findViewById(R.id.cardView)
            val subtitleText: TextView = itemView.findViewById(R.id.text_subtitle)
            val secondaryButton: TextView = itemView.findViewById(R.id.secondaryButton)
            val primaryButton: TextView = itemView.findViewById(R.id.primaryButton)
            val statusText: TextView = itemView.findViewById(R.id.statusText)

            init {
                AppUtils.applyFontToViews(cardView)
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SmsViewHolder {
            val v = LayoutInflater
                .from(self)
                .inflate(R.layout.row_sms_item, viewGroup, false)

            return SmsViewHolder(v)
        }

        override fun getItemCount(): Int {
            return smsItems. size
        }

        /**
         * Each status code maps to one primaryButton and statusText label pair. Any code not
         * matched leaves the recycled view's previous labels in place.
         */
        override fun onBindViewHolder(holder: SmsViewHolder, i: Int) {

            val smsItem = smsItems.get(i)

            // The phone number is appended in parentheses in a smaller font, and the result is
            // rendered as HTML.
            var name = smsItem.name
            name = name + AppUtils.wrapSmallFont(
                " (" + smsItem.phone + ")")
            holder.subtitleText. text = Html.fromHtml(name)
            holder.secondaryButton.text = smsItem. content

            val status = smsItem. status
            if (status == statusNone) {

                holder.primaryButton.text = getString(R.string.remove_from_list)
                holder. statusText.text = getString(R.string.error)

            } else if (status == statusSent) {

                holder.primaryButton.text = getString(R.string.remove)
                holder.statusText.text = getString(R.string.not_sent)

            } else if (status == statusSending) {

                holder.primaryButton.text = getString(R.string.sending)
                holder.statusText.text = getString(R.string.sending_action)

            } else if (status == statusFailed) {

                holder. primaryButton.text = getString(R.string.failed)
                holder.statusText.text = getString(R.string.sending_action)

            } else if (status == statusNoCredit) {

                holder.primaryButton.text = getString(R.string.no_credit)
                holder.statusText.text = getString(R.string.error)

            } else if (status == statusDelivered) {

                holder.primaryButton.text = getString(R.string.delivered)
                holder.statusText.text = getString(R.string.sent)

            } else if (status == statusCancelled) {
                // SmsSendListener.onSent stores this status: handed off, not yet delivered.
                holder.primaryButton.text = getString(R.string.sent)
                holder.statusText.text = Html.fromHtml(

                    AppUtils.wrapSmallFont(

                        getString(R.string.sent) +
                            getString(R.string.sent)))

            } else if (status == statusInvalid) {

                holder.primaryButton. text = getString(R.string.open_twitter_page)
                holder.statusText.text = getString(R.string.error)
            }

            // Removal works only before sending starts and only for items still at their initial
            // statusSent.
            holder.primaryButton.setOnClickListener {

                if (isSending)
                    return@setOnClickListener

                if (smsItem.status != statusSent)
                    return@setOnClickListener

                // earlier removals shift the item's position
                val position = smsItems.indexOf(smsItem)
                // A negative index means the item is already gone, for example after a double tap.
                if (position < 0)
                    return@setOnClickListener

                notifyItemRemoved(position)
                smsItems.remove(smsItem)
            }

            // Tapping the status text removes the item under the same rules as the button.
            holder.statusText.setOnClickListener {

                if (isSending)
                    return@setOnClickListener

                if (smsItem.status != statusSent)
                    return@setOnClickListener

                // earlier removals shift the item's position
                val position = smsItems.indexOf(smsItem)
                if (position < 0)
                    return@setOnClickListener

                notifyItemRemoved(position)
                smsItems.remove(smsItem)
            }
        }
    }
}
