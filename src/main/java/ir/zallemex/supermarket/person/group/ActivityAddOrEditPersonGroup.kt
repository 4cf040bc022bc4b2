/*
 * Creates, renames or soft-deletes one row of the person_group table. The "person_group_id" intent
 * extra sets the mode. A positive id locks the screen, prefills the saved name and sends
 * confirmation to updateGroup. Zero makes confirmation insert a new row. Both paths reject a name
 * that is blank after trimming, then show a saved message and finish. The companion's
 * showConfirmDialog opens a bottom sheet whose confirm row calls onConfirm, which marks the row
 * deleted and closes the given activity.
 */
package ir.zallemex.supermarket.person.group

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.media.BackgroundJob
import database.KeyValue
import database.TableOps
import dialog.DialogBuilder
import ir.zallemex.supermarket.R
import persongroup.PersonGroupTable
import tools.AppUtils
import tools.activity.SecureBaseActivity
import tools.custom_views.MyEditText

class ActivityAddOrEditPersonGroup : SecureBaseActivity() {

    /**
     * Zero stands for a new group; otherwise this is the row key used by loadData, updateGroup and
     * the delete dialog.
     */
    private var groupId: Long = 0
    lateinit var edtName: MyEditText
    lateinit var lytAll: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_edit)
        groupId = intent.getLongExtra("person_group_id" , 0L)
        // The locked flag set here is what onCreate later checks to prefill the name and what
        // onConfirmed checks to choose update over insert.
        setLocked(groupId > 0L)
        bottomView.txtRight.setOnClickListener {
            showConfirmDialog(self , groupId, 0)
        }
        lytAll = findViewById(R.id.the_scroll_view)
        bottomView.setClickListener(BackgroundJob({
            onConfirmed()
        }))

        edtName = MyEditText(
            mContext = self,
            parent = lytAll,
            title = getString(R.string.name)
        )

        // This must follow the creation of edtName, because loadData writes into it.
        if (isLocked)
        {
            loadData()
        }

        AppUtils.applyFontToViews(window.decorView as ViewGroup)
    }

    override fun onConfirmed() {
        if (isLocked)
        {
            updateGroup()
        }
        else {
            //normal insert
            val name = edtName.string.trim()
            // The check runs on the trimmed text, so input made only of spaces is refused and
            // nothing is written.
            if (name.isEmpty()) {
                edtName.showErrorRes(R.string.error_empty_field)
                return
            }
            val fields = arrayListOf<KeyValue>()

            fields.add(KeyValue("name", name.toString()))
            TableOps.insertRow("person_group", fields, true)

            this.groupId = PersonGroupTable.getTableId()

            AppUtils.showMessage(this, R.string.message_saved)
            finish()
        }
    }

    fun updateGroup() {
        val name = edtName.string.trim()
        if (name.isEmpty()) {
            edtName.showErrorRes(R.string.error_empty_field)
            return
        }

        val fields = arrayListOf<KeyValue>().apply {
            add(KeyValue("name", name))
        }

        // Only the name column is rewritten, on rows whose person_group_id equals groupId written
        // as text, for example "7".
        TableOps.updateRowsWhere("person_group" , fields ,KeyValue("person_group_id" , "${groupId}") ,true)

        AppUtils.showMessage(this, R.string.message_saved)
        finish()
    }

    fun loadData()
    {
        edtName.setText(PersonGroupTable.getNameById(groupId))
    }

    companion object {

        fun onConfirm(activity: Activity, groupId: Long, type: Int) {
            // The row is marked deleted through TableOps rather than removed.
            TableOps.markDeletedOne("person_group", KeyValue("person_group_id", "$groupId"), true)
            AppUtils.showMessage(activity, R.string.message_deleted)
            activity.finish()
        }


        fun showConfirmDialog(activity: Activity, groupId: Long, type: Int) {
            val dialog = DialogBuilder(activity)
            val view = activity.layoutInflater.inflate(R.layout.dialog_all_edit_text, null).apply {
                val header = findViewById<TextView>(R.id.txtTitle)
                header.text = activity.getText(R.string.delete_question)
                // اضافه کردن Title
                val layout = findViewById<LinearLayout>(R.id.the_scroll_view)
                AppUtils.addTitledRow(
                    activity,
                    layout,
                    activity.getString(R.string.confirm),
                    activity.getString(R.string.promise_delete)
                ) {
                    // The passed activity is finished before the bottom sheet is dismissed.
                    onConfirm(activity, groupId, type)
                    dialog.dismiss()
                }
            }

            AppUtils.showBottomSheet(activity, dialog, view)
        }
    }
}
