/*
 * Shows a single-line field with a chevron that opens a dialog listing SpinnerItem id/title pairs
 * and writes the chosen title back into the field. Items live in mArray, which the constructor and
 * setArray keep non-null. addItem, setArray and the setItemToShow methods update the shown title
 * and selectedId together. A tap, unless disable is set, turns the arrow and builds a fresh dialog
 * from the current list. Picking an entry calls selectWork with its id and dismisses the dialog,
 * and the dismiss listener turns the arrow back.
 */
package tools.custom_views

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.RotateAnimation
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import callbacks.IntResultCallback as ResultCallback
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.AppUtils
import tools.activity.SecureBaseActivity as ActivityRoot
import widgets.BaseActionView
import widgets.EditFieldView

/** The text view inside an EditFieldView (its own field of that name is private). */
private val EditFieldView.editText: TextView
    get() = getEditText()

class MySpinner : BaseActionView {
    // The context must be an ActivityRoot, since it is cast to one here and to Activity again in
    // showDialog.
    constructor(context: Context?, attrs: AttributeSet?) : this(context as ActivityRoot, null, attrs)

    constructor(mContext: Activity, wrapLayout: LinearLayout? = null, attrs: AttributeSet? = null, mText: String = "",
                hintDescText: String = "",
                array: ArrayList<SpinnerItem>? = null, selectWork: ResultCallback? = null) : super(mContext, attrs) {
        this.mContext = mContext
        this.wrapLayout = wrapLayout
        this.selectWork = selectWork
        this.mArray = array
        this.hintDescText=hintDescText
        textView = EditFieldView(mContext, this, "",false,false,hintDescText)
        // Gives the inner text view a right padding equal to the margin_start dimension.
        textView.findViewById<View>(R.id.editText).setPadding(0, 0, AppUtils.getDimension2(R.dimen.margin_start).toInt(),0)
        txtArrow = textView.findViewById<View>(R.id.txtArrow) as TextView
        txtArrow.text=mContext.getString(R.string.chevron)
        txtArrow.isVisible=true
        // Replacing a null list here lets later mArray!! calls run on an empty list instead of
        // throwing.
        if(this.mArray==null)
            this.mArray=ArrayList()
        textView.singleLine=true
        // animateArrow runs before showDialog sets popupOpen, so an opening tap rotates the arrow
        // from 0 to 180 degrees.
        textView.setOnClickListener {
            if(!disable){
                animateArrow()
                showDialog()
            }
        }
        // With a wrapLayout, the spinner adds itself to it and copies its colour only when that
        // background is a plain ColorDrawable; otherwise bg_color keeps its inherited value.
        // Without one it reads its own background instead.
        if (wrapLayout != null) {
            // Take the background colour from the hosting layout
            val dw = wrapLayout.background
            if (dw is ColorDrawable) {
                bg_color = (dw as ColorDrawable).color
            }
            wrapLayout.addView(this)
            this.setBackgroundColor(bg_color)
            textView.setBgColor(bg_color)
        } else {
            val dw = background
            if (dw is ColorDrawable) {
                bg_color = (dw as ColorDrawable).color
            }
            textView.txtDesc.setBackgroundColor(bg_color)
            textView.setBackgroundColor(bg_color)
        }
    }

    // Stays 0 until an item is shown or picked, so it can name an id that is not in the list.
    var selectedId = 0
    var disable=false
    // Decides which way animateArrow turns, so it must change only after the opening animation and
    // after the closing one.
    var popupOpen = false
    var dialog: Dialog? = null
    var mPopupTitle: String = ""
    var mPopupDesc: String =""
    var mSplitMode:Boolean=false
    var hintDescText = ""
    var THEME_BRIGHT = 0
    var wrapLayout: LinearLayout? = null
    var selectWork: ResultCallback? = null

    lateinit var mContext: Context

    var textView: EditFieldView
    var txtArrow: TextView
    var mArray: ArrayList<SpinnerItem>? = null
    // The new id is the size before adding plus one, e.g. with 2 items the appended item gets id
    // 3; the returned value is the new size.
    fun appendItem(title: String):Int {
        return  addItem(mArray!!.size+1,title)
    }
    // Every add calls showFirstItem, so the field jumps back to the first item and selectedId to
    // its id, not to the item just added.
    fun addItem(id: Int, title: String) :Int{
        mArray!!.add(SpinnerItem(id, title))
        showFirstItem()
        return  mArray!!.size
    }

    val text: String
        get() = textView.string

    // Returns quietly when mArray is null.
    private fun showFirstItem() {
        val list=mArray ?:return
        textView.editText.setText(list[0].title)
        selectedId=list[0].id
    }

    fun setBgColor(bgColor: Int) {
        textView.setBgColor(bgColor)
    }

    // Rotates the arrow up or down depending on whether the popup is open
    private fun animateArrow() {
        val rotate: Animation = if (popupOpen) {
            RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        } else {
            RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        }
        rotate.duration = 400
        rotate.interpolator = OvershootInterpolator()
        // Keeps the arrow at its final angle after the animation ends; without it the arrow would
        // snap back to its start angle.
        rotate.fillAfter = true
        txtArrow.startAnimation(rotate)
    }

