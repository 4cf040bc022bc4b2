/*
 * Base activity that puts actions behind a fingerprint or four-digit PIN check, turns camera and
 * gallery images into a square crop, and sets up the shared header, help, bottom panel and
 * keyboard handling each time the screen resumes. checkPasswordThen tries Goldfinger first and
 * falls back to showPinDialog, whose keypad funnels into applyPinDigit. onActivityResult sends a
 * camera or gallery result to UCrop, and the crop result fills bitmap and photoTaken.
 * onBackPressed and the close button read photoTaken to decide whether to ask before leaving.
 * pendingWork runs after a granted permission, pauseWork runs on each pause, and the companion's
 * pendingCallback runs on the next resume of any subclass.
 */
package tools.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.infinum.goldfinger.Goldfinger
import com.yalantis.ucrop.UCrop
import app.chart.BaseDrawerActivity
import helper.ActivityHelper
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.invoice.preInvoice.ActivityPreInvoiceMaker
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import keyboard.KeyboardVisibility
import app.media.RequestCodes
import premium.PremiumManager
import request.RequestHandle
import tools.AppDialogs
import tools.AppUtils
import tools.custom_views.BottomView
import widgets.BaseActionView
import java.io.File

abstract class SecureBaseActivity : AppCompatActivity() {

    /**
     * The JvmName renames the generated setter so it does not clash on the JVM with the explicit
     * setReady function below; the same holds for locked, showBottom, photoTaken and titleResId.
     */
    @set:JvmName("readyValue")
    protected var ready: Boolean = false
    /**
     * Work to run once a permission request comes back granted; onCreate and onResume both reset
     * it to null, and a denied or empty result drops it.
     */
    private var pendingWork: (() -> Unit)? = null
    /**
     * Runs on every onPause before the fingerprint prompt is cancelled; null means nothing extra
     * happens.
     */
    private var pauseWork: (() -> Unit)? = null
    @set:JvmName("lockedValue")
    protected var locked: Boolean = false
    /**
     * When true, onResume calls ActivityHelper.attach and keeps the returned handle in loader.
     */
    @set:JvmName("showBottomValue")
    protected var showBottom: Boolean = true

    /**
     * Input views paired with their column names, filled by addField; onCreate clears it so each
     * creation starts with an empty list.
     */
    var fields = ArrayList<FieldEntry>()
    /**
     * Set only when a crop finishes; while true on an add-or-edit screen, leaving through back or
     * the close button asks first.
     */
    @set:JvmName("photoTakenValue")
    protected var photoTaken = false
    /**
     * True until the window first gains focus; onResume expands the bottom card only before that
     * point.
     */
    private var firstFocus = true
    /**
     * Both accessors are renamed because getBitmap and setBitmap are also declared explicitly and
     * would clash on the JVM.
     */
    @get:JvmName("bitmapValue") @set:JvmName("bitmapValue")
    var bitmap: Bitmap? = null
    /**
     * Rebuilt by each checkPasswordThen call; onPause cancels its prompt, and showPinDialog reads
     * it to decide whether to keep the finger key.
     */
    private var goldfinger: Goldfinger? = null
    /**
     * Kept so onResume can put the header text back after the layout is set up.
     */
    var titleText: String = ""
    @set:JvmName("titleResIdValue")
    protected var titleResId: Int = 0
    /**
     * When not null, replaces the back arrow text on the close button in onResume.
     */
    private var hintText: String? = null
    /**
     * Target for the cropped image; it may stay unassigned, so onActivityResult checks
     * isInitialized before using it.
     */
    lateinit var img: ImageView

    private var loader: RequestHandle? = null

    /**
     * Looked up on every access and not cached; disableRefresh checks that the view exists before
     * touching it.
     */
    val swipeRefreshLayout: SwipeRefreshLayout
        get() = findViewById<SwipeRefreshLayout>(R.id.swire)

    val self: SecureBaseActivity
        get() = this@SecureBaseActivity

