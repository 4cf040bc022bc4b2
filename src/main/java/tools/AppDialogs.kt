/*
 * Builds and shows the app's popup dialogs on top of a caller's Activity: runtime permission
 * prompts, redirects to the app's system settings page, option menus, code and phone entry, QR
 * sharing, backup, rating and subscription screens. Most message-style dialogs go through
 * showTwoButtonDialog, which moves to the UI thread and fills the shared buy_card_dialog layout
 * inside a dialog made by createStyledDialog; the Alt and custom-view builders follow the same
 * steps. Those three builders give each dialog its own BooleanRef that the button handlers clear,
 * so the dismiss listener runs its action only when the dialog was closed some other way. Some
 * popups read or write flags in SupermarketApp.prefs, several keyed by the current user name so
 * each account keeps its own state.
 */
package tools

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.github.alexzhirkevich.customqrgenerator.vector.QrCodeDrawable
import com.github.alexzhirkevich.customqrgenerator.vector.createQrVectorOptions
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorBallShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorColor
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorFrameShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoPadding
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorPixelShape

import app.account.AccountManager
import callbacks.ResultCallback
import app.media.BackupManager
import app.media.RequestCodes

import ir.zallemex.supermarket.ActivityLastChanges
import ir.zallemex.supermarket.ActivityLists
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.draft.ActivityMakeDraft
import ir.zallemex.supermarket.draft.ActivitySmsPanelDraft

import java.io.File
import java.net.NetworkInterface
import java.util.Collections

import kotlin.jvm.internal.Ref

import premium.PremiumManager

import com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorBackgroundBuilderScope
import com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorColorsBuilderScope
import com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorLogoBuilderScope
import com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorOptionsBuilderScope
import com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorShapesBuilderScope
import com.github.alexzhirkevich.customqrgenerator.QrData

import tools.activity.ActivityContactUs
import tools.activity.SecureBaseActivity
import tools.activity.buy.ActivityActivationNew
import tools.activity.login.ActivityLogIn
import tools.activity.login.ActivitySignUp
import tools.custom_views.BottomView
import tools.custom_views.MyEditText

object AppDialogs {
    /**
     * Returns the object itself, so code that reaches the dialogs through an instance accessor and
     * code that calls the object directly use the same single instance.
     */
    val instance get() = this

    /**
     * Shows a dialog built by buildTwoButtonDialog; that builder reaches it through runOnUiThread,
     * so show runs on the main thread.
     */
    private fun showDialogOnUi(dialog: Dialog) {
        dialog.show()
    }

