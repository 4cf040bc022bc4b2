package ir.zallemex.supermarket.sms

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

// The SMS draft maker gives a part 160 characters when its text is plain ASCII and 70 otherwise.
class AsciiEncodingTest {
    @Test
    fun latinTextIsAsciiAndPersianTextIsNot() {
        assertTrue(AsciiEncoding.isEncodable("Hello 123, pay by 1/2!"))
        assertFalse(AsciiEncoding.isEncodable("سلام"))
        assertFalse(AsciiEncoding.isEncodable("Total ۱۲۳"))
    }
}
