/*
 * A segmented selector that lays its items in a row and moves a rounded indicator under the chosen
 * one. Items go into both the lytAll layout and the items list, so a child's position in lytAll is
 * also its index in the list. A click, or a call to selectItem, selectItemAt or setSelectionLast,
 * updates selectedIndex and may run the item's Action; the indicator change is posted to txtCircle
 * so that item positions and widths are measured first. An animated change first resizes the
 * indicator, then MySelectorAnimListener slides it and clears the animating flag.
 */
package tools.custom_views.my_selector

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.card.MaterialCardView

import callbacks.Action

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.marketer.ActivityAddOrEditMarketer

import tools.AppUtils
import tools.activity.SecureBaseActivity

import widgets.BaseActionView
import widgets.FormViews

/**
 * Both constructors need an Activity: the attribute-set constructor casts its context to
 * SecureBaseActivity.
 */
class MySelector : BaseActionView {
    var mContext: Activity
    var wrapLayout: ViewGroup? = null
    private var descText: String? = null
    private var enabled = false

    private var selectedIndex = 0
    val view: View
    private val items = ArrayList<SelectorItem>()
    var lastSelectedView: View? = null
    /**
     * While true, further animated selections are ignored. MySelectorAnimListener resets it once
     * the width animation ends.
     */
    var animating = false

    /**
     * Milliseconds used for the indicator's width animation and for its slide; lastSelectedView is
     * also set 10 ms before this elapses.
     */
    var during: Long = 200
    private var selectedView: View? = null


    var lytAll: LinearLayout
    var lytCard: MaterialCardView
    lateinit var txtCircle: TextView
    var txtDesc: TextView

    constructor(context: Context, set: AttributeSet?) : this(
        context as SecureBaseActivity, null, set, "", false
    ) {
        mContext = context as Activity
    }