    /**
     * Runtime permission requests exist only from API level M on, so older devices skip the
     * request entirely. The permission list comes from AppUtils.permissionsForSdk, which is chosen
     * per SDK level there, and the answer arrives in the activity's onRequestPermissionsResult
     * under request code 0.
     */
    private fun requestGalleryPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i("fwefwefwe", "gallery")
            activity.requestPermissions(AppUtils.permissionsForSdk, 0)
        }
    }

    private fun openSmsPanelDraftScreen(activity: Activity) {
        activity.startActivity(Intent(activity, ActivitySmsPanelDraft::class.java))
    }

    /**
     * The dialog is dismissed before the next screen starts so it does not stay attached to the
     * activity underneath. Login is started for a result with request code 68, the same code
     * dismissAndOpenSignUp uses, so the caller's onActivityResult receives both under one code.
     */
    private fun dismissAndOpenLogin(dialog: Dialog, activity: Activity) {
        dialog.dismiss()
        activity.startActivityForResult(Intent(activity, ActivityLogIn::class.java), 68)
    }

    /**
     * Closes the popup first, then passes the fixed country key "iran" to
     * AppUtils.openTelegramForCountry; the clicked view is not used.
     */
    private fun dismissAndSetRegionIran(dialog: Dialog, activity: Activity, view: View) {
        dialog.dismiss()
        AppUtils.openTelegramForCountry(activity, "iran")
    }

    /**
     * Asks only for CAMERA, under request code 0, on API level M and above.
     */
    private fun requestCameraPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), 0)
        }
    }

    /**
     * Records a per-user flag: the key is "getUserLike" followed by AccountManager.getUserName(),
     * so a user named u1 stores getUserLikeu1 and other accounts on the device keep their own
     * value. apply updates the in-memory preferences at once and writes to disk in the background.
     * Then the dialog closes, the store rating page opens through AppUtils.rateOnBazaar, a hint
     * message is shown and the calling activity finishes.
     */
    private fun rateOnBazaarAndRequestContactsPermission(dialog: Dialog, activity: Activity, view: View) {
        SupermarketApp.prefs.edit()
            .putBoolean("getUserLike" + AccountManager.getUserName(), true)
            .apply()
        dialog.dismiss()
        AppUtils.rateOnBazaar(activity)
        AppUtils.showMessage(activity, R.string.please_view_your_program_in_the_store)
        activity.finish()
    }

    /**
     * Sets the same per-user "getUserLike" flag as the rating path, but instead of leaving for the
     * store it closes this dialog and opens the contact-support dialog, and the activity keeps
     * running.
     */
    private fun rateOnBazaarAndShowLikeDialog(dialog: Dialog, activity: Activity, view: View) {
        SupermarketApp.prefs.edit()
            .putBoolean("getUserLike" + AccountManager.getUserName(), true)
            .apply()
        dialog.dismiss()
        showContactSupportDialog(activity)
    }

    /**
     * Used by the contact-support dialog's positive button: closes it, then starts
     * ActivityContactUs through openContactUs.
     */
    private fun dismissAndOpenContactUs(dialog: Dialog, activity: Activity, view: View) {
        dialog.dismiss()
        openContactUs(activity)
    }

    /**
     * Used by the contact-support dialog's exit button; finishing the activity means the user
     * leaves the screen that showed the dialog, not only the popup.
     */
    private fun dismissAndFinish(dialog: Dialog, activity: Activity, view: View) {
        dialog.dismiss()
        activity.finish()
    }

    private fun openLastChangesScreen(activity: Activity) {
        activity.startActivity(Intent(activity, ActivityLastChanges::class.java))
    }

    /**
     * ActivityLists is one list screen that picks its table from the "table_name" extra. The
     * sales, purchase, customer and product rows get that name from ActivityLists' getters, while
     * the pre-invoice row passes the literal "pre_invoice".
     */
    private fun openSalesListScreen(activity: Activity) {
        activity.startActivity(
            Intent(activity, ActivityLists::class.java)
                .putExtra("table_name", ActivityLists.getSalesTableName())
        )
    }

    private fun openPreInvoiceScreen(activity: Activity) {
        activity.startActivity(
            Intent(activity, ActivityLists::class.java)
                .putExtra("table_name", "pre_invoice")
        )
    }

    private fun openPurchaseListScreen(activity: Activity) {
        activity.startActivity(
            Intent(activity, ActivityLists::class.java)
                .putExtra("table_name", ActivityLists.getPurchaseTableName())
        )
    }

    private fun openCustomersListScreen(activity: Activity) {
        activity.startActivity(
            Intent(activity, ActivityLists::class.java)
                .putExtra("table_name", ActivityLists.getCustomersTableName())
        )
    }

    private fun openProductsListScreen(activity: Activity) {
        activity.startActivity(
            Intent(activity, ActivityLists::class.java)
                .putExtra("table_name", ActivityLists.getProductsTableName())
        )
    }

    /**
     * Opens this package's page in the system app-details settings by giving
     * APPLICATION_DETAILS_SETTINGS a package-scheme Uri built from the package name; there the
     * user can switch a permission on by hand. openAppDetailsForLocation, ForSettings, ForCamera
     * and ForContacts build the same intent with the same flag, so a change to one usually belongs
     * in all five.
     */
    private fun openAppDetailsForStorage(activity: Activity) {
        val packageName = activity.packageName
        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", packageName, null))
        intent.addFlags(268435456)
        activity.startActivity(intent)
    }

    /**
     * Requests BLUETOOTH_SCAN and BLUETOOTH_CONNECT together under request code 8, gated on API
     * level M like the other request helpers.
     */
    private fun requestBluetoothPermissions(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                8
            )
        }
    }

    /**
     * SEND_SMS is requested under code 1; the allow button of showSmsPermissionDialog is what
     * reaches this.
     */
    private fun requestSendSmsPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(arrayOf(Manifest.permission.SEND_SMS), 1)
        }
    }

    /**
     * Passing an empty negative text makes buildTwoButtonDialog hide linear_layout_buttons, and
     * the two nulls leave no negative or dismiss action. The only action left is the trailing
     * lambda, which becomes onPositiveButtonClick and asks for SEND_SMS. Most permission and
     * settings prompts below use this same call shape with different strings and actions.
     */
    private fun showSmsPermissionDialog(activity: Activity) {
        val string = activity.getString(R.string.access_needed)
        val wrapRedFont = AppUtils.wrapRedFont(string)
        val description = activity.getString(R.string.you_need_access_to_send_sms)
        val positiveText = activity.getString(R.string.allow)
        showTwoButtonDialog(
            activity,
            wrapRedFont,
            description,
            positiveText,
            "",
            null,
            null
        ) { requestSendSmsPermission(activity) }
    }

    private fun openAppDetailsForLocation(activity: Activity) {
        val packageName = activity.packageName
        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", packageName, null))
        intent.addFlags(268435456)
        activity.startActivity(intent)
    }

    /**
     * The backup reminder's positive button lands here; the work is handed to
     * BackupManager.requestBackup with the current activity.
     */
    private fun openBackUpScreen(activity: Activity) {
        BackupManager.requestBackup(activity)
    }

    /**
     * Asks for READ_CONTACTS under request code 4, from API level M on.
     */
    private fun requestContactsPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), 4)
        }
    }

    /**
     * `view` is the camera row captured when the picker was built; `optionView` is the view the
     * listener hands in. When the permission check returns false, the picker closes and nothing
     * else happens for now. With access, the picker closes and a camera app is asked to write a
     * full-size photo into a file this app owns.
     */
    private fun onCameraOptionClick(activity: Activity, dialog: AlertDialog, view: View, optionView: View) {

        // When the permission is granted later, the option is clicked again
        if (!AppUtils.checkCameraPermission(activity) {
            view.callOnClick()
        }) {
            dialog.dismiss()

            return
        }

        dialog.dismiss()
        try {
            val cameraIntent = Intent("android.media.action.IMAGE_CAPTURE")
            // The photo goes to one fixed name in cacheDir, so each capture replaces the previous
            // file. FileProvider turns the path into a content Uri under the authority
            // "<package>.provider"; the camera app writes through that Uri because it cannot open
            // the private cache path directly.
            val file =
                File(activity.cacheDir, "CAMERA_IMAGE.jpg")
            val uriForFile = FileProvider.getUriForFile(
                activity, activity.packageName + ".provider",
                file
            )
            // "output" is the MediaStore output extra: with it, the camera app stores the picture
            // at the given Uri instead of returning a thumbnail in the result intent. The result
            // comes back under RequestCodes.REQUEST_CAMERA.
            cameraIntent.putExtra("output", uriForFile)
            activity.startActivityForResult(cameraIntent, RequestCodes.REQUEST_CAMERA)

        } catch (e: Exception) {
            // Any failure here, for example a path the provider's configuration does not cover or
            // no app able to handle the capture intent, ends in a message asking for the needed
            // access instead of a crash.
            AppUtils.showMessage(activity, R.string.please_grant_the_necessary_access_to_use_this_feature)
        }
    }

    /**
     * Uses the same request code 68 as dismissAndOpenLogin, so the caller handles login and
     * sign-up results under one code.
     */
    private fun dismissAndOpenSignUp(dialog: Dialog, activity: Activity) {
        dialog.dismiss()
        activity.startActivityForResult(Intent(activity, ActivitySignUp::class.java), 68)
    }

    /**
     * This handler and the three after it share one body. The flag is cleared before dismiss, so
     * when the dialog's dismiss listener fires it already sees false and skips the dismiss action.
     * A click therefore runs at most one callback, the button's own, and a null action still
     * closes the dialog.
     */
    private fun onYesClickWithDialog(ref: Ref.BooleanRef, dialog: Dialog, action: Runnable?, view: View) {
        ref.element = false
        dialog.dismiss()
        action?.run()
    }

    private fun onNoClickWithDialog(ref: Ref.BooleanRef, dialog: Dialog, action: Runnable?, view: View) {
        ref.element = false
        dialog.dismiss()
        action?.run()
    }

    private fun onYesClick(ref: Ref.BooleanRef, dialog: Dialog, action: Runnable?, view: View) {
        ref.element = false
        dialog.dismiss()
        action?.run()
    }

    private fun onNoClick(ref: Ref.BooleanRef, dialog: Dialog, action: Runnable?, view: View) {
        ref.element = false
        dialog.dismiss()
        action?.run()
    }

    /**
     * Runs the dismiss action only while the flag is still true, that is when the dialog closed
     * without a button click: back press, outside touch or a dismiss from code. Example: the user
     * taps outside a dialog built with a dismiss action, no handler has cleared the flag, so the
     * action runs.
     */
    private fun onDialogDismissed(ref: Ref.BooleanRef, action: Runnable?, di: DialogInterface?) {
        if (ref.element) {
            action?.run()
        }
    }

    /**
     * With only a title and text, the defaults leave the positive action null, so
     * buildTwoButtonDialog hides linear_layout_buttons. The result is a plain message that closes
     * by back press or outside touch. The text is a fixed literal rather than a string resource,
     * so it does not follow the app's locale.
     */
    private fun showInvalidCodeMessage(activity: Activity, target: Activity) {
        showTwoButtonDialog(
            activity,
            activity.getString(R.string.currently_disabled),
            "کد وارد شده صحیح نمی\u200cباشد."
        )
    }

    private fun openAppDetailsForSettings(activity: Activity) {
        val packageName = activity.packageName
        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", packageName, null))
        intent.addFlags(268435456)
        activity.startActivity(intent)
    }

    /**
     * Shares the text_for_sharing_app_link string through AppUtils.shareText; the QR dialog itself
     * stays open.
     */
    private fun onQrShareClick(activity: Activity, view: View) {
        AppUtils.shareText(
            activity,
            activity.getString(R.string.text_for_sharing_app_link)
        )
    }

    private fun openAppDetailsForCamera(activity: Activity) {
        val packageName = activity.packageName
        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", packageName, null))
        intent.addFlags(268435456)
        activity.startActivity(intent)
    }

    private fun openAppDetailsForContacts(activity: Activity) {
        val packageName = activity.packageName
        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", packageName, null))
        intent.addFlags(268435456)
        activity.startActivity(intent)
    }

    /**
     * The file path becomes a content Uri through the same "<package>.provider" authority as the
     * camera file. ACTION_VIEW with the PDF MIME type hands it to a viewer app. Any exception ends
     * in error_in_opening_the_file shown on errorActivity, for instance File throwing on a null
     * path, a path outside the provider's roots, or no app that views PDFs.
     */
    private fun openPdfFile(activity: Activity, path: String?, errorActivity: Activity) {
        try {
            val uriForFile = FileProvider.getUriForFile(
                activity, activity.packageName + ".provider",
                File(path)
            )
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uriForFile, "application/pdf")
            intent.flags = 1
            activity.startActivity(intent)
        } catch (e1: Exception) {
            AppUtils.showMessage(errorActivity, R.string.error_in_opening_the_file)
        }
    }

    /**
     * A null path is turned into an empty string before AppUtils.sharePdf, so that helper never
     * receives null; what it does with an empty path is decided there.
     */
    private fun shareFile(activity: Activity, path: String?) {
        AppUtils.sharePdf(activity, path ?: "")
    }

    /**
     * The Intent is built with target as its context but launched from activity; the only caller
     * in this code passes the same activity for both.
     */
    private fun openLoginScreen(activity: Activity, target: Activity) {
        activity.startActivity(Intent(target, ActivityLogIn::class.java))
    }

    private fun openSignUpScreen(activity: Activity, target: Activity) {
        activity.startActivity(Intent(target, ActivitySignUp::class.java))
    }

    /**
     * The dialog closes before the check, so a wrong number does not leave the field open for
     * correction and the dialog has to be opened again. The check looks only at length and prefix:
     * exactly 11 characters starting "09". "09123456789" reaches onClick as its string, while
     * "9123456789" (10 characters) or "08123456789" leads to the invalid-number message.
     */
    private fun onPhoneNumberConfirmClick(dialog: Dialog, text: MyEditText, onClick: ResultCallback, activity: Activity, view: View) {
        dialog.dismiss()
        if (text.editText.text.length == 11 && text.editText.text.startsWith("09")) {
            onClick.invoke(text.editText.text.toString())
        } else {
            // The message is not shown directly. SecureBaseActivity.registerCallback receives a
            // lambda that gets an Activity as `it`, and the message dialog is then built on the
            // captured activity.
            SecureBaseActivity.registerCallback { showInvalidPhoneMessage(activity, it) }
        }
    }

    private fun showInvalidPhoneMessage(activity: Activity, target: Activity) {
        showTwoButtonDialog(activity, activity.getString(R.string.currently_disabled), activity.getString(R.string.please_enter_a_valid_phone_number))
    }

    /**
     * Same call shape as the permission prompts, but yes opens this app's settings page instead of
     * asking for a permission; showSettingsRequiredDialogOnUi posts it to the UI thread.
     */
    private fun showSettingsRequiredDialog(activity: Activity) {
        val string = activity.getString(R.string.access_disabled)
        val wrapRedFont = AppUtils.wrapRedFont(string)
        val description = activity.getString(R.string.you_need_access_in_settings)
        val positiveText = activity.getString(R.string.go_to_settings)
        showTwoButtonDialog(activity, wrapRedFont, description, positiveText, "", null, null) {
            openAppDetailsForSettings(activity)
        }
    }

    /**
     * Unlike the phone dialog, a wrong length keeps this dialog open and only adds a message, so
     * the user can correct the code. The dialog is non-cancelable, so in this code a
     * correct-length entry is its only way out. "12345" is rejected; "123456" closes the dialog
     * and then reaches onClick.
     */
    private fun onConfirmSixDigitCode(text: MyEditText, dialog: Dialog, onClick: ResultCallback, activity: Activity, view: View) {
        if (text.editText.text.length != 6) {
            SecureBaseActivity.registerCallback { showInvalidCodeMessage(activity, it) }
            return
        }
        // Dismiss comes before the callback, so the code dialog is already closing when onClick
        // runs.
        dialog.dismiss()
        onClick.invoke(text.editText.text.toString())
    }

    /**
     * Builds the code-entry dialog from buy_card_dialog: a title, a description and a MyEditText
     * capped at six characters, with linear_layout_buttons hidden and the positive view relabeled
     * as confirm. The show is posted through runOnUiThread while the view setup continues. Called
     * from the UI thread, runOnUiThread runs the show at once, and the later view changes still
     * apply to the visible dialog.
     */
    fun showSixDigitCodeDialog(activity: Activity, onClick: ResultCallback) {
        val inflate = activity.layoutInflater.inflate(R.layout.buy_card_dialog, null as ViewGroup?)
        val createStyledDialog = createStyledDialog(
            activity,
            inflate
        )
        // setCancelable(false) blocks the back button, and setCanceledOnTouchOutside(false) undoes
        // the true that createStyledDialog sets.
        createStyledDialog.setCancelable(false)
        createStyledDialog.setCanceledOnTouchOutside(false)
        // A finishing activity gets no dialog, but the views below are still configured; nothing
        // then appears.
        if (!activity.isFinishing) {
            activity.runOnUiThread { this.showDialog(createStyledDialog) }
        }
        val textview = inflate.findViewById<TextView>(R.id.textview_buy_card_title)
        val textview2 = inflate.findViewById<TextView>(R.id.textview_buy_card_description)
        val textview3 = inflate.findViewById<TextView>(R.id.textview_buy_card_positive_button)
        val findViewById = inflate.findViewById<View>(R.id.linear_layout_buttons)
        findViewById.visibility = View.GONE
        textview.text = activity.getString(R.string.confirmation_code)
        textview2.text = activity.getString(R.string.insert_user_password)
        textview3.text = activity.getString(R.string.confirm)
        val findViewById6 = inflate.findViewById<MyEditText>(R.id.edittext_buy_card)
        findViewById6.setMaxLenght(6)
        findViewById6.setInputType1(MyEditText.textType)
        findViewById6.setVisibility(View.VISIBLE)
        findViewById6.setHintDesc(activity.getString(R.string.enter_code))
        findViewById6.setBgColor(Extensions.getActivityColor(activity, R.color.bg1))
        findViewById6.editText
            .setTextColor(Extensions.getActivityColor(activity, R.color.basicText))
        textview3.setOnClickListener {
            onConfirmSixDigitCode(
                findViewById6,
                createStyledDialog,
                onClick,
                activity,
                it
            )
        }
        AppUtils.applyFontToViews(inflate as ViewGroup)
    }

    /**
     * Public show used by showSixDigitCodeDialog's posted runnable; it does no thread or lifecycle
     * checks of its own.
     */
    fun showDialog(createStyledDialog: Dialog) {
        createStyledDialog.show()
    }

    private fun showDialogOnUiThread(dialog: Dialog) {
        dialog.show()
    }

    /**
     * The QR dialog is a plain AlertDialog rather than one from createStyledDialog, so it skips
     * that helper's PopUpAnim window animation and its bg1 background call. A QrCodeDrawable from
     * the vector QR library encodes a fixed URL with styling from configureQrStyle. It is placed
     * in an ImageView appended to linear_layout_dialog, and the positive view is relabeled to
     * share the app link.
     */
    fun showQrCodeDialog(activity: Activity) {
        val build = AlertDialog.Builder(activity)
        val inflate = activity.layoutInflater.inflate(R.layout.buy_card_dialog, null)
        build.setView(inflate)
        val create = build.create()
        create.window!!.setBackgroundDrawable(ColorDrawable(0))
        create.setCanceledOnTouchOutside(true)
        if (!activity.isFinishing) {
            create.show()
        }
        AppUtils.applyFontToViews(inflate as ViewGroup)
        val linearLayout = inflate.findViewById<LinearLayout>(R.id.linear_layout_dialog)
        val textView = inflate.findViewById<TextView>(R.id.textview_buy_card_positive_button)
        val viewById = inflate.findViewById<View>(R.id.linear_layout_buttons)
        viewById.visibility = View.GONE
        val qRCode = QrCodeDrawable(
            QrData.Url("https://store.example"),
            createQrVectorOptions {
                configureQrStyle(activity, this)
            }
        )
        val imageView = ImageView(activity)
        imageView.setImageDrawable(qRCode)
        linearLayout.addView(imageView)
        linearLayout.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

        // addView gave the ImageView default LayoutParams, so they are non-null here. Both sides
        // take the same qrCodeWidthHeight dimension, giving a square image, and toInt truncates: a
        // dimension of 600.75 px yields a 600 × 600 view.
        imageView.layoutParams.width =
            AppUtils.getDimension(R.dimen.qrCodeWidthHeight).toInt()

        imageView.layoutParams.height =
            AppUtils.getDimension(R.dimen.qrCodeWidthHeight).toInt()


        // Three empty TextViews go under the image as spacer views.
        linearLayout.addView(TextView(activity))
        linearLayout.addView(TextView(activity))
        linearLayout.addView(TextView(activity))

        textView.setText(R.string.share_app)
        textView.setOnClickListener { onQrShareClick(activity, it) }
    }

    /**
     * The QR background comes from the custom_edit_text_holo_dark drawable instead of a solid
     * color.
     */
    private fun configureQrBackground(activity: Activity, background: QrVectorBackgroundBuilderScope) {
        background.drawable =
            ContextCompat.getDrawable(activity, R.drawable.custom_edit_text_holo_dark)

    }

    /**
     * The rounding values are fractions handed to the library's RoundCorners shapes. Data pixels
     * use 0.5 while the ball and frame shapes use 0.25, so the data modules get the larger
     * rounding value.
     */
    private fun configureQrShapes(shapes: QrVectorShapesBuilderScope) {
        shapes.pixel = QrVectorPixelShape.RoundCorners(0.5f)
        shapes.ball =
            QrVectorBallShape.RoundCorners(
                0.25f
            )
        shapes.frame =
            QrVectorFrameShape.RoundCorners(
                0.25f
            )
    }

    /**
     * Each DSL block receives its builder scope as the receiver `this`, which is passed on to one
     * helper per section; the padding is a relative value of 0.125 handed to the library.
     */
    private fun configureQrStyle(activity: Activity, options: QrVectorOptionsBuilderScope) {
        options.padding = 0.125f
        options.background { configureQrBackground(activity, this) }
        options.logo { configureQrLogo(activity, this) }
        options.colors { configureQrColors(activity, this) }
        options.shapes { configureQrShapes(this) }
    }

    /**
     * Dark modules are drawn with the bg1 color as a solid fill; the light color is not set here
     * and stays as the library provides it.
     */
    private fun configureQrColors(activity: Activity, colors: QrVectorColorsBuilderScope) {
        colors.dark =
            QrVectorColor.Solid(
                ContextCompat.getColor(activity, R.color.bg1)
            )
        colors.dark =
            QrVectorColor.Solid(
                ContextCompat.getColor(
                    activity,
                    R.color.bg1
                )
            )
    }

    /**
     * The logo is the network_download drawable, clipped to a circle; size 0.25 and natural
     * padding 0.2 are relative values handed to the library.
     */
    private fun configureQrLogo(activity: Activity, logo: QrVectorLogoBuilderScope) {
        logo.drawable =
            ContextCompat.getDrawable(activity, R.drawable.network_download)
        logo.size = 0.25f
        logo.padding = QrVectorLogoPadding.Natural(0.2f)
        logo.shape = QrVectorLogoShape.Circle
    }

    /**
     * Asks for fine location through the shared two-button message; only yes has an action, and it
     * asks the system for ACCESS_FINE_LOCATION.
     */
    fun showLocationPermissionDialog(activity: Activity) {
        val string = activity.getString(R.string.access_needed)
        val wrapRedFont = AppUtils.wrapRedFont(string)
        val description =
            activity.getString(R.string.to_get_location_data_access_is_needed)
        val positiveText = activity.getString(R.string.allow)
        showTwoButtonDialog(
            activity,
            wrapRedFont,
            description,
            positiveText,
            "",
            null,
            null
        ) { requestLocationPermission(activity) }
    }

    private fun requestLocationPermission(activity: Activity) {
        // 23 is the numeric value of Build.VERSION_CODES.M, the level the other request helpers
        // compare against; code 3 marks this request in the result callback.
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(
                (arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)),
                3
            )
        }
    }

    /**
     * Wraps the private SMS prompt in runOnUiThread so a background caller can trigger it;
     * showTwoButtonDialog posts to the UI thread again, and that inner call runs at once because
     * it is already there.
     */
    fun showSmsPermissionDialogAsync(activity: Activity) {
        activity.runOnUiThread { showSmsPermissionDialog(activity) }
    }

    /**
     * Built by hand rather than through createStyledDialog, so it has no PopUpAnim window
     * animation, no bg1 background call and no help bottom-view handling. Allow opens the contact
     * screen; exit closes the dialog and finishes the activity. An outside touch only closes the
     * dialog, with no callback.
     */
    fun showContactSupportDialog(activity: Activity) {
        val inflater = activity.layoutInflater
        val builder = Dialog(activity)
        // requestWindowFeature has to come before setContentView, because window features cannot
        // be changed once content is set.
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        builder.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val inflate = inflater.inflate(R.layout.buy_card_dialog, null as ViewGroup?)
        builder.setContentView(inflate)
        builder.setCanceledOnTouchOutside(true)
        if (!activity.isFinishing) {
            builder.show()
        }
        val tvTitle = inflate.findViewById<TextView>(R.id.textview_buy_card_title)
        val tvDescription = inflate.findViewById<TextView>(R.id.textview_buy_card_description)
        val yesButton = inflate.findViewById<TextView>(R.id.textview_buy_card_positive_button)
        val noButton = inflate.findViewById<TextView>(R.id.textview_buy_card_negative_button)
        tvTitle.text = activity.getText(R.string.contact_support_title)
        tvDescription.text = activity.getText(R.string.contact_support_desc)
        yesButton.text = activity.getText(R.string.allow)
        noButton.text = activity.getText(R.string.exit)
        yesButton.setOnClickListener { dismissAndOpenContactUs(builder, activity, it) }
        noButton.setOnClickListener { dismissAndFinish(builder, activity, it) }
        AppUtils.applyFontToViews(inflate as ViewGroup)
    }

    /**
     * Same shape as the SMS prompt; yes asks for the SDK-dependent list from
     * AppUtils.permissionsForSdk.
     */
    fun showGalleryPermissionDialog(activity: Activity) {
        val string = activity.getString(R.string.access_needed)
        val wrapRedFont = AppUtils.wrapRedFont(string)
        val description = activity.getString(R.string.you_need_gallery_access)
        val positiveText = activity.getString(R.string.allow)
        showTwoButtonDialog(
            activity,
            wrapRedFont,
            description,
            positiveText,
            "",
            null,
            null
        ) { requestGalleryPermission(activity) }
    }

    /**
     * The AccessDenied variants differ from the permission prompts: yes opens this app's settings
     * page instead of asking the system, for permissions the user has to switch on by hand. This
     * one uses the location strings.
     */
    fun showLocationAccessDeniedDialog(activity: Activity) {
        val string = activity.getString(R.string.location_access_disabled)
        val wrapRedFont = AppUtils.wrapRedFont(string)
        val description = activity.getString(R.string.you_need_location_access_in_settings)
        val positiveText = activity.getString(R.string.go_to_settings)
        showTwoButtonDialog(
            activity,
            wrapRedFont,
            description,
            positiveText,
            "",
            null,
            null
        ) { openAppDetailsForLocation(activity) }
    }

    /**
     * Camera strings; yes opens the app settings page through openAppDetailsForCamera.
     */
    fun showCameraAccessDeniedDialog(activity: Activity) {
        val string = activity.getString(R.string.camera_access_disabled)
        val wrapRedFont = AppUtils.wrapRedFont(string)
        val description = activity.getString(R.string.you_need_camera_access_in_settings)
        val positiveText = activity.getString(R.string.go_to_settings)
        showTwoButtonDialog(
            activity,
            wrapRedFont,
            description,
            positiveText,
            "",
            null,
            null
        ) { openAppDetailsForCamera(activity) }
    }

    /**
     * Contacts strings; yes opens the app settings page through openAppDetailsForContacts.
     */
    fun showContactsAccessDeniedDialog(activity: Activity) {
        val string = activity.getString(R.string.contact_disabled)
        val wrapRedFont = AppUtils.wrapRedFont(string)
        val description = activity.getString(R.string.you_need_contacts_access_in_settings)
        val positiveText = activity.getString(R.string.go_to_settings)
        showTwoButtonDialog(
            activity,
            wrapRedFont,
            description,
            positiveText,
            "",
            null,
            null
        ) { openAppDetailsForContacts(activity) }
    }

    /**
     * UI-thread wrapper so the settings prompt can be requested from a background thread.
     */
    fun showSettingsRequiredDialogOnUi(activity: Activity) {
        activity.runOnUiThread { showSettingsRequiredDialog(activity) }
    }

    /**
     * A no-title Dialog built by hand on action_bar_to_rounded_style. The buy-card title and
     * description are hidden, and six rows are appended to linear_layout_dialog through
     * AppUtils.addTitledRow, each starting a screen when tapped: change log, sales, purchases,
     * customers, products and draft invoices.
     */
    fun showMainMenuDialog(activity: Activity) {
        val inflater = activity.layoutInflater
        val builder = Dialog(activity)
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        builder.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val inflate = inflater.inflate(R.layout.action_bar_to_rounded_style, null as ViewGroup?)
        builder.setContentView(inflate)
        builder.setCanceledOnTouchOutside(true)
        if (!activity.isFinishing) {
            builder.show()
        }
        val textview = inflate.findViewById<TextView>(R.id.textview_title_action_bar)
        textview.text = activity.getString(R.string.options)

        // findViewById returns null when the inflated layout lacks linear_layout_dialog, and the
        // !! on the first row then throws instead of silently adding nothing; the later rows pass
        // the value without the operator.
        val linearLayout = inflate.findViewById<LinearLayout>(R.id.linear_layout_dialog)
        inflate.findViewById<View>(R.id.textview_buy_card_title).visibility = View.GONE
        inflate.findViewById<View>(R.id.textview_buy_card_description).visibility = View.GONE

        AppUtils.addTitledRow(
            activity,
            linearLayout!!,
            activity.getString(R.string.website_changeLog),
            activity.getString(R.string.help_and_user_guides)
        ) {
            openLastChangesScreen(
                activity
            )
        }

        AppUtils.addTitledRow(
            activity,
            linearLayout,
            activity.getString(R.string.sell),
            activity.getString(R.string.sale_settings)
        ) {
            openSalesListScreen(activity)
        }

        AppUtils.addTitledRow(
            activity,
            linearLayout,
            activity.getString(R.string.purchase),
            activity.getString(R.string.sale_settings)
        ) {
            openPurchaseListScreen(activity)
        }

        AppUtils.addTitledRow(
            activity,
            linearLayout,
            activity.getString(R.string.customers),
            activity.getString(R.string.stores)
        ) {
            openCustomersListScreen(
                activity
            )
        }
        AppUtils.addTitledRow(
            activity,
            linearLayout,
            activity.getString(R.string.products),
            activity.getString(R.string.stores)
        ) {
            openProductsListScreen(
                activity
            )
        }
        AppUtils.addTitledRow(
            activity,
            linearLayout,
            activity.getString(R.string.draft_invoice),
            activity.getString(R.string.options)
        ) {
            openPreInvoiceScreen(
                activity
            )
        }

        AppUtils.applyFontToViews(inflate as ViewGroup)
    }

    /**
     * Storage variant of the settings redirect; yes opens this app's settings page.
     */
    fun showStorageSettingsDialog(activity: Activity) {
        val string = activity.getString(R.string.storage_access_disabled)
        val wrapRedFont = AppUtils.wrapRedFont(string)
        val description = activity.getString(R.string.you_need_access_to_storage_to_save_files)
        val positiveText = activity.getString(R.string.go_to_settings)
        showTwoButtonDialog(
            activity,
            wrapRedFont,
            description,
            positiveText,
            "",
            null,
            null
        ) { openAppDetailsForStorage(activity) }
    }

    // Other names the callers use for the dialogs below
    /** A message dialog from any thread (showTwoButtonDialog): onOk or onPositive on yes, onCancel on no. */
    fun showDialog(
        activity: Activity,
        title: String?,
        message: String,
        yesText: String? = null,
        noText: String? = null,
        onCancel: Runnable? = null,
        onOk: Runnable? = null,
        onPositive: Runnable? = null,
        btnCancel: String? = null
    ) {
        // onOk wins over onPositive and btnCancel over noText, and any missing label falls back to
        // allow or close. Example: showDialog(a, "T", "M", onPositive = r) sends r as the positive
        // action, so the button row stays visible; with no yes action at all the row is hidden.
        // The dismiss action is always null here.
        showTwoButtonDialog(activity, title, message, yesText ?: activity.getString(R.string.allow),
            btnCancel ?: noText ?: activity.getString(R.string.close), onCancel, null, onOk ?: onPositive)
    }

    /** A marketer (sub-user) may not buy or activate a plan; only the shop's owner may. */
    fun showActivationLockedDialog(activity: Activity) {
        // Title and text only, so there is no positive action and the dialog shows as a plain
        // message with the button row hidden.
        showTwoButtonDialog(activity, AppUtils.wrapRedFont(activity.getString(R.string.activation_locked)), activity.getString(R.string.activation_locked_desc))
    }

    /** A yes/no dialog: the trailing lambda or onGreen runs on yes. */
    fun showConfirmDialog(
        activity: Activity,
        title: String?,
        desc: String,
        yesText: String = activity.getString(R.string.allow),
        noText: String = activity.getString(R.string.close),
        onGreen: Runnable? = null,
        onConfirm: Runnable? = null
    ) {
        // When both are passed only onConfirm runs; onGreen is used only when onConfirm is null.
        // No negative or dismiss action is passed, so the no button and an outside touch only
        // close the dialog.
        showTwoButtonDialog(activity, title, desc, yesText, noText, null, null, onConfirm ?: onGreen)
    }

    /** showTwoButtonDialogAlt with named buttons: defaultAction on the yes button, altAction on the other. */
    fun showTwoButtonDialogAltWithDefaults(
        activity: Activity,
        title: String?,
        desc: String,
        positive: String = activity.getString(R.string.open),
        negative: String = activity.getString(R.string.close),
        defaultAction: Runnable? = null,
        altAction: Runnable? = null
    ) {
        // Mind the argument order of showTwoButtonDialogAlt: its sixth parameter is the negative
        // action, so altAction goes there and defaultAction travels last as the positive one. The
        // Alt buttons do not dismiss the dialog.
        showTwoButtonDialogAlt(activity, title, desc, positive, negative, altAction, null, defaultAction)
    }

    /**
     * showTwoButtonDialog with its defaults, under the parameter names the callers use: the third
     * argument (or description / descText / subtitle / note) is the message; the trailing lambda or
     * any "yes" name runs on the positive button, the sixth argument or any "no" name on the other.
     */
    fun showTwoButtonDialogWithDefaults(
        context: Activity,
        title: String? = null,
        message: String? = null,
        positiveText: String? = null,
        negativeText: String? = null,
        onNegative: Runnable? = null,
        description: String? = null, descText: String? = null, subtitle: String? = null, note: String? = null, sub: String? = null,
        yesText: String? = null, yesButtonText: String? = null, yesButton: String? = null, buttonOne: String? = null, btnContinue: String? = null,
        noButton: String? = null, secondButtonText: String? = null, btnCancel: String? = null,
        onCancel: Runnable? = null, noRunnable: Runnable? = null, onRightAction: Runnable? = null,
        onConfirm: Runnable? = null, onYes: Runnable? = null, onResultsClick: Runnable? = null, firstAction: Runnable? = null,
        yesClick: Runnable? = null, onRemove: Runnable? = null, yesRunnable: Runnable? = null, onApproveClick: Runnable? = null,
        onUserConfirmed: Runnable? = null, onPositiveClick: Runnable? = null, yesListener: Runnable? = null, onClickLeft: Runnable? = null,
        positiveAction: Runnable? = null, onLeftAction: Runnable? = null, onYesConfirm: Runnable? = null,
        onPositive: Runnable? = null
    ) {
        // The message is the first candidate that is non-null and non-empty, so an empty message
        // does not hide a later one: message = "" with description = "D" gives "D". When all are
        // null or empty the text is "", and the builder hides the description view.
        val text = listOfNotNull(message, description, descText, subtitle, note, sub).firstOrNull { it.isNotEmpty() } ?: ""
        // Labels take the first non-null value even when it is empty, unlike the message:
        // positiveText = "" wins over yesText = "OK" and leaves a blank label. A blank negative
        // label also makes the builder hide linear_layout_buttons.
        val yes = listOfNotNull(positiveText, yesText, yesButtonText, yesButton, buttonOne, btnContinue).firstOrNull() ?: context.getString(R.string.allow)
        val no = listOfNotNull(negativeText, noButton, secondButtonText, btnCancel).firstOrNull() ?: context.getString(R.string.close)
        val negative = listOfNotNull(onNegative, onCancel, noRunnable, onRightAction).firstOrNull()
        // Actions take the first non-null value in the listed order. Example: with onYes = r and
        // onRemove = s both set, r runs because onYes comes earlier. With no positive action at
        // all, the builder hides the button row and the dialog becomes message-only.
        val positive = listOfNotNull(onPositive, onConfirm, onYes, onResultsClick, firstAction, yesClick, onRemove, yesRunnable, onApproveClick,
            onUserConfirmed, onPositiveClick, yesListener, onClickLeft, positiveAction, onLeftAction, onYesConfirm).firstOrNull()
        // No dismiss action is passed, so back press and outside touch close the dialog without a
        // callback.
        showTwoButtonDialog(context, title, text, yes, no, negative, null, positive)
    }

    /**
     * Can be called from a background thread: runOnUiThread runs the builder at once on the main
     * thread and posts it otherwise. The builder takes the positive action before the negative
     * one, the reverse of this method's parameter order.
     */
    fun showTwoButtonDialog(
        activity: Activity,
        title: String?,
        desc: String,
        yesText: String = activity.getString(R.string.allow),
        noText: String = activity.getString(R.string.close),
        onNegativeButtonClick: Runnable? = null,
        onDialogDismissed: Runnable? = null,
        onPositiveButtonClick: Runnable? = null
    ) {

        activity.runOnUiThread {
            buildTwoButtonDialog(
                activity,
                yesText,
                noText,
                title,
                desc,
                onPositiveButtonClick,
                onNegativeButtonClick,
                onDialogDismissed
            )
        }
    }

    /**
     * Fills the shared buy_card_dialog layout: title and description parsed as HTML, button labels
     * set, then the click and dismiss listeners wired to a shared BooleanRef. The button row hides
     * when the negative label is empty or there is no positive action. Here both buttons dismiss
     * the dialog before their action runs, unlike the Alt builder.
     */
    private fun buildTwoButtonDialog(
        activity: Activity,
        yesButtonText: String,
        noButtonText: String,
        title: String?,
        description: String,
        yesButtonClicked: Runnable?,
        noButtonClicked: Runnable?,
        dialogDismissed: Runnable?
    ) {

        val inflate = activity.layoutInflater.inflate(R.layout.buy_card_dialog, null)
        val createStyledDialog = createStyledDialog(activity, inflate)


        // Called from showTwoButtonDialog's UI-thread runnable, so this inner runOnUiThread runs
        // the show at once. A finishing activity gets no show, and the rest of the setup still
        // runs on views that never appear.
        if (!activity.isFinishing) {
            activity.runOnUiThread { this.showDialogOnUi(createStyledDialog) }
        }
        val tvTitle = inflate.findViewById<TextView>(R.id.textview_buy_card_title)
        val tvDescription = inflate.findViewById<TextView>(R.id.textview_buy_card_description)

        val yesButton = inflate.findViewById<TextView>(R.id.textview_buy_card_positive_button)
        yesButton.text = yesButtonText

        val noButton = inflate.findViewById<TextView>(R.id.textview_buy_card_negative_button)
        noButton.text = noButtonText


        // The title is parsed as HTML so callers can pass markup such as AppUtils.wrapRedFont
        // output; a null or empty title leaves the layout's own title text in place.
        if (!title.isNullOrEmpty()) {
            tvTitle.text = Html.fromHtml(title)
        }


        if (description.isNotEmpty()) {
            // HTML treats raw newlines as spaces, so each "\n" becomes "<br>" first: "Line A\nLine
            // B" shows on two lines. An empty description hides the view so no blank gap remains.
            tvDescription.text = Html.fromHtml(description.replace("\n", "<br>"))
        } else {
            tvDescription.visibility = View.GONE
        }


        // An empty negative label hides linear_layout_buttons; the permission prompts pass ""
        // here.
        if (noButtonText.isEmpty()) {
            inflate.findViewById<View>(R.id.linear_layout_buttons).visibility = View.GONE
        }

        // Set to false once a button handled the dialog, so dismissing it does not run the dismiss action
        val ref = Ref.BooleanRef()
        ref.element = true

        yesButton.setOnClickListener {
            onYesClick(
                ref,
                createStyledDialog,
                yesButtonClicked,
                it
            )
        }

        noButton.setOnClickListener {
            onNoClick(
                ref,
                createStyledDialog,
                noButtonClicked,
                it
            )
        }

        // The listener fires on every dismiss, including the ones the button handlers trigger; the
        // cleared flag is what keeps it from also running the dismiss action after a click.
        createStyledDialog.setOnDismissListener {
            onDialogDismissed(
                ref,
                dialogDismissed,
                it
            )
        }


        // A null positive action hides the same row as an empty negative label, so
        // showTwoButtonDialog(activity, title, text) gives a message-only dialog.
        if (yesButtonClicked == null) {
            inflate.findViewById<View>(R.id.linear_layout_buttons).visibility = View.GONE
        }

        // Fonts are applied last, after all labels have been set.
        AppUtils.applyFontToViews(inflate as ViewGroup)

    }


    /**
     * Same entry as showTwoButtonDialog, but the positive label defaults to open, and the build
     * goes to the Alt builder, whose buttons do not close the dialog.
     */
    fun showTwoButtonDialogAlt(
        activity: Activity,
        title: String?,
        desc: String,
        yesText: String = activity.getString(R.string.open),
        noText: String = activity.getString(R.string.close),
        onNegativeButtonClick: Runnable? = null,
        onDialogDismissed: Runnable? = null,
        onPositiveButtonClick: Runnable? = null
    ) {

        activity.runOnUiThread {
            buildTwoButtonDialogAlt(
                activity,
                yesText,
                noText,
                title,
                desc,
                onPositiveButtonClick,
                onNegativeButtonClick,
                onDialogDismissed
            )
        }
    }

    /**
     * Same layout and HTML handling as buildTwoButtonDialog, with two differences. An empty
     * negative label also resets the positive label to allow. The button handlers only clear the
     * flag and run their action without dismissing, so the dialog stays up after a click until a
     * back press or an outside touch.
     */
    private fun buildTwoButtonDialogAlt(
        activity: Activity,
        yesButtonText: String,
        noButtonText: String,
        title: String?,
        description: String,
        yesButtonClicked: Runnable?,
        noButtonClicked: Runnable?,
        dialogDismissed: Runnable?
    ) {

        val inflate =
            activity.layoutInflater.inflate(R.layout.buy_card_dialog, null)
        val createStyledDialog = createStyledDialog(
            activity,
            inflate
        )
        if (!activity.isFinishing) {
            activity.runOnUiThread { this.showDialogOnUiThread(createStyledDialog) }
        }
        val tvTitle = inflate.findViewById<TextView>(R.id.textview_buy_card_title)
        val tvDescription = inflate.findViewById<TextView>(R.id.textview_buy_card_description)


        val yesButton =
            inflate.findViewById<TextView>(R.id.textview_buy_card_positive_button)
        yesButton.text = yesButtonText


        val noButton =
            inflate.findViewById<TextView>(R.id.textview_buy_card_negative_button)
        noButton.text = noButtonText


        if (!title.isNullOrEmpty()) {
            tvTitle.text = Html.fromHtml(title)
        }


        if (description.isNotEmpty()) {
            tvDescription.text = Html.fromHtml(description.replace("\n", "<br>"))
        } else {
            tvDescription.visibility = View.GONE
        }


        if (noButtonText.isEmpty()) {
            inflate.findViewById<View>(R.id.linear_layout_buttons).visibility = View.GONE
            // Runs after the positive label was set, so it overrides whatever yesButtonText the
            // caller passed.
            yesButton.text = activity.getString(R.string.allow)
        }


        // Set to false once a button was clicked, so dismissing does not run the dismiss action
        val ref = Ref.BooleanRef()
        ref.element = true


        yesButton.setOnClickListener {
            onYesButtonClick(
                ref,
                yesButtonClicked,
                it
            )
        }


        noButton.setOnClickListener {
            onNoButtonClick(
                ref,
                noButtonClicked,
                it
            )
        }


        // Because the buttons never dismiss, a button click followed by a back press closes the
        // dialog with the flag already false, so the dismiss action is skipped; it runs only if no
        // button was tapped before the dialog closed.
        createStyledDialog.setOnDismissListener {
            onDialogDismissedDeferred(
                ref,
                dialogDismissed,
                it
            )
        }


        if (yesButtonClicked == null) {
            inflate.findViewById<View>(R.id.linear_layout_buttons).visibility = View.GONE
        }


        AppUtils.applyFontToViews(inflate as ViewGroup)
    }

    /**
     * Phone-entry variant of the code dialog: an 11-character limit and no setCancelable(false),
     * so back press and outside touch close it without calling onClick. Confirm always closes it
     * before validating.
     */
    fun showPhoneNumberDialog(activity: Activity, onClick: ResultCallback) {
        val inflate = activity.layoutInflater.inflate(R.layout.buy_card_dialog, null as ViewGroup?)
        val dialog = createStyledDialog(activity, inflate)
        if (!activity.isFinishing) {
            activity.runOnUiThread { showDialogDeferred(dialog) }
        }
        val textview = inflate.findViewById<TextView>(R.id.textview_buy_card_title)
        val texview2 = inflate.findViewById<TextView>(R.id.textview_buy_card_description)
        val positive = inflate.findViewById<TextView>(R.id.textview_buy_card_positive_button)
        val findViewById = inflate.findViewById<View>(R.id.linear_layout_buttons)
        findViewById.visibility = View.GONE
        textview.text = activity.getString(R.string.mobile_phone)
        texview2.text = activity.getString(R.string.please_enter_your_phone_number)
        positive.text = activity.getString(R.string.confirm)
        val findViewById6 = inflate.findViewById<MyEditText>(R.id.edittext_buy_card)
        findViewById6.setMaxLenght(11)
        findViewById6.setInputType1(MyEditText.textType)
        findViewById6.setVisibility(View.VISIBLE)
        findViewById6.setHintDesc(activity.getString(R.string.phone_number))
        findViewById6.setBgColor(Extensions.getActivityColor(activity, R.color.bg1))
        findViewById6.editText
            .setTextColor(Extensions.getActivityColor(activity, R.color.basicText))
        positive.setOnClickListener {
            onPhoneNumberConfirmClick(
                dialog,
                findViewById6,
                onClick,
                activity,
                it
            )
        }
        AppUtils.applyFontToViews(inflate as ViewGroup)
    }

    private fun showDialogDeferred(dialog: Dialog) {
        dialog.show()
    }

    /**
     * Dismiss listener for the Alt builder; same rule as onDialogDismissed.
     */
    private fun onDialogDismissedDeferred(ref: Ref.BooleanRef, action: Runnable?, di: DialogInterface?) {
        if (ref.element) {
            action?.run()
        }
    }

    /**
     * Clears the flag and runs the action without dismissing; onNoButtonClick below does the same
     * for the negative button.
     */
    private fun onYesButtonClick(ref: Ref.BooleanRef, action: Runnable?, view: View) {
        ref.element = false
        action?.run()
    }

    private fun onNoButtonClick(ref: Ref.BooleanRef, action: Runnable?, view: View) {
        ref.element = false
        action?.run()
    }

    /**
     * Shows the backup reminder only when all four conditions hold: logged in, local premium flag
     * set, server premium flag not set, and AccountManager.hasBackup() false. Example: a logged-in
     * user with isPremiumLocal true, isPremiumServer false and no backup gets the dialog; flipping
     * any one of these returns with nothing shown.
     */
    fun showBackupReminderDialog(activity: Activity) {
        if (AccountManager.isLoggedIn()) {
            if (PremiumManager.isPremiumLocal) {
                if (PremiumManager.isPremiumServer) {
                    return
                }
                if (AccountManager.hasBackup()) {
                    return
                }
                SupermarketApp.prefs.getLong("lastShowBackUpAlertDate", 0L)
                val now = System.currentTimeMillis()
                // The current time is stored under lastShowBackUpAlertDate before the dialog is
                // built, so it is recorded even when the activity is finishing and the dialog
                // never appears.
                SupermarketApp.prefs.edit().putLong("lastShowBackUpAlertDate", now).apply()
                val wrapRedFont = AppUtils.wrapRedFont(activity.getString(R.string.backup_reminder_title))
                val description = activity.getString(R.string.backup_reminder_desc)
                val positiveText = activity.getString(R.string.backup_now)
                val negativeText = activity.getString(R.string.later)
                // Backup now goes to the backup flow; later closes the dialog with no callback.
                showTwoButtonDialog(
                    activity,
                    wrapRedFont,
                    description,
                    positiveText,
                    negativeText,
                    null,
                    null
                ) { openBackUpScreen(activity) }
            }
        }
    }

    /**
     * Same parameters as showTwoButtonDialog, but a caller-supplied ViewGroup takes the place of
     * the description; the build is moved to the UI thread.
     */
    fun showCustomViewDialog(
        activity: Activity,
        title: String?,
        view: ViewGroup,
        yesText: String = activity.getString(R.string.allow),
        noText: String = activity.getString(R.string.close),
        onNegativeButtonClick: Runnable? = null,
        onDialogDismissed: Runnable? = null,
        onPositiveButtonClick: Runnable? = null
    ) {
        activity.runOnUiThread {
            buildCustomViewDialog(
                activity,
                yesText,
                noText,
                title,
                view,
                onPositiveButtonClick,
                onNegativeButtonClick,
                onDialogDismissed
            )
        }
    }

    /**
     * The caller's view is inserted into linear_layout_dialog, and the description view is hidden.
     * ViewGroup.addView throws if that view already has a parent, so each call needs a view that
     * is not attached anywhere. The buttons close the dialog the same way as in
     * buildTwoButtonDialog.
     */
    private fun buildCustomViewDialog(
        activity: Activity,
        yesButtonText: String,
        noButtonText: String,
        title: String?,
        v: ViewGroup,
        yesButtonClicked: Runnable?,
        noButtonClicked: Runnable?,
        dialogDismissed: Runnable?
    ) {
        val inflate = activity.layoutInflater.inflate(R.layout.buy_card_dialog, null)
        val createStyledDialog = createStyledDialog(
            activity,
            inflate
        )
        if (!activity.isFinishing) {
            activity.runOnUiThread { showCustomDialogOnUi(createStyledDialog) }
        }
        val linearLayout = inflate.findViewById<LinearLayout>(R.id.linear_layout_dialog)
        val tvTitle = inflate.findViewById<TextView>(R.id.textview_buy_card_title)
        val tvDescription = inflate.findViewById<TextView>(R.id.textview_buy_card_description)
        tvDescription.visibility = View.GONE
        val yesButton = inflate.findViewById<TextView>(R.id.textview_buy_card_positive_button)
        yesButton.text = yesButtonText
        val noButton = inflate.findViewById<TextView>(R.id.textview_buy_card_negative_button)
        noButton.text = noButtonText
        if (!title.isNullOrEmpty()) {
            tvTitle.text = Html.fromHtml(title)
        }
        // After addView the child's layout params are LinearLayout ones, because LinearLayout
        // converts or generates params for each child it adds, so the cast holds. The height is
        // then set to -2 before the next layout pass.
        linearLayout.addView(v)
        (v.layoutParams as LinearLayout.LayoutParams).height = -2
        if (noButtonText.isEmpty()) {
            inflate.findViewById<View>(R.id.linear_layout_buttons).visibility = View.GONE
        }
        // Same click-and-dismiss flag as the other two builders.
        val ref = Ref.BooleanRef()
        ref.element = true
        yesButton.setOnClickListener {
            onYesClickWithDialog(
                ref,
                createStyledDialog,
                yesButtonClicked,
                it
            )
        }
        noButton.setOnClickListener {
            onNoClickWithDialog(
                ref,
                createStyledDialog,
                noButtonClicked,
                it
            )
        }
        createStyledDialog.setOnDismissListener {
            onCustomDialogDismissed(
                ref,
                dialogDismissed,
                it
            )
        }
        if (yesButtonClicked == null) {
            inflate.findViewById<View>(R.id.linear_layout_buttons).visibility = View.GONE
        }
        AppUtils.applyFontToViews(inflate as ViewGroup)
    }

    fun showCustomDialogOnUi(dialog: Dialog) {
        dialog.show()
    }

    /**
     * Same rule as onDialogDismissed, used by the custom-view dialog.
     */
    private fun onCustomDialogDismissed(ref: Ref.BooleanRef, action: Runnable?, di: DialogInterface?) {
        if (ref.element) {
            action?.run()
        }
    }

    /**
     * A logged-out user is shown the account-required prompt; then the activation screen starts
     * and the subscription dialog closes.
     */
    private fun onActivateClick(activity: Activity, dialog: AlertDialog, view: View) {

        if (!AccountManager.isLoggedIn()) {
            showAccountRequiredDialog(activity)
        }

        activity.startActivity(
            Intent(
                activity,
                ActivityActivationNew::class.java
            )
        )
        dialog.dismiss()
    }

    /**
     * Shown once per user: the key is "showJoinUsPopup" plus the user name, and it is written
     * before anything is shown, so this popup is not offered again for that name even if this
     * showing fails. A tap anywhere on the activity_site root closes it and opens the country
     * link, while the image inside loops a three-step move animation.
     */
    fun showJoinUsPopup(activity: Activity) {
        if (SupermarketApp.prefs.getBoolean("showJoinUsPopup" + AccountManager.getUserName(), false)) {
            return
        }
        SupermarketApp.prefs.edit()
            .putBoolean("showJoinUsPopup" + AccountManager.getUserName(), true)
            .apply()

        val inflater = activity.layoutInflater
        val builder = Dialog(activity)
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        builder.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val inflate = inflater.inflate(R.layout.activity_site, null as ViewGroup?)
        builder.setContentView(inflate)
        builder.setCanceledOnTouchOutside(true)
        AppUtils.applyFontToViews(inflate as ViewGroup)
        if (!activity.isFinishing) {
            builder.show()
        }
        inflate.setOnClickListener {
            dismissAndSetRegionIran(
                builder,
                activity,
                it
            )
        }
        val findViewById = inflate.findViewById<ImageView>(R.id.imageView)
        // Converts the qrCodeWidthHeight dimension from pixels back to dp: getDimension returns
        // pixels, and dividing by density undoes the scaling. Example: 200 dp on a density-2
        // screen gives 400 px / 2 = 200, so the offsets below are 50 and 200.
        val intValue =
            (activity.resources.getDimension(R.dimen.qrCodeWidthHeight) / activity.resources.displayMetrics.density).toInt()
        // The steps, traced for intValue 200: first x 0→-50 with y 0→50, then x -50→200 with y
        // 50→-200, then x -200→0 with y 200→0. The x and y properties are positions inside the
        // parent, so 0 is the parent's left or top edge.
        val ofFloat: Animator = ObjectAnimator.ofFloat(
            findViewById,
            "x",
            0.0f,
            (-intValue / 4).toFloat()
        )
        val ofFloat2: Animator = ObjectAnimator.ofFloat(
            findViewById,
            "y",
            0.0f,
            (intValue / 4).toFloat()
        )
        val ofFloat3: Animator = ObjectAnimator.ofFloat(
            findViewById,
            "x",
            (-intValue / 4).toFloat(),
            intValue.toFloat()
        )
        val ofFloat4: Animator = ObjectAnimator.ofFloat(
            findViewById,
            "y",
            (intValue / 4).toFloat(),
            (-intValue).toFloat()
        )
        val ofFloat5: Animator = ObjectAnimator.ofFloat(
            findViewById,
            "x",
            (-intValue).toFloat(),
            0.0f
        )
        val ofFloat6: Animator = ObjectAnimator.ofFloat(
            findViewById,
            "y",
            intValue.toFloat(),
            0.0f
        )
        // Overshoot is set on the first and third steps; the second keeps the default
        // interpolator.
        ofFloat.interpolator = OvershootInterpolator()
        ofFloat2.interpolator = OvershootInterpolator()
        ofFloat5.interpolator = OvershootInterpolator()
        ofFloat6.interpolator = OvershootInterpolator()
        val animatorSet = AnimatorSet()
        // Step one is chained after a delay made by after(500), and each later pair starts after
        // the previous step's x animator. setDuration(400) on the set is applied to its child
        // animations, so the three moves take 3 × 400 = 1200 ms.
        animatorSet.play(ofFloat).with(ofFloat2).after(500)
        animatorSet.play(ofFloat3).with(ofFloat4).after(ofFloat)
        animatorSet.play(ofFloat5).with(ofFloat6).after(ofFloat3)
        animatorSet.setDuration(400)
        // At the end of each pass the listener schedules a restart 1600 ms later, which turns the
        // single pass into a loop.
        animatorSet.addListener(DelayedRestartAnimatorListener())
        animatorSet.start()
    }

    /**
     * Uses the Alt dialog, whose buttons do not close it, so the user can open the PDF and then
     * share it from the same dialog. Open goes on the positive button and share on the negative
     * one, and the same activity also serves as the error target.
     */
    fun showPdfShareDialog(activity: Activity, path: String?) {
        val title = activity.getString(R.string.pdf_saved)
        val desc = activity.getString(R.string.pdf_share)
        val positiveText = activity.getString(R.string.open_pdf)
        val negativeText = activity.getString(R.string.share_pdf)

        val onNegativeButtonClick = Runnable { shareFile(activity, path) }
        val onPositiveButtonClick =
            Runnable { openPdfFile(activity, path, activity) }
        showTwoButtonDialogAlt(
            activity,
            title,
            desc,
            positiveText,
            negativeText,
            onNegativeButtonClick,
            null,
            onPositiveButtonClick
        )
    }

    /**
     * Positive opens login and negative opens sign-up, both with startActivity rather than for a
     * result; the standard builder closes the dialog first.
     */
    fun showLoginRequiredDialog(activity: Activity) {
        val title = activity.getString(R.string.freemium_access)
        val desc = activity.getString(R.string.freemium_user_info)
        val positiveText = activity.getString(R.string.def_login_and_sign_up)
        val negativeText = activity.getString(R.string.sign_up)
        val onNegativeButtonClick = Runnable { openSignUpScreen(activity, activity) }
        val onPositiveButtonClick =
            Runnable { openLoginScreen(activity, activity) }
        showTwoButtonDialog(
            activity,
            title,
            desc,
            positiveText,
            negativeText,
            onNegativeButtonClick,
            null,
            onPositiveButtonClick
        )
    }

    /**
     * Yes asks for CAMERA through requestCameraPermission.
     */
    fun showCameraRequiredDialog(activity: Activity) {
        val string = activity.getString(R.string.access_needed)
        val wrapRedFont = AppUtils.wrapRedFont(string)
        val description =
            activity.getString(R.string.you_need_access_to_camera_for_capturing_images)
        val positiveText = activity.getString(R.string.go_to_settings)
        showTwoButtonDialog(
            activity,
            wrapRedFont,
            description,
            positiveText,
            "",
            null,
            null
        ) { requestCameraPermission(activity) }
    }

    /**
     * Bluetooth prompt; yes asks for scan and connect together.
     */
    fun showBluetoothPermissionDialog(activity: Activity) {
        val string = activity.getString(R.string.access_needed)
        val wrapRedFont = AppUtils.wrapRedFont(string)
        val description = activity.getString(R.string.you_need_bluetooth_access)
        val positiveText = activity.getString(R.string.allow)
        showTwoButtonDialog(
            activity,
            wrapRedFont,
            description,
            positiveText,
            "",
            null,
            null
        ) { requestBluetoothPermissions(activity) }
    }

    fun openContactUs(activity: Activity) {
        activity.startActivity(Intent(activity, ActivityContactUs::class.java))
    }

    /**
     * Sets up every styled dialog: no title bar, a transparent window background, the PopUpAnim
     * window animation, bg1 painted on the root, and closing on outside touch. The caller still
     * has to show it. When help is enabled and the layout has a bottom_view, that view is expanded
     * and given a click listener.
     */
    fun createStyledDialog(activity: Activity, popUpLayout: View): Dialog {
        val builder = Dialog(activity)
        // Window features have to be requested before setContentView; once content is set, the
        // request fails.
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        builder.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        builder.window!!.attributes.windowAnimations = R.style.PopUpAnim
        builder.setContentView(popUpLayout)
        popUpLayout.setBackgroundResource(R.color.bg1)
        builder.setCanceledOnTouchOutside(true)

        if (SupermarketApp.isHelpEnabled()) {
            val bottomView = popUpLayout.findViewById<BottomView>(R.id.bottom_view)
            if (bottomView != null) {
                bottomView.expandCard()
                bottomView.setOnClickListener { onBottomViewClick(it) }
            }
        }
        return builder
    }

    private fun onBottomViewClick(view: View) {
    }

    /**
     * AlertDialog on image_choose with camera and gallery rows; each row's listener also receives
     * the row itself, so a permission callback can click it again.
     */
    fun showImagePickerDialog(activity: Activity) {
        val builder = AlertDialog.Builder(activity)
        val inflate = activity.layoutInflater.inflate(R.layout.image_choose, null as ViewGroup?)
        builder.setView(inflate)
        val create = builder.create()
        create.window!!.setBackgroundDrawable(ColorDrawable(0))
        create.setCanceledOnTouchOutside(true)
        if (!activity.isFinishing) {
            create.show()
        }
        AppUtils.applyFontToViews(inflate as ViewGroup)
        val findViewById = inflate.findViewById<View>(R.id.linear_layout_camera)

        val findViewById2: View = inflate.findViewById<View>(R.id.linear_layout_gallery)
        findViewById.setOnClickListener { onCameraOptionClick(activity, create, findViewById, it) }
        findViewById2.setOnClickListener { onGalleryOptionClick(create, activity, findViewById2, it) }
    }

    private fun openMakeDraftScreen(activity: Activity) {
        activity.startActivity(Intent(activity, ActivityMakeDraft::class.java))
    }

    /**
     * Unlike the camera path, the picker closes before the permission check. `view` is the gallery
     * row and `galleryView` the clicked view. With access, GalleryUtil starts for a result under
     * RequestCodes.REQUEST_GALLERY.
     */
    private fun onGalleryOptionClick(dialog: AlertDialog, activity: Activity, view: View, galleryView: View) {
        dialog.dismiss()

        // When the permission is granted later, the option is clicked again
        if (!AppUtils.checkStoragePermission(activity) {
                view.callOnClick()
            }) {
            return
        }
        activity.startActivityForResult(
            Intent(activity, GalleryUtil::class.java),
            RequestCodes.REQUEST_GALLERY
        )
    }

    /**
     * Contacts prompt; yes asks for READ_CONTACTS under code 4.
     */
    fun showContactsSettingsDialog(
        activity: Activity
    ) {
        val string = activity.getString(R.string.access_needed)
        val wrapRedFont = AppUtils.wrapRedFont(string)
        val description =
            activity.getString(R.string.you_need_access_to_contacts_to_import_contact_info)
        val positiveText = activity.getString(R.string.allow)
        showTwoButtonDialog(
            activity,
            wrapRedFont,
            description,
            positiveText,
            "",
            null,
            null
        ) { requestContactsPermission(activity) }
    }

    /**
     * The guards run in order: a logged-out user gets the account prompt, a guest gets the
     * login-required dialog, and only a signed-in non-guest reaches the subscription panel.
     */
    fun showSubscriptionDialog(activity: Activity) {
        if (!AccountManager.isLoggedIn()) {
            showAccountRequiredDialog(activity)
            return
        }
        if (AccountManager.isGuest()) {
            showLoginRequiredDialog(activity)
            return
        }
        val builder = AlertDialog.Builder(activity)
        val inflate = activity.layoutInflater.inflate(R.layout.subscription_dialog_4, null)
        builder.setView(inflate)
        val create = builder.create()
        create.window!!.setBackgroundDrawable(ColorDrawable(0))
        create.window!!.attributes.windowAnimations = R.style.PopUpAnim
        create.setCanceledOnTouchOutside(true)
        if (!activity.isFinishing) {
            create.show()
        }
        val textView = inflate.findViewById<TextView>(R.id.textview_title_action_bar)
        // The gradient runs horizontally from 0 to the measured pixel width of panel_title and
        // vertically to the paint's current text size, with the two colors spread across that box
        // and the edge colors held beyond it under CLAMP. Set as the paint's shader, it colors the
        // title glyphs rather than the background.
        val linearGradient = LinearGradient(
            0.0f,
            0.0f,
            textView.paint.measureText(activity.getString(R.string.panel_title)),
            textView.textSize,
            intArrayOf(Color.parseColor("#e53935"), Color.parseColor("#344955")),
            null,
            Shader.TileMode.CLAMP
        )
        textView.paint.shader = linearGradient
        val textView2 = inflate.findViewById<TextView>(R.id.textview_buy_card_title)
        val textView3 = inflate.findViewById<TextView>(R.id.textview_buy_card_description)
        textView.text = activity.getText(R.string.panel_title)
        textView.textSize = AppUtils.getDimension(R.dimen.field_text_size)
        textView2.text = activity.getText(R.string.status_premium)
        // The first matching flag wins: local premium, then server premium, then local unlimited,
        // and otherwise the we-call-you-soon text. Example: isPremiumLocal false and
        // isPremiumServer true shows already_subscribed_server, whatever the unlimited flag holds.
        if (PremiumManager.isPremiumLocal) {
            textView3.text = activity.getText(R.string.already_subscribed_local)
        } else if (PremiumManager.isPremiumServer) {
            textView3.text = activity.getText(R.string.already_subscribed_server)
        } else if (PremiumManager.isPremiumLocalUnlimited) {
            textView3.text = activity.getText(R.string.already_subscribed_limitless_local)
        } else {
            textView3.text = activity.getText(R.string.we_call_you_soon)
        }
        // The positive view opens the activation screen through onActivateClick.
        inflate.findViewById<View>(R.id.textview_buy_card_positive_button)
            .setOnClickListener { onActivateClick(activity, create, it) }
        AppUtils.applyFontToViews(inflate as ViewGroup)
    }

    /**
     * Draft menu on a styled dialog: an SMS-panel row only when PremiumManager.isSmsPanel() holds,
     * a make-draft row, and a third row that is built but set to GONE, so it takes no space and
     * cannot be tapped. Each label joins a title and a small-font subtitle with "<br>", and each
     * row gets 20 px of padding above and below.
     */
    fun showDraftOptionsDialog(activity: Activity) {
        val inflate = activity.layoutInflater.inflate(R.layout.action_bar_to_rounded_style, null)
        val dialog = createStyledDialog(activity, inflate)
        if (!activity.isFinishing) {
            dialog.show()
        }
        val textview = inflate.findViewById<TextView>(R.id.textview_title_action_bar)
        textview.text = activity.getString(R.string.draft)
        inflate.findViewById<View>(R.id.textview_buy_card_title).visibility = View.GONE
        inflate.findViewById<View>(R.id.textview_buy_card_description).visibility = View.GONE
        val linearLayout = inflate.findViewById<LinearLayout>(R.id.linear_layout_dialog)
        // The SMS-panel row is added before the make-draft row, so when it is present it comes
        // first.
        if (PremiumManager.isSmsPanel()) {
            AppUtils.addTitledRow(
                activity,
                linearLayout!!,
                activity.getString(R.string.app_settings) + "<br>" + AppUtils.wrapSmallFont(
                    activity.getString(R.string.sent_webmessages)
                ),
                activity.getString(R.string.may_need_access)
            ) { openSmsPanelDraftScreen(activity) }.setPadding(0, 20, 0, 20)
        }

        AppUtils.addTitledRow(
            activity,
            linearLayout!!,
            activity.getString(R.string.make_draft) + "<br>" + AppUtils.wrapSmallFont(
                activity.getString(R.string.send_group_by_telegram)
            ),
            activity.getString(R.string.may_need_access)
        ) {
            openMakeDraftScreen(
                activity
            )
        }.setPadding(0, 20, 0, 20)
        AppUtils.addTitledRow(
            activity,
            linearLayout,
            activity.getString(R.string.email) + "<br>" + AppUtils.wrapSmallFont(
                "(ارسال گروهی به صورت پیامک)"
            ),
            activity.getString(R.string.may_need_access)
        ) {
            showNotAvailableMessage(
                activity
            )
        }.setVisibility(View.GONE)

        AppUtils.applyFontToViews(inflate as ViewGroup)
    }

    /**
     * Yes goes to showLoginOptionsIfNeeded, which checks the login state again when tapped, so a
     * user who logged in meanwhile sees nothing more.
     */
    fun showAccountRequiredDialog(activity: Activity) {
        val string = activity.getString(R.string.account_details)
        val wrapRedFont = AppUtils.wrapRedFont(string)
        val description = activity.getString(R.string.to_administer_an_account)
        val positiveText = activity.getString(R.string.allow)
        showTwoButtonDialog(
            activity,
            wrapRedFont,
            description,
            positiveText,
            "",
            null,
            null
        ) { showLoginOptionsIfNeeded(activity) }
    }

    /**
     * Account chooser on switcher_style_titled; both rows close the chooser and start login or
     * sign-up for a result under code 68.
     */
    fun showLoginOrSignUpDialog(activity: Activity) {
        val inflate = activity.layoutInflater.inflate(R.layout.switcher_style_titled, null)
        val createStyledDialog = createStyledDialog(activity, inflate)
        if (!activity.isFinishing) {
            createStyledDialog.show()
        }
        (inflate.findViewById<TextView>(R.id.textview_title_action_bar)).text =
            activity.getText(R.string.choose_an_account)
        val linearLayout = inflate.findViewById<LinearLayout>(R.id.linear_layout_dialog)
        AppUtils.addTitledRow(
            activity,
            linearLayout!!,
            activity.getString(R.string.def_login_and_sign_up),
            activity.getString(R.string.choose_an_account)
        ) { dismissAndOpenLogin(createStyledDialog, activity) }
        AppUtils.addTitledRow(
            activity,
            linearLayout,
            activity.getString(R.string.register),
            activity.getString(R.string.do_not_have_an_account)
        ) { dismissAndOpenSignUp(createStyledDialog, activity) }
        AppUtils.applyFontToViews(inflate as ViewGroup)
    }

    private fun showLoginOptionsIfNeeded(activity: Activity) {
        if (!AccountManager.isLoggedIn()) {
            showLoginOrSignUpDialog(activity)
        }
    }

    /**
     * Fixed literal title and text rather than string resources; message-only, because no positive
     * action is passed.
     */
    private fun showNotAvailableMessage(activity: Activity) {
        showTwoButtonDialog(
            activity,
            "توجه",
            "متاسفانه این قابلیت در این نسخه فعال نمیباشد. برای کسب اطلاعات بیشتر با ما مکاتبه نمایید."
        )
    }

    /**
     * The preference defaults to true, so the check stays on until the user taps the dialog's
     * button once; after that, every call returns at the top.
     */
    fun checkVpnUsage(activity: Activity) {
        val checkUserUseVPN: Boolean = SupermarketApp.prefs.getBoolean("checkUserUseVPN", true)

        if (!checkUserUseVPN) {
            return
        }
        val interfaces: MutableList<String> =
            ArrayList()


        // Collects the names of interfaces that are up. Any exception, including a null result
        // that Collections.list cannot read, is swallowed and leaves the list partial or empty,
        // which simply means no dialog.
        try {
            val networkInterfaces =
                Collections.list(NetworkInterface.getNetworkInterfaces())

            for (intf in networkInterfaces) {
                if (intf.isUp) {
                    interfaces.add(intf.name)
                }
            }
        } catch (ex: Exception) {
        }

        // An active VPN shows up as a "tun0" network interface
        if (checkUserUseVPN && interfaces.contains("tun0")) {
            val title = AppUtils.wrapRedFont(activity.getString(R.string.global_protect_vpn_title))
            val description = activity.getString(R.string.global_protect_vpn)
            val positiveText = activity.getString(R.string.disably)
            // The dialog comes back on each call while tun0 is up; only its button turns the check
            // off, and back press or outside touch leave it on.
            showTwoButtonDialog(
                activity,
                title,
                description,
                positiveText,
                "",
                null,
                null
            ) { disableVpnCheck() }
        }
    }

    /**
     * Persists the opt-out that checkVpnUsage reads at its top.
     */
    private fun disableVpnCheck() {
        SupermarketApp.prefs.edit()
            .putBoolean("checkUserUseVPN", false).apply()
    }

    /**
     * Rating prompt built by hand like the contact-support dialog. Both buttons set the per-user
     * getUserLike flag: rate now opens the store page and finishes the activity, and not now opens
     * the contact-support dialog.
     */
    fun showRateAppDialog(activity: Activity) {
        val inflater = activity.layoutInflater
        val builder = Dialog(activity)
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        builder.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val inflate = inflater.inflate(R.layout.buy_card_dialog, null as ViewGroup?)
        builder.setContentView(inflate)
        builder.setCanceledOnTouchOutside(true)
        if (!activity.isFinishing) {
            builder.show()
        }
        val tvTitle = inflate.findViewById<TextView>(R.id.textview_buy_card_title)
        val tvDescription = inflate.findViewById<TextView>(R.id.textview_buy_card_description)
        val yesButton = inflate.findViewById<TextView>(R.id.textview_buy_card_positive_button)
        val noButton = inflate.findViewById<TextView>(R.id.textview_buy_card_negative_button)
        tvTitle.text = activity.getText(R.string.rate_app_title)
        tvDescription.text = activity.getText(R.string.rate_app_desc)
        yesButton.text = activity.getText(R.string.rate_now)
        noButton.text = activity.getText(R.string.not_now)
        yesButton.setOnClickListener { rateOnBazaarAndRequestContactsPermission(builder, activity, it) }
        noButton.setOnClickListener { rateOnBazaarAndShowLikeDialog(builder, activity, it) }
        AppUtils.applyFontToViews(inflate as ViewGroup)
    }

    /**
     * Restarts the animation it listens to 1600 ms after each end, which makes the join-us image
     * loop. Handler() binds to the current thread's Looper; onAnimationEnd runs on the thread that
     * drives the animation. If that thread had no Looper, the constructor would throw and the
     * catch would end the loop without notice.
     */
    class DelayedRestartAnimatorListener : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            try {
                Handler().postDelayed(ShowJoinUsInSiteDialogRunnable(animation),
                    1600L
                )
            } catch (unused: Exception) {
            }
        }

        /**
         * Holds the finished animator and starts it again; for the join-us AnimatorSet this
         * replays the whole set, including its leading delay.
         */
        class ShowJoinUsInSiteDialogRunnable(private val animator: Animator) :
            Runnable {
            override fun run() {
                animator.start()
            }
        }
    }
}
