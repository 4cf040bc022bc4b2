package ui.colorpicker

/**
 * Told of each colour the picker shows: fromUser when it came from a touch, shouldPropagate when
 * other views should follow it.
 */
fun interface OnColorChangedListener {
    fun onColorChanged(color: Int, fromUser: Boolean, shouldPropagate: Boolean)
}
