package callback

import database.LedgerQueries

/** Called with the marketer record read from the server (MarketerApi). */
fun interface ResultCallback {
    fun invoke(result: LedgerQueries.Note)
}
