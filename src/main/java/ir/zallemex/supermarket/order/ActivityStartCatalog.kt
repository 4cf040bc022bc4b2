/*
 * Builds a form, in code, for starting a new order or editing an existing one, and then hands the
 * entered values to ActivityCatalog. Before building anything, onCreate checks the add or edit
 * permission. It then fills the form from the stored order row when an order id was passed in. The
 * companion object holds the product selection and two checkboxes as static state that onCreate
 * assigns, and its helpers read that state when the person, catalog and product pickers call back.
 * A submit is refused unless "all products" is checked or at least one product is selected;
 * otherwise the next screen is started and this one finishes.
 */
package ir.zallemex.supermarket.order

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView

import com.rey.material.widget.CheckBox

import app.marketer.PermissionManager

import app.person.balance.PersonDao

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.order.catalog.ActivityCatalog

import app.catalog.CatalogRepository

import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyBtn
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.my_selector.other.ActivitySelectList
import tools.my_selector.product.ActivityProductSelect

import ui.order.OrderTableView

import widgets.EditFieldView
import widgets.FormViews

class ActivityStartCatalog : SecureBaseActivity() {

    companion object {
        /**
         * Shared by every instance because it lives in the companion, and each picker callback
         * fills it in place. It holds the values returned by the product picker, or the strings
         * split from a catalog's content.
         */
        lateinit var selectedProducts: ArrayList<Any>
        lateinit var chkProducts: CheckBox
        lateinit var chkProductsByInventory: CheckBox
        private fun openProductSelect(activity: ActivityStartCatalog, view: View){
            // The current selection is passed as preselected ids, and the callback then replaces
            // the selection with whatever the picker returns.
            ActivityProductSelect.selectProducts(activity, selectedIds = selectedProducts) {
                onProductsSelected(activity, it)
            }
        }

        /**
         * Clears and refills the same list object, so other holders of the reference see the new
         * selection. The label shows the count, for example 3 items give "3" followed by the
         * products header text.
         */
        private fun onProductsSelected(activity: ActivityStartCatalog, it: ArrayList<Any>) {
            selectedProducts.clear()
            selectedProducts.addAll(it)
            activity.edtProducts.setTextAsHtml("${PriceFormatter.format2(it.size)} ${activity.getString(R.string.title_of_header_products)}")
        }
        private fun updateLockLabel(
            lockLabel: TextView,
            activity: ActivityStartCatalog,
            buttonView: CompoundButton,
            isChecked: Boolean
        ) {
            if (isChecked) {
                lockLabel.text = activity.getString(R.string.label_lock_yes)
            }
            if (!isChecked) {
                lockLabel.text = activity.getString(R.string.label_lock_ok)
            }
        }

        private fun submitOrder(
            activity: ActivityStartCatalog,
            edtTitle: MyEditText,
            edtInfo: MyEditText,
            date: MyDateView,
            chkLock: CheckBox,
            chkInventory: CheckBox,
            chkPrice: CheckBox
        ) {
            // Blocks the submit only when "all" is unchecked and nothing was picked. In that case
            // a toast is shown and no activity is started.
            if(!chkProducts.isChecked && selectedProducts.size==0){
                AppUtils.showToast(activity, activity.getString(R.string.message_select_product_err))
                return
            }
            // The info and date extras use OrderTableView's column names as their keys, while the
            // other extras use fixed literal keys.
            val startIntent = Intent(activity, ActivityCatalog::class.java)
                .putExtra("person_id",activity.personId)
                .putExtra("title",edtTitle.string)
                .putExtra(OrderTableView.instance.infoColumn,edtInfo.string)
                .putExtra(OrderTableView.instance.dateTimeColumn,date.getString())
                .putExtra("lock",chkLock.isChecked)
                .putExtra("inventory",chkInventory.isChecked)
                .putExtra("buy_price",chkPrice.isChecked)
            // Only an edit passes the existing order id on; a new order leaves the extra out.
            if(activity.isLocked)
                activity.startActivity(startIntent.putExtra("orderr_id", activity.orderId))
            else
                activity.startActivity(startIntent)
            // Finishing here drops the form from the back stack once the next screen is launched.
            activity.finish()
        }
        private fun openPersonSelect(activity: ActivityStartCatalog, edtPerson: EditFieldView, view: View){
            ActivitySelectList.startForSelect(
                activity.self,"person",work = {
                    applyPerson(activity,edtPerson,it)
                })
        }
        /**
         * The stored personId is what submitOrder later sends as the person_id extra.
         */
        private fun applyPerson(activity: ActivityStartCatalog, edtPerson: EditFieldView, id: Long){
            activity.personId = id
            edtPerson.applyText(PersonDao.getName(id))
        }
        private fun openCatalogSelect(activity: ActivityStartCatalog){
            ActivitySelectList.startForSelect(
                activity.self, "catalog",work = {
                    applyCatalogSelection(activity,it)
                })
        }
        /**
         * The catalog content is a '#'-separated string, and empty pieces are skipped, so
         * "#12#34#" yields the two entries "12" and "34". Any earlier selection is discarded
         * first.
         */
        private fun applyCatalogSelection(activity: ActivityStartCatalog,id: Long){
            selectedProducts.clear()
            val txt = CatalogRepository.getContent(id)
            txt.split("#").forEach {
                if(it.isNotEmpty())
                    selectedProducts.add(it)
            }
            chkProducts.setCheckedImmediately(false)
            activity.edtProducts.setTextAsHtml("${PriceFormatter.format2(selectedProducts.size)} ${activity.getString(R.string.title_of_header_products)}")
        }
        /**
         * When "all" is checked, the manual product field is hidden and the fill-by-inventory
         * option is shown; when it is unchecked, the reverse happens.
         */
        private fun updateVisibility(activity: ActivityStartCatalog, buttonView: CompoundButton,isChecked: Boolean){
            activity.edtProducts.visibility = if(isChecked) View.GONE else View.VISIBLE
            chkProductsByInventory.visibility = if(!isChecked) View.GONE else View.VISIBLE
        }
    }

