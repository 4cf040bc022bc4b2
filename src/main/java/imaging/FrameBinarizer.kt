package imaging

import com.google.zxing.Binarizer
import com.google.zxing.LuminanceSource
import com.google.zxing.common.BitArray
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.HybridBinarizer

/** Binarizer for camera preview frames: ZXing's HybridBinarizer (local thresholds). */
class FrameBinarizer(source: LuminanceSource) : Binarizer(source) {
    private val hybrid = HybridBinarizer(source)

    override fun getBlackRow(y: Int, row: BitArray?): BitArray = hybrid.getBlackRow(y, row)

    override fun getBlackMatrix(): BitMatrix = hybrid.blackMatrix

    override fun createBinarizer(source: LuminanceSource): Binarizer = FrameBinarizer(source)
}
