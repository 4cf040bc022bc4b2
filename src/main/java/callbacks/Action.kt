package callbacks

/** A piece of work run later: a click, a clear button, an action after a permission is granted. */
fun interface Action {
    fun invoke(): Any?
}
