package callbacks

/** Called with the text a dialog or the barcode scanner produced. */
fun interface ResultCallback {
    fun invoke(result: String)
}

/** Called with the id of the item picked in a MySpinner. */
fun interface IntResultCallback {
    fun invoke(result: Int)
}

/** Called with the value a MyNumberPicker moved to. */
fun interface DoubleResultCallback {
    fun invoke(result: Double)
}

/** Called with true when the SMS went out, false when it failed (SmsSender). */
fun interface BooleanResultCallback {
    fun invoke(sent: Boolean)
}
