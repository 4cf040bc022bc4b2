/*
 * Stacks a SurfaceView and a viewfinder overlay in a FrameLayout and drives the old Camera API
 * through them. The preview starts only once both the camera is open and the surface exists, so
 * startCamera and surfaceCreated may come in either order; both end in startPreviewIfReady. Frames
 * come one at a time: each resumeCameraPreview arms the callback for a single frame. Camera errors
 * are caught, leaving the view without a preview instead of throwing.
 */
package scannercore

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Camera
import android.util.AttributeSet
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

/**
 * Camera preview with a viewfinder frame drawn over it. Each preview frame is handed to
 * onPreviewFrame (one frame per setOneShotPreviewCallback); subclasses decode it. Only the part of
 * the frame inside the viewfinder is meant to be read: getFramingRectInPreview maps the frame into
 * preview coordinates.
 */
@Suppress("DEPRECATION")
open class ScannerControls(context: Context?, attributeSet: AttributeSet?) :
    FrameLayout(context!!, attributeSet), Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Null before startCamera, after stopCamera, or when opening failed; every camera method
     * returns early while it is null.
     */
    private var camera: Camera? = null
    private var surfaceReady = false
    /**
     * True between startPreview and the next stop; stops resumeCameraPreview from starting the
     * preview twice.
     */
    private var previewing = false
    private val preview = SurfaceView(getContext())
    private val finder = FinderView(getContext())
    /**
     * flash and autoFocus are applied in startPreviewIfReady, so setAutoFocus takes effect only at
     * the next preview start.
     */
    private var flash = false
    private var autoFocus = true
    private var aspectTolerance = 0.1f
    private var squareFinder = false
    private var framingRectInPreview: Rect? = null

    /**
     * The finder is added after the preview, so FrameLayout draws it on top.
     */
    init {
        preview.holder.addCallback(this)
        addView(preview, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        addView(finder, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Does nothing here, so after one frame no further frame arrives until a subclass calls
     * resumeCameraPreview.
     */
    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
    }

    /**
     * A second call while a camera is open does nothing. If Camera.open throws, for example
     * because another app holds the camera, camera stays null.
     */
    fun startCamera() {
        if (camera != null) return
        camera = try {
            Camera.open()
        } catch (e: RuntimeException) {
            null
        }
        startPreviewIfReady()
    }

    /**
     * The preview is stopped before release, and camera is cleared so startCamera can open it
     * again.
     */
    fun stopCamera() {
        val c = camera ?: return
        stopCameraPreview()
        c.release()
        camera = null
    }

    fun stopCameraPreview() {
        val c = camera ?: return
        try {
            // The frame callback is cleared first so no frame arrives after the stop; previewing
            // is reset even if stopPreview throws.
            c.setOneShotPreviewCallback(null)
            c.stopPreview()
        } catch (e: RuntimeException) {
        }
        previewing = false
    }

    fun resumeCameraPreview() {
        val c = camera ?: return
        try {
            if (!previewing) {
                c.startPreview()
                previewing = true
            }
            // Armed on every call, even when the preview was already running, because
            // setOneShotPreviewCallback delivers only one frame.
            c.setOneShotPreviewCallback(this)
        } catch (e: RuntimeException) {
        }
    }

    private fun startPreviewIfReady() {
        val c = camera ?: return
        if (!surfaceReady) return
        try {
            c.setPreviewDisplay(preview.holder)
            // For a back camera mounted at 90 degrees on a screen at rotation 0, rotationCount is
            // 1, so the preview turns 90 degrees.
            c.setDisplayOrientation(rotationCount * 90)
            val params = c.parameters
            // supportedFocusModes may be null, which the == true check treats as unsupported.
            if (autoFocus && params.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
                params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            }
            if (params.supportedFlashModes != null) {
                params.flashMode = if (flash) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
            }
            c.parameters = params
        } catch (e: Exception) {
        }
        // Forces resumeCameraPreview to call startPreview, because the display and parameters were
        // just set.
        previewing = false
        resumeCameraPreview()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        startPreviewIfReady()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Restarted so the preview follows the surface's new size.
        stopCameraPreview()
        startPreviewIfReady()
    }

    /**
     * The camera stays open; the preview starts again through surfaceCreated when a new surface
     * exists.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        stopCameraPreview()
    }

    fun setFlash(on: Boolean) {
        // Remembered even with no camera open and applied at the next preview start; devices
        // without flash modes are left alone.
        flash = on
        val c = camera ?: return
        try {
            val params = c.parameters
            if (params.supportedFlashModes == null) return
            params.flashMode = if (on) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
            c.parameters = params
        } catch (e: RuntimeException) {
        }
    }

    fun getFlash(): Boolean = flash

    fun setAutoFocus(on: Boolean) {
        autoFocus = on
    }

    /** How far the preview's aspect ratio may differ from the view's. */
    fun setAspectTolerance(tolerance: Float) {
        aspectTolerance = tolerance
    }

    fun setSquareViewFinder(square: Boolean) {
        squareFinder = square
        finder.invalidate()
    }

    fun setBorderColor(color: Int) {
        finder.borderPaint.color = color
        finder.invalidate()
    }

    fun setBorderStrokeWidth(width: Int) {
        finder.borderPaint.strokeWidth = width.toFloat()
        finder.invalidate()
    }

    fun setBorderLineLength(length: Int) {
        finder.lineLength = length
        finder.invalidate()
    }

    fun setBorderCornerRadius(radius: Int) {
        finder.cornerRadius = radius.toFloat()
        finder.invalidate()
    }

    fun setBorderAlpha(alpha: Float) {
        // Alpha 0..1 becomes 0..255, e.g. 0.5 gives 127. A later setBorderColor replaces this
        // alpha with the color's own.
        finder.borderPaint.alpha = (alpha * 255).toInt()
        finder.invalidate()
    }

    /** Quarter turns the camera image needs to stand upright on the screen. */
    val rotationCount: Int
        get() {
            val info = Camera.CameraInfo()
            // Reads the info of camera id 0.
            Camera.getCameraInfo(0, info)
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val degrees = when (wm.defaultDisplay.rotation) {
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
            // A front camera is mirrored, so its angle is negated: orientation 270 at rotation 0
            // gives 90, one quarter turn. A back camera at 90 on a screen at rotation 90 gives 0.
            val result = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) (360 - (info.orientation + degrees) % 360) % 360
            else (info.orientation - degrees + 360) % 360
            return result / 90
        }

    /** The frame's luminance plane turned by rotationCount quarter turns. */
    fun getRotatedData(data: ByteArray, camera: Camera): ByteArray {
        val size = camera.parameters.previewSize
        var width = size.width
        var height = size.height
        var out = data
        // Only the first width*height bytes, the luminance plane, are copied; the rest of each
        // rotated array stays zero.
        repeat(rotationCount) {
            val rotated = ByteArray(out.size)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    // Turns the frame clockwise: pixel (x, y) goes to row x, column height-1-y.
                    // With width 4 and height 2, pixel (0,0) lands at index 1.
                    rotated[x * height + height - y - 1] = out[x + y * width]
                }
            }
            out = rotated
            // Width and height swap so the next quarter turn reads the rotated shape.
            val tmp = width
            width = height
            height = tmp
        }
        return out
    }

    /** The viewfinder's rectangle in the coordinates of a preview frame of the given size. */
    @Synchronized
    fun getFramingRectInPreview(previewWidth: Int, previewHeight: Int): Rect? {
        val frame = finder.framingRect() ?: return null
        if (width == 0 || height == 0) return null
        val rect = Rect(frame)
        // Each edge scales by the preview-to-view ratio with integer division: a left edge of 135
        // in a 1080-wide view maps to 240 in a 1920-wide frame.
        rect.left = rect.left * previewWidth / width
        rect.right = rect.right * previewWidth / width
        rect.top = rect.top * previewHeight / height
        rect.bottom = rect.bottom * previewHeight / height
        framingRectInPreview = rect
        return rect
    }

    /**
     * Inner class so framingRect can read squareFinder from the outer view.
     */
    private inner class FinderView(context: Context) : View(context) {
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.GREEN
            style = Paint.Style.STROKE
            strokeWidth = 6f
        }
        private val maskPaint = Paint().apply { color = Color.parseColor("#60000000") }
        var lineLength = 60
        var cornerRadius = 0f

        fun framingRect(): Rect? {
            if (width == 0 || height == 0) return null
            val w: Int
            val h: Int
            // Centered frame: square at 62.5% of the shorter side, otherwise 75% of the width by
            // 37.5% of the height. On 1080x1920 that is 810x720 at left 135, top 600.
            if (squareFinder) {
                w = (minOf(width, height) * 0.625f).toInt()
                h = w
            } else {
                w = (width * 0.75f).toInt()
                h = (height * 0.375f).toInt()
            }
            val left = (width - w) / 2
            val top = (height - h) / 2
            return Rect(left, top, left + w, top + h)
        }

        override fun onDraw(canvas: Canvas) {
            val f = framingRect() ?: return
            // Four bands darken everything outside the frame: full-width bands above and below,
            // and side bands only between its top and bottom, so they never overlap.
            canvas.drawRect(0f, 0f, width.toFloat(), f.top.toFloat(), maskPaint)
            canvas.drawRect(0f, f.top.toFloat(), f.left.toFloat(), f.bottom.toFloat(), maskPaint)
            canvas.drawRect(f.right.toFloat(), f.top.toFloat(), width.toFloat(), f.bottom.toFloat(), maskPaint)
            canvas.drawRect(0f, f.bottom.toFloat(), width.toFloat(), height.toFloat(), maskPaint)
            val l = lineLength.toFloat()
            val path = Path()
            val r = RectF(f)
            // Each corner is two strokes of lineLength joined by a quadratic curve of
            // cornerRadius; at radius 0 the curve collapses to a square corner.
            path.moveTo(r.left, r.top + l); path.lineTo(r.left, r.top + cornerRadius)
            path.quadTo(r.left, r.top, r.left + cornerRadius, r.top); path.lineTo(r.left + l, r.top)
            path.moveTo(r.right - l, r.top); path.lineTo(r.right - cornerRadius, r.top)
            path.quadTo(r.right, r.top, r.right, r.top + cornerRadius); path.lineTo(r.right, r.top + l)
            path.moveTo(r.right, r.bottom - l); path.lineTo(r.right, r.bottom - cornerRadius)
            path.quadTo(r.right, r.bottom, r.right - cornerRadius, r.bottom); path.lineTo(r.right - l, r.bottom)
            path.moveTo(r.left + l, r.bottom); path.lineTo(r.left + cornerRadius, r.bottom)
            path.quadTo(r.left, r.bottom, r.left, r.bottom - cornerRadius); path.lineTo(r.left, r.bottom - l)
            canvas.drawPath(path, borderPaint)
        }
    }
}
