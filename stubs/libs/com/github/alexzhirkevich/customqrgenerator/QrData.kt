// Stand-in for custom-qr-generator (io.github.alexzhirkevich:custom-qr-generator), which is not
// served: the data a QR code carries.
package com.github.alexzhirkevich.customqrgenerator

sealed interface QrData {

    /** The text written into the code. */
    fun encode(): String

    data class Url(val url: String) : QrData {
        override fun encode(): String = url
    }
}