    // Each call builds a new Dialog and replaces the dialog field, so rows always reflect the list
    // as it is now.
    fun showDialog() {
        val activity = mContext as Activity
        dialog = Dialog(activity)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val layout = activity.layoutInflater.inflate(R.layout.my_dialog_choose_people, null)
        dialog!!.setContentView(layout)
        dialog!!.setCanceledOnTouchOutside(true)
        // The dialog is shown only while the activity is not finishing; the title, description and
        // rows are filled in after this call.
        if (!activity.isFinishing) dialog!!.show()

        val txtCurrentYear = layout.findViewById<View>(R.id.txt_pre_year)
        txtCurrentYear.isVisible = false

        popupOpen = true

        val continerLyt = layout.findViewById<LinearLayout>(R.id.container)
        val title = layout.findViewById<TextView>(R.id.title)
        val description = layout.findViewById<TextView>(R.id.description)
        // An empty popup title or description hides its view instead of leaving a blank line.
        if (mPopupTitle.length < 1) {
            title.visibility = View.GONE
        } else {
            title.text = mPopupTitle
            title.visibility = View.VISIBLE
        }
        if (mPopupDesc.length < 1) {
            description.visibility = View.GONE
        } else {
            description.text = mPopupDesc
            description.visibility = View.VISIBLE
        }

        // Rows are appended in list order, and each row's tag carries its item id.
        for (item in mArray!!) {
            val dialogLayout = activity.layoutInflater.inflate(R.layout.result_item, null)
            val tvTitle = dialogLayout.findViewById<TextView>(R.id.editText)
            val txtArrow = dialogLayout.findViewById<TextView>(R.id.txtArrow)
            txtArrow.isVisible=false
            tvTitle.text = item.title
            dialogLayout.tag = item.id
            continerLyt.addView(dialogLayout, continerLyt.childCount)
            dialogLayout.setOnClickListener {
                textView.editText.setText(item.title)
                selectedId = item.id
                selectWork?.invoke(item.id)
                dialog!!.dismiss()
            }
        }
        // Also fires when the dialog is cancelled by a touch outside; animateArrow runs while
        // popupOpen is still true, so it rotates 180 back to 0 before the flag is cleared.
        dialog!!.setOnDismissListener {
            animateArrow()
            popupOpen = false
        }
        // Runs after the rows are added so that they get the font too.
        AppUtils.applyFontToViews(layout as ViewGroup)
    }

    class SpinnerItem(val id: Int, val title: String)
    fun setOnItemClick(selectWork: ResultCallback) {
        this.selectWork = selectWork
    }

    // A null list becomes an empty one without touching the displayed title; a non-null list shows
    // its first item.
    fun setArray(array: ArrayList<SpinnerItem>?){
        this.mArray=array ?: ArrayList()
        if (array != null) showFirstItem()
    }

    fun setPopupTitle(popupTitle: String) {
        mPopupTitle = popupTitle
    }

    // Shows the first item whose id matches without calling selectWork; an unknown id leaves the
    // title and selectedId unchanged.
    fun setItemToShow(id: Int) {
        for (item in mArray!!){
            if (item.id==id){
                textView.editText.setText(item.title)
                selectedId = item.id
                break
            }
        }
    }

    // Like setItemToShow, but also reports the match to selectWork as if the user had picked it.
    fun setItemToShowByAction(id: Int) {
        for (item in mArray!!){
            if (item.id==id){
                textView.editText.setText(item.title)
                selectedId = item.id
                selectWork?.invoke(id)
                break
            }
        }
    }

    // Uses one string as the stored hint text, the description text and the field's hint.
    fun setHintAndDescText(string: String) {
        hintDescText=string
        textView.setDescText1(string)
        textView.editText.hint=hintDescText
    }

    companion object Presets {
        fun defaultItems():ArrayList<SpinnerItem>{
            return arrayListOf(SpinnerItem(0,"ایران یکان"),SpinnerItem(1,"ایران سانس"))
        }
        /**
         * Ids 0 to 3 follow the order of the four language strings, which are read from the
         * application context at call time.
         */
        fun localizedItems():ArrayList<SpinnerItem>{
            val locs=ArrayList<SpinnerItem>()
            locs.add(SpinnerItem(0,SupermarketApp.context.getString(R.string.lang_en)))
            locs.add(SpinnerItem(1,SupermarketApp.context.getString(R.string.lang_fa)))
            locs.add(SpinnerItem(2,SupermarketApp.context.getString(R.string.lang_ps)))
            locs.add(SpinnerItem(3,SupermarketApp.context.getString(R.string.lang_ar)))
            return locs
        }
        /**
         * The screen the app opens on; ids 0 to 3 match the "intro_activity" setting that
         * ActivitySplash.startByIntroStep reads.
         */
        fun introActivityItems():ArrayList<SpinnerItem>{
            val context=SupermarketApp.context
            return arrayListOf(SpinnerItem(0,context.getString(R.string.counter)),SpinnerItem(1,context.getString(R.string.person_list)),
                SpinnerItem(2,context.getString(R.string.product_list)),SpinnerItem(3,context.getString(R.string.financial)))
        }
    }
}
