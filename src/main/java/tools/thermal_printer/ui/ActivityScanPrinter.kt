/*
 * Scans for nearby Bluetooth devices through BluetoothHelper, lists both paired and found devices,
 * and saves the chosen printer to PrinterSettings before finishing with RESULT_OK. onStart starts
 * listening, asks to enable Bluetooth if it is off and starts a scan 500 ms later. onPause pauses
 * the helper and onStop releases it. Scan events reach the listener set in
 * registerBluetoothCallbacks, which changes the shared devices list that PrinterAdapter reads by
 * position. Tapping an unpaired device starts pairing and the pairing callback saves it; tapping a
 * bonded device saves it at once.
 */
package tools.thermal_printer.ui

import printerprefs.PrinterSettings
import btconnection.BluetoothHelper
import btcallbacks.BluetoothScanListener
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.AppUtils
import tools.activity.SecureBaseActivity

class ActivityScanPrinter : SecureBaseActivity() {
    private lateinit var adapter: PrinterAdapter
    lateinit var txtTitle: TextView
    private lateinit var bluetooth: BluetoothHelper
    /**
     * This list is the only source of rows: the adapter is built empty, and getCount and getView
     * read from here. Each change is therefore followed by notifyDataSetChanged.
     */
    private val devices = ArrayList<BluetoothDevice>()
    lateinit var refreshLayout: SwipeRefreshLayout
    lateinit var printers: ListView

    /**
     * bindViews gives the ListView the adapter, so onCreate must create the adapter first. The
     * listeners use the views bound here.
     */
    private fun initViews() {
        bindViews()
        setupListeners()
        registerBluetoothCallbacks()
    }

    private fun registerBluetoothCallbacks() {
        bluetooth.setScanListener(object : BluetoothScanListener {
            override fun onScanStarted() {
                refreshLayout.isRefreshing = true

                txtTitle.text =
                    this@ActivityScanPrinter.getString(R.string.pairing_device)
                // Each scan starts again from the paired set, so bonded devices are listed even if
                // they are not found again.
                devices.clear()
                devices.addAll(bluetooth.getPairedDevices())
                adapter.notifyDataSetChanged()
            }

            override fun onDeviceFound(device: BluetoothDevice) {
                // BluetoothDevice equality compares addresses, so a device reported twice is
                // listed only once.
                if (!devices.contains(device)) {
                    devices.add(device)
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onPairingError(message: String) {
                Toast.makeText(this@ActivityScanPrinter, "Error while pairing", Toast.LENGTH_SHORT)
                    .show()
                adapter.notifyDataSetChanged()
            }

            override fun onDevicePaired(device: BluetoothDevice) {
                // A successful pairing ends the screen with that device saved, the same as tapping
                // an already bonded row.
                PrinterSettings.savePrinter(device.name, device.address)
                adapter.notifyDataSetChanged()
                setResult(RESULT_OK)
                finish()
            }

            override fun onDeviceUnpaired(device: BluetoothDevice) {
                val savedDevice = PrinterSettings.savedPrinter()
                // If the unpaired device is the saved printer, the saved choice is cleared. The
                // device is then dropped from the list and a fresh scan starts.
                if (savedDevice != null && savedDevice.address == device.address)
                    PrinterSettings.clearSavedPrinter()
                devices.remove(device)
                adapter.notifyDataSetChanged()
                bluetooth.scan()

            }

            override fun onScanFinished() {
                txtTitle.text = this@ActivityScanPrinter.getString(R.string.bt_devices)

                refreshLayout.isRefreshing = false
            }
        })
    }

    private fun setupListeners() {
        // Each pull starts a new scan and then runs the location permission check.
        refreshLayout.setOnRefreshListener {
            bluetooth.scan()
            AppUtils.checkLocationPermission(this)

        }
        printers.setOnItemClickListener { _, _, position, _ ->

            when (devices[position].bondState) {
                BluetoothDevice.BOND_NONE -> {
                    bluetooth.pairDevice(devices[position])
                }

                BluetoothDevice.BOND_BONDED -> {
                    PrinterSettings.savePrinter(devices[position].name, devices[position].address)
                    setResult(RESULT_OK)
                    finish()
                }
            }
            adapter.notifyDataSetChanged()
        }
    }

    inner class PrinterAdapter(context: Context) :
        ArrayAdapter<BluetoothDevice>(context, android.R.layout.simple_list_item_1) {
        /**
         * Inflates a new row on every call instead of reusing convertView. The name falls back to
         * the address when it is null or empty, so an unnamed device shows its hardware address.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view =
                LayoutInflater.from(context).inflate(R.layout.layout_general_ready_select, parent, false)

            val name: TextView = view.findViewById(R.id.districtName)
            name.text = if (devices[position].name.isNullOrEmpty()) {
                devices[position].address
            } else {
                devices[position].name
            }

            val connectionStatus: TextView = view.findViewById(R.id.bond_txt)
            // The bond label is hidden only for BOND_NONE. BONDING and BONDED rows show their
            // state text.
            connectionStatus.visibility =
                if (devices[position].bondState == BluetoothDevice.BOND_NONE) {
                    View.INVISIBLE
                } else {
                    View.VISIBLE
                }
            connectionStatus.text = when (devices[position].bondState) {
                BluetoothDevice.BOND_BONDING -> "\u062f\u0631\u062d\u0627\u0644 \u0627\u062a\u0635\u0627\u0644..."
                BluetoothDevice.BOND_BONDED -> "\u0645\u062a\u0635\u0644 \u0634\u062f\u0647"
                else -> ""
            }
            val type: TextView = view.findViewById(R.id.headphones)
            type.typeface = SupermarketApp.textTypeface()
            connectionStatus.typeface = SupermarketApp.textTypeface()
            name.text = if (devices[position].name.isNullOrEmpty()) {
                devices[position].address
            } else {
                devices[position].name
            }
            // The type label is set only for headphone devices. Other rows keep the layout's
            // default text, since every row is newly inflated.
            if (AppUtils.isHeadphoneDevice(devices[position])) {
                type.text = this@ActivityScanPrinter
                    .getString(R.string.headphone_device_title)
            }
            return view
        }

        override fun getCount() = devices.size
    }

    private fun bindViews() {
        txtTitle = findViewById(R.id.title_txt)
        refreshLayout = findViewById(R.id.swipeRefreshLayout_list)
        printers = findViewById(R.id.list_printers)
        printers.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_list_of_devices)
        adapter = PrinterAdapter(this)
        bluetooth = BluetoothHelper(this)
        setHeaderTitle(getString(R.string.bt_devices))
        initViews()
    }

    override fun onPause() {
        super.onPause()
        bluetooth.pause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        bluetooth.startListening()
        if (!bluetooth.isEnabled()) {
            bluetooth.enableBluetooth()
        }
        // Handler() binds to the main looper that onStart runs on, so the scan starts there half a
        // second after listening begins.
        Handler().postDelayed({ bluetooth.scan() }, 500)

    }

    override fun onStop() {
        super.onStop()
        // Releasing here pairs with startListening in onStart, so every visible period registers
        // once and releases once.
        bluetooth.release()
    }

    companion object
}