    /**
     * A value above zero means the form edits an existing order.
     */
    private var orderId = 0L
    private var personId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_form_container)
        // A missing extra falls back to 0, which turns the form into the new-order case.
        orderId = intent.getLongExtra("orderr_id",0)
        setLocked(orderId > 0)
        setHeaderTitle("شروع سفارش")
        if(isLocked)
            setHeaderTitle("ویرایش سفارش")
        // Recreated on every onCreate, because the companion keeps its value from any earlier
        // instance of this screen.
        selectedProducts = ArrayList()
        val ll = findViewById<LinearLayout>(R.id.ll)
        if(isLocked){
            // The edit check is made against the specific order id, while the add check uses 0L.
            if(PermissionManager.isDenied(PermissionManager._EDIT_ORDER_PERMISSION, orderId))
                showErrorAndExit()
        }else{
            if(PermissionManager.isDenied(PermissionManager._ADD_ORDER_PERMISSION, 0L))
                showErrorAndExit()
        }
        bottomView.hide()
        val edtTitle = MyEditText(this,
            parent = ll,
            hint = getString(R.string.field_title)+Extensions.toCompactText(" ("+getString(R.string.field_mandatory)+")"))
        val edtPerson = EditFieldView(self,
            parent = ll,
            hint = getString(R.string.hint_of_signed_person)+Extensions.toCompactText(" ("+getString(R.string.field_mandatory)+")"))
        edtPerson.setOnClickListener {
            openPersonSelect(this, edtPerson, it)
        }
        val edtInfo = MyEditText(this,
            parent = ll,
            hint = getString(R.string.order_edt_info)+Extensions.toCompactText(" ("+getString(R.string.field_mandatory)+")"))
        val date = MyDateView(this,
            wrapLayout = ll,
            type = MyDateView.typePersian,
            hint = getString(R.string.hint_of_date),
            text = AppUtils.getPersianDateTime())
        // Horizontal row holding the catalog button, a title stretched by weight 1 to fill the
        // space, and the "all" checkbox kept at its content width.
        val llRange = LinearLayout(this)
        llRange.orientation = LinearLayout.HORIZONTAL
        ll.addView(llRange)
        MyBtn(this,llRange,MyBtn.getTypeOutline(),getString(R.string.btn_from_catalog),onClick = {
            openCatalogSelect(this)
        })
        val title = FormViews.createTextView(this,llRange,getString(R.string.label_order_products),gravity = Gravity.CENTER)
        (title.layoutParams as LinearLayout.LayoutParams).weight = 1f
        // Assigned into the companion, where openCatalogSelect's callback and submitOrder read it.
        chkProducts = FormViews.createCheckBox(this,llRange,getString(R.string.title_of_all),true, getColorOf(R.color.colorTextDefault))
        (chkProducts.layoutParams as LinearLayout.LayoutParams).width = LinearLayout.LayoutParams.WRAP_CONTENT
        edtProducts = EditFieldView(self,
            parent = ll,
            hint = getString(R.string.order_edt_products))
        chkProductsByInventory = FormViews.createCheckBox(this,ll,getString(R.string.label_order_fill_by_inventory),true, getColorOf(R.color.colorTextDefault))
        // The listener is registered before the box is checked below, so a visibility change
        // follows the check.
        chkProducts.setOnCheckedChangeListener { buttonView, isChecked ->
            updateVisibility(this, buttonView, isChecked)
        }
        chkProducts.setCheckedImmediately(true)
        edtProducts.setOnClickListener {
            openProductSelect(this,it)
        }

        //admin only
        val chkInventory =
            FormViews.createCheckBox(this,ll,"نمایش موجودی",color = getColorOf(R.color.colorTextDefault))
        val chkPrice =
            FormViews.createCheckBox(this,ll,"نمایش قیمت خرید",color = getColorOf(R.color.colorTextDefault))
        // For non-admins both options are cleared and hidden, so submitOrder sends false for them.
        if(!PermissionManager.isAdmin()){
            chkInventory.setCheckedImmediately(false)
            chkInventory.visibility = View.GONE
            chkPrice.setCheckedImmediately(false)
            chkPrice.visibility = View.GONE
        }
            //admin only
        if(isLocked){
            // Copies the stored order's title, info, date and person into the form. If the query
            // returned several rows, the last one would win.
            val cursor = SupermarketApp.database.rawQuery("SELECT * FROM orderr where orderr_id = $orderId",null)
            while (cursor.moveToNext()) {
                edtTitle.setText(Extensions.getCursorString(cursor,"title"))
                edtInfo.setText(Extensions.getCursorString(cursor,OrderTableView.instance.infoColumn))
                date.setText(Extensions.getCursorString(cursor,OrderTableView.instance.dateTimeColumn))
                personId = Extensions.getCursorLong(cursor,"person_id")
                edtPerson.applyText(PersonDao.getName(personId))
            }
            cursor.close()
        }
        val lockRange = LinearLayout(this)
        lockRange.orientation = LinearLayout.HORIZONTAL
        lockRange.gravity = Gravity.END
        ll.addView(lockRange)
        // The label starts with the "yes" text and afterwards tracks the lock checkbox through
        // updateLockLabel.
        val lockLabel = FormViews.createTextView(this,lockRange,getString(R.string.label_lock_yes))
        lockLabel.tag = "icon"
        val chkLock = FormViews.createCheckBox(this,lockRange,"قفل صفحه",false, getColorOf(R.color.colorTextDefault))
        // Attached before the box is set checked below, so the label reflects the initial state as
        // well.
        chkLock.setOnCheckedChangeListener { buttonView, isChecked ->
            updateLockLabel(lockLabel, this, buttonView, isChecked)
        }
        chkLock.isChecked = true
        if(!isLocked) {
            FormViews.createTextView(
                this,
                ll,
                getString(R.string.label_permanent_explanation)
            )
        }
        // Empty text view that puts a blank line above the register button.
        FormViews.createTextView(this,ll,"")
        MyBtn(this,ll,text = getString(R.string.btn_register),onClick = {
            submitOrder(this, edtTitle, edtInfo, date, chkLock, chkInventory, chkPrice)
        })

    }

    override fun onResume() {
        super.onResume()
        disableRefresh()
    }
    /**
     * Assigned in onCreate; the companion helpers reach it through the activity passed to them.
     */
    lateinit var edtProducts: EditFieldView
}
