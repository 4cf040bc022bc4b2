package app.styleable

import ir.zallemex.supermarket.R

/** The XML attribute sets of the custom views that read theirs by index. */
object StyleableAttrIds {
    /** 0 centre text, 2 mode. */
    @JvmField
    val BottomView: IntArray = R.styleable.BottomView

    /** 0 background, 1 border, 9 hint description, 10 hint colour. */
    @JvmField
    val dateViewAttrs: IntArray = R.styleable.MyDateView
}
