// Stand-in for uCrop (com.github.yalantis:ucrop), which is not served: no crop screen; the "crop"
// hands back the picked image as it is (the source Uri is the output).
package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle

class UCrop private constructor(source: Uri, destination: Uri) {
    private val extras = Bundle().apply {
        putParcelable(EXTRA_INPUT_URI, source)
        putParcelable(EXTRA_OUTPUT_URI, destination)
    }

    fun withOptions(options: Options): UCrop = apply { extras.putAll(options.optionBundle) }

    fun withAspectRatio(x: Float, y: Float): UCrop = apply {
        extras.putFloat("$PREFIX.AspectRatioX", x)
        extras.putFloat("$PREFIX.AspectRatioY", y)
    }

    fun withMaxResultSize(width: Int, height: Int): UCrop = apply {
        extras.putInt("$PREFIX.MaxSizeX", width)
        extras.putInt("$PREFIX.MaxSizeY", height)
    }

    /** Opens [UCropActivity]; its answer comes to [activity]'s onActivityResult with [REQUEST_CROP]. */
    fun start(activity: Activity) {
        activity.startActivityForResult(Intent(activity, UCropActivity::class.java).putExtras(extras), REQUEST_CROP)
    }

    /** Screen settings; kept with the request, though there is no screen to apply them to. */
    class Options {
        val optionBundle = Bundle()

        fun setCompressionFormat(format: Bitmap.CompressFormat) = optionBundle.putString("$PREFIX.CompressionFormatName", format.name)
        fun setStatusBarColor(color: Int) = optionBundle.putInt("$PREFIX.StatusBarColor", color)
        fun setToolbarColor(color: Int) = optionBundle.putInt("$PREFIX.ToolbarColor", color)
        fun setToolbarWidgetColor(color: Int) = optionBundle.putInt("$PREFIX.UcropToolbarWidgetColor", color)
        fun setToolbarTitle(title: String?) = optionBundle.putString("$PREFIX.UcropToolbarTitleText", title)
    }

    companion object {
        const val REQUEST_CROP = 69
        private const val PREFIX = "com.yalantis.ucrop"
        internal const val EXTRA_INPUT_URI = "$PREFIX.InputUri"
        internal const val EXTRA_OUTPUT_URI = "$PREFIX.OutputUri"

        fun of(source: Uri, destination: Uri): UCrop = UCrop(source, destination)

        /** The cropped image's Uri from the result intent. */
        @Suppress("DEPRECATION")
        fun getOutput(intent: Intent): Uri? = intent.getParcelableExtra(EXTRA_OUTPUT_URI)
    }
}
