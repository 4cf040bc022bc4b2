/*
 * Builds a two-field form in code, checks the numbers when OK is tapped, and delivers them two
 * ways: as string extras through setResult and through a callback held in the companion.
 * pickLocation stores the callback before starting the activity, so only one pick can be pending,
 * and a later call replaces an earlier callback.
 */
package tools.location_picker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import ir.zallemex.supermarket.R

/**
 * Picks a location as latitude and longitude. The result goes to the callback given to
 * pickLocation and, for callers using onActivityResult, into the "lat" and "lon" string extras.
 */
class LocationPickerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val edtLat = EditText(this)
        edtLat.hint = getString(R.string.latitude)
        val edtLon = EditText(this)
        edtLon.hint = getString(R.string.longitude)
        val numberType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        edtLat.inputType = numberType
        edtLon.inputType = numberType
        val btnOk = Button(this)
        btnOk.text = getString(R.string.ok)
        layout.addView(edtLat)
        layout.addView(edtLon)
        layout.addView(btnOk)
        setContentView(layout)

        btnOk.setOnClickListener {
            val lat = edtLat.text.toString().toDoubleOrNull()
            val lon = edtLon.text.toString().toDoubleOrNull()
            // If either value is missing, not a number, or out of range (latitude -90 to 90,
            // longitude -180 to 180), the error shows on the latitude field and the screen stays
            // open.
            if (lat == null || lon == null || lat < -90 || lat > 90 || lon < -180 || lon > 180) {
                edtLat.error = getString(R.string.msg_invalid_value)
                return@setOnClickListener
            }
            setResult(Activity.RESULT_OK, Intent().putExtra("lat", "" + lat).putExtra("lon", "" + lon))
            callback?.invoke(lat, lon)
            // The callback is cleared after use, so it runs at most once per pick.
            callback = null
            finish()
        }
    }

    override fun onDestroy() {
        // Only a real finish drops the callback; a destroy for recreation keeps it for the new
        // instance.
        if (isFinishing) callback = null
        super.onDestroy()
    }

    companion object {
        private var callback: ((Double, Double) -> Unit)? = null

        fun pickLocation(activity: Activity, onPicked: (Double, Double) -> Unit) {
            callback = onPicked
            activity.startActivity(Intent(activity, LocationPickerActivity::class.java))
        }
    }
}
