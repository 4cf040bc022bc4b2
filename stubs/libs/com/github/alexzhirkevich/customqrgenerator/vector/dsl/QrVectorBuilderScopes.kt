// Stand-in for custom-qr-generator (io.github.alexzhirkevich:custom-qr-generator), which is not
// served: the scopes of the createQrVectorOptions { } builder.
package com.github.alexzhirkevich.customqrgenerator.vector.dsl

import android.graphics.Color
import android.graphics.drawable.Drawable
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorBallShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorColor
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorFrameShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoPadding
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorPixelShape

class QrVectorOptionsBuilderScope internal constructor() {
    /** Quiet zone on each side, as a fraction of the drawable's side. */
    var padding: Float = .125f

    internal val backgroundScope = QrVectorBackgroundBuilderScope()
    internal val logoScope = QrVectorLogoBuilderScope()
    internal val colorsScope = QrVectorColorsBuilderScope()
    internal val shapesScope = QrVectorShapesBuilderScope()

    fun background(block: QrVectorBackgroundBuilderScope.() -> Unit) = backgroundScope.block()
    fun logo(block: QrVectorLogoBuilderScope.() -> Unit) = logoScope.block()
    fun colors(block: QrVectorColorsBuilderScope.() -> Unit) = colorsScope.block()
    fun shapes(block: QrVectorShapesBuilderScope.() -> Unit) = shapesScope.block()
}

class QrVectorBackgroundBuilderScope internal constructor() {
    var drawable: Drawable? = null
}

class QrVectorLogoBuilderScope internal constructor() {
    var drawable: Drawable? = null
    /** Side of the logo, as a fraction of the code's side. */
    var size: Float = .2f
    var padding: QrVectorLogoPadding? = null
    var shape: QrVectorLogoShape? = null
}

class QrVectorColorsBuilderScope internal constructor() {
    var dark: QrVectorColor = QrVectorColor.Solid(Color.BLACK)
    /** Colour of the light modules; unset leaves them clear over the background. */
    var light: QrVectorColor? = null
}

class QrVectorShapesBuilderScope internal constructor() {
    var pixel: QrVectorPixelShape? = null
    var ball: QrVectorBallShape? = null
    var frame: QrVectorFrameShape? = null
}
