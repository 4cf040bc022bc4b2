package tools

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.io.File

/**
 * Picks an image from the gallery for AppDialogs' image chooser: the chosen image is copied into
 * the cache folder and its path is returned in the "picturePath" extra, which
 * SecureBaseActivity.onActivityResult hands to the cropper.
 */
class GalleryUtil : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val pick = Intent(Intent.ACTION_PICK)
            pick.type = "image/*"
            startActivityForResult(pick, PICK_IMAGE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || uri == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        val file = File(cacheDir, "GALLERY_IMAGE.jpg")
        contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
        setResult(RESULT_OK, Intent().putExtra("picturePath", file.absolutePath))
        finish()
    }

    companion object {
        private const val PICK_IMAGE = 1
    }
}
