package e1

/** Called with true when the SMS went out, false when it failed (SmsSender). */
fun interface ResultCallback {
    fun invoke(sent: Boolean)
}
