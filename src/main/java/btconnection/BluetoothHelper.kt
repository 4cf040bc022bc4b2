/*
 * Drives the device's default Bluetooth adapter to turn it on, list bonded devices, discover
 * nearby ones and bond with them, forwarding the adapter's broadcasts to one optional
 * BluetoothScanListener. Events arrive only between startListening and release, which register and
 * unregister the shared receiver, so a caller sets the listener and calls startListening before
 * scan or pairDevice. With no adapter, isEnabled is false, the paired list is empty and scan does
 * nothing.
 */
package btconnection

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import btcallbacks.BluetoothScanListener

/**
 * Scans for Bluetooth devices and pairs with them through the default adapter, reporting to the
 * scan listener. startListening registers for the adapter's broadcasts and release unregisters.
 */
@SuppressLint("MissingPermission")
class BluetoothHelper(private val context: Context) {
    private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private var listener: BluetoothScanListener? = null
    private var listening = false

    /**
     * Turns the four registered actions into listener calls; events are dropped while no listener
     * is set.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> listener?.onScanStarted()
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> listener?.onScanFinished()
                BluetoothDevice.ACTION_FOUND -> {
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    if (device != null) listener?.onDeviceFound(device)
                }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val device: BluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) ?: return
                    val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
                    val previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR)
                    // BONDED reports a pairing; NONE reports failure after BONDING and an
                    // unpairing after BONDED; other changes, such as entering BONDING, report
                    // nothing, and missing extras default to ERROR and match no branch.
                    when {
                        state == BluetoothDevice.BOND_BONDED -> listener?.onDevicePaired(device)
                        state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDING ->
                            listener?.onPairingError("pairing failed")
                        state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDED ->
                            listener?.onDeviceUnpaired(device)
                    }
                }
            }
        }
    }

    fun setScanListener(listener: BluetoothScanListener?) {
        this.listener = listener
    }

    fun isEnabled(): Boolean = adapter?.isEnabled == true

    /** Asks the user to turn Bluetooth on. */
    fun enableBluetooth() {
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        // An Activity gets the user's answer under REQUEST_ENABLE; any other context needs
        // FLAG_ACTIVITY_NEW_TASK to start the activity and gets no result.
        if (context is Activity) context.startActivityForResult(intent, REQUEST_ENABLE)
        else context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun getPairedDevices(): List<BluetoothDevice> = adapter?.bondedDevices?.toList() ?: emptyList()

    /** Starts discovery; a running one is restarted. */
    fun scan() {
        val a = adapter ?: return
        if (a.isDiscovering) a.cancelDiscovery()
        a.startDiscovery()
    }

    fun pairDevice(device: BluetoothDevice) {
        // createBond returns false when bonding cannot start, which is reported at once; otherwise
        // the outcome arrives later through ACTION_BOND_STATE_CHANGED.
        if (!device.createBond()) listener?.onPairingError("pairing failed")
    }

    /** Stops a running discovery. */
    fun pause() {
        adapter?.cancelDiscovery()
    }

    fun startListening() {
        // The flag keeps the receiver from being registered twice.
        if (listening) return
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        filter.addAction(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        context.registerReceiver(receiver, filter)
        listening = true
    }

    fun release() {
        // Only a registered receiver is unregistered, since unregistering an unknown one throws.
        if (!listening) return
        adapter?.cancelDiscovery()
        context.unregisterReceiver(receiver)
        listening = false
    }

    companion object {
        const val REQUEST_ENABLE = 1001
    }
}
