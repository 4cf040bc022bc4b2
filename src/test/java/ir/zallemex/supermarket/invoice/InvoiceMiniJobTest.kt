package ir.zallemex.supermarket.invoice

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.View
import ir.zallemex.supermarket.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tools.thermal_printer.ui.ActivityScanPrinter
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InvoiceMiniJobTest {

    @Test
    fun theMiniInvoiceShowsTheDebtIsSharedAsAnImageAndPrintingLooksForAPrinter() {
        val sale = InvoiceTestData.sale()
        val mini = Robolectric.buildActivity(ActivityInvoiceMini::class.java, Intent().putExtra("buy_sell_id", sale)).setup().get()
        InvoiceTestData.idleUntil { mini.lytAll.width > 0 }
        assertTrue(mini.txtLastSum.text.toString(), mini.txtLastSum.text.contains("680"))
        assertTrue(mini.txtBuyerName.text.toString(), mini.txtBuyerName.text.contains("Ali"))

        mini.findViewById<View>(R.id.lytShare).performClick()
        val chooser = shadowOf(mini).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(mini.packageName + ".provider", uri.authority)
        assertTrue(File(mini.externalCacheDir, "mini_invoice.jpg").length() > 0)

        shadowOf(mini.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        mini.findViewById<View>(R.id.lytPrint).performClick()
        assertEquals(ActivityScanPrinter::class.java.name, shadowOf(mini).nextStartedActivityForResult.intent.component!!.className)
    }
}
