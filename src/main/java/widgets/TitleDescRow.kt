/*
 * Builds a table row of two equal-width text cells, description then title, and appends it to the
 * given wrapper.
 */
package widgets

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TableRow
import android.widget.TextView
import callbacks.Action
import ir.zallemex.supermarket.R
import tools.AppUtils

/**
 * padding, when given, must hold at least four values, read as left, top, right and bottom.
 */
class TitleDescRow @JvmOverloads constructor(
    activity: Activity, wraper: ViewGroup,
    title: String, desc: String,
    gravity: Int = Gravity.RIGHT, padding: ArrayList<Int>? = null, onclick: Action?=null
) :TableRow (activity){
   lateinit var txtDesc: TextView
    lateinit var txtTitle: TextView

   init {
        var fontSize = AppUtils.getDimension2(R.dimen._13sdp)
        // Fixed left-to-right, so the description cell, added first, sits on the left even in
        // right-to-left locales.
        this.setLayoutDirection(LAYOUT_DIRECTION_LTR)
        txtDesc = FormViews.instance.createTextView(activity,this,desc,size = fontSize)
        txtTitle = FormViews.instance.createTextView(activity,this,title,size = fontSize)

        txtDesc.id=R.id.descID
        txtTitle.id=R.id.titleID
        txtTitle.gravity=gravity
        txtDesc.gravity=gravity

        // Both cells get width 0 and weight 1 below, splitting the row's width in half.
        this.gravity=Gravity.CENTER
        txtDesc.tag="m"
        (txtTitle.layoutParams as LayoutParams).width=0
        (txtTitle.layoutParams as LayoutParams).weight=1f
        (txtDesc.layoutParams as LayoutParams).width=0
        (txtDesc.layoutParams as LayoutParams).weight=1f
        // Only the description cell reacts to clicks.
        onclick?.let { action -> txtDesc.setOnClickListener { invoke(action, it) } }
        padding?.let { txtTitle.setPadding(it[0], it[1], it[2], it[3]) }
        padding?.let { txtDesc.setPadding(it[0], it[1], it[2], it[3]) }

        wraper.addView(this)
        // Set after addView, which gives the row its layout params.
        this.layoutParams.width=LayoutParams.MATCH_PARENT
    }

    private  fun invoke(a: Action, view: View) {
        a.invoke()
    }

}
