/*
 * Opens the paired-device list with Bluetooth switched on and two bonded printers set up through
 * BluetoothKit. Building the screen has to clear the printer saved beforehand and list both bonded
 * devices by name. A tap on one has to set RESULT_OK with that device's address in the bt_id
 * extra.
 */
package tools.thermal_printer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Looper
import android.view.View
import printerprefs.PrinterSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tools.activity.ScreenRows

/** The list of devices paired with the phone: tapping one hands back its address, and opening it forgets the saved printer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BtDeviceListTest {
    @Test
    fun aTappedPairedDeviceIsHandedBack() {
        BluetoothKit.grantAndSwitchOn()
        // A printer is saved first, so that the screen clearing it on open can be seen.
        PrinterSettings.savePrinter("Old", "01:02:03:04:05:06")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(
            BluetoothKit.device("00:11:22:33:44:55", "Printer58", BluetoothDevice.BOND_BONDED),
            BluetoothKit.device("66:77:88:99:AA:BB", "Printer80", BluetoothDevice.BOND_BONDED)))
        val screen = Robolectric.buildActivity(BtDeviceList::class.java).setup().get()
        assertNull(PrinterSettings.savedPrinter())
        assertEquals(setOf("Printer58", "Printer80"), screen.devices.map { it.name }.toSet())

        val rows = screen.recyclerView.recycleView
        // The list is measured at exactly 1080×1920 and laid out so its rows exist for
        // ScreenRows.click.
        rows.measure(exactly(1080), exactly(1920)); rows.layout(0, 0, 1080, 1920)
        ScreenRows.click(screen, "Printer80")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("66:77:88:99:AA:BB", shadowOf(screen).resultIntent.getStringExtra("bt_id"))
    }

    /**
     * An EXACTLY measure spec fixes the size regardless of the view's own wishes.
     */
    private fun exactly(px: Int) = View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY)
}
