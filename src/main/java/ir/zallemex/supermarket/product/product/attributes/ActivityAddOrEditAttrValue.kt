/*
 * Lets the user create a SKU attribute with its list of values, or edit an existing one, storing
 * them in the sku_attribute and sku_value tables. onCreate picks the mode from the
 * sku_attribute_id extra: a positive id locks the screen into edit mode and loadAttribute fills in
 * the stored name and values. Otherwise one blank row is shown and the type extra decides between
 * color and text. Each value row is a MyEditText whose tag holds its sku_value_id (0 for new rows)
 * and which carries a sample button whose text color is the value's color. Confirming runs
 * onConfirmed in a BackgroundJob, which inserts everything in add mode or calls saveAttribute in
 * edit mode; both read the rows back out of lytValues.
 */
package ir.zallemex.supermarket.product.product.attributes

import android.animation.LayoutTransition
import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.marketer.PermissionManager
import app.media.BackgroundJob
import app.sku.SkuAttributeTable
import database.KeyValue
import database.TableOps
import dialog.DialogBuilder
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.activity.SecureBaseActivity
import tools.custom_views.DotTextView
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import ui.colorpicker.ColorPickerDialog
import widgets.MessageBar
import widgets.createBtn

class ActivityAddOrEditAttrValue : SecureBaseActivity() {

    /**
     * Id of the attribute being edited. It is 0 while adding and is replaced by the new row's id
     * after insertion, so saveValue can link values to it.
     */
    private var attributeId = 0L
    /**
     * True when the attribute type is 1. It decides whether rows get a clickable color sample and
     * whether saveValue stores a color_code.
     */
    private var colorType = false

    lateinit var lytAll: LinearLayout
    lateinit var edtName: MyEditText
    /**
     * Holds only the value rows; both save loops treat every MyEditText child here as a value.
     */
    lateinit var lytValues: LinearLayout

    /**
     * Writes the picked color into the sample button's text color, which is where the save code
     * later reads the value's color from.
     */
    private class TextColorListener(private val view: DotTextView) : ColorPickerDialog.OnColorSelectedListener() {
        override fun onColorSelected(color: Int) {
            view.setTextColor(color)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_all_layout)
        this.attributeId = this.intent.getLongExtra("sku_attribute_id", 0L)
        // The locked flag marks edit mode; onConfirmed and the loadAttribute call at the end of
        // onCreate branch on it.
        this.setLocked(this.attributeId > 0)
        if (this.isLocked) {
            setHeaderTitle(this.getString(R.string.edit_attribute))
            // In edit mode the type comes from the stored attribute rather than the intent;
            // loadAttribute sets it again from the same row.
            this.colorType = SkuAttributeTable.getAttributeType(this.attributeId) == 1
            val mgr = PermissionManager
            // Calls showErrorAndExit when the level reported for the edit permission equals
            // _EDIT_LEVEL; the add branch does the same check with the add constants.
            if (mgr.getPermissionLevel(mgr._EDIT_PRODUCT_PERMISSION) == mgr._EDIT_LEVEL) {
                this.showErrorAndExit()
            }
        } else {
            this.setHeaderTitle(this.getString(R.string.add_new_attribute))
            this.colorType = this.intent.getIntExtra("type", 0) == 1
            val mgr2 = PermissionManager
            if (mgr2.getPermissionLevel(mgr2._ADD_PRODUCT_PERMISSION) == mgr2._ADD_LEVEL) {
                this.showErrorAndExit()
            }
        }
        // The header's right button offers deletion of this attribute; position 0 is passed
        // because only the list screen uses the position.
        this.bottomView.txtRight.setOnClickListener { showDeleteDialog(this.self, this.attributeId, 0) }
        this.lytAll = findViewById(R.id.all_layout)
        this.bottomView.setClickListener(BackgroundJob({ this.onConfirmed() }))
        this.edtName = MyEditText(this.self, this.lytAll, hint = getString(R.string.name_of) + " (" + getString(R.string.attribute) + ")")
        this.edtName.createBtn(R.string.hint) {
            AppDialogs.showTwoButtonDialogWithDefaults(self, this.getString(R.string.attribute_help_title), this.getString(R.string.attribute_help_body))
        }
        MessageBar(this.self, this.lytAll, this.getString(R.string.values_notice), color = this.getColorOf(R.color.colorNotify))
        this.lytValues = LinearLayout(this.self)
        this.lytValues.orientation = LinearLayout.VERTICAL
        this.lytValues.layoutTransition = LayoutTransition()
        this.lytAll.addView(this.lytValues)
        // Starts with one empty row using the default gray code 888888, so add mode always has a
        // row to type in.
        addValueRow(0L, "", "888888")
        MyBtn(this.self, this.lytAll, MyBtn.primaryType(), this.getString(R.string.add_value)) {
            addValueRow(0L, "", "888888")
            AppUtils.applyFontToViews(this.lytAll)
        }
        // loadAttribute clears lytValues first, so in edit mode the blank row added above is
        // replaced by the stored values.
        if (this.isLocked) {
            loadAttribute()
        }
        AppUtils.applyFontToViews(getWindow().decorView as ViewGroup)
    }

