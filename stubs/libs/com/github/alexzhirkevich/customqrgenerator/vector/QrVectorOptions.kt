// Stand-in for custom-qr-generator (io.github.alexzhirkevich:custom-qr-generator), which is not
// served: the options of a QR drawable and their builder.
package com.github.alexzhirkevich.customqrgenerator.vector

import android.graphics.drawable.Drawable
import com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorOptionsBuilderScope
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorBallShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorColor
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorFrameShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoPadding
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorPixelShape

class QrVectorOptions internal constructor(
    val padding: Float,
    val background: Drawable?,
    val logo: Drawable?,
    val logoSize: Float,
    val logoPadding: QrVectorLogoPadding?,
    val logoShape: QrVectorLogoShape?,
    val dark: QrVectorColor,
    val light: QrVectorColor?,
    val pixel: QrVectorPixelShape?,
    val ball: QrVectorBallShape?,
    val frame: QrVectorFrameShape?
)

fun createQrVectorOptions(block: QrVectorOptionsBuilderScope.() -> Unit): QrVectorOptions {
    val s = QrVectorOptionsBuilderScope().apply(block)
    return QrVectorOptions(
        s.padding, s.backgroundScope.drawable,
        s.logoScope.drawable, s.logoScope.size, s.logoScope.padding, s.logoScope.shape,
        s.colorsScope.dark, s.colorsScope.light,
        s.shapesScope.pixel, s.shapesScope.ball, s.shapesScope.frame
    )
}
