/*
 * Builds the views of form screens in code and, when a parent is passed, adds them to it: icons,
 * check boxes, radio buttons, text views, title and value rows, icon header rows, paired fields,
 * spacers and chips. Most builders set the app's text typeface and convert resource dimensions
 * themselves. Several builders return a view whose layout params exist only after it has been
 * added to a parent. createTitledRow and createTableRow build on createTextView, and addPair finds
 * each field's inner editor and colours it through applyEditColors or applyItemColors.
 * alternateRowBackgrounds stripes the rows a container already holds, and the object keeps no
 * state between calls.
 */
package widgets

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Html
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import callbacks.Action
import com.rey.material.widget.CheckBox
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.AppUtils
import tools.Extensions
import tools.custom_views.DotTextView
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MySpinner

/**
 * Helper برای ساخت/تنظیم ویوهای فرم (متن، چک‌باکس، رادیو، آیکون و ...)
 */
object FormViews {
    /**
     * Returns the object itself, so FormViews.instance.x and FormViews.x reach the same members.
     */
    val instance get() = this

    /**
     * Builds a square icon glyph whose text comes from a string resource, tagged "icon" and given
     * the app typeface, with an optional click listener.
     */
    fun createIcon(
        context: Context,
        layout: LinearLayout?,
        iconRes: Int,
        color: Int = 0,
        sizeRes: Int = R.dimen.icb_height,
        listener: View.OnClickListener? = null
    ): DotTextView {
        val tv = DotTextView(context)
        tv.id = R.id.txt_icon
        tv.text = context.getString(iconRes)
        tv.tag = "icon"
        tv.setTextColor(color)
        tv.typeface = SupermarketApp.textTypeface()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tv.setBackgroundResource(R.drawable.touch_selector)
        }
        // The font size is the dimension in pixels divided by density and is passed to the
        // sp-based textSize setter. For example, 48px at density 2 gives 24, which draws as 48px
        // again when the font scale is 1.
        tv.textSize = context.resources.getDimension(R.dimen.icon_font_size) / context.resources.displayMetrics.density
        tv.gravity = Gravity.CENTER
        // A hidden holder becomes visible once it gets an icon. A null layout returns the icon
        // unattached.
        layout?.let {
            it.visibility = View.VISIBLE
            it.addView(tv)
        }
        // Width and height both take sizeRes in pixels, which keeps the icon square. These are
        // view properties, not layout params, so setting them after addView is fine.
        tv.height = context.resources.getDimension(sizeRes).toInt()
        tv.width = context.resources.getDimension(sizeRes).toInt()
        listener?.let { tv.setOnClickListener(it) }
        return tv
    }

    /**
     * Builds a material check box whose label is parsed as HTML. A colour of 0 keeps the style's
     * text colour, and a margin of 0 selects the default margin.
     */
    fun createCheckBox(
        activity: Activity,
        layout: ViewGroup? = null,
        text: String?,
        fullWidth: Boolean = true,
        color: Int = 0,
        margin: Int = 0
    ): CheckBox {
        // The default is more_spacing in pixels divided by density; for example, 16px at density 2
        // gives 8, which is then used as a pixel margin.
        val margin_ = if (margin == 0) (activity.resources.getDimension(R.dimen.more_spacing) / activity.resources.displayMetrics.density).toInt() else margin
        val cb1 = CheckBox(activity)
        cb1.typeface = SupermarketApp.textTypeface()
        cb1.applyStyle(R.style.MyCheckBox)
        cb1.text = Html.fromHtml(text)
        cb1.textSize = AppUtils.getDimension(R.dimen.more_spacing)
        if (color != 0) cb1.setTextColor(color)
        cb1.gravity = Gravity.CENTER_VERTICAL or Gravity.START
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cb1.foreground =
                AppCompatResources.getDrawable(activity, R.drawable.touch_selector)
        }
        // TableRow extends LinearLayout, so it is excluded by name. In a row, or in any other
        // parent, no params are set here, and addView supplies the parent's defaults. Margins go
        // on the left, top and right, never on the bottom.
        if (layout !is TableRow && layout is LinearLayout) {
            val lp = if (fullWidth) LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ) else LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.setMargins(margin_, margin_, margin_, 0)
            cb1.layoutParams = lp
        }

        // With a null layout, the box is returned unattached.
        layout?.addView(cb1)
        return cb1
    }

    /**
     * Builds a radio button with dark text. The RTL layout direction is set on the button itself,
     * so its circle sits on the right of the label whatever the app's locale.
     */
    fun createRadioButton(
        activity: Activity,
        layout: LinearLayout? = null,
        text: String?,
        fullWidth: Boolean = true
    ): RadioButton {
        // This is the same default margin as createCheckBox: the dimension in pixels divided by
        // density.
        val margin =
            (activity.resources.getDimension(R.dimen.more_spacing) / activity.resources.displayMetrics.density).toInt()
        val cb1 = RadioButton(activity)
        cb1.typeface = SupermarketApp.textTypeface()
        cb1.text = text
        cb1.typeface = SupermarketApp.textTypeface()
        cb1.setTextColor(Extensions.getActivityColor(activity, R.color.text_dark))
        cb1.layoutDirection = View.LAYOUT_DIRECTION_RTL
        val lp = if (fullWidth) LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ) else LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Params are assigned before setMargins, but they are the same object, so the margins
        // still apply. Params are set even when no layout is given.
        cb1.layoutParams = lp
        lp.setMargins(margin, margin, margin, 0)
        layout?.addView(cb1)
        return cb1
    }

    /**
     * Builds a horizontal row of two texts in text_medium size and the colour resource color, adds
     * it to wraper and returns it. desc is added first, so it sits at the start of the row and
     * title follows it.
     */
    fun createTitledRow(
        activity: Activity,
        wraper: ViewGroup,
        title: String,
        desc: String,
        textSelected: Boolean = true,
        gravity: Int = Gravity.RIGHT,
        color: Int = R.color.text_dark
    ): LinearLayout {
        val size = AppUtils.getDimension2(R.dimen.text_medium)
        val layout1 = LinearLayout(activity)

        // createTextView adds each text to layout1, which gives them LinearLayout.LayoutParams;
        // the casts below depend on that.
        val txt = createTextView(activity, layout1, desc, size = size)
        val txt2 = createTextView(activity, layout1, title, size = size)
        txt2.id = R.id.txt_title
        txt.id = R.id.txt_desc
        wraper.addView(layout1)
        txt2.gravity = gravity
        txt.gravity = gravity
        txt2.setTextColor(activity.resources.getColor(color))
        txt.setTextColor(activity.resources.getColor(color))
        // A width of 0 with a weight of 1 on both texts splits the row evenly between description
        // and title, whatever their text lengths.
        layout1.gravity = gravity
        (txt2.layoutParams as LinearLayout.LayoutParams).width = 0
        (txt.layoutParams as LinearLayout.LayoutParams).width = 0
        (txt.layoutParams as LinearLayout.LayoutParams).weight = 1f
        (txt2.layoutParams as LinearLayout.LayoutParams).weight = 1f
        // Only the description can become selectable; the title never does.
        txt.setTextIsSelectable(textSelected)
        return layout1
    }

    /**
     * Builds the same description and title pair inside a TableRow, with the two cells weighted
     * equally, and returns the row after adding it to wraper.
     */
    fun createTableRow(
        activity: Activity,
        wraper: ViewGroup,
        title: String,
        desc: String,
        textSelected: Boolean = true,
        gravity: Int = Gravity.START
    ): TableRow {
        val size = AppUtils.getDimension2(R.dimen.text_medium)
        val layout1 = TableRow(activity)

        val txt = createTextView(activity, layout1, desc, size = size)
        val txt2 = createTextView(activity, layout1, title, size = size)
        txt2.id = R.id.txt_title
        txt.id = R.id.txt_desc
        // The row must be added to wraper before layout1.layoutParams is read below. A view has no
        // layout params until a parent's addView gives it some, so reading them earlier would find
        // null.
        wraper.addView(layout1)
        txt.gravity = gravity
        txt2.gravity = gravity
        layout1.gravity = gravity
        (txt.layoutParams as TableRow.LayoutParams).weight = 1f
        (txt2.layoutParams as TableRow.LayoutParams).weight = 1f
        txt.setTextIsSelectable(textSelected)
        // The width is forced to match_parent on whatever params wraper generated.
        layout1.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT


        return layout1
    }


    /**
     * Inflates the menu item layout with no root, so the root's layout_ attributes are not applied
     * until the caller adds the view. It sets the name and a left-arrow glyph and applies app
     * fonts across the whole tree. The root must be a ViewGroup for the cast, and it gets a click
     * listener only when onClick is given.
     */
    fun inflateItem(activity: Activity, ItemName: String?, onClick: Action? = null): View {
        val view = activity.layoutInflater.inflate(R.layout.item_menu, null)
        val txt_name = view.findViewById<TextView>(R.id.txt_name)
        val return_icon = view.findViewById<TextView>(R.id.txt_icon)
        txt_name.text = ItemName
        return_icon.text = activity.getString(R.string.fa_arrow_left)
        val gradient = view as ViewGroup
        AppUtils.applyFontToViews(gradient)
        if (onClick != null) gradient.setOnClickListener {
            onClick.invoke()
        }
        return view
    }

    /**
     * Each older parameter is the default of its newer counterpart, so a caller may name either
     * one. For example, size = 0f makes textSize fall back to text_medium. A colour, gravity or
     * height of 0 each mean the default.
     */
    fun createTextView(
        activity: Activity,
        group: ViewGroup? = null,
        mString: String = "",
        color: Int = R.color.text_dark,
        size: Float = activity.resources.getDimension(R.dimen.text_medium),
        gravity: Int = 0,
        height: Int = 0,
        selectable: Boolean = false,
        listener: View.OnClickListener? = null,
        // the names other screens give the text, size, parent and colour; a trailing lambda is the listener.
        // A size of 0f (as the positional callers pass) means the default size, like a colour of 0.
        text: String = mString, textSize: Float = if (size > 0f) size else activity.resources.getDimension(R.dimen.text_medium), parent: ViewGroup? = group, colorRes: Int = color,
        onClick: View.OnClickListener? = listener
    ): TextView {
        val txt = TextView(activity)
        // Html.fromHtml turns raw newlines into spaces, so each \n becomes <br> first to keep the
        // line breaks.
        txt.text = Html.fromHtml(
            text.replace("\n", "<br>")
        )
        // Web URLs in the rendered text become tappable links drawn in one fixed blue.
        Linkify.addLinks(txt, Linkify.WEB_URLS)
        txt.setLinkTextColor(Color.parseColor("#0000EE"))
        // The size is applied in pixels, unlike the sp conversion in createIcon.
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        txt.typeface = SupermarketApp.textTypeface()
        if (colorRes != 0) txt.setTextColor(Extensions.getActivityColor(activity, colorRes))
        // The minimum height equals the text size, so an empty text with a 40px size is still at
        // least 40px tall.
        txt.minimumHeight = textSize.toInt()
        if (gravity == 0) {
            txt.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        } else {
            txt.gravity = gravity
        }
        // Padding and height apply only when a parent is given. Without one, the caller adds the
        // view and sets its layout.
        if (parent != null) {
            parent.addView(txt)
            txt.setPadding(20, 2, 20, 2)
            // The cast holds because LinearLayout's addView leaves LinearLayout.LayoutParams. The
            // height is in pixels and replaces the default height.
            if (parent is LinearLayout && height > 0) {
                val lp = txt.layoutParams as LinearLayout.LayoutParams
                lp.height = height
            }
        }
        // A listener also brings the theme's selectableItemBackground for touch feedback, which
        // replaces any earlier background.
        if (onClick != null) {
            txt.setOnClickListener(onClick)
            val outValue = TypedValue()
            activity.theme.resolveAttribute(
                android.R.attr.selectableItemBackground, outValue, true
            )
            txt.setBackgroundResource(outValue.resourceId)
        }
        if (selectable) txt.setTextIsSelectable(true)
        return txt
    }


    /**
     * Builds a small gray HTML text, right-aligned and vertically centred, with a minimum height
     * of txt_min_height. It is not attached to any parent.
     */
    fun createEndText(activity: Activity, txt: String?): TextView {
        val t = TextView(activity)
        t.text = Html.fromHtml(txt)
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.text_small_x))
        t.typeface = SupermarketApp.textTypeface()
        t.setTextColor(ContextCompat.getColor(activity, R.color.gray_400))
        t.minimumHeight = activity.resources.getDimension(R.dimen.txt_min_height).toInt()
        t.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
        return t
    }


    /**
     * ردیف عنوان و آیکون، خروجی LinearLayout
     */
    fun createIconRow(
        context: Context,
        name: String,
        icon: Int,
        preField: BaseActionView?,
        listener: View.OnClickListener?
    ): View {
        // The name is added before the icon, so the icon follows the title in the row's layout
        // direction. Both font sizes use the same pixels-divided-by-density conversion as
        // createIcon.
        val layout1 = LinearLayout(context)
        layout1.orientation = LinearLayout.HORIZONTAL
        layout1.gravity = Gravity.CENTER
        layout1.setPadding(context.resources.getDimension(R.dimen.txt_padding2).toInt(), 0, context.resources.getDimension(R.dimen.txt_padding2).toInt(), 0)

        val txt_return_icon = TextView(context)
        txt_return_icon.text = context.getString(icon)
        txt_return_icon.tag = "icon"
        txt_return_icon.typeface = SupermarketApp.textTypeface()
        txt_return_icon.setTextColor(ContextCompat.getColor(context, R.color.white))
        txt_return_icon.textSize = context.resources.getDimension(R.dimen.text_super_large) / context.resources.displayMetrics.density
        txt_return_icon.gravity = Gravity.CENTER

        val txt_name = TextView(context)
        txt_name.id = R.id.title_text
        txt_name.text = Html.fromHtml(name)
        txt_name.setTextColor(ContextCompat.getColor(context, R.color.white))
        txt_name.textSize = context.resources.getDimension(R.dimen.title_item) / context.resources.displayMetrics.density
        layout1.addView(txt_name)
        layout1.addView(txt_return_icon)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            layout1.setBackgroundResource(R.drawable.touch_selector)
        }
        // The touch selector's activated state is a solid colour under the row's white text.
        layout1.isActivated = true
        // The icon's height is icb_height in pixels, with a fixed 10px of padding on each side.
        txt_return_icon.height = context.resources.getDimension(R.dimen.icb_height).toInt()
        txt_return_icon.setPadding(10, 0, 10, 0)
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.setMargins(context.resources.getDimension(R.dimen.txt_padding3).toInt(), 0, context.resources.getDimension(R.dimen.txt_padding3).toInt(), 0)

        // The row wraps its content and has horizontal margins of txt_padding3.
        layout1.layoutParams = lp
        layout1.also {
            if (listener != null) {
                it.setOnClickListener(listener)
            }
        }
        // The condition reads as (non-null MyEditText) or EditFieldView. For either type, a dark
        // bg_color switches both texts to text_light, while any other field type keeps white text.
        if ((preField != null && preField is MyEditText || preField is EditFieldView) && AppUtils.isDarkColor(preField!!.bg_color)) {
            txt_return_icon.setTextColor(ContextCompat.getColor(context, R.color.text_light))
            txt_name.setTextColor(ContextCompat.getColor(context, R.color.text_light))
        }
        return layout1
    }


    /**
     * Only visible children advance the counter. For example, with children visible, gone,
     * visible, visible, the counter reaches 1, 2 and 3 at children 0, 2 and 3, so only child 2 is
     * striped. res chooses the bordered drawable over a plain gray_100 colour.
     */
    fun alternateRowBackgrounds(
        activity: Activity,
        viewGroup: ViewGroup,
        res:Boolean = true
    ) {
        val childCount = viewGroup.childCount
        var visibleChildIndex = 0

        for (i in 0 until childCount) {
            val child = viewGroup.getChildAt(i)
            if (child.visibility == View.VISIBLE) {
                visibleChildIndex++
                if (visibleChildIndex % 2 == 0) {// زوج: نوار خاکستری
                    if (res) {
                        child.setBackgroundResource(R.drawable.bk_gray_white_border)
                    } else {
                        child.setBackgroundColor(
                            ContextCompat.getColor(activity, R.color.gray_100)
                        )
                    }
                    // A MessageBar's inner text view is painted the same gray, so it matches its
                    // striped row.
                    if (child is MessageBar && child.textView != null) {
                        child.textView!!.setBackgroundColor(
                            ContextCompat.getColor(activity, R.color.gray_100)
                        )
                    }

                } else { // فرد: بدون پس‌زمینه
                    // Odd rows lose any background, including one from XML or an earlier call, so
                    // calling again after visibility changes restripes the rows consistently.
                    child.background = null
                }
            }
        }
    }


    /**
     * Places two fields side by side in a new horizontal row with weight 1 each. The row is
     * inserted into wraper at pos, or appended when pos is null, and then returned.
     */
    fun addPair(
        activity: Activity,
        wraper: LinearLayout,
        fitem: BaseActionView,
        sitem: BaseActionView,
        pos: Int? = null
    ): LinearLayout {
        val parent = LinearLayout(activity)
        parent.addView(fitem)
        parent.addView(sitem)
        (fitem.layoutParams as LinearLayout.LayoutParams).weight = 1f
        (sitem.layoutParams as LinearLayout.LayoutParams).weight = 1f

        if (pos != null) wraper.addView(parent, pos)
        else wraper.addView(parent)
        // Each item's inner editor is chosen by type: MyEditText, EditFieldView, MyDateView or
        // MySpinner. If more than one check matches, the later one wins.
        var et1: View? = null
        var et2: View? = null
        val myEditText1 = fitem is MyEditText
        if (myEditText1) et1 = (fitem as MyEditText).editText
        val myEditText2 = sitem is MyEditText
        if (myEditText2) et2 = (sitem as MyEditText).editText
        val editFieldView1 = fitem is EditFieldView
        if (editFieldView1) et1 = (fitem as EditFieldView).getEditText()
        val editFieldView2 = sitem is EditFieldView
        if (editFieldView2) et2 = (sitem as EditFieldView).getEditText()
        if (fitem is MyDateView) et1 = fitem.getInnerTextView()
        if (sitem is MyDateView) et2 = sitem.getInnerTextView()
        if (fitem is MySpinner) et1 = fitem.textView.getEditText()
        if (sitem is MySpinner) et2 = sitem.textView.getEditText()

        // Both items must yield an editor whose params are RelativeLayout.LayoutParams; otherwise
        // the casts below throw. The first editor gets left and top margins, and the second gets
        // left, top and right margins. That leaves one more_spacing gap between the fields and at
        // each outer edge. The first item's description and hint get a right margin only.
        val more_spacing = AppUtils.getDimension2(R.dimen.more_spacing).toInt()
        if (fitem.findViewById<TextView>(R.id.txt_desc) != null) {
            (fitem.findViewById<TextView>(R.id.txt_desc).layoutParams as RelativeLayout.LayoutParams).setMargins(
                0,
                0,
                more_spacing,
                0
            )
        }
        if (fitem.findViewById<TextView>(R.id.txt_hint) != null) {
            (fitem.findViewById<TextView>(R.id.txt_hint).layoutParams as LinearLayout.LayoutParams).setMargins(
                0,
                0,
                more_spacing,
                0
            )
        }
        (et1?.layoutParams as RelativeLayout.LayoutParams).setMargins(
            more_spacing,
            more_spacing,
            0,
            0
        )
        (et2?.layoutParams as RelativeLayout.LayoutParams).setMargins(
            more_spacing,
            more_spacing,
            more_spacing,
            0
        )
        // Colours are matched to wraper's background only after the items are in place. MyDateView
        // and MySpinner keep their own colours.
        if (myEditText1) {
            applyEditColors(wraper, activity, fitem as MyEditText)
        }
        if (myEditText2) {
            applyEditColors(wraper, activity, sitem as MyEditText)
        }
        if (editFieldView1) {
            applyItemColors(wraper, activity, fitem as EditFieldView)
        }
        if (editFieldView2) {
            applyItemColors(wraper, activity, sitem as EditFieldView)
        }
        return parent
    }

    /**
     * Adopts wraper's colour only when its background is a plain ColorDrawable; otherwise the item
     * keeps its own bg_color. A dark colour stores text_light as textColor and applies it to the
     * editor. The item and its description are then painted bg_color, and the editor's background
     * is reset to getDefBg.
     */
    private fun applyEditColors(wraper: LinearLayout, activity: Activity, fitem: MyEditText) {
        val bg = wraper.background
        if (bg is ColorDrawable) {
            fitem.bg_color = bg.color
        }
        if (AppUtils.isDarkColor(fitem.bg_color)) {
            fitem.textColor = ContextCompat.getColor(activity, R.color.text_light)
            fitem.editText.setTextColor(fitem.textColor)
        }
        fitem.setBackgroundColor(fitem.bg_color)
        fitem.txtDesc.setBackgroundColor(fitem.bg_color)
        fitem.editText.setBackground(fitem.getDefBg())
    }

    /**
     * Does the same as applyEditColors for an EditFieldView, reaching its editor through
     * getEditText.
     */
    private fun applyItemColors(wraper: LinearLayout, activity: Activity, fitem: EditFieldView) {
        val bg = wraper.background
        if (bg is ColorDrawable) {
            fitem.bg_color = bg.color
        }
        if (AppUtils.isDarkColor(fitem.bg_color)) {
            fitem.textColor = ContextCompat.getColor(activity, R.color.text_light)
            fitem.getEditText().setTextColor(fitem.textColor)
        }
        fitem.setBackgroundColor(fitem.bg_color)
        fitem.txtDesc.setBackgroundColor(fitem.bg_color)
        fitem.getEditText().setBackground(fitem.getDefBg())
    }


    fun createRoundedBackground(
        color: Int,
        strokeColor: Int,
        strokeWid: Int = 3,
        radius: Float = AppUtils.getDimension2(R.dimen.def_radius),
        noStroke: Boolean = false
    ): GradientDrawable {
        val layerDrawable1 = GradientDrawable()
        layerDrawable1.shape = 0
        // cornerRadii takes eight values, an x and y radius for each corner, so all four corners
        // round by radius pixels.
        layerDrawable1.cornerRadii = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
        layerDrawable1.setColor(color)
        // The stroke width is in pixels. With noStroke, strokeColor and strokeWid are ignored.
        if (!noStroke) layerDrawable1.setStroke(strokeWid, strokeColor)
        return layerDrawable1
    }

    /** A gap of more_spacing; with line it is drawn as a separator line. */
    fun addSpacer(activity: Activity, group: ViewGroup, line: Boolean = true): View {
        val spacer = View(activity)
        if (line) spacer.setBackgroundColor(ContextCompat.getColor(activity, R.color.line_color))
        // The spacer spans the full width and is more_spacing pixels tall. Without line, it stays
        // a transparent gap.
        group.addView(spacer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            activity.resources.getDimension(R.dimen.more_spacing).toInt()))
        return spacer
    }

    /** A label with a remove button (R.id.btn_remove), for a flex list. */
    fun createChip(activity: Activity, text: String): View {
        // Inflated with no root, so the root's layout_ attributes wait until the caller adds it.
        // Only the label is set, and the remove button is left for the caller to wire.
        val chip = activity.layoutInflater.inflate(R.layout.item_chip, null)
        chip.findViewById<TextView>(R.id.txt_name).text = text
        return chip
    }

    /** A payment or cheque chip of the invoice screen; its button is R.id.cheque_btn. */
    fun createPayItem(activity: Activity, text: String): View {
        val item = createChip(activity, text)
        // After the rename, findViewById(R.id.btn_remove) on this item returns null, so callers
        // must look up R.id.cheque_btn instead.
        item.findViewById<View>(R.id.btn_remove).id = R.id.cheque_btn
        return item
    }
}
