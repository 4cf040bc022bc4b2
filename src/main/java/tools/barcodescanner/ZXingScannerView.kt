/*
 * Decodes barcodes from camera preview frames with a ZXing MultiFormatReader and hands each
 * decoded text to a ResultCallback. Each frame enters onPreviewFrame. Under one rotation state its
 * width and height may be swapped and its data rotated, and buildLuminanceSource crops it to the
 * framing rectangle. Decoding is tried on the normal image and then on the inverted one. A hit is
 * posted to the main thread for onResultFound, and a miss asks the camera for one more frame. The
 * flags consecutiveType, scanByKey and firstScan pick how a hit is delivered, and setupReader
 * rebuilds the reader whenever the format list changes.
 */
package tools.barcodescanner

import android.content.Context
import android.hardware.Camera
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result

import com.google.zxing.common.HybridBinarizer

import callbacks.ResultCallback

import ir.zallemex.supermarket.R

import scannercore.ScannerControls
import scannercore.ScreenUtils

import java.util.EnumMap

open class ZXingScannerView(context: Context?, attributeSet: AttributeSet?) : ScannerControls(context, attributeSet) {
    /**
     * Null means getFormats falls back to SUPPORTED_FORMATS.
     */
    private var formats: List<BarcodeFormat>? = null
    private var reader: MultiFormatReader? = null
    /**
     * Both values are in milliseconds and only throttle consecutive mode. For example, with hits
     * at 5000 and 5800, the second one is dropped because 800 is not greater than 1000.
     */
    private var lastScanTime = 0L
    private var scanDelay = 1000L
    var resultWork: ResultCallback? = null
    private var consecutiveType = false
    var scanByKey = false
    /**
     * In scanByKey mode the first frame after setConsecutiveType1 is discarded, and this flag is
     * then cleared.
     */
    var firstScan = true

    init {
        // onPreviewFrame dereferences reader with !!, so it must be built before any frame
        // arrives.
        setupReader()
    }

    /**
     * A fresh reader is built instead of the old one being changed, so the POSSIBLE_FORMATS hint
     * always matches the current format list.
     */
    private fun setupReader() {
        val enumMap: MutableMap<DecodeHintType, Any> = EnumMap(DecodeHintType::class.java)
        enumMap[DecodeHintType.POSSIBLE_FORMATS] = getFormats()
        reader = MultiFormatReader()
        reader!!.setHints(enumMap)
    }

    fun getFormats(): Collection<BarcodeFormat> {
        return if (formats == null) SUPPORTED_FORMATS else formats!!
    }

    /**
     * Passing null restores the default list, and the reader is rebuilt so the new hint takes
     * effect on the next frame.
     */
    fun setFormats(list: List<BarcodeFormat>?) {
        formats = list
        setupReader()
    }

    fun setResultWork1(work: ResultCallback) {
        resultWork = work
    }

    fun setConsecutiveType(z: Boolean) {
        consecutiveType = z
    }

    /**
     * This keeps scanByKey and consecutiveType opposite to each other and re-arms the skip of the
     * first frame.
     */
    fun setConsecutiveType1(z: Boolean) {
        firstScan = true
        scanByKey = z
        consecutiveType = !z
    }