    /**
     * Reads the first non-removed sku_attribute row with this id for the name and type, then turns
     * each non-removed sku_value row into a value row tagged with its sku_value_id and colored by
     * its color_code. If no attribute row matches, the name stays empty.
     */
    fun loadAttribute() {
        this.lytValues.removeAllViews()
        val db = SupermarketApp.database
        val valuesCursor = db.rawQuery("SELECT * FROM sku_attribute where remove = 0 AND sku_attribute_id = '" + this.attributeId + "' LIMIT 1", null)
        if (valuesCursor.moveToFirst()) {
            this.edtName.setText(Extensions.getCursorString(valuesCursor, "name"))
            this.colorType = Extensions.getCursorInt(valuesCursor, "type") == 1
        }
        valuesCursor.close()
        val valuesCursor2 = db.rawQuery("SELECT * FROM sku_value where remove = 0 AND sku_attribute_id = '" + this.attributeId + "' ;", null)
        while (valuesCursor2.moveToNext()) {
            val name = Extensions.getCursorString(valuesCursor2, "name")
            val colorCode = Extensions.getCursorString(valuesCursor2, "color_code")
            addValueRow(Extensions.getCursorLong(valuesCursor2, "sku_value_id"), name, colorCode)
        }
        valuesCursor2.close()
    }

    /**
     * In add mode the trimmed name needs at least 3 characters and at least one row must exist.
     * Then the attribute is inserted, each row is saved as a new value, and the screen closes.
     */
    override fun onConfirmed() {
        if (this.isLocked) {
            saveAttribute()
            return
        }
        val name = this.edtName.string.trim()
        if (name.length < 3) {
            this.edtName.showErrorRes(R.string.enter_at_least_three)
        } else if (this.lytValues.childCount == 0) {
            AppUtils.showMessage(this, R.string.at_least_one_value)
        } else {
            val token = ArrayList<KeyValue>()
            token.add(KeyValue("name", "" + name))
            token.add(KeyValue("type", "" + if (this.colorType) 1 else 0))
            TableOps.insertRow("sku_attribute", token, true)
            // The new id must be read before the loop, because saveValue writes it into each
            // value's sku_attribute_id.
            this.attributeId = SkuAttributeTable.lastAttributeId()
            val childCount = this.lytValues.childCount
            // The loop visits indices 0 through childCount inclusive. getChildAt returns null for
            // the index past the last child, which fails the MyEditText check.
            if (childCount >= 0) {
                var i = 0
                while (true) {
                    val child = this.lytValues.getChildAt(i)
                    if (child is MyEditText) {
                        saveValue(child)
                    }
                    if (i == childCount) {
                        break
                    }
                    i++
                }
            }
            AppUtils.showMessage(this, R.string.attribute_added)
            finish()
        }
    }

    /**
     * Edit-mode save: it rejects only an empty trimmed name, then renames the attribute and walks
     * the rows. Rows tagged with a positive sku_value_id are updated in place; rows tagged 0 were
     * added on this screen and are inserted through saveValue. The screen closes only if a row
     * exists; otherwise a message is shown after the name is already written.
     */
    fun saveAttribute() {
        var hasValue = false
        val name = this.edtName.string.trim()
        if (name.length == 0) {
            this.edtName.showErrorRes(R.string.empty_name_error)
            return
        }
        val token = KeyValue("name", "" + name)
        TableOps.updateOneRow("sku_attribute", token, KeyValue("sku_attribute_id", "" + this.attributeId), true)
        val childCount = this.lytValues.childCount
        if (childCount >= 0) {
            var i = 0
            while (true) {
                val child = this.lytValues.getChildAt(i)
                if (child is MyEditText) {
                    hasValue = true
                    // Masks off alpha and formats the RGB as six hex digits. For example, text
                    // color 0xFF888888 becomes #888888 and is stored as 888888.
                    var colorCode = String.format("#%06X", (child.findViewById<TextView>(R.id.commonColor).currentTextColor and 0xffffff))
                    val list = ArrayList<KeyValue>()
                    list.add(KeyValue("name", "" + child.string))
                    list.add(KeyValue("color_code", "" + colorCode.replace("#", "")))
                    if (child.getTag() as Long > 0) {
                        TableOps.updateRowsWhere("sku_value", list, KeyValue("sku_value_id", "" + child.getTag()), true)
                    } else {
                        saveValue(child)
                    }
                }
                if (i == childCount) {
                    break
                }
                i++
            }
        }
        if (hasValue) {
            finish()
        } else {
            AppUtils.showMessage(this, R.string.at_least_one_value)
        }
    }

