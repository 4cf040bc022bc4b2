package btcallbacks

import android.bluetooth.BluetoothDevice

/** Events of a Bluetooth scan and of pairing, as BluetoothHelper reports them. */
interface BluetoothScanListener {
    fun onScanStarted()
    fun onDeviceFound(device: BluetoothDevice)
    fun onPairingError(message: String)
    fun onDevicePaired(device: BluetoothDevice)
    fun onDeviceUnpaired(device: BluetoothDevice)
    fun onScanFinished()
}