    val fields1: ArrayList<FieldEntry>
        get() = fields

    val bottomView: BottomView
        get() = findViewById<BottomView>(R.id.bottomview)

    val isPhotoTaken: Boolean
        get() = photoTaken

    val isLocked: Boolean
        get() = locked

    val isReady: Boolean
        get() = ready

    /**
     * Pairs an input view with the column name it belongs to.
     */
    class FieldEntry(var edt: BaseActionView, var columeName: String)

    fun setPendingWork(pendingWork: (() -> Unit)?) {
        this.pendingWork = pendingWork
    }

    fun getBitmap(): Bitmap? {
        return bitmap
    }

    fun setBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
    }

    fun setPhotoTaken(photoTaken: Boolean) {
        this.photoTaken = photoTaken
    }

    fun setLocked(locked: Boolean) {
        this.locked = locked
    }

    fun setTitleResId(res: Int) {
        titleResId = res
    }

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    fun setPauseWork(pauseWork: (() -> Unit)?) {
        this.pauseWork = pauseWork
    }

    fun setShowBottom(show: Boolean) {
        showBottom = show
    }

    /**
     * Decided from the runtime class name, so a subclass such as ActivityAddOrEditBuySell counts
     * as an add-or-edit screen.
     */
    private val isAddOrEditScreen: Boolean
        get() = self.javaClass
                .simpleName
                .contains("AddOrEdit")

    /**
     * Also matched by name; a class whose name contains both AddOrEdit and View takes the
     * add-or-edit branch in onResume, because that branch is checked first.
     */
    private val isViewScreen: Boolean
        get() = self.javaClass
                .simpleName
                .contains("View")

    // Asks for the fingerprint when available, otherwise for the PIN, before running okWork.
    fun checkPasswordThen(okWork: () -> Unit) {
        // A stored loginpass shorter than four characters, including the default when none is
        // saved, skips authentication and runs the work at once.
        if (PremiumManager.prefs.getString("loginpass", "").length < 4) {
            okWork.invoke()
            return
        }
        // Kept in the field rather than a local so onPause can cancel the prompt and showPinDialog
        // can check the hardware state.
        goldfinger = Goldfinger.Builder(this).build()
        if (goldfinger!!.hasFingerprintHardware() && goldfinger!!.hasEnrolledFingerprint()) {

            val fingerprintDialog = Goldfinger.PromptParams.Builder(this)
                    .title(getString(R.string.required_authenticate))
                    .description(getString(R.string.use_fingerprint))
                    .negativeButtonText(getString(R.string.question_cancel))
                    .build()
            // FingerprintCallback sends success to okWork and sends the negative button or errors
            // back to showPinDialog.
            goldfinger!!.authenticate(
                    fingerprintDialog,
                    FingerprintCallback(okWork, this)
            )
        } else {
            showPinDialog(okWork)
            // This lookup searches the activity's own layout; showPinDialog sets the finger key in
            // its inflated dialog view separately.
            if (findViewById<View>(R.id.finger) != null)
                findViewById<View>(R.id.finger).visibility = View.GONE
        }


    }

    fun showErrorAndExit() {
        AppUtils.showMessage(this, R.string.unknown_error)
        finish()
    }


    /** The user's permissions do not allow this screen: tell and close it. */
    fun onAccessDenied() {
        AppUtils.showMessage(this, R.string.notAllReadPermission)
        finish()
    }

    fun setHeaderTitle(s: String) {
        titleText = s
        if (findViewById<View>(R.id.headerview) != null)
            findViewById<TextView>(R.id.headerview).setText(s)
    }

    fun setHeaderTitleOnUi(s: String) {
        titleText = s

        if (findViewById<View>(R.id.headerview) != null)
            runOnUiThread { findViewById<TextView>(R.id.headerview).setText(s) }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The camera is expected to have written its picture to CAMERA_IMAGE.jpg in cacheDir,
        // exposed to UCrop through the packageName plus .provider FileProvider authority.
        if (requestCode == RequestCodes.REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            val dest = File(this.cacheDir, "CAMERA_IMAGE.jpg")
            val destinationUri = FileProvider.getUriForFile(
                    this,
                    this.packageName + ".provider", dest
            )


            val croppedImageUri = Uri.fromFile(File(SupermarketApp.imageDir, "CROP_IMAGE.jpg"))
            // Creates the image directory before the crop so UCrop has a place to write
            // CROP_IMAGE.jpg.
            File(SupermarketApp.imageDir).mkdirs()
            val ucrop: UCrop = UCrop.of(destinationUri, croppedImageUri)
            val options: UCrop.Options = UCrop.Options()
            options.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
            options.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))
            options.setToolbarWidgetColor(ContextCompat.getColor(this, R.color.white));
            options.setToolbarTitle(getString(R.string.cutter))
            ucrop.withOptions(options)
            // Forces a square crop, with output capped at 1000 by 1000 pixels.
            ucrop.withAspectRatio(1f, 1f)
            ucrop.withMaxResultSize(1000, 1000)
            ucrop.start(this)
        } else if (requestCode == RequestCodes.REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
            // The gallery result carries a file path in the picturePath extra; null data or a
            // missing extra throws through the not-null assertions.
            var file = data!!.getStringExtra("picturePath")
            val destinationUri = FileProvider.getUriForFile(
                    this,
                    this.packageName + ".provider", File(file!!)
            )
            val croppedImageUri = Uri.fromFile(File(SupermarketApp.imageDir, "CROP_IMAGE.png"))
            File(SupermarketApp.imageDir).mkdirs()

            val ucrop: UCrop = UCrop.of(destinationUri, croppedImageUri)
            val options: UCrop.Options = UCrop.Options()
            // Gallery crops are saved as PNG to match the CROP_IMAGE.png target, while camera
            // crops set no compression format and use a .jpg name.
            options.setCompressionFormat(Bitmap.CompressFormat.PNG)
            options.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
            options.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))
            options.setToolbarWidgetColor(ContextCompat.getColor(this, R.color.white));
            options.setToolbarTitle(getString(R.string.cutter))
            ucrop.withOptions(options)
            ucrop.withAspectRatio(1f, 1f)
            ucrop.withMaxResultSize(1000, 1000)
            ucrop.start(this)
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            if (data == null)
                return
            val resultUri = UCrop.getOutput(data)
            // Setting this flag is what makes onBackPressed and the close button ask before
            // leaving an add-or-edit screen.
            photoTaken = true

            // Decodes the crop output through the content resolver into bitmap, which callers read
            // back with getBitmap.
            bitmap = MediaStore.Images.Media.getBitmap(contentResolver, resultUri)

            if (::img.isInitialized) {
                this.img.setImageBitmap(bitmap)
            }

        }

    }

    /**
     * finish() is passed positionally after the four strings and positiveAction calls onConfirmed;
     * which button runs which lambda is decided inside AppDialogs.
     */
    open fun showExitDialog() {
        AppDialogs.showTwoButtonDialogWithDefaults(
                self,
                getString(R.string.save_changes_qesone),
                getString(R.string.not_saved_on_exit),
                getString(R.string.save_changes),
                getString(R.string.cancel),
                ok@{
                    finish()
                },
                positiveAction = {
                    onConfirmed()
                }

        )
    }

    /**
     * Does nothing here; subclasses override it to act on the exit dialog's positive action.
     */
    open fun onConfirmed() {

    }

    override fun onBackPressed() {
        // Only an add-or-edit screen with a cropped photo asks before leaving; every other case
        // goes straight to the default back handling.
        if (isAddOrEditScreen && photoTaken) {
            showExitDialog()
            return
        }

        super.onBackPressed()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ready = false
        pendingWork = null
        super.onCreate(savedInstanceState)
        AppUtils.setFarsiLocale(this)

        // Cleared after super.onCreate and the locale call, so subclasses must call addField only
        // after calling super.onCreate or their entries are lost.
        fields.clear()
    }

    override fun onPause() {
        super.onPause()
        // pauseWork runs after super.onPause and before the fingerprint prompt is cancelled.
        if (pauseWork != null) pauseWork!!.invoke()
        // Cancelling stops a fingerprint prompt from staying active after the screen leaves the
        // foreground.
        goldfinger?.cancel()
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked; for example, GRANTED then DENIED still runs
        // pendingWork, while an empty array drops it.
        if (!(grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            pendingWork = null
        } else if (pendingWork != null) pendingWork!!.invoke()
    }

    override fun onResume() {
        // Cleared at each resume, so work set before leaving the screen runs only if its
        // permission result is delivered before this point.
        pendingWork = null
        val bottomView = findViewById<BottomView>(R.id.bottomview)

        // The keyboard listener is installed only when the bottom panel exists and is enabled.
        if (bottomView != null && bottomView.isEnabled) {

            // Adjusts the bottom panel and the content margin whenever the reported state changes
            KeyboardVisibility.setListener(this) { b: Boolean ->
                if (b) {
                    // These two screens also dim the bottom card to 0.3 alpha and hide the bottom
                    // bar while b is true.
                    if (this is ActivityAddOrEditBuySell || this is ActivityPreInvoiceMaker) {

                        bottomView.findViewById<View>(R.id.root_card).alpha = 0.3f
                        findViewById<View>(R.id.bottombar).visibility = View.GONE
                    }

                    val mainLayout = findViewById<View>(R.id.coord)

                    // The coord layout gets the margin when its params are RelativeLayout params;
                    // otherwise the swipe layout is tried, and other parent types are left alone.
                    if (mainLayout != null &&
                        mainLayout.layoutParams is RelativeLayout.LayoutParams
                    ) {
                        val params = mainLayout.layoutParams as RelativeLayout.LayoutParams

                        params.bottomMargin = resources
                            .getDimension(R.dimen.bottom_view_height_collapsed)
                            .toInt()

                        // Reassigning the params makes the new margin take effect, since
                        // setLayoutParams requests a new layout.
                        mainLayout.layoutParams = params
                    } else {
                        val swireLayout = findViewById<SwipeRefreshLayout>(R.id.swire)
                        if (swireLayout != null &&
                            swireLayout.layoutParams is RelativeLayout.LayoutParams
                        ) {
                            val params = swireLayout.layoutParams as RelativeLayout.LayoutParams

                            params.bottomMargin = resources
                                .getDimension(R.dimen.bottom_view_height_collapsed)
                                .toInt()

                            swireLayout.layoutParams = params
                        }
                    }
                } else {

                    if (this is ActivityAddOrEditBuySell || this is ActivityPreInvoiceMaker) {

                        bottomView.findViewById<View>(R.id.root_card).alpha = 1f
                        findViewById<View>(R.id.bottombar).visibility = View.VISIBLE
                    }


                    // Same fallback as above, with the margin reset to zero.
                    val mainLayout: View? = findViewById(R.id.coord)
                    if (mainLayout != null && mainLayout.layoutParams is RelativeLayout.LayoutParams) {
                        var params: RelativeLayout.LayoutParams =
                            mainLayout.layoutParams as RelativeLayout.LayoutParams
                        params.bottomMargin = 0
                        mainLayout.layoutParams = params
                    } else {
                        val swireLayout = findViewById<SwipeRefreshLayout>(R.id.swire)
                        if (swireLayout != null &&
                            swireLayout.layoutParams is RelativeLayout.LayoutParams
                        ) {
                            val params = swireLayout.layoutParams as RelativeLayout.LayoutParams

                            params.bottomMargin = 0
                            swireLayout.layoutParams = params
                        }

                    }
                }
            }
        }
        // The pre-invoice screen always keeps the collapsed-height bottom margin on the swipe
        // layout, whatever the keyboard state.
        if (this is ActivityPreInvoiceMaker) {

            val swireLayout = findViewById<SwipeRefreshLayout>(R.id.swire)
            if (swireLayout != null &&
                swireLayout.layoutParams is RelativeLayout.LayoutParams
            ) {
                val params = swireLayout.layoutParams as RelativeLayout.LayoutParams

                params.bottomMargin = resources.getDimension(R.dimen.bottom_view_height_collapsed)
                    .toInt()

                swireLayout.layoutParams = params
            }
        }

        val help = findViewById<TextView>(R.id.helpp)

        if (help != null) {
            help.setText(R.string.help_icon)
            help.tag = "icon"
            help.setOnClickListener {
                // The help text is looked up by name built from the class name, for example
                // ActivityPreInvoiceMaker_help; getIdentifier returns 0 when no such string
                // exists, and then no dialog appears.
                val identifier = resources.getIdentifier(
                    this.self.javaClass.simpleName + "_help",
                    "string", packageName
                )
                if (identifier != 0) {
                    val helpString = getString(identifier)

                    // Each non-overlapping pair of newlines becomes one, so three newlines in a
                    // row become two.
                    val str1 =
                        helpString.replace("\n\n", "\n")

                    AppDialogs.showTwoButtonDialogWithDefaults(self, getString(R.string.help), str1)

                }
            }
        }
        if (showBottom) {
            loader = ActivityHelper.attach(this)
        }
        if (findViewById<View>(R.id.headerview) != null)
            findViewById<TextView>(R.id.headerview).text = titleText

        // The open panel gets a title only when titleResId has been set to a non-zero resource.
        if (findViewById<View>(R.id.openpanel) != null && titleResId != 0) {
            val title = findViewById<TextView>(R.id.openpanel)
            title.tag = "icon"
            title.setText(titleResId)

        }
        val isDrawer: Boolean = this is BaseDrawerActivity

        // Drawer screens keep their own close panel; others get a back arrow whose click follows
        // the same photo check as onBackPressed.
        if (!isDrawer && findViewById<View>(R.id.closepanel) != null) {
            val title = findViewById<TextView>(R.id.closepanel)
            title.tag = "icon"
            title.text = this.getText(R.string.back_arrow)
            if (hintText != null) title.text = hintText
            title.setOnClickListener {
                if (photoTaken && isAddOrEditScreen) showExitDialog() else finish()
            }
        }
        // Fonts are applied to the whole window before super.onResume, after all the text above
        // has been set.
        AppUtils.applyFontToViews(window.decorView as ViewGroup)
        super.onResume()

        // Expands the bottom card only while firstFocus is still true, so normally on the first
        // resume, and only when animations are enabled and the screen is not a drawer.
        if (bottomView != null && SupermarketApp.isAnimationEnabled() && firstFocus && bottomView.isEnabled && !isDrawer) {
            bottomView.setVisibility(View.VISIBLE)

            // Posting delays the expand until the view's message queue runs, after the visibility
            // change is processed.
            bottomView.post { bottomView.expandCard() }
        }

        // Add-or-edit screens lose pull-to-refresh, hide txtRight and relabel the bottom panel's
        // open button as save; view screens relabel it as edit and turn refresh on.
        if (isAddOrEditScreen) {
            disableRefresh()

            if (findViewById<View>(R.id.bottomview) != null) {
                this.bottomView.txtRight.visibility = View.GONE
                if (this.bottomView.findViewById<View>(R.id.openpanel) != null)
                    this.bottomView.findViewById<TextView>(R.id.openpanel).setText(R.string.save)
            }
        } else if (isViewScreen && this.bottomView.findViewById<View>(R.id.openpanel) != null) {

            this.bottomView.findViewById<TextView>(R.id.openpanel).setText(R.string.edit)
            swipeRefreshLayout.isEnabled = true
        }

        // pendingCallback lives in the companion, so a callback registered from any screen runs
        // once on the next resume of whichever SecureBaseActivity comes first, then is cleared.
        if (pendingCallback != null) {
            pendingCallback!!.invoke(self)
            pendingCallback = null
        }
    }


    fun getColorOf(c: Int): Int {
        return ContextCompat.getColor(this, c)
    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The first focus ends the expand window used in onResume and clears photoTaken.
        if (hasFocus && firstFocus) {
            firstFocus = false
            photoTaken = false
        }

    }

    fun addField(
        edt: BaseActionView,
        columeName: String
    ): Boolean {
        // Duplicates are accepted, and the result is always true because ArrayList.add always
        // returns true.
        return fields.add(FieldEntry(edt, columeName))
    }

    fun disableRefresh() {
        if (findViewById<View>(R.id.swire) != null) swipeRefreshLayout.isEnabled = false
    }

    fun showPinDialog(okWork: () -> Unit) {
        // The stored PIN is captured now, so the keypad compares against the value held when the
        // dialog opened.
        val pin = PremiumManager.prefs.getString("loginpass", "")
        val dialog: Dialog
        if (pin.length < 4) {
            okWork.invoke()
        }
        val view = layoutInflater
            .inflate(R.layout.x_pin_dialog, null)
        val dialog2 = AppDialogs.createStyledDialog(self, view)
        view.findViewById<TextView>(R.id.openpanel).text = getText(R.string.enter_PIN)
        dialog = dialog2
        // Skipped while the activity is finishing; the keys below are still wired even then.
        if (!isFinishing) runOnUiThread { dialog.show() }
        val digit1 = view.findViewById<TextView>(R.id.pintxtv1)
        val digit2 = view.findViewById<TextView>(R.id.pintxtv2)
        val digit3 = view.findViewById<TextView>(R.id.pintxtv3)
        val digit4 = view.findViewById<TextView>(R.id.pintxtv4)
        // All eleven keypad keys share one listener; applyPinDigit tells clear from digits by view
        // id.
        val keypadClickListener = View.OnClickListener { v ->
            handlePinInput(this@SecureBaseActivity, digit4, digit3, digit2, digit1, pin, dialog, okWork, view, v)
        }
        view.findViewById<View>(R.id.pin0).setOnClickListener(keypadClickListener)
        view.findViewById<View>(R.id.pin1).setOnClickListener(keypadClickListener)
        view.findViewById<View>(R.id.pin2).setOnClickListener(keypadClickListener)
        view.findViewById<View>(R.id.pin3).setOnClickListener(keypadClickListener)
        view.findViewById<View>(R.id.pin4).setOnClickListener(keypadClickListener)
        view.findViewById<View>(R.id.pin5).setOnClickListener(keypadClickListener)
        view.findViewById<View>(R.id.pin6).setOnClickListener(keypadClickListener)
        view.findViewById<View>(R.id.pin7).setOnClickListener(keypadClickListener)
        view.findViewById<View>(R.id.pin8).setOnClickListener(keypadClickListener)
        view.findViewById<View>(R.id.pin9).setOnClickListener(keypadClickListener)
        view.findViewById<View>(R.id.clear).setOnClickListener(keypadClickListener)
        // The finger key closes this dialog and restarts the whole check, which builds a new
        // Goldfinger and may open a fresh PIN dialog.
        view.findViewById<View>(R.id.finger).setOnClickListener {
            dialog.dismiss()
            checkPasswordThen { okWork.invoke() }
        }
        // The finger key stays visible only when goldfinger exists and both hasFingerprintHardware()
        // and hasEnrolledFingerprint() return true.
        if (goldfinger != null) {
            if (goldfinger!!.hasFingerprintHardware()) {
                if (!goldfinger!!.hasEnrolledFingerprint()) view.findViewById<View>(R.id.finger)
                    .visibility = View.INVISIBLE
            } else view.findViewById<View>(R.id.finger).visibility = View.INVISIBLE
        } else view.findViewById<View>(R.id.finger).visibility = View.INVISIBLE
        // The inflated root is cast to ViewGroup so the font can be applied to the dialog's views.
        AppUtils.applyFontToViews(view as ViewGroup)
    }

    companion object {

        /**
         * Held in the companion, so it is shared by all instances and outlives the activity that
         * registered it.
         */
        private var pendingCallback: ((SecureBaseActivity) -> Unit)? = null

        private fun handlePinInput(
            activity: SecureBaseActivity,
            digit4: TextView,
            digit3: TextView,
            digit2: TextView,
            digit1: TextView,
            pin: String,
            dialog: Dialog,
            okWork: () -> Unit,
            pinView: View,
            view: View
        ) {
            applyPinDigit(activity, digit4, digit3, digit2, digit1, pin, dialog, okWork, pinView, view)
        }

        // Clears the last entered digit or fills the next empty one; the fourth digit triggers the PIN check
        private fun applyPinDigit(
            activity: SecureBaseActivity,
            digit4: TextView,
            digit3: TextView,
            digit2: TextView,
            digit1: TextView,
            pin: String,
            dialog: Dialog,
            okWork: () -> Unit,
            pinView: View,
            view: View
        ) {
            // A fresh shake animation is loaded for each key press, so the listener attached below
            // belongs to this press only.
            val shakeAnimation = AnimationUtils.loadAnimation(activity, R.anim.shake)
            // Clear empties the last filled slot, scanning from digit4 back to digit1; with
            // nothing entered it does nothing.
            if (view.id == R.id.clear) {
                if (digit4.text!!.toString().isNotEmpty()) {
                    digit4.text = ""
                    digit4.startAnimation(shakeAnimation)
                } else if (digit3.text!!.toString().isNotEmpty()) {
                    digit3.text = ""
                    digit3.startAnimation(shakeAnimation)
                } else if (digit2.text!!.toString().isNotEmpty()) {
                    digit2.text = ""
                    digit2.startAnimation(shakeAnimation)
                } else if (digit1.text!!.toString().isNotEmpty()) {
                    digit1.text = ""
                    digit1.startAnimation(shakeAnimation)
                }
            } else {
                // The key's own label is parsed, so every key except clear must show a single
                // digit; with slots 1, 2, empty, empty and key 7 pressed, the third slot becomes
                // 7.
                val digit = Integer.parseInt((view as TextView).text.toString())
                if (digit1.text!!.toString().isEmpty()) {
                    digit1.text = "" + digit
                    digit1.startAnimation(shakeAnimation)
                } else if (digit2.text!!.toString().isEmpty()) {
                    digit2.text = "" + digit
                    digit2.startAnimation(shakeAnimation)
                } else if (digit3.text!!.toString().isEmpty()) {
                    digit3.text = "" + digit
                    digit3.startAnimation(shakeAnimation)
                } else if (digit4.text!!.toString().isEmpty()) {
                    digit4.text = "" + digit
                    digit4.startAnimation(shakeAnimation)
                    // The check runs when the shake on the fourth slot starts; the listener is in
                    // place in time because startAnimation only schedules the animation for a
                    // later frame.
                    shakeAnimation.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {
                            val str =
                                "" + digit1.text!! + digit2.text!! + digit3.text!! + digit4.text!!
                            // For a stored PIN of 1234, pressing 1, 2, 3, 4 builds 1234 and runs
                            // okWork; on a mismatch all four slots stay filled, so further digits
                            // do nothing until clear empties one.
                            if (pin == str) {
                                dialog.dismiss()
                                okWork.invoke()
                            } else {
                                val shake =
                                    AnimationUtils.loadAnimation(activity.self, R.anim.shaketwo)

                                pinView.findViewById<View>(R.id.pintv).startAnimation(shake)
                            }
                        }

                        override fun onAnimationEnd(animation: Animation) {}

                        override fun onAnimationRepeat(animation: Animation) {}
                    })
                }
            }
        }

        /**
         * Replaces any callback that has not run yet; passing null cancels it.
         */
        fun registerCallback(callback: ((SecureBaseActivity) -> Unit)?) {
            pendingCallback = callback
        }
    }
}
