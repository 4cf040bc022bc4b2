/*
 * Draws an action panel whose background shape is painted into an offscreen bitmap, with a rounded
 * card button sitting in a transparent hole cut out of that shape. A mode read from the layout
 * attributes picks the radius, padding and shape: a rounded bar with a top notch, a flat panel
 * with side labels and a title under the button, or a flat panel with the button at its top.
 * onSizeChanged allocates the bitmap, onMeasure fixes the height from radius, padding and
 * aditialHeight, and onDraw repaints the shape, places the children and copies the bitmap to the
 * screen. Animators change radius and extraWidth and then invalidate, so the hole follows the card
 * as it grows or widens. A click runs a BackgroundJob while a spinner replaces the text, and
 * setError widens and greys the card until resetCenterButton restores the saved text.
 */
package tools.custom_views

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Html
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.github.ybq.android.spinkit.SpinKitView

import de.hdodenhof.circleimageview.CircleImageView

import app.styleable.StyleableAttrIds

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp

import app.media.BackgroundJob

import drawables.SpinnerDrawable

import tools.AppUtils

import widgets.BaseActionView

class BottomView : BaseActionView {

    /**
     * Half the card's diameter. It stays fixed in default mode, but in the other modes
     * expandCard's animator rewrites it every frame, so the hole drawn by onDraw tracks the card's
     * size.
     */
    private var radius: Float = 0.toFloat()
    private var density: Float = 0.toFloat()
    /**
     * Vertical offset of the shape. onMeasure and onDraw each recompute it per mode with slightly
     * different constants, so its value depends on which of them ran last.
     */
    var aditialHeight = 0
    /**
     * The colour the view's background had when inflated. setupViews copies it into bgPaint before
     * making the background transparent, so onDraw paints this colour itself.
     */
    private var bgColor2: Int = 0
    var attentionColor = 0
    private var padding = 0f
    lateinit var cardView: CardView
    lateinit var txtCenter: TextView
    lateinit var waitIndicator: SpinKitView
    lateinit var img: CircleImageView
    /**
     * Read from attribute index 2. Values 0, 1 and 2 match the three constants below, and
     * setupViews, onMeasure and onDraw all branch on it.
     */
    private var mode = -1
    private val modeDefault = 0
    private val modeIcons = 1
    private val modeBottom = 2
    /**
     * Pixels added to the card's width beyond its 2 * radius diameter. onDraw splits them equally
     * on both sides of the centre when it cuts the hole.
     */
    var extraWidth = 0

    lateinit var txtRight: TextView
    lateinit var txtHelp: TextView
    
    lateinit var txtTitleBottom: TextView
    private var centerText: String = ""

    /**
     * setError saves the prior text into lastCenterBtnText only while this is false, so a second
     * error does not overwrite the saved text with the first message.
     */
    var errorActive = false
    var lastCenterBtnText = ""
    /**
     * onDraw paints the shape into this bitmap through cv, then copies the whole bitmap onto the
     * view's canvas in one call.
     */
    private lateinit var bm: Bitmap
    private lateinit var cv: Canvas
    private lateinit var centerCirclePaint: Paint
    private lateinit var eraserPaint: Paint
    private lateinit var bgPaint: Paint
    /**
     * When true, the icons-mode branch of onDraw cuts no hole and moves the title up. The
     * hideCenterBtn() method sets it.
     */
    var hideCenterBtn = false

    private lateinit var mContext: Activity



    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        // The context must be an Activity, because the cast throws otherwise. postShowCenterText
        // needs it for runOnUiThread.
        this.mContext = context as Activity


        val a = context.obtainStyledAttributes(attrs, StyleableAttrIds.BottomView)

        mode = a.getInteger(2, modeDefault)


        // Without the attribute the button takes the word SecureBaseActivity gives a screen's
        // panel: edit on a view screen, save on the others.
        centerText = a.getString(0) ?: context.getString(if (context.javaClass.simpleName.contains("View")) R.string.edit else R.string.save)

        // Recycling returns the TypedArray, so every read from it must come before this call.
        a.recycle()

