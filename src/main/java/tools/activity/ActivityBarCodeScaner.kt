/*
 * Scans barcodes with a ZXingScannerView in two ways. The first is a full-screen activity that
 * returns the scanned text to its caller as an activity result. The second is a dialog, opened
 * from any SecureBaseActivity through the companion, that passes the text to a callback. Both
 * paths style the viewfinder border the same way, swap a status label when the flash is toggled,
 * and stop the camera once a result arrives. The activity ties the camera to onResume and onPause,
 * while the dialog stops it on dismiss or through the host's pause hook.
 */
package tools.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import ir.zallemex.supermarket.R
import tools.AppDialogs
import tools.AppUtils
import tools.barcodescanner.ZXingScannerView

class ActivityBarCodeScaner : SecureBaseActivity() {
    /**
     * Tracks the torch state locally, and toggleFlash flips it after switching, so it must start
     * false to match the label set in onCreate.
     */
    private var flashOn: Boolean = false
    /**
     * Becomes false on the first focus gain, so the enter animation plays only once per instance
     * even if focus is lost and regained.
     */
    private var animationPending: Boolean = true
    lateinit var mScannerView: ZXingScannerView

    /**
     * Switches the flash and swaps the status label between two string resources. For example,
     * when flashOn is false this calls setFlash(true), shows the second label and leaves flashOn
     * true.
     */
    private fun toggleFlash(statusText: TextView) {
        if (flashOn) {
            mScannerView.setFlash(false)
            statusText.setText(2131952685)
        } else {
            mScannerView.setFlash(true)
            statusText.setText(2131952686)
        }
        flashOn = !flashOn
    }

    private fun finishWithResult(result: String) {
        val resultIntent = Intent().putExtra("barCode", result)
        // -1 is Activity.RESULT_OK, and the caller reads the text from the "barCode" extra.
        setResult(-1, resultIntent)
        finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131558434)
        // 1 requests portrait orientation.
        setRequestedOrientation(1)
        setHeaderTitle(getString(2131953782))
        setShowBottom(false)
        findViewById<View>(2131362853).setVisibility(View.GONE)
        mScannerView = findViewById(2131362552)
        mScannerView.setSquareViewFinder(true)
    
        this.mScannerView.setAutoFocus(true)
        this.mScannerView.setAspectTolerance(0.5f)
        this.mScannerView.setBorderAlpha(0.5f)
        this.mScannerView.setBorderStrokeWidth(AppUtils.getDimension(2131165305).toInt())
        this.mScannerView.setBorderLineLength(AppUtils.getDimension(2131165217).toInt())
        this.mScannerView.setBorderCornerRadius(AppUtils.getDimension(2131165260).toInt())
        this.mScannerView.setBorderColor(Color.parseColor("#FAAB1A"))
        this.flashOn = false
        val statusText = findViewById<TextView>(2131362772)
        statusText.setText(2131952685)
        findViewById<View>(2131362150).setOnClickListener { toggleFlash(statusText) }
        // Every scanned string ends the activity with that string as its result.
        this.mScannerView.setResultWork1 { finishWithResult(it) }
    }

    public override fun onPause() {
        super.onPause()
        // Releases the camera whenever the screen leaves the foreground, and onResume starts it
        // again.
        this.mScannerView.stopCamera()
    }

    public override fun onResume() {
        super.onResume()
        // The tolerance is reapplied before each start, with the same value set in onCreate.
        this.mScannerView.setAspectTolerance(0.5f)
        this.mScannerView.startCamera()
        findViewById<View>(2131362150).requestFocus()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs once, on the first focus gain, because animationPending is cleared inside.
        if (hasFocus && this.animationPending) {
            this.animationPending = false

            val loadAnimation = AnimationUtils.loadAnimation(self, R.anim.scanner_enter)
            val view = findViewById<View>(2131361899 /* 0x7f0a006b */)

            view.startAnimation(loadAnimation)
            // Focus returns to the flash button after the animation starts, as in onResume.
            findViewById<View>(2131362150).requestFocus()
        }
    }

    companion object {
        /**
         * Open a scanner dialog and return scanned barcode via a callback.
         */
        fun showScannerDialog(
            activity: Activity,
            work: (String) -> Unit,
        ) {
            // Inflated without a parent, so the dialog supplies the layout params.
            val view = activity.getLayoutInflater().inflate(2131558624, null)
            val dialog = AppDialogs.createStyledDialog(activity, view)

            // Skips showing when the host is finishing, since a dialog window cannot be added to a
            // finishing activity.
            if (!activity.isFinishing()) {
                dialog.show()
            }

            dialog.setCanceledOnTouchOutside(false)

            // Platform-typed so it can be cleared once the dialog is dismissed
            var currentScannerView = view.findViewById<ZXingScannerView>(2131362552)
            // The camera stays stopped while the view is configured and starts only at the end,
            // after the callbacks and dismiss hook are in place.
            currentScannerView.stopCamera()

            currentScannerView.setBorderStrokeWidth(AppUtils.getDimension(2131165516).toInt())
            currentScannerView.setBorderLineLength(AppUtils.getDimension(2131165194).toInt())
            currentScannerView.setBorderCornerRadius(AppUtils.getDimension(2131165260).toInt())
            currentScannerView.setBorderColor(Color.parseColor("#FAAB1A"))
            // The first result stops the camera, closes the dialog and then runs work with the
            // text.
            currentScannerView.setResultWork1 { text -> onBarcodeScanned(currentScannerView, dialog, work, text) }

            val statusText = view.findViewById<TextView>(2131362772)
            statusText.setText(2131952685)

            view.findViewById<View>(2131362150).setOnClickListener { toggleDialogFlash(currentScannerView, statusText) }

            // Clearing the reference makes the pause hook below skip the camera once the dialog is
            // gone.
            dialog.setOnDismissListener {
                currentScannerView?.stopCamera()
                currentScannerView = null
            }

            // The host must be a SecureBaseActivity, or this cast throws ClassCastException.
            val secureActivity = activity as SecureBaseActivity
            // Hands the host a block that stops the camera and closes the dialog, skipping the
            // dismiss when the host is finishing.
            secureActivity.setPauseWork {
                currentScannerView?.stopCamera()
                if (!secureActivity.isFinishing()) {
                    dialog.dismiss()
                }
            }

            if (!secureActivity.isFinishing()) {
                dialog.show()
            }

            // Fonts are applied after every view has been set up.
            AppUtils.applyFontToViews(view as ViewGroup)
            currentScannerView.startCamera()
        }

        private fun onBarcodeScanned(
            scannerView: ZXingScannerView,
            dialog: Dialog,
            work: (String) -> Unit,
            text: String,
        ) {
            scannerView.stopCamera()
            dialog.dismiss()
            work.invoke(text)
        }

        private fun toggleDialogFlash(
            scannerView: ZXingScannerView,
            statusText: TextView,
        ) {
            // Reads the state from the view, since the dialog keeps no flash flag of its own.
            if (scannerView.getFlash()) {
                scannerView.setFlash(false)
                statusText.setText(2131952685)
            } else {
                scannerView.setFlash(true)
                statusText.setText(2131952686)
            }
        }
    }
}
