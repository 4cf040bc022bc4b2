/*
 * Maps each SmsSender callback onto an ActivitySendSms status code for one item, then refreshes
 * the whole list. onSent stores statusCancelled, which the adapter labels as sent, and
 * onNotDelivered stores statusNoCredit.
 */
package ir.zallemex.supermarket.sms

class SmsSendListener(
    private val item: ActivitySendSms.SmsItem,
    private val sms: ActivitySendSms
) : SmsSender.SmsResultListener {

    override fun onStart() {
        item.status = sms.statusSending
        sms.adapter.notifyDataSetChanged()
    }

    override fun onSent() {
        item.status = sms.statusCancelled
        sms.adapter.notifyDataSetChanged()
    }

    override fun onDelivered() {
        item.status = sms.statusDelivered
        sms.adapter.notifyDataSetChanged()
    }

    override fun onNotDelivered() {
        item.status = sms.statusNoCredit
        sms.adapter.notifyDataSetChanged()
    }

    override fun onFailed() {
        item.status = sms.statusFailed
        sms.adapter.notifyDataSetChanged()
    }
}