        setupViews()
    }

    private fun setupViews() {

        attentionColor = ContextCompat.getColor(context, R.color.blue_active)
        // The background is read here, before setBackgroundColor below makes it transparent.
        // Without a ColorDrawable, bgColor2 stays 0, which is fully transparent.
        val background = background
        if (background is ColorDrawable) {
            bgColor2 = background.color
        }

        if (mode == modeDefault) {
            radius = context.resources.getDimension(R.dimen.big_circle_default)
            padding = context.resources.getDimension(R.dimen.big_circle_padding_default)
        } else if (mode == modeIcons) {
            radius = context.resources.getDimension(R.dimen.big_circle_bottom)
            padding = context.resources.getDimension(R.dimen.big_circle_padding_bottom)

            // The side boxes hold words (Options, Help) at the centre button's text size.
            val sideTextSize = AppUtils.getDimension(R.dimen.big_circle_text_size)
            // These views are created only in icons mode, so txtRight, txtHelp and txtTitleBottom
            // stay uninitialized in the other modes. Any access to them there, setTitleHtml
            // included, throws.
            txtRight = TextView(context)
            txtRight.id = R.id.txt_right
            txtRight.setTextColor(attentionColor)
            txtRight.setTag("icon")
            txtRight.text = context.getString(R.string.icon_ok)
            txtRight.gravity = Gravity.CENTER
            txtRight.setTextSize(sideTextSize)

            txtHelp = TextView(context)
            txtHelp.id = R.id.txt_help
            txtHelp.setTextColor(attentionColor)
            txtHelp.setTag("icon")
            txtHelp.text = context.getString(R.string.icon_help)
            txtHelp.gravity = Gravity.CENTER
            txtHelp.setTextSize(sideTextSize)

            txtTitleBottom = TextView(context)
            txtTitleBottom.id = R.id.txt_title_bottom
            txtTitleBottom.setTextColor(ContextCompat.getColor(context, R.color.white_a50))
            txtTitleBottom.setGravity(Gravity.CENTER)

            this.addView(txtRight)
            this.addView(txtHelp)
            this.addView(txtTitleBottom)


            // Each side label gets the same 2 * radius square as the centre card.
            txtRight.setLayoutParams(LinearLayout.LayoutParams((2 * radius).toInt(), (2 * radius).toInt()))
            txtHelp.setLayoutParams(LinearLayout.LayoutParams((2 * radius).toInt(), (2 * radius).toInt()))

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                txtHelp.foreground = AppCompatResources.getDrawable(context, R.drawable.drawable_selectable_item)
                txtRight.foreground = AppCompatResources.getDrawable(context, R.drawable.drawable_selectable_item)
            }
        } else if (mode == modeBottom) {
            radius = context.resources.getDimension(R.dimen.big_circle_bottom)
            padding = context.resources.getDimension(R.dimen.big_circle_padding_bottom)
            this.setGravity(Gravity.BOTTOM)
        }
        this.setBackgroundColor(Color.TRANSPARENT)

        density = resources.displayMetrics.density

        bgPaint = Paint()
        bgPaint.isAntiAlias = true
        bgPaint.color = bgColor2

        centerCirclePaint = Paint()
        centerCirclePaint.isAntiAlias = true
        centerCirclePaint.color = attentionColor

        eraserPaint = Paint()
        // CLEAR turns every bitmap pixel this paint covers fully transparent, which is how onDraw
        // opens the hole behind the card.
        eraserPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        eraserPaint.isAntiAlias = true

        img = CircleImageView(getContext())
        img.setBorderColor(attentionColor)
        img.borderWidth = 1
        img.id = R.id.center_img

        this.cardView = CardView(context)

        val fontIcon = SupermarketApp.textTypeface()

        txtCenter = TextView(getContext())
        txtCenter.setTag("icon")
        txtCenter.typeface = fontIcon
        txtCenter.text = getContext().getString(R.string.icon_done)
        txtCenter.setTextColor(ContextCompat.getColor(getContext(), R.color.white))
        txtCenter.id = R.id.txt_center_button
        txtCenter.gravity = Gravity.CENTER
        // This replaces the icon text set a few lines above, so the card shows the attribute's
        // word or the default word.
        txtCenter.text = this.centerText

        waitIndicator = SpinKitView(getContext())
        waitIndicator.setColor(ContextCompat.getColor(getContext(), R.color.white))
        waitIndicator.visibility = View.GONE
        waitIndicator.setIndeterminateDrawable(SpinnerDrawable())

        cardView.setCardBackgroundColor(attentionColor)
        cardView.radius = radius
        cardView.cardElevation = 10f
        cardView.id = R.id.root_card
        addView(cardView)

        val rl = RelativeLayout(context)
        cardView.addView(rl)
        rl.gravity = Gravity.CENTER
        rl.addView(txtCenter)
        rl.addView(waitIndicator)
        rl.addView(img)


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cardView.foreground = AppCompatResources.getDrawable(context, R.drawable.drawable_selectable_item)
        }


        // The spinner is a radius-sized square, half the card's size. For example, radius 28 px
        // gives a 28 px spinner in a 56 px card.
        waitIndicator.layoutParams = RelativeLayout.LayoutParams(radius.toInt(), radius.toInt())

        cardView.layoutParams = LinearLayout.LayoutParams((2 * radius).toInt(), (2 * radius).toInt())

    }

    /**
     * Grows the card from nothing to its radius with an overshoot, so its size briefly passes
     * radius before settling. A disabled card, as after hideCenterBtn(), stays hidden while the
     * animator still runs.
     */
    fun expandCard() {
        this.visibility = View.VISIBLE
        if (cardView.isEnabled) {
            cardView.visibility = View.VISIBLE
        }
        // The animator captures its end value here, before icons mode zeroes radius below.
        // Reversing these steps would animate from 0 to 0.
        val anim = ValueAnimator.ofFloat(0f, radius)
        anim.interpolator = OvershootInterpolator()
        anim.duration = 300
        if (mode == modeIcons) {
            anim.startDelay = 140
            // Zeroing radius in icons mode stops onDraw from cutting a full-size hole during the
            // 140 ms delay. The listener then writes each animated value back into radius.
            radius = 0f
            cardView.layoutParams = LinearLayout.LayoutParams(0, 0)
        }

        anim.addUpdateListener { valueAnimator ->
            val value = valueAnimator.animatedValue as Float
            // In default mode radius keeps its full value, so the bar and its notch stay fixed
            // while only the card grows.
            if (mode != modeDefault) {
                this@BottomView.radius = value
            }
            cardView.layoutParams = LinearLayout.LayoutParams((value * 2).toInt(), (value * 2).toInt())
            cardView.radius = value
            this@BottomView.invalidate()
        }
        anim.start()


    }

    /**
     * Animates extraWidth from its current value to newWidth over 300 ms, resizing the card each
     * frame to 2 * radius + extraWidth wide. For example, radius 28 and newWidth 120 end at 176 by
     * 56 px, and newWidth 0 shrinks the card back to a circle.
     */
    fun animateExtraWidth(newWidth: Int) {
        this.visibility = View.VISIBLE
        val anim = ValueAnimator.ofInt(extraWidth, newWidth)
        anim.interpolator = AccelerateDecelerateInterpolator()
        anim.duration = 300
        anim.addUpdateListener { valueAnimator ->
            extraWidth = valueAnimator.animatedValue as Int
            cardView.layoutParams = LinearLayout.LayoutParams((radius * 2).toInt() + extraWidth, (radius * 2).toInt())
            this@BottomView.invalidate()
        }
        anim.start()

    }

    /**
     * Usable only in icons mode, the only mode that creates txtTitleBottom.
     */
    fun setTitleHtml(html: String) {
        txtTitleBottom.setText(Html.fromHtml(html));
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The card is recentred every frame because its width changes during animateExtraWidth.
        cardView.x = width / 2 - cardView.width / 2f

        // The shapes are drawn into the offscreen bitmap; the eraser paint cuts out the space around the center button
        if (mode == this.modeBottom) {
            aditialHeight = (2 * radius + 2).toInt()

            // Fills the full width between y = padding and the view's height.
            cv.drawRect(0f, height.toFloat(), width.toFloat(), padding, bgPaint)

            if (!errorActive) {
                val txtCenterTextSize = AppUtils.getDimension(R.dimen.big_circle_text_size)
                txtCenter.textSize = txtCenterTextSize
            }
            cardView.y = 0f

            // The hole is a pill that extends padding beyond the card on every side, with ends of
            // radius + padding. For example, width 400, radius 28, padding 6 and extraWidth 0 give
            // left 166, right 234, top -6 and bottom 62; with corner 34 that is a circle of radius
            // 34 centred on the card's centre (200, 28). extraWidth is an Int, so the halving
            // truncates: 5 adds 2 on each side.
            cv.drawRoundRect(RectF(
                    -extraWidth / 2 + width / 2f - radius - padding,
                    -padding,
                    extraWidth / 2 + width / 2f + radius + padding,
                    2 * radius + padding
            ), radius + padding, radius + padding, eraserPaint)

        } else if (mode == this.modeDefault) {

            // With radius 28 and padding 6 this gives 30, so the bar runs from y 30 to 64, the
            // height onMeasure gives in this mode, and its end circles have radius 34.
            aditialHeight = (2 + radius).toInt()

            // The rect spans between the centres of the two end circles drawn next, and together
            // they form a bar with round ends.
            cv.drawRect(radius + padding, radius + padding + aditialHeight, width - (radius + padding), aditialHeight.toFloat(), bgPaint)

            cv.drawCircle(radius + padding, radius + padding + aditialHeight, radius + padding, bgPaint)
            cv.drawCircle((width - (radius + padding)).toFloat(), radius + padding + aditialHeight, radius + padding, bgPaint)

            val txtCenterTextSize = AppUtils.getDimension(R.dimen.big_circle_default_text_size)
            txtCenter.textSize = txtCenterTextSize

            // Cuts a half-circle notch of radius radius + padding out of the bar's top edge at the
            // horizontal centre.
            cv.drawCircle(width / 2f, aditialHeight.toFloat(), radius + padding, eraserPaint)
        } else {
            // In icons mode onDraw can run before onSizeChanged has made a bitmap; it then draws
            // nothing.
            if (!::cv.isInitialized) return
            // Adding the title's height lets the panel grow with the title under the button.
            aditialHeight = (2 + radius + txtTitleBottom.height).toInt()

            // Fills the full width from y = radius, the card's vertical middle, down to
            // aditialHeight + radius + padding.
            cv.drawRect(0f, aditialHeight + radius + padding, width.toFloat(), radius, bgPaint)

            if (!errorActive) {
                val txtCenterTextSize = AppUtils.getDimension(R.dimen.big_circle_text_size)
                txtCenter.textSize = txtCenterTextSize
            }

            txtTitleBottom.x = width / 2 - txtTitleBottom.width / 2f
            // The side labels sit at the left and right edges, starting at the card's middle
            // height, y = radius.
            txtHelp.x = 0f
            txtHelp.y = radius

            txtRight.x = width.toFloat() - txtRight.width
            txtRight.y = radius

            cardView.y = 0f


            if (this.hideCenterBtn) {
                // Without the centre button, the title moves up toward the middle of the panel
                // instead of resting on the bottom edge.
                txtTitleBottom.y = (height + txtTitleBottom.height / 4 - (radius + padding + aditialHeight) / 2).toFloat()
            } else {

                txtTitleBottom.y = height - txtTitleBottom.height.toFloat()

                // The pill's bottom is aditialHeight + radius + padding minus the title's height.
                // For example, radius 28, padding 6 and a 20 px title give aditialHeight 50 and a
                // bottom of 64, while the card spans y 0 to 56.
                cv.drawRoundRect(RectF(
                        -extraWidth / 2 + width / 2f - radius - padding,
                        0f,
                        extraWidth / 2 + width / 2f + radius + padding,
                        -txtTitleBottom.height + aditialHeight + radius + padding
                ), radius + padding, radius + padding, eraserPaint)

            }

        }
        canvas.drawBitmap(bm, 0f, 0f, null)

    }

    /**
     * Takes the full width from the spec and a height of 1 + aditialHeight + radius + padding. For
     * example, radius 28 and padding 6 give 64 px in default mode and 70 px in bottom mode. In
     * icons mode the title adds height only after it has been laid out, because its height is 0
     * before that.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        if (mode == this.modeDefault) {
            aditialHeight = (1 + radius).toInt()
        } else if (mode == this.modeIcons) {
            aditialHeight = (1 + radius + txtTitleBottom.height).toInt()
        } else if (mode == this.modeBottom) {
            aditialHeight = (1 + radius + padding).toInt()
        }
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), (1 + aditialHeight + radius + padding).toInt())
    }


    /**
     * A new transparent bitmap is allocated only for a real, non-zero size change, so a zero-sized
     * view never gets one. The canvas is then rebuilt over whatever bitmap exists.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (w > 0 && h > 0 && (w != oldw || h != oldh)) {
            bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            bm.eraseColor(0x00000000) // start fully transparent
            cv = Canvas(bm)
        }
        if (::bm.isInitialized) {
            cv = Canvas(bm)
        }

        super.onSizeChanged(w, h, oldw, oldh)
    }

    /**
     * Undoes setError: it restores the saved text at the normal size and shrinks the card back to
     * a circle. It then fades the card from grey to the attention colour over 300 ms, or sets that
     * colour at once when animations are off.
     */
    fun resetCenterButton() {
        this.errorActive = false
        val fontIcon = SupermarketApp.textTypeface()
        val anim = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom)
        txtCenter.typeface = fontIcon
        val txtCenterTextSize = AppUtils.getDimension(R.dimen.big_circle_text_size)
        txtCenter.textSize = txtCenterTextSize
        txtCenter.text = lastCenterBtnText


        this.animateExtraWidth(0)

        val finalColor = ContextCompat.getColor(context, R.color.grey)

        if (!SupermarketApp.isAnimationEnabled()) {
            cardView.setCardBackgroundColor(attentionColor)
        } else {

            val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), finalColor, attentionColor)
            colorAnimation.duration = 300 // milliseconds

            colorAnimation.addUpdateListener { animator -> cardView.setCardBackgroundColor(animator.animatedValue as Int) }
            colorAnimation.start()

        }

    }

    /**
     * Clicks are ignored while the job runs. finishWork is set before start so that the job's
     * completion brings the text back through postShowCenterText. A card still showing an error is
     * reset, so the saved text is in place under the spinner.
     */
    private fun onCardClick(click: BackgroundJob, view: BottomView, view1: View) {
        if (click.running)
            return
        click.finishWork = { view.postShowCenterText() }
        view.showWait()
        click.start()

        if (view.errorActive)
            view.resetCenterButton()
    }

    /**
     * Can be called from any thread, because runOnUiThread posts to the main thread or runs at
     * once when already on it.
     */
    fun postShowCenterText() {


        mContext.runOnUiThread { showCenterText() }
    }

    /**
     * The inverse of showWait: the text slides in and the spinner slides out.
     */
    private fun showCenterText() {

        val anim = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom)
        val anim2 = AnimationUtils.loadAnimation(context, R.anim.slide_out_bottom)

        txtCenter.startAnimation(anim)
        txtCenter.visibility = View.VISIBLE
        waitIndicator.startAnimation(anim2)
        waitIndicator.visibility = View.GONE

    }

    /**
     * Visibility and the enabled state change together, so a hidden panel is also disabled.
     */
    fun hide() {
        this.visibility = View.GONE
        this.isEnabled = false
    }

    fun show() {
        this.visibility = View.VISIBLE
        this.isEnabled = true
    }

    fun setError(errorString: String) {
        if (!errorActive) lastCenterBtnText = txtCenter.text.toString()
        errorActive = true




        waitIndicator.visibility = View.GONE

        val fontFlaticon = SupermarketApp.textTypeface()

        txtCenter.typeface = fontFlaticon
        val txtCenterErrorSize = AppUtils.getDimension(R.dimen.big_circle_error_size)
        txtCenter.textSize = txtCenterErrorSize
        txtCenter.text = ""

        val anim = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom)


        txtCenter.text = errorString
        txtCenter.startAnimation(anim)
        // Measuring with UNSPECIFIED gives the message's unwrapped width, which becomes the card's
        // extra width. For example, a 120 px message at radius 28 gives a card 176 px wide.
        txtCenter.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        this.animateExtraWidth(txtCenter.measuredWidth)

        val finalColor = ContextCompat.getColor(context, R.color.grey)

        if (!SupermarketApp.isAnimationEnabled()) {
            cardView.setCardBackgroundColor(finalColor)
        } else {

            // Fades from the attention colour to grey, the reverse of resetCenterButton.
            val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), attentionColor, finalColor)
            colorAnimation.duration = 300 // milliseconds

            colorAnimation.addUpdateListener { animator -> cardView.setCardBackgroundColor(animator.animatedValue as Int) }
            colorAnimation.start()

        }

    }

    /**
     * Disabling the card, besides hiding it, stops expandCard from making it visible again.
     * invalidate makes onDraw run again with the flag set.
     */
    fun hideCenterBtn() {
        this.hideCenterBtn = true
        cardView.visibility = View.GONE
        cardView.isEnabled = false
        invalidate()
        cardView.visibility = View.GONE
    }


    /**
     * Has no effect in default mode, where the card gets no click listener.
     */
    fun setClickListener(click: BackgroundJob) {
        if (mode == this.modeDefault) {
            return
        }
        cardView.setOnClickListener { view -> onCardClick(click, this@BottomView, view) }
    }

    fun showWait() {
        val anim2 = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom)
        txtCenter.visibility = View.GONE
        waitIndicator.startAnimation(anim2)
        waitIndicator.visibility = View.VISIBLE

    }

    /**
     * Resolves the string resource and shows it the same way as setError(String).
     */
    fun setError(errId: Int) {
        val errorString = context.getString(errId)
        setError(errorString)
    }
}
