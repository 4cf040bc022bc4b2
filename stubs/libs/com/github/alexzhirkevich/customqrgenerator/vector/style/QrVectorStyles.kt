// Stand-in for custom-qr-generator (io.github.alexzhirkevich:custom-qr-generator), which is not
// served: the colour and shape choices the app passes to the QR options.
package com.github.alexzhirkevich.customqrgenerator.vector.style

sealed interface QrVectorColor {
    data class Solid(val color: Int) : QrVectorColor
}

/** Shape of the data modules; corner is a fraction of the module side (0 square, 0.5 round). */
sealed interface QrVectorPixelShape {
    data class RoundCorners(val corner: Float) : QrVectorPixelShape
}

/** Shape of the 3x3 centre of each finder pattern; corner is a fraction of its side. */
sealed interface QrVectorBallShape {
    data class RoundCorners(val corner: Float) : QrVectorBallShape
}

/** Shape of the 7x7 ring of each finder pattern; corner is a fraction of its side. */
sealed interface QrVectorFrameShape {
    data class RoundCorners(val corner: Float) : QrVectorFrameShape
}

/** Clear space around the logo, as a fraction of the logo size. */
sealed interface QrVectorLogoPadding {
    data class Natural(val size: Float) : QrVectorLogoPadding
}

sealed interface QrVectorLogoShape {
    object Circle : QrVectorLogoShape
}
