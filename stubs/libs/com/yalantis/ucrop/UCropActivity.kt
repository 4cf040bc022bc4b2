// Stand-in for uCrop's crop screen (com.github.yalantis:ucrop), which is not served: it shows
// nothing and at once answers RESULT_OK with the source image as the output. The app's manifest
// declares it, as the real library asks.
package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class UCropActivity : Activity() {
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source: Uri? = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)
        setResult(RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, source))
        finish()
    }
}
