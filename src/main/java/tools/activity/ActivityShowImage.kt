/*
 * Shows one image full screen, described by the Intent extras that start() writes. A URI
 * containing android.resource is displayed directly with sharing hidden. Any other value is
 * resolved from imgName into a .jpg in SupermarketApp.imageDir and decoded. Sharing sends
 * imageFile through a FileProvider content URI after granting access to every app that can receive
 * the send intent. Names containing "profile" also hide the share button.
 */
package tools.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.R
import java.io.File
import app.media.ImageLoader
import tools.AppUtils

class ActivityShowImage : SecureBaseActivity() {

    lateinit var txtTitle: TextView
    private var imageFile: File? = null
    private var timeMilli: Long = 0
    private var address = ""
    private var imgName = ""

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_show_image)

        txtTitle = findViewById(R.id.txtTitle)
        img = findViewById(R.id.imageView)

        try {
            // The "" + prefix turns a missing extra into the text "null" rather than a null
            // String, so the contains checks below never receive null.
            address = "" + intent.getStringExtra("address")
            imgName = "" + intent.getStringExtra("imgName")
            timeMilli = intent.getLongExtra("timeMilli", 0L)
        } catch (e: Exception) {
            AppUtils.showMessage(this, R.string.error_finding_photo)
            finish()
            return
        }

        if (imgName.contains("profile"))
            findViewById<View>(R.id.share).visibility = View.GONE

        // A resource URI has no backing file, so imageFile stays null and the share handler's null
        // check would also stop it.
        if (address.contains("android.resource")) {
            img.setImageURI(Uri.parse(address))
            findViewById<View>(R.id.share).visibility = View.GONE
        } else {
            // imageFile, used for sharing, comes from ImageLoader, while the bitmap shown is read
            // from imageDir + imgName + ".jpg". For example, an imgName of "p12" decodes imageDir
            // + "p12.jpg".
            imageFile = ImageLoader().getImageFile(imgName)
            address = SupermarketApp.imageDir + imgName + ".jpg"
            // decodeFile returns null when the file is missing or cannot be decoded, and the view
            // is then left empty.
            val bt = BitmapFactory.decodeFile(address)
            img.setImageBitmap(bt)
        }



        // finishAfterTransition lets a shared-element return transition play before the activity
        // closes.
        findViewById<View>(R.id.back).setOnClickListener { ActivityCompat.finishAfterTransition(this) }

        findViewById<View>(R.id.share).setOnClickListener(View.OnClickListener {
            // Does nothing when there is no file or the file no longer exists.
            if (imageFile == null || !imageFile!!.exists())
                return@OnClickListener
            try {
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.type = "image/jpg"

                // Every app that can handle ACTION_SEND for image/jpg is granted read and write
                // access to the content URI before the chooser opens, since the user may pick any
                // of them.
                val resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                for (resolveInfo in resInfoList) {
                    val packageName = resolveInfo.activityInfo.packageName
                    grantUriPermission(
                        packageName,
                        FileProvider.getUriForFile(this, applicationContext.packageName + ".provider", imageFile!!),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                }

                // The authority is the package name plus ".provider" and must match a FileProvider
                // registered under that name.
                val authority: String = applicationContext.packageName + ".provider"
                intent.putExtra(
                    Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                        this,
                        authority,
                        imageFile!!
                    )
                )
                startActivity(Intent.createChooser(intent, getString(R.string.share)))
            } catch (e: Exception) {
                // Any failure, such as getUriForFile rejecting a file outside the provider's
                // configured paths, shows this message instead of sharing.
                AppUtils.showMessage(this, R.string.image_not_sharable)
            }
        })

        // Applies the app font to every view under the decor view once the content and listeners
        // are set.
        AppUtils.applyFontToViews(window.decorView as ViewGroup)
    }

    companion object {

        /**
         * With the default empty address, the viewer takes the file branch and reads imgName from
         * imageDir.
         */
        fun start(
            activity: Activity,
            address: String = "",
            imgName: String = "",
            timeMilli: Long = 0L
        ) {
            val intent = Intent(activity, ActivityShowImage::class.java)
            intent.putExtra("address", address)
            intent.putExtra("imgName", imgName)
            intent.putExtra("timeMilli", timeMilli)
            activity.startActivity(intent)
        }

    }

}