    /**
     * The result is null when there is no framing rectangle, or when the constructor throws, for
     * example because the crop does not fit inside width by height.
     */
    fun buildLuminanceSource(data: ByteArray?, width: Int, height: Int): PlanarYUVLuminanceSource? {
        val frame = getFramingRectInPreview(width, height)
        if (frame == null) {
            return null
        }
        return try {
            PlanarYUVLuminanceSource(data, width, height, frame.left, frame.top, frame.width(), frame.height(), false)
        } catch (exception: Exception) {
            null
        }
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        // The frame is dropped without being decoded.
        if (scanByKey && firstScan) {
            firstScan = false
            return
        }
        try {
            var frameData = data
            val previewSize = camera.parameters.previewSize
            var width = previewSize.width
            var height = previewSize.height
            // The swap only happens for odd rotation counts, so a 1920x1080 preview is treated as
            // 1080x1920 to match the rotated data.
            if (ScreenUtils.rotation(context) == 1) {
                val rotationCount = rotationCount
                if (rotationCount == 1 || rotationCount == 3) {
                    val tmp = width
                    width = height
                    height = tmp
                }
                frameData = getRotatedData(frameData, camera)
            }
            var rawResult: Result? = null
            val source = buildLuminanceSource(frameData, width, height)
            if (source != null) {
                val bitmap = BinaryBitmap(HybridBinarizer(source))
                // The reader keeps state between decodeWithState calls, so reset in finally clears
                // it after every attempt, whether it succeeded or failed.
                try {
                    rawResult = reader!!.decodeWithState(bitmap)
                } catch (readerException: ReaderException) {
                    Log.i("f23gf23gf", "44 ->" + readerException.message)
                } catch (npe: NullPointerException) {
                    Log.i("f23gf23gf", "33 ->" + npe.message)
                } catch (aioobe: ArrayIndexOutOfBoundsException) {
                } finally {
                    reader!!.reset()
                }
                // The inverted pass is what finds light-on-dark codes that the normal pass misses.
                if (rawResult == null) {
                    // retry with the inverted image
                    val invertedSource = source.invert()
                    val invertedBitmap = BinaryBitmap(HybridBinarizer(invertedSource))
                    try {
                        rawResult = reader!!.decodeWithState(invertedBitmap)
                    } catch (notFoundException: NotFoundException) {
                        Log.i("f23gf23gf", "1 ->" + notFoundException.message)
                    } finally {
                        reader!!.reset()
                    }
                }
            }
            // The callback, the beep and the preview control run on the main looper. On a miss the
            // one-shot callback is re-armed, because otherwise no further frame would be
            // delivered.
            if (rawResult != null) {
                Handler(Looper.getMainLooper()).post { onResultFound(this@ZXingScannerView, rawResult as Result) }
            } else {
                camera.setOneShotPreviewCallback(this)
            }
        } catch (runtimeException: RuntimeException) {
            Log.i("f23gf23gf", "2-> " + runtimeException.message)
        }
    }

    companion object {
        /**
         * This is the default format list and is filled in the companion init block.
         */
        private val SUPPORTED_FORMATS: MutableList<BarcodeFormat>

        /**
         * If MediaPlayer.create returns null, there is no beep, and the player releases itself
         * once playback completes.
         */
        private fun playBeep(context: Context) {
            val player = MediaPlayer.create(context, R.raw.beep) ?: return
            player.setOnCompletionListener { it.release() }
            player.start()
        }

        private fun onResultFound(zXingScannerView: ZXingScannerView, result: Result) {
            // In consecutive mode the preview always resumes, but a result is delivered only after
            // more than scanDelay has passed since the last delivered one.
            if (zXingScannerView.consecutiveType) {
                if (System.currentTimeMillis() - zXingScannerView.lastScanTime > zXingScannerView.scanDelay) {
                    zXingScannerView.lastScanTime = System.currentTimeMillis()
                    playBeep(zXingScannerView.context)
                    val callback: ResultCallback? = zXingScannerView.resultWork
                    callback?.invoke(result.toString())
                }
                zXingScannerView.resumeCameraPreview()
            } else if (zXingScannerView.scanByKey) {
                val callback: ResultCallback? = zXingScannerView.resultWork
                callback?.invoke(result.toString())
                playBeep(zXingScannerView.context)
            } else {
                val callback: ResultCallback? = zXingScannerView.resultWork
                callback?.invoke(result.toString())
                playBeep(zXingScannerView.context)
                zXingScannerView.stopCameraPreview()
            }
        }

        init {
            val arrayList: MutableList<BarcodeFormat> = ArrayList()
            SUPPORTED_FORMATS = arrayList
            arrayList.add(BarcodeFormat.AZTEC)
            SUPPORTED_FORMATS.add(BarcodeFormat.CODABAR)
            SUPPORTED_FORMATS.add(BarcodeFormat.CODE_39)
            SUPPORTED_FORMATS.add(BarcodeFormat.CODE_93)
            SUPPORTED_FORMATS.add(BarcodeFormat.CODE_128)
            SUPPORTED_FORMATS.add(BarcodeFormat.DATA_MATRIX)
            SUPPORTED_FORMATS.add(BarcodeFormat.EAN_8)
            SUPPORTED_FORMATS.add(BarcodeFormat.EAN_13)
            SUPPORTED_FORMATS.add(BarcodeFormat.ITF)
            SUPPORTED_FORMATS.add(BarcodeFormat.MAXICODE)
            SUPPORTED_FORMATS.add(BarcodeFormat.PDF_417)
            SUPPORTED_FORMATS.add(BarcodeFormat.QR_CODE)
            SUPPORTED_FORMATS.add(BarcodeFormat.RSS_14)
            SUPPORTED_FORMATS.add(BarcodeFormat.RSS_EXPANDED)
            SUPPORTED_FORMATS.add(BarcodeFormat.UPC_A)
            SUPPORTED_FORMATS.add(BarcodeFormat.UPC_E)
            SUPPORTED_FORMATS.add(BarcodeFormat.UPC_EAN_EXTENSION)
        }
    }
}
