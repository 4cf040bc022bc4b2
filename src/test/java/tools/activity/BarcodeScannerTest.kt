/*
 * Drives the camera barcode scanner without real hardware. cameraHost grants the camera
 * permission, adds one back camera and supplies media info for the beep. showCode then lays out
 * the scanner view and feeds it one preview frame. The frame is blank except for a QR code drawn
 * in its middle. The two tests go through the product screen's scanner dialog and the standalone
 * scanner activity, and each checks where the decoded text ends up.
 */
package tools.activity

import android.Manifest
import android.app.Activity
import android.hardware.Camera
import android.os.Looper
import android.view.View
import app.account.AccountManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import database.DatabaseSetup
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductNormal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import tools.barcodescanner.ZXingScannerView

/** The camera scanner: from the product screen's barcode button a code seen fills the field; the scanner screen hands it back. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BarcodeScannerTest {
    /** A camera as the host gives one; the beep plays. */
    private fun cameraHost() {
        // The permission has to be granted before the scanner opens the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Camera 0 is registered as a back camera mounted at 90 degrees.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        // Gives every media source empty info, so the beep's MediaPlayer can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
    }

    /** The camera hands the scanner an 800x800 preview frame with a QR code of [text] in its middle. */
    private fun showCode(scanner: ZXingScannerView, text: String) {
        // The scanner is measured and laid out at 320x300 before any frame arrives.
        scanner.measure(exactly(320), exactly(300)); scanner.layout(0, 0, 320, 300)
        val camera = Camera.open()
        // The preview size must match the 800x800 frame built below.
        camera.parameters = camera.parameters.apply { setPreviewSize(800, 800) }
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        // An 800x800 YUV 4:2:0 frame takes 800 * 800 * 3 / 2 = 960000 bytes. Every byte starts at
        // -1 (0xFF), so the luminance plane is white.
        val frame = ByteArray(800 * 800 * 3 / 2) { -1 }
        // Only the luminance plane is written. Each dark module of the 200x200 code becomes 0 at
        // offset 300 in both axes, which centres it because 300 + 200 + 300 = 800.
        for (y in 0 until 200) for (x in 0 until 200) if (code[x, y]) frame[(300 + y) * 800 + 300 + x] = 0
        // The frame is passed straight to the scanner's preview callback.
        scanner.onPreviewFrame(frame, camera)
        // Running the main looper lets the scanner's result reach the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aScannedCodeFillsTheProductsBarcodeAndClosesTheScanner() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        cameraHost()
        val screen = Robolectric.buildActivity(ActivityAddOrEditProductNormal::class.java).setup().get()
        val buttons = screen.edt_barcode_view.lytBtn
        // The last child in the barcode field's button row is the one that opens the scanner
        // dialog.
        buttons.getChildAt(buttons.childCount - 1).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        showCode(dialog.findViewById(R.id.bse_scanner_view), "6260001112223")
        assertEquals("6260001112223", screen.edt_barcode_view.editText.text.toString())
        // A successful scan both fills the field and dismisses the dialog.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun theScannerScreenHandsBackTheScannedCode() {
        // The standalone scanner screen needs only the camera setup, with no login or database.
        cameraHost()
        val screen = Robolectric.buildActivity(ActivityBarCodeScaner::class.java).setup().get()
        showCode(screen.mScannerView, "6260009998887")
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("6260009998887", shadowOf(screen).resultIntent.getStringExtra("barCode"))
        assertTrue(screen.isFinishing)
    }

    /**
     * Builds an EXACTLY measure spec so the view takes that size in pixels.
     */
    private fun exactly(px: Int) = View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY)
}
