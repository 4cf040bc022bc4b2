/*
 * Tests the printer scan screen with Robolectric's Bluetooth shadows: one device already bonded
 * and one found by discovery. Discovery events are faked as broadcasts through host, and the list
 * then has to show both names with the bonded one first. The first tap on the found device fails
 * to bond and shows a toast. Once the shadow allows bonding, a tap plus a bond-state broadcast
 * saves the printer and finishes the screen with RESULT_OK.
 */
package tools.thermal_printer.ui

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import ir.zallemex.supermarket.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import printerprefs.PrinterSettings
import tools.thermal_printer.BluetoothKit
import java.time.Duration

/** Finding a printer: the scan lists paired and found devices; pairing a found one saves it as the printer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanPrinterTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Sends the Bluetooth broadcast that the screen listens for, with the device and bond states
     * as extras, then drains the main looper so the receiver runs before the next step.
     */
    private fun host(action: String, device: BluetoothDevice? = null, bond: Int = 0, previous: Int = 0) {
        app.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, bond).putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aFoundPrinterIsPairedAndSavedAndAFailedPairingIsSaid() {
        BluetoothKit.grantAndSwitchOn()
        val paired = BluetoothKit.device("00:11:22:33:44:55", "Printer58", BluetoothDevice.BOND_BONDED)
        val found = BluetoothKit.device("66:77:88:99:AA:BB", "Printer80", BluetoothDevice.BOND_NONE)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(paired))
        val screen = Robolectric.buildActivity(ActivityScanPrinter::class.java).setup().get()
        // 600 ms of main-looper time is let pass before discovery is expected to be running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering)

        host(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        host(BluetoothDevice.ACTION_FOUND, found)
        host(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        val list = screen.printers
        // Each row view is built from the adapter, and its districtName TextView gives the shown
        // name.
        val names = (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.districtName).text.toString() }
        assertEquals(listOf("Printer58", "Printer80"), names)

        // Position 1 is the unbonded found printer. Until setCreatedBond(true), the shadow's
        // bonding does not succeed, so the screen shows the pairing error and stays open.
        list.performItemClick(null, 1, 0)
        assertEquals("Error while pairing", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)

        shadowOf(found).setCreatedBond(true)
        list.performItemClick(null, 1, 0)
        // The move from BONDING to BONDED is what completes the save and closes the screen.
        host(BluetoothDevice.ACTION_BOND_STATE_CHANGED, found, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING)
        assertEquals("66:77:88:99:AA:BB", PrinterSettings.savedPrinter()!!.address)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
    }
}
