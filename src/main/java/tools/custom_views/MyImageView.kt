/*
 * Builds a framed image tile from an inflated layout, with a title text, an optional description,
 * a rounded border and an optional click action. The main constructor does all the work. It sizes
 * the image, hides or fills the description, sets the click handler, then attaches the tile to a
 * parent layout if one is given and sizes it there. The XML constructor delegates to it with
 * defaults. Afterwards, setTitle, setCornerRadios and setCustomWidth adjust the built views.
 */
package tools.custom_views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import callbacks.Action
import com.makeramen.roundedimageview.RoundedImageView
import ir.zallemex.supermarket.R
import tools.AppUtils
import tools.activity.SecureBaseActivity as ActivityRoot
import widgets.BaseActionView

class MyImageView:BaseActionView {
    private var textResId= 0
    private var imgDesc=""
    private var customWidth= 0F
    private var cornerRadius=0F
    override var activity:Activity
    private var parentLayout: ViewGroup? = null
    /**
     * Holds the img_wrapper view. Inside the constructor, a local named container shadows it and
     * refers to the inflated root instead.
     */
    private var container:RelativeLayout
    private var txtImg:TextView
    private var txt_hint:TextView
    var imageView:RoundedImageView
    private var txt_desc:TextView
    constructor(
        mContext: Activity,
        lytCon: ViewGroup? = null,
        attrs: AttributeSet? = null,
        textResId: Int = 2131952703,
        hint: String = "",
        cornerRadius: Float = AppUtils.getDimension2(2131165194),
        width: Float = AppUtils.getDimension2(2131165751),
        margin: Float = AppUtils.getDimension2(2131165305),
        onClick: Action? = null,
        title: String = "",
        // The click handler under the name other callers use; a trailing lambda lands here.
        action: Action? = onClick
    ) : super(mContext,attrs) {
        this.activity = mContext
        this.parentLayout = lytCon
        this.textResId = textResId
        this.imgDesc = hint
        this.cornerRadius = cornerRadius
        this.customWidth = width
        borderColor = ContextCompat.getColor(mContext, 2131099715)
        val ctx = mContext
        val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val container = inflater.inflate(2131558517, null) as ViewGroup
        setBackgroundColor(ContextCompat.getColor(mContext, 2131100482))
        this.container =container.findViewById<View>(R.id.img_wrapper) as RelativeLayout
        this.txtImg = container.findViewById<View>(R.id.txt_img) as TextView
        this.txt_hint = container.findViewById<View>(2131362032) as TextView
        this.imageView = container.findViewById<View>(R.id.img) as RoundedImageView
        this.txt_desc = container.findViewById<View>(2131362796) as TextView
        // Makes the image square in pixels, with the width truncated: 96.7 gives 96x96.
        if (this.customWidth > 0) {
            val sizeInPixels = this.customWidth.toInt()
            this.imageView.layoutParams.height = sizeInPixels
            this.imageView.layoutParams.width = sizeInPixels
        }
        // An empty hint removes the description view from the inflated root instead of just hiding
        // it.
        if (hint.length > 0) {
            this.txt_desc.text = hint
            this.txt_desc.visibility = View.VISIBLE
            this.txt_desc.setTextColor(this.borderColor)
        } else {
            container.removeView(this.txt_desc)
        }
        this.container.background = this.roundedShape(ContextCompat.getColor(mContext, 2131100482), this.borderColor, 3, cornerRadius)

        // The click handler goes on the whole inflated root, not only the image.
        if(action!=null) container.setOnClickListener { action.invoke() }

        this.addView(container)

        // setCustomWidth writes to layoutParams, which is only set once a parent has added this
        // view, so it runs only in this branch.
        if(parentLayout!=null){
            parentLayout?.addView(this)
            setCustomWidth(this.customWidth)
        }
        // The image's own corners use this fixed dimension. The cornerRadius argument shapes only
        // the wrapper's background; setCornerRadios sets both.
        this.imageView.cornerRadius = AppUtils.getDimension2(2131165194)

        // Runs after setCustomWidth, so the width set there becomes WRAP_CONTENT while the height
        // keeps the custom size.
        if(layoutParams!=null) {
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
        }
        // The parent must supply LinearLayout.LayoutParams, otherwise the cast throws.
        if(layoutParams!=null && margin>0) {
            (layoutParams as LinearLayout.LayoutParams).bottomMargin = margin.toInt()
            (layoutParams as LinearLayout.LayoutParams).topMargin = margin.toInt()
        }

        // The default textResId is positive, so the resource text shows unless textResId is 0. A
        // non-empty title then replaces it.
        if(this.textResId>0) {
            txtImg.text = activity.getString(this.textResId)
        }
        if (title.isNotEmpty()) txtImg.text = title

    }

    /**
     * The single-argument setTextSize reads size as scaled pixels.
     */
    fun setTitle(titleRes: Int, size: Float = AppUtils.getDimension(2131165371)) {
        this.textResId = titleRes
        txtImg.setText(titleRes)
        txtImg.setTextSize(size)
    }

    fun getImg(): RoundedImageView {
        return imageView
    }

    fun setCornerRadios(i: Float) {
        cornerRadius = i
        imageView.setCornerRadius(i)
        container.background = this.roundedShape(ContextCompat.getColor(activity, 2131100482), borderColor, 3, i)
    }

    /**
     * Needs layoutParams to exist, meaning the view is attached to a parent or has params set.
     * Otherwise it throws.
     */
    fun setCustomWidth(img_width: Float) {
        val size = img_width.toInt()
        layoutParams.height = size
        layoutParams.width = size
    }

    /**
     * Throws ClassCastException unless the context is a SecureBaseActivity. Other arguments take
     * the main constructor's defaults.
     */
    constructor(ctx: Context, attrs: AttributeSet?) : this(ctx as ActivityRoot, null, attrs)

}