    /**
     * Appends one value row at the end of lytValues. The tag keeps valueId so the save code can
     * tell stored values (positive) from new ones (0). After confirmation, the clear button marks
     * the sku_value row with that id removed and drops the row from the layout.
     */
    fun addValueRow(valueId: Long, mString: String, color_code: String) {
        val editText = MyEditText(this.self, text = mString, hint = getString(R.string.enter_value))
        editText.tag = valueId
        this.lytValues.addView(editText, this.lytValues.childCount)
        editText.clearBtn.setOnClickListener {
            AppDialogs.showTwoButtonDialogWithDefaults(this.self, this.getString(R.string.warning), this.getString(R.string.do_you_want_to_delete)) {
                editText.setText("")
                TableOps.markDeletedOne("sku_value", KeyValue("sku_value_id", "" + valueId), true)
                this.lytValues.removeView(editText)
            }
        }
        // The commonColor id lets the save code find this button inside the row and read its text
        // color.
        val actionBtn = editText.createBtn(R.string.sample)
        actionBtn.id = R.id.commonColor
        actionBtn.alpha = 1.0f
        if (color_code.isNotEmpty()) {
            actionBtn.setTextColor(Color.parseColor("#$color_code"))
        }
        // Only color attributes get a clickable sample. For text attributes the button is hidden
        // but still present, so its color can still be read.
        if (this.colorType) {
            // The picker opens at the row's initial color_code, and the chosen color goes to the
            // button through TextColorListener.
            actionBtn.setOnClickListener { v1 ->
                ColorPickerDialog.Builder(this).setColor(Color.parseColor("#$color_code")).setBrightnessEnabled(true).setAlphaEnabled(true).setHexEnabled(true).build().show(v1, TextColorListener(actionBtn))
            }
        } else {
            actionBtn.visibility = View.GONE
        }
    }

    /**
     * Inserts a new sku_value row for the current attributeId and skips rows with empty text.
     * color_code is written only for color attributes, derived from the sample button as in
     * saveAttribute.
     */
    fun saveValue(view: MyEditText) {
        if (view.string.length == 0) {
            return
        }
        val colorCode = String.format("#%06X", (view.findViewById<TextView>(R.id.commonColor).currentTextColor and 0xffffff))
        val list = ArrayList<KeyValue>()
        if (this.colorType) {
            list.add(KeyValue("color_code", "" + colorCode.replace("#", "")))
        }
        list.add(KeyValue("name", view.string))
        list.add(KeyValue("sku_attribute_id", "" + this.attributeId))
        TableOps.insertRow("sku_value", list, true)
    }

    companion object {
        /**
         * Opens a bottom sheet with a single delete option; choosing it closes the sheet and asks
         * for confirmation. Both this screen and the list screen use it, and position is the list
         * item's index.
         */
        fun showDeleteDialog(activity: Activity, attributeId: Long, position: Int) {
            val dialog = DialogBuilder(activity)
            val dialogView = activity.getLayoutInflater().inflate(R.layout.layout_dialog_list, null)
            dialogView.findViewById<TextView>(R.id.titleTextView).text = activity.getText(R.string.attribute_options)
            val linearLayout = dialogView.findViewById<LinearLayout>(R.id.all_layout)
            AppUtils.addTitledRow(activity, linearLayout, activity.getString(R.string.delete_attribute), activity.getString(R.string.delete_attribute_hint)) {
                confirmDelete(activity, attributeId, position)
                dialog.dismiss()
            }
            AppUtils.showBottomSheet(activity, dialog, dialogView)
        }

        /**
         * After the user confirms, deletes the attribute through SkuAttributeTable. It then either
         * closes this editor or notifies the list adapter and removes the item at position from
         * the list screen's items.
         */
        fun confirmDelete(activity: Activity, id: Long, position: Int) {
            AppDialogs.showTwoButtonDialogWithDefaults(activity, activity.getString(R.string.warning), activity.getString(R.string.do_you_want_to_delete), activity.getString(R.string.delete_yes), activity.getString(R.string.delete_no)) {
                SkuAttributeTable.deleteAttribute(id, true)
                if (activity is ActivityAddOrEditAttrValue) {
                    activity.finish()
                } else if (activity is ActivityAttributeList) {
                    activity.mAdapter.notifyItemRemoved(position)
                    activity.items.removeAt(position)
                }
            }
        }
    }
}
