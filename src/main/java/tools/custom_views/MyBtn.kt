/*
 * Builds a card-style button from the button_item layout, styles it from an integer type, and can
 * add it to a given parent layout. Construction does all of the setup: it picks colors and sizes
 * for the type, applies text, icon, line limits and a custom background, binds the click handler
 * and sets margins. setError swaps the title for an error message with a shake and a color
 * animation and marks the button as in error. The next click calls resetState, which restores the
 * stored title and the border color before the click action runs.
 */
package tools.custom_views

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.card.MaterialCardView
import callbacks.Action
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.AppUtils
import widgets.BaseActionView

class MyBtn constructor(
    val mContext: Activity,
    val wrapLayout: ViewGroup? = null,
    btnType: Int = 0,
    text: String = "",
    icon: Int = 0,
    var singleLine: Boolean = true,
    val max_line: Int = 1,
    val marginTop: Float = 0f,
    val marginBottom: Float = 0f,
    val custom_bg_color: Int = 0,
    val text_view_color :Int = 0,
    val attributeSet: AttributeSet? = null,
    btnWork: Action? = null,
    onClick: Action? = null
) : BaseActionView(mContext, attributeSet) {
    /**
     * type selects the style branch in init; mString keeps the title so resetState can put it back
     * after an error.
     */
    var type: Int = btnType
    var mString: String = text
    var txtIconId: Int = icon
    /**
     * When both btnWork and onClick are given, btnWork wins.
     */
    var click: Action? = btnWork ?: onClick

    lateinit var card : MaterialCardView
    lateinit var textViewTitle: TextView
    lateinit var textViewIcon: TextView
    private lateinit var spinKitView: SpinKitView
    /**
     * Set by setError and cleared by resetState; the click listener reads it to decide whether to
     * reset first.
     */
    var errorActive: Boolean = false
    var text_color: Int = 0
    var bgColor: Int = 0

    init {
        // Every type except TYPE_BORDERED keeps this grey; the error and reset animations start or
        // end at borderColor.
        borderColor = ContextCompat.getColor(this.mContext, R.color.grey3)

        bgColor = if (custom_bg_color == 0)
            ContextCompat.getColor(this.mContext, R.color.white)
        else custom_bg_color

        // Inflated with no parent, so the layout root's own layout params are not applied; the
        // view is added to this later in init.
        val view =
            (this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.button_item, null)

        card = view.findViewById(R.id.mainCard) as MaterialCardView
        spinKitView = view.findViewById(R.id.progress) as SpinKitView
        textViewTitle = view.findViewById<View>(R.id.textView3) as TextView
        textViewIcon = view.findViewById<View>(R.id.textView_icon) as TextView
        // Each branch sets text_color; type 0 (defaultType) and any unknown value get only red
        // text and keep the layout's own card styling.
        if (type== TYPE_OUTLINE) {
            card.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.white))
            // Outline text takes the grey border color and ignores text_view_color.
            this.text_color = this.borderColor
            card.strokeColor = borderColor
            card.strokeWidth = 4
            card.cardElevation = 0.0f
        } else if ( type== TYPE_SOLID) {
            // A nonzero text_view_color overrides the default solid text color; 0 means none was
            // given.
            this.text_color = if (text_view_color == 0) ContextCompat.getColor(
                this.mContext,
                R.color.solid_btn_text
            ) else text_view_color
            card.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.white))
            card.strokeColor = borderColor
            card.strokeWidth = 4
            card.cardElevation = 0.0f
            // The drawable background is applied only on API 23 and later; older devices keep the
            // white card with a grey stroke.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                card.setBackgroundResource(R.drawable.solid_btn_background)
        } else if (type== TYPE_TEXT) {
            // Text style: smaller text, rounded corners, a minimum height and only small
            // horizontal padding around the content.
            this.text_color = ContextCompat.getColor(this.mContext, R.color.main_text_color)
            card.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.main_bg))
            textViewTitle.textSize = AppUtils.getDimension(R.dimen.dimen_15)
            textViewIcon.textSize = AppUtils.getDimension(R.dimen.dimen_8)
            textViewTitle.tag = "l"
            card.cardElevation = 0f
            card.radius = AppUtils.getDimension2(R.dimen.dimen_5)
            card.minimumHeight = AppUtils.getDimension2(R.dimen.dimen_47).toInt()
            val contentLayout: LinearLayout = view.findViewById(R.id.content_layout)
            val tempValue: Int = AppUtils.getDimension2(R.dimen.dimen_2).toInt()
            contentLayout.setPadding(
                tempValue,
                0,
                tempValue,
                0
            )

        }  else if ( type== TYPE_BORDERED) {
            // Bordered uses one color for text, stroke and borderColor, red unless text_view_color
            // is given, so resetState brings the card to that color.
            var borderedColor = text_view_color
            if(borderedColor == 0) {
                borderedColor = ContextCompat.getColor(this.mContext, R.color.red)
            }
            this.text_color = borderedColor
            this.borderColor = borderedColor
            card.setCardBackgroundColor(Color.TRANSPARENT)
            textViewTitle.textSize = AppUtils.getDimension(R.dimen.dimen_15)
            textViewIcon.textSize = AppUtils.getDimension(R.dimen.dimen_8)
            textViewTitle.tag = "l"
            card.cardElevation = 0f
            val contentLayout: LinearLayout = view.findViewById(R.id.content_layout)
            val tempValue: Int = AppUtils.getDimension2(R.dimen.dimen_2).toInt()
            contentLayout.setPadding(
                tempValue,
                0,
                tempValue,
                0
            )
            card.strokeColor = text_color
            card.strokeWidth = 4
        }
        else if (type== TYPE_GHOST) {
            // Ghost has the same transparent card and text sizes as bordered, but no stroke; the
            // text defaults to red.
            this.text_color = if (text_view_color == 0) ContextCompat.getColor(
                this.mContext,
                R.color.red
            ) else text_view_color
            card.setCardBackgroundColor(Color.TRANSPARENT)
            textViewTitle.textSize = AppUtils.getDimension(R.dimen.dimen_15)
            textViewIcon.textSize = AppUtils.getDimension(R.dimen.dimen_8)
            textViewTitle.tag = "l"
            card.cardElevation = 0f
            val contentLayout: LinearLayout = view.findViewById(R.id.content_layout)
            val tempValue: Int = AppUtils.getDimension2(R.dimen.dimen_2).toInt()
            contentLayout.setPadding(
                tempValue,
                0,
                tempValue,
                0
            )
        }
        else {
            this.text_color = ContextCompat.getColor(this.mContext, R.color.red)
        }

        // Applied after the type branch so that a custom background replaces whatever color the
        // branch chose.
        if (custom_bg_color != 0) card.setCardBackgroundColor(bgColor)
        textViewTitle.setTextColor(this.text_color)
        textViewIcon.setTextColor(this.text_color)
        textViewTitle.isSingleLine = singleLine
        // maxLines is set after isSingleLine because turning single-line on resets the line count
        // to 1. Any max_line above 1 overrides singleLine; 0 sets no line cap.
        if (max_line > 1) textViewTitle.isSingleLine = false
        if (max_line > 0) textViewTitle.maxLines = max_line
        // Each click reads click at that moment, so assigning click later still takes effect.
        bindClickListener()
        // A positive icon id is read as a string resource for the icon text view; 0 or less hides
        // the icon.
        if (txtIconId > 0) {
            textViewIcon.text = getContext().getString(txtIconId)
            textViewIcon.visibility = View.VISIBLE
        } else textViewIcon.visibility = View.GONE
        // The title is parsed as HTML, so newlines are turned into <br> to keep the line breaks;
        // an empty text leaves the layout's own title.
        if (mString.isNotEmpty())
            textViewTitle.text = Html.fromHtml(mString.replace("\n", "<br>"))
        this.addView(view)
        this.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Margins are written after addView into the LinearLayout params assigned above, and only
        // positive values are applied.
        if (this.wrapLayout != null) {
            this.wrapLayout.addView(this)
            if (marginBottom > 0) (this.layoutParams as LinearLayout.LayoutParams).bottomMargin =
                this.marginBottom.toInt()
            if (marginTop > 0) (this.layoutParams as LinearLayout.LayoutParams).topMargin =
                this.marginTop.toInt()
        }
    }

    /**
     * When an error is shown, a click first restores the normal state and then runs click if it is
     * set.
     */
    fun bindClickListener() {
        setOnClickListener {
            if (errorActive) resetState()
            this.click?.invoke()
        }
    }

    /**
     * Reverses setError: it clears the flag, puts the stored title back as plain text with a
     * shake, and fades the card from blue4 to borderColor over 200 ms. When animations are off, it
     * sets borderColor at once.
     */
    fun resetState() {
        errorActive = false
        val shake: Animation = AnimationUtils.loadAnimation(mContext, R.anim.shake_effect_short)
        textViewTitle.setText(mString)
        textViewTitle.startAnimation(shake)
        val colorFrom = ContextCompat.getColor(getContext(), R.color.blue4)
        if (SupermarketApp.isAnimationEnabled()) {
            val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colorFrom, borderColor)
            colorAnimation.duration = 200
            colorAnimation
                .addUpdateListener { animator ->
                    card.setCardBackgroundColor(
                        animator.animatedValue as Int
                    )
                }
            colorAnimation.start()
        } else {
            card.setCardBackgroundColor(borderColor)
        }
    }

    /**
     * Resets the text color and stores the string so that a later resetState shows it again;
     * newlines become <br> before HTML parsing.
     */
    fun setText(string: String) {
        textViewTitle.setTextColor(this.text_color)
        mString = string
        textViewTitle.text = Html.fromHtml(string.replace("\n", "<br>"))
    }

    fun setText(stringId: Spanned?) {
        // Uses the Spanned's toString, so its spans are lost, and a null argument becomes the text
        // "null".
        setText(stringId.toString())
    }

    fun setError(errorStringId: Int) {
        setError(getContext().getString(errorStringId))
    }

    /**
     * Shows the message in the title with a shake and fades the card from borderColor to blue4
     * over 400 ms, or sets blue4 at once when animations are off. The icon text is cleared, and
     * errorActive makes the next click reset first.
     */
    fun setError(errorString: String) {
        errorActive = true
        textViewTitle.text = ""
        textViewIcon.text = ""
        val shake: Animation = AnimationUtils.loadAnimation(mContext, R.anim.shake_effect_short)
        textViewTitle.text = errorString
        textViewTitle.startAnimation(shake)
        val colorTo = ContextCompat.getColor(getContext(), R.color.blue4)
        if (SupermarketApp.isAnimationEnabled()) {
            val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), borderColor, colorTo)
            colorAnimation.duration = 400
            colorAnimation
                .addUpdateListener { animator ->

                    card.setCardBackgroundColor(
                        animator.animatedValue as Int
                    )
                }
            colorAnimation.start()
        } else {
            card.setCardBackgroundColor(colorTo)
        }
    }


    //CONSTANTS
    companion object {
        private const val TYPE_SOLID : Int = 1
        private const val TYPE_OUTLINE : Int = 2
        private const val TYPE_TEXT : Int = 3
        private const val TYPE_BORDERED : Int = 4
        private const val TYPE_GHOST : Int = 5

        /**
         * The type codes stay private and callers get them through these getters; defaultType
         * returns 0, which matches none of the styled branches.
         */
        fun getTypeText() : Int { return TYPE_TEXT }
        fun getTypeBordered() :Int {return TYPE_BORDERED}
        fun getTypeOutline() : Int { return TYPE_OUTLINE }
        fun getTypeGhost() : Int { return TYPE_GHOST }

        fun primaryType() = TYPE_SOLID
        fun defaultType() = 0
    }

    /**
     * Used when the view is inflated from XML. The context must be an Activity or the cast throws,
     * and every other argument takes its default, so the button gets type 0.
     */
    constructor(context: Context?, attributeSet: AttributeSet?) : this(mContext = context as Activity, attributeSet = attributeSet)

    /** A button with a least height in pixels, for callers that give one. */
    constructor(mContext: Activity, wrapLayout: ViewGroup? = null, btnType: Int = 0, text: String = "", marginTop: Float = 0f,
                height: Float, onClick: Action? = null) : this(mContext, wrapLayout, btnType, text, marginTop = marginTop, onClick = onClick) {
        // Runs after the primary constructor's init, so the card already exists; the pixel height
        // is truncated to an Int.
        card.minimumHeight = height.toInt()
    }
}
