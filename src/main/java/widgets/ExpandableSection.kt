/*
 * Builds a collapsible panel: tapping its header animates the body's height open or shut and
 * rotates an arrow, and the header can also show a second button. Construction runs in a fixed
 * order. The header height default is set first, then styled attributes fill any values still at
 * their sentinels, the layout is inflated and styled, and the title, expanded flag, wrapper and
 * button are applied last. The open or closed state is saved in the application's shared
 * preferences under the host context's class simple name joined with the header title. After
 * construction it is restored, unless the section is forced open or in view mode.
 */
package widgets

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.Transformation
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import callbacks.Action
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp

/**
 * A head_height of 0 means the default header height. A bgColor equal to the transparent colour
 * lets readAttributes pick one. isExpanded opens the body and turns off restoring the saved state.
 */
class ExpandableSection @JvmOverloads constructor(
    var mContext: Context, wraper: ViewGroup?=null,
    var mGravity: Int = Gravity.CENTER,
    var head_height: Float = 0.0f,
    mString: String = "",  loadLastState:Boolean=true,
    var viewMode: Boolean = false,
    set: AttributeSet? = null,
    var bgColor: Int = ContextCompat.getColor(mContext, R.color.transparent),
    btn2String: String? = "",  onBtn2Click: Action?=null,
    // the names other screens give the title, and a section that always opens
    title: String = mString, headerText: String = title, isExpanded: Boolean = false, isBottomSeparatorVisible: Boolean = false
) : LinearLayout(mContext, set) {
    lateinit var btn2: TextView
    lateinit var lytRoot: LinearLayout
    lateinit var lytHead: RelativeLayout
    lateinit var lytBody: LinearLayout
    lateinit var txtHeadTitle: TextView
    lateinit var txtRottateIcon: TextView
    /**
     * Also the sentinel that readAttributes compares head_height against; init copies it into
     * head_height when 0 is passed.
     */
    var defHeaderHeight = resources.getDimension(R.dimen._25sdp)
    var headerTitle: String? = null
    var iconString: String = btn2String ?: ""
    var arrow_size = 0f
    var headBgColor=0
    var headTextColor=0
    var loadLastState:Boolean =true
    /**
     * onHeadClick ignores taps while this is true; collapseAnimated raises it during its frames
     * and clears it on the last one.
     */
    var animating=false
  ;

    /**
     * Arrow rotation 180 marks collapsed and 0 marks expanded; unlike the animated variants, this
     * writes nothing to preferences.
     */
    fun collapseImmediately() {
        lytBody.visibility = View.GONE
        txtRottateIcon.rotation = 180f
    }

    /**
     * Adapts an Action to a click listener; the clicked view is not passed on.
     */
    private fun invoke(a: Action, view: View) {
        a.invoke()
    }

    /**
     * Shrinks the body linearly from its measured height: with 200 px, a frame at 0.25 sets 200 -
     * 50 = 150. The last frame hides the body with GONE and saves false.
     */
    fun collapseAnimated(time: Long = 300) {
        val initialHeight = lytBody.measuredHeight
        val a: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                animating=true
                if (interpolatedTime == 1f) {
                    lytBody.visibility = View.GONE
                    animating=false
                    // Sections with the same title on the same screen class share this key.
                    SupermarketApp.instance.prefs.edit().putBoolean(mContext.javaClass.simpleName + headerTitle, false).apply()
                } else {
                    lytBody.layoutParams.height = initialHeight - (initialHeight * interpolatedTime).toInt()
                    lytBody.requestLayout()
                }
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }
        a.duration = time
        lytBody.startAnimation(a)

    }

    fun expandAnimated(time: Long = 300) {

        animating=false

        // Measures the body at the root's exact width and unbounded height to learn its natural
        // height while it is still hidden.
        val widthSpec = MeasureSpec.makeMeasureSpec(lytRoot.width, MeasureSpec.EXACTLY)
        val heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        lytBody.measure(widthSpec, heightSpec)
        val targetHeight = lytBody.measuredHeight
        lytBody.layoutParams.height = 1
        lytBody.visibility = View.VISIBLE
        val a: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // With targetHeight 200, a frame at 0.5 sets 100. The final frame switches to
                // WRAP_CONTENT so later content changes can still resize the body.
                lytBody.layoutParams.height =
                    if (interpolatedTime == 1f) ViewGroup.LayoutParams.WRAP_CONTENT else (targetHeight * interpolatedTime).toInt()

                lytBody.requestLayout()
                lytBody.invalidate()
                if (interpolatedTime == 1f) {
                    SupermarketApp.instance.prefs.edit().putBoolean(mContext.javaClass.simpleName + headerTitle, true).apply()
                   animating=false
                }
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }
        a.duration = time
        lytBody.startAnimation(a)

    }

    /**
     * Each value replaces a constructor value only while that value still holds its sentinel: an
     * empty iconString, a transparent bgColor, or a head_height equal to defHeaderHeight. The
     * title, header colours and arrow_size are always taken, and the TypedArray is recycled
     * afterwards.
     */
    fun readAttributes(set: AttributeSet?) {
        val a: TypedArray = mContext.obtainStyledAttributes(set, R.styleable.expandable_section)
        headerTitle = a.getString(R.styleable.expandable_section_exp_headerTitle)
        if (iconString.length == 0) iconString = "" + a.getString(R.styleable.expandable_section_exp_headerIcon)
        headBgColor = a.getColor(
            R.styleable.expandable_section_exp_headBgColor,
            ContextCompat.getColor(mContext, R.color.shomre6)
        )
        headTextColor = a.getColor(
            R.styleable.expandable_section_exp_headTextColor,
            ContextCompat.getColor(mContext, 2131099708)
        )
        if (bgColor == ContextCompat.getColor(mContext, R.color.transparent)) bgColor = a.getColor(
            R.styleable.expandable_section_exp_bgColor,
            ContextCompat.getColor(mContext, R.color.bg1)
        )
        if (head_height == defHeaderHeight) head_height = a.getDimension(R.styleable.expandable_section_exp_headHeight, defHeaderHeight)
        arrow_size = a.getDimension(
            R.styleable.expandable_section_exp_arrowSize,
            resources.getDimension(R.dimen._13sdp)
        )
        a.recycle()
    }

    fun initViews() {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.widg_expandable_section, this) as ViewGroup

        lytRoot = view.findViewById(R.id.lyt_root)
        lytHead = view.findViewById(R.id.lyt_head)
        lytBody = view.findViewById(R.id.lyt_body)

        txtHeadTitle = view.findViewById(R.id.txt_headTitle)
        txtRottateIcon = view.findViewById(R.id.txt_rottateIcon)
        btn2 = view.findViewById(R.id.btn2)

        txtHeadTitle.setTextColor(headTextColor)
        txtRottateIcon.setTextColor(headTextColor)
        btn2.setTextColor(headTextColor)
        txtHeadTitle.text=headerTitle

        if (iconString.length > 0) {
            btn2.text = iconString
            btn2.visibility = View.VISIBLE
        } else btn2.visibility = View.GONE

        if (viewMode) applyViewMode()

        lytBody.setBackgroundColor(bgColor)
        lytBody.gravity = mGravity
        // arrow_size is in pixels while textSize takes sp, so it is divided by scaledDensity: 26
        // px at 2.0 gives 13 sp.
        txtRottateIcon.textSize = arrow_size / resources.displayMetrics.scaledDensity

        if (head_height > 0) lytHead.layoutParams.height = head_height.toInt()

        lytHead.setOnClickListener { onHeadClick() }

        if (viewMode) {
            expandImmediately()
        } else {
            // Posted so the restore runs after init has finished, by which time setHeadTitle has
            // set the final headerTitle used in the preference key.
            if (loadLastState) lytHead.post { restoreExpandState() }
        }
    }

    private fun restoreExpandState() {
        // Defaults to true, so a section that was never toggled opens expanded.
        val state = SupermarketApp.instance.prefs.getBoolean(mContext.javaClass.simpleName + headerTitle, true)
        if (state) expandImmediately()
        else collapseImmediately()
    }

    fun expandImmediately() {
        lytBody.visibility = View.VISIBLE
        txtRottateIcon.rotation = 0f
    }

    /**
     * View mode keeps the body open, hides the arrow and makes onHeadClick do nothing.
     */
    fun applyViewMode() {
        expandImmediately()
        viewMode = true
        txtRottateIcon.visibility = View.GONE
        txtHeadTitle.gravity = Gravity.CENTER

    }

    private fun onHeadClick() {
        if (viewMode) return
        if (animating) return
        var from = 0f
        var to = 180f
        val bodyIsVisible = lytBody.visibility == View.VISIBLE
        // The direction comes from the body's current visibility: a visible body collapses and a
        // hidden one expands.
        if (bodyIsVisible) {
            collapseAnimated();from = 180f;to = 0f
        } else {
            expandAnimated()
        }
        // The rotation animation is drawn on top of the fixed 180 set below. Expanding spins from
        // 180 to 360, ending where expandImmediately's 0 does, and collapsing spins from 360 to
        // 180. fillAfter holds the last frame.
        val rotate = RotateAnimation(
            from, to, Animation.RELATIVE_TO_SELF,
            0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        )
        rotate.setDuration(300)
        rotate.setInterpolator(OvershootInterpolator())
        rotate.fillAfter = true
        txtRottateIcon.rotation = 180f
        (txtRottateIcon as View).startAnimation(rotate)
    }




    /**
     * Changing the title also changes the preference key used by later saves and restores.
     */
    fun setHeadTitle(s: String) {
        headerTitle = s
        txtHeadTitle.text = headerTitle
    }

    var lytWraper: ViewGroup? = null

    init {
        this.mContext = mContext
        this.loadLastState=loadLastState && !isExpanded
        // Must come before readAttributes, so its comparison with defHeaderHeight lets an
        // attribute replace the default.
        if (head_height == 0f) this.head_height = defHeaderHeight
        // Attributes are read before initViews because the inflated views are coloured and sized
        // from them.
        readAttributes(null)//attrs  for reading other props
        initViews()

        setHeadTitle(headerText)
        if (isExpanded) expandImmediately()

        if (wraper != null) {
            wraper.addView(this, wraper.getChildCount())
        }
        // This sets btn2's visibility from btn2String alone, replacing the choice initViews made
        // from iconString.
        btn2.setVisibility(if (btn2String.isNullOrEmpty()) View.GONE else View.VISIBLE)

        if (onBtn2Click !=null) btn2.setOnClickListener { invoke(onBtn2Click,it) }
        // a thin line under the section
        if (isBottomSeparatorVisible) { orientation = VERTICAL; addView(View(mContext).apply { setBackgroundColor(ContextCompat.getColor(mContext, R.color.line_color)) }, LayoutParams(LayoutParams.MATCH_PARENT, 2)) }

    }
}