    constructor(
        activity: Activity, wrapLayout: ViewGroup? = null, set: AttributeSet? = null,
        hint: String = "", showLabel: Boolean = false, title: String = ""
    ) : super(
        activity,
        set
    ) {
        mContext = activity
        this.wrapLayout = wrapLayout
        // An empty hint falls back to the title, and an empty result hides txtDesc.
        val descText = hint.ifEmpty { title }
        this.descText = descText
        view = mContext.layoutInflater.inflate(R.layout.my_selector, null) as ViewGroup
        setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent))

        txtDesc = view.findViewById(R.id.txtDesc)
        lytCard = view.findViewById(R.id.lytCard)
        lytAll = view.findViewById(R.id.lytAll)
        txtCircle = view.findViewById(R.id.txtCircle)
        enabled = true
        val d = FormViews.createRoundedBackground(
            ContextCompat.getColor(mContext, R.color.colorPrimary),
            ContextCompat.getColor(mContext, R.color.colorAccent3), 2,
            AppUtils.getDimension2(R.dimen.main_circle_width), true
        )
        txtCircle.background = d
        setDescText(descText)

        addView(view)

        setGravity(Gravity.CENTER)
        // -2 is WRAP_CONTENT for both width and height.
        view.layoutParams = LinearLayout.LayoutParams(-2, -2)
        // With no wrapLayout, the view is not attached anywhere, and the caller must add it.
        if (wrapLayout != null) {
            if (wrapLayout.background is ColorDrawable) {

                bg_color = (wrapLayout.background as ColorDrawable).color
            }
            wrapLayout?.addView(this)

            // Whatever colour was read from the wrapper above, the card and this view end up with
            // accent_100.
            bg_color = ContextCompat.getColor(mContext, R.color.accent_100)
            lytCard.setCardBackgroundColor(bg_color)
            setBackgroundColor(bg_color)

            if (showLabel) {
                setFullWidthLayout()
            }
        }
    }

    /**
     * Returns the item so callers can later disable it or change its title.
     */
    fun addItem(title: String, work: Action? = null): SelectorItem {
        val item = SelectorItem(title, work = work)
        lytAll.addView(item)
        items.add(item)
        AppUtils.applyFontToViews(item)
        return item
    }

    fun selectItem(index: Int, animate: Boolean) {
        val circle = findViewById<TextView>(R.id.txtCircle)
        // An animated selection leaves the index to selectView, which sets it once it runs.
        if (!animate) {
            selectedIndex = index
        }
        circle.post { selectAtIndex(index = index, selector = this, animate = animate) }
    }

    fun setSelectionLastNoAction() {
        val circle = findViewById<TextView>(R.id.txtCircle)
        // The index is set right away so that reads made before the post runs already see the last
        // item; no Action is run.
        selectedIndex = lytAll.childCount - 1
        circle.post {
            val lastSelectedView = lytAll.getChildAt(lytAll.childCount - 1)
            selectView(lastSelectedView!!, true)
            selectedIndex = lytAll.childCount - 1
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Visibility changes can come before a fresh layout, so the indicator is placed again on a
        // later pass.
        if (visibility == VISIBLE) {
            post { refreshSelection(this) }
        }
    }

    fun selectView(view: View, animate: Boolean) {
        val titleColor = ContextCompat.getColor(mContext, R.color.black54)
        val titleDisabledColor = ContextCompat.getColor(mContext, R.color.black26)

        // The previous item is greyed out and tagged "l", and the new one below is tagged "m",
        // before fonts are reapplied to each.
        if (selectedView != null) {
            (selectedView!!.findViewById<View>(R.id.txtTitle) as TextView).setTextColor(
                titleDisabledColor
            )
            selectedView!!.findViewById<TextView>(R.id.txtTitle).tag = "l"
            AppUtils.applyFontToViews(selectedView as ViewGroup)
        }
        selectedView = view
        val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
        val diff = AppUtils.getDimension2(R.dimen.main_circle_width)
        txtTitle.tag = "m"
        AppUtils.applyFontToViews(view as ViewGroup)
        if (!animate) {
            // The indicator is inset by diff / 2 on each side of the item: an item at x = 100 and
            // 200 px wide, with diff = 16, gives translationX 108 and width 184.
            val viewCenterPosition = view.getX() + diff / 2
            txtCircle.animate().translationX(viewCenterPosition).setDuration(0).start()
            val lp = txtCircle.layoutParams
            lp.width = (view.getMeasuredWidth() - diff).toInt()
            txtCircle.layoutParams = lp
            txtCircle.visibility = View.VISIBLE

            txtTitle.setTextColor(titleColor)
        } else {
            // Returning here also skips the index search below; the click handler has already
            // stored the index by then.
            if (animating) {
                return
            }
            animating = true
            val animator =
                ValueAnimator.ofObject(ArgbEvaluator(), titleDisabledColor, titleColor).apply {
                    // The title fade uses a fixed 200 ms, not during.
                    duration = 200
                    addUpdateListener(MySelectorColorListener(txtTitle))
                }
            animator.start()
            txtCircle.visibility = View.VISIBLE
            txtCircle.height = view.height
            // Animates from the item width under the current indicator to the new item width.
            // setCircleWidth subtracts diff on every frame, so the end width matches the
            // unanimated branch.
            val widthAnimator = ValueAnimator.ofInt(txtCircle.measuredWidth + diff.toInt(), view.measuredWidth)
            widthAnimator.interpolator = AccelerateInterpolator()
            widthAnimator.duration = during
            widthAnimator.addUpdateListener { setCircleWidth(diff, this, it) }
            val animListener =
                MySelectorAnimListener(view, diff, lytAll.width.toFloat(), selector = this@MySelector)
            widthAnimator.addListener(animListener)
            widthAnimator.start()
        }

        // If view is not a child of lytAll, selectedIndex keeps its previous value.
        var i = 0
        val count = lytAll.childCount
        while (i < count) {
            if (view === lytAll.getChildAt(i)) {
                selectedIndex = i
            }
            ++i
        }

        postDelayed({ setLastSelectedDelayed(this, view) }, during - 10)
    }


    /**
     * The text is parsed as HTML, so markup in hints and titles is rendered.
     */
    fun setDescText(descText: String) {
        this.descText = descText
        if (descText.isNotEmpty()) {
            txtDesc.text = Html.fromHtml(descText)
            txtDesc.visibility = View.VISIBLE
        } else {
            txtDesc.visibility = View.GONE
        }
    }

    fun getCurrentSelectedItem(): Int {
        return selectedIndex;
    }

    fun getCurrentSelectedItemAsView(): View? {
        return selectedView;
    }

    fun setCurrentSelectedItemAsView(view: View?) {
        selectedView = view
    }

    /**
     * The enabled flag stops item clicks from doing anything and stops selectAtIndex from running
     * the Action. When disabled, the indicator is drawn in colorAccent3 only.
     */
    fun setEnaible(enaible: Boolean) {
        enabled = enaible
        if (enaible) {
            val d = FormViews.createRoundedBackground(
                ContextCompat.getColor(mContext, R.color.colorPrimary),
                ContextCompat.getColor(mContext, R.color.colorAccent3), 2,
                AppUtils.getDimension2(R.dimen.main_circle_wrapper_width), true
            )
            txtCircle.background = d
        } else {
            val d = FormViews.createRoundedBackground(
                ContextCompat.getColor(mContext, R.color.colorAccent3),
                ContextCompat.getColor(mContext, R.color.colorAccent3), 2,
                AppUtils.getDimension2(R.dimen.main_circle_wrapper_width), true
            )
            txtCircle.background = d
        }
    }

    val isEnaible: Boolean
        get() = enabled

    fun setSelectionLast(animate: Boolean) {
        selectItem(lytAll.childCount - 1, animate = animate)
    }

    fun getItemCount(): Int {
        return items.size
    }

    /**
     * Uses selectedIndex as a position in items.
     */
    fun invokeSelectedWork() {
        items[getCurrentSelectedItem()].work?.invoke()
    }

    fun clearItems() {
        lytAll.removeAllViews()
        items.clear()
        // -1 marks that nothing is selected, so the next click on any item is not treated as a
        // repeat.
        selectedIndex = -1
        selectedView = null
    }

    fun setFullWidthLayout() {
        // -1 is MATCH_PARENT for the width; the height stays WRAP_CONTENT.
        val lp = LinearLayout.LayoutParams(-1, -2)
        view.layoutParams = lp
    }

    inner class SelectorItem (val title: String, val icon: String? = null, var work: Action? = null) :
        LinearLayout(mContext) {


        val view: View
        val txtTitle: TextView

        init {
            val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.my_selector_item, null)
            txtTitle = view.findViewById<TextView>(R.id.txtTitle)
            val txtIcon = view.findViewById<TextView>(R.id.txtIcon)
            txtTitle.text = title
            if (icon != null) {
                txtIcon.visibility = VISIBLE
                txtIcon.text = icon
            }

            // Clicks pass through these checks in order: the selector is disabled, the item is
            // disabled (shows not_access), or the item is already selected. The Action then runs
            // before the indicator starts moving.
            view.setOnClickListener {
                if (!enabled) {
                    return@setOnClickListener
                }
                if (!txtTitle.isEnabled) {
                    AppUtils.showMessage(this@MySelector.mContext, R.string.not_access)
                    return@setOnClickListener
                }
                // Inside this listener, this is the SelectorItem, which is the direct child of
                // lytAll, so its position in items matches selectedIndex.
                if (selectedIndex == items.indexOf(this)) {
                    return@setOnClickListener
                }
                selectedIndex = items.indexOf(this)
                work?.invoke()

                selectView(this, true)
            }
            addView(view)
        }

        fun setEnable(enable: Boolean) {
            txtTitle.isEnabled = enable
        }

        fun setTitle(title: String) {
            // Searches this item's inflated layout, so it updates the same TextView as txtTitle.
            findViewById<TextView>(R.id.txtTitle).text = title
        }
    }

    private fun selectAtIndex(index: Int, selector: MySelector, animate: Boolean) {
        // The bound allows childCount, but getChildAt returns null for any out-of-range index,
        // including negative ones, so the null check skips those.
        if (index <= selector.lytAll.childCount) {
            val lastSelectedView = selector.lytAll.getChildAt(index)
            if (lastSelectedView != null) {
                selector.selectedIndex = index
                selector.selectView(lastSelectedView, animate)
            }
        }
        // The Action runs after the view update and only while the selector is enabled and the
        // index is valid, even when no view was found.
        if (selector.enabled && selector.items.size > index && index >= 0) {
            selector.items[index].work?.invoke()
        }

    }


    fun selectItemAt(index: Int, animate: Boolean = true, invokeWork: Boolean = true) {
        if (index <= lytAll.childCount) {
            val lastSelectedView = lytAll.getChildAt(index)
            if (lastSelectedView != null) {
                // The index is stored at once, but the view update is posted. When invokeWork is
                // set, the Action below runs before the indicator moves, whether or not the
                // selector is enabled.
                selectedIndex = index
                txtCircle.post { selectViewAnimated(this, lastSelectedView, animate) }

            }
        }
        if (invokeWork && items.size > index && index >= 0) {
            items[index].work?.invoke()
        }

    }

    /**
     * Shows a stored choice: without animation, running the item's work only when notify is set. Posted behind the
     * redraws already waiting on the indicator, which set the index from their view and would undo the choice.
     */
    fun selectItemDefaults(index: Int, notify: Boolean = true) { txtCircle.post { selectItemAt(index, animate = false, invokeWork = notify) } }

    private fun selectViewAnimated(selector: MySelector, view: View, animate: Boolean) {
        selector.selectView(view, animate)
    }

    private fun setLastSelectedDelayed(selector: MySelector, view: View) {
        selector.lastSelectedView = view
    }

    private fun setCircleWidth(diff: Float, selector: MySelector, animation: ValueAnimator) {
        // The animator runs on full item widths, so diff is taken off each frame to keep the same
        // inset as the unanimated branch.
        val width = animation.animatedValue as Int - diff
        val lp = selector.txtCircle.layoutParams
        lp.width = width.toInt()
        selector.txtCircle.layoutParams = lp
    }

    private fun refreshSelection(selector: MySelector) {
        // Only ActivityAddOrEditMarketer redraws the selection when the view becomes visible; it
        // does so without animation and without running the Action.
        if (selector.context is ActivityAddOrEditMarketer) {
            selector.selectItemAt(index = selector.getCurrentSelectedItem(), animate = false, invokeWork = false)
        }
    }
}
