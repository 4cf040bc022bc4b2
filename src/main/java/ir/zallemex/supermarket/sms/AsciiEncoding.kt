/*
 * Checks whether a string fits entirely in US-ASCII, using one CharsetEncoder created once and
 * shared through the companion.
 */
package ir.zallemex.supermarket.sms

import java.nio.charset.Charset
import java.nio.charset.CharsetEncoder

abstract class AsciiEncoding
{
    companion object
    {

        private val encoder = Charset.forName("US-ASCII").newEncoder()

        fun getEncoder(): CharsetEncoder {
            return encoder
        }

        fun isEncodable(str: String): Boolean {
            return getEncoder().canEncode(str)
        }
    }
}
