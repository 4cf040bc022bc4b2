package listeners

/** Told the picked date ("yyyy/MM/dd"), time ("HH:mm:ss") and the calendar selector's index. */
typealias DateChangedListener = (date: String, time: String, selectedIndex: Int) -> Unit
