/*
 * Form screen that creates a new cost group or edits an existing one, with a name field and an
 * info field. A positive "cost_group_id" extra puts the screen in locked edit mode, which picks
 * the permission checked, the header text, and whether loadGroup fills the fields. Saving runs
 * onConfirmed through a BackgroundJob. Add mode builds key-values from the registered fields and
 * inserts a row, while edit mode writes both fields with an update keyed on the group id.
 */
package ir.zallemex.supermarket.cost.group

import app.marketer.PermissionManager
import android.database.Cursor
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import costgroup.CostTypes
import database.KeyValue
import database.TableOps
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import app.media.BackgroundJob
import tools.AppUtils
import tools.Extensions as CursorHelper
import tools.activity.SecureBaseActivity
import tools.custom_views.MyEditText

class ActivityAddOrEditCostGroup : SecureBaseActivity() {
    private var container: LinearLayout? = null
    lateinit var costName: MyEditText
    lateinit var moreInfo: MyEditText
    private var groupId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_layout)

        // Get data from intent
        groupId = intent.getLongExtra("cost_group_id", 0)
        // Any id above 0 means edit mode; the default 0 means add mode.
        setLocked(groupId > 0)

        if (isLocked) {
            if (PermissionManager.isDenied(PermissionManager._EDIT_COST_PERMISSION, groupId)) {
                showErrorAndExit()
            }
        } else {
            if (PermissionManager.isDenied(PermissionManager._ADD_COST_PERMISSION, 0)) {
                showErrorAndExit()
            }
        }

        container = findViewById(R.id.dataList)
        // The contact-import button in the shared form layout is hidden on this screen.
        findViewById<View>(R.id.addFromContact).visibility = View.GONE

        // Setup header and buttons
        setHeaderTitle(if (isLocked) getString(R.string.edit_cost_group) else getString(R.string.add_cost_group))
        bottomView.setClickListener(BackgroundJob({ onSaveClick() }))
        costName = MyEditText(
            self, container, hint = getString(R.string.cost_group_name),
            maxLength = 100
        )
        moreInfo = MyEditText(
            self, container, hint = getString(R.string.more_info),
            maxLength = 1000
        )

        // Register the fields that are saved
        fields.clear()
        fields.add(FieldEntry(costName, "name"))
        fields.add(FieldEntry(moreInfo, CostTypes.infoColumn))

        // loadGroup runs only after both fields exist, because it sets their text.
        if (isLocked) loadGroup()
        AppUtils.applyDirection(window.decorView as ViewGroup)
    }

    /**
     * Handles save button click.
     */
    private fun onSaveClick() {
        onConfirmed()
    }

    override fun onConfirmed() {
        if (isLocked) {
            updateGroup()
        } else {
            // An empty name stops the insert and shows an error on that field.
            if (costName.string.length < 1) {
                costName.showErrorRes(R.string.cost_name_cant_be_empty)
                return
            }
            val keyValues = ArrayList<KeyValue>()
            for (entry in fields) {
                // Each value is turned into a string, so every column is written as text.
                keyValues.add(KeyValue(entry.columeName, "" + AppUtils.getEditValue(entry.edt)))
            }
            TableOps.insertRow("cost_group", keyValues, true)
            AppUtils.showMessage(this, R.string.cost_group_added)
            finish()
        }
    }

    /**
     * Loads cost group data for editing.
     */
    fun loadGroup() {
        // If no row matches the id, both fields stay empty.
        val db = SupermarketApp.instance.database
        val cursor: Cursor =
            db.rawQuery("SELECT * FROM cost_group where cost_group_id = '" + groupId + "' ;", null)
        if (cursor.moveToFirst()) {
            costName.setText(CursorHelper.getCursorString(cursor, "name"))
            moreInfo.setText(CursorHelper.getCursorString(cursor, CostTypes.infoColumn))
        }
        cursor.close()
    }

    /**
     * Updates an existing cost group.
     */
    fun updateGroup() {
        val keyValues = ArrayList<KeyValue>()
        keyValues.add(KeyValue("name", costName.string))
        keyValues.add(KeyValue(CostTypes.infoColumn, moreInfo.string))
        // Both fields are written as entered to the row whose cost_group_id matches this screen's
        // id.
        TableOps.updateRowsWhere("cost_group", keyValues, KeyValue("cost_group_id", "" + groupId), true)
        AppUtils.showMessage(this, R.string.group_updated)
        finish()
    }
}
