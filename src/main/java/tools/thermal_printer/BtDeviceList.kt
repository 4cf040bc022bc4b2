/*
 * Lists the Bluetooth devices already bonded to the phone and hands the one the user taps back to
 * the calling activity. On creation and on each pull-to-refresh, checkBluetoothPermissions asks
 * for one missing permission at a time and, once none is missing, calls loadBondedDevices. The
 * first load replaces the refresh listener, so later pulls reload directly. loadBondedDevices
 * refills the shared devices list, which DeviceAdapter reads by position to bind rows. A tap
 * cancels discovery, sets RESULT_OK with the address under the "bt_id" extra and finishes.
 */
package tools.thermal_printer

import printerprefs.PrinterSettings
import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ir.zallemex.supermarket.R
import tools.AppUtils
import tools.activity.SecureBaseActivity
import tools.custom_views.MyRecyclerView

class BtDeviceList : SecureBaseActivity() {

    lateinit var recyclerView: MyRecyclerView

    /**
     * onActivityResult matches this code to the enable-Bluetooth prompt; it differs from the code
     * 2 used for permission requests.
     */
    private val enableRequestCode = 1000

    lateinit var mBluetoothAdapter: BluetoothAdapter

    lateinit var mAdapter: DeviceAdapter
    /**
     * loadBondedDevices writes this list and DeviceAdapter reads it by position. It is cleared and
     * refilled on every load, so positions only hold until the next load.
     */
    val devices = ArrayList<DeviceInfo>()
    lateinit var refreshLayout: SwipeRefreshLayout

    /**
     * Requests at most one permission per call, in the order BLUETOOTH, BLUETOOTH_ADMIN, then
     * BLUETOOTH_CONNECT and BLUETOOTH_SCAN on API 31 and above. It returns right after making a
     * request, so the list loads only when no check fails.
     */
    fun checkBluetoothPermissions() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // When CONNECT is already granted, the system prompt to turn Bluetooth on is launched
            // before the remaining checks run. Its answer comes back in onActivityResult under
            // enableRequestCode.
            val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableIntent, enableRequestCode)

        }

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.BLUETOOTH),
                2
            )
            return
        }

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_ADMIN
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.BLUETOOTH_ADMIN),
                2
            )
            return
        }

        // The SDK test limits the CONNECT and SCAN checks to API 31 and above, where those runtime
        // permissions exist.
        if (android.os.Build.VERSION.SDK_INT >= 31
            && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                2
            )
            return
        }

        // For example, on API 30 with BLUETOOTH and BLUETOOTH_ADMIN granted, both SDK-gated checks
        // are false and control reaches loadBondedDevices.
        if (android.os.Build.VERSION.SDK_INT >= 31
            && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_SCAN
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.BLUETOOTH_SCAN),
                2
            )
            return
        } else
            loadBondedDevices()
    }

    /**
     * The list is reloaded for a RESULT_OK, including one for enableRequestCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The enable prompt always returns here, whatever its outcome. A cancel leaves the list as
        // it was.
        if (requestCode == enableRequestCode) {
            if (resultCode == RESULT_OK) {
                loadBondedDevices()
            }
            return
        }
        if (resultCode != RESULT_OK) {
            return
        }
        loadBondedDevices()

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_list_of_devices)

        refreshLayout = findViewById(R.id.swipeRefreshLayout_list)

        setHeaderTitle(getString(R.string.bt_devices))
        recyclerView = findViewById(R.id.my_recycler_view)


        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))

        mAdapter = DeviceAdapter()

        recyclerView.setAdapter(mAdapter)


        // This first listener reruns the whole permission chain. loadBondedDevices swaps it out
        // after the first load.
        refreshLayout.setOnRefreshListener { checkBluetoothPermissions() }
        checkBluetoothPermissions()

        AppUtils.applyFontToViews(window.decorView as ViewGroup)
    }

    fun loadBondedDevices() {
        // Every load clears the printer saved in PrinterSettings before the list is rebuilt.
        PrinterSettings.clearSavedPrinter()
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        // After the first load, pulls skip the permission chain and reload directly.
        refreshLayout.setOnRefreshListener { loadBondedDevices() }

        devices.clear()
        refreshLayout.isRefreshing = true
        // Only bonded devices are read and no discovery is started, so unpaired devices never
        // appear here.
        mBluetoothAdapter.bondedDevices.forEach { device ->
            DeviceInfo().apply {
                name = device.name
                address = device.address
                this.device = device
            }.also {
                devices.add(it)
            }
        }
        mBluetoothAdapter.cancelDiscovery()

        mAdapter.notifyDataSetChanged()
        refreshLayout.isRefreshing = false
    }

    /**
     * Row model; loadBondedDevices fills all three fields from the same BluetoothDevice.
     */
    class DeviceInfo {
        var name: String? = null
        var address: String? = null
        var device: BluetoothDevice? = null
    }

    inner class DeviceAdapter : RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            val view = LayoutInflater.from(self)
                .inflate(R.layout.layout_general_ready_select, parent, false)
            return DeviceViewHolder(view)
        }

        override fun getItemCount(): Int = devices.size

        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            val info = devices[position]

            holder.nameText.text = info.name

            // Not null here, because loadBondedDevices sets device on every entry it adds.
            val device = info.device!!
            holder.statusText.text = if (AppUtils.isHeadphoneDevice(device)) {
                getString(R.string.headphone_device)
            } else ""
            // The three bond states map to three strings. Any other value leaves the text the
            // recycled holder already had.
            if (device.bondState.equals(BluetoothDevice.BOND_BONDING)) {
                holder.bondStateText.text = getString(R.string.bond_state)
            } else if (device.bondState.equals(BluetoothDevice.BOND_BONDED)) {
                holder.bondStateText.text = getString(R.string.bond_added)

            } else if (device.bondState.equals(BluetoothDevice.BOND_NONE)) {
                holder.bondStateText.text = getString(R.string.bond_remove)
            }
            // The caller reads the chosen address from the "bt_id" extra of the result intent.
            holder.container.setOnClickListener {
                mBluetoothAdapter.cancelDiscovery()
                val intent = Intent().apply {
                    putExtra("bt_id", info.address)
                }
                setResult(RESULT_OK, intent)
                finish()
            }


        }


        /**
         * Fonts are applied once per holder in init rather than on every bind.
         */
        inner class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val container: LinearLayout = itemView.findViewById(R.id.container)
            val nameText: TextView = itemView.findViewById(R.id.districtName)
            val statusText: TextView = itemView.findViewById(R.id.headphones)
            val bondStateText: TextView = itemView.findViewById(R.id.bond_txt)

            init {
                AppUtils.applyFontToViews(container)
            }
        }
    }

}
