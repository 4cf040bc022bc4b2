/*
 * Shows a form for adding a new person or editing an existing one, then writes it to the "person"
 * table. onCreate reads the person_id extra, returns early when the free-tier limit applies,
 * checks permissions and calls buildForm. buildForm creates the views, registers each value view
 * with its column name through addField, and in edit mode fills them from loadPerson. onConfirmed
 * then either updates the row through saveEdit, or inserts a new row and, when an amount is
 * entered, a matching "pay_recive" row. Contact, location and crop results come back through
 * onActivityResult and fill the same views.
 */
package ir.zallemex.supermarket.person.person

import persongroup.PersonGroupTable

import payment.PayReceiveTable

import app.person.balance.PersonDao

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.rey.material.widget.CheckBox
import com.yalantis.ucrop.UCrop

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell

import app.media.BackgroundJob
import app.media.Constants
import app.media.ImageLoader

import database.KeyValue
import database.TableOps
import database.TableSchema

import premium.PremiumManager

import app.marketer.PermissionManager as Permissions

import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.activity.SecureBaseActivity
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.location_picker.LocationPickerActivity
import tools.my_selector.other.ActivitySelectList

import widgets.EditFieldView
import widgets.ExpandableSection
import widgets.FormViews
import widgets.createBtn

class ActivityAddOrEditPerson : SecureBaseActivity() {
    /**
     * Stays 0 for a new person; onConfirmed replaces it with a newly generated id before the
     * insert, so the optional jump to the sell page gets the new id.
     */
    private var personId: Long = 0L
    private var personLabel: String = ""
    /**
     * Ids of the selected person groups; the group picker, the clear button and loadPerson write
     * it, and both save paths turn it into one '#'-joined string.
     */
    lateinit var person_group_array: java.util.ArrayList<Long>
    lateinit var lytAll: LinearLayout

    lateinit var edtName: MyEditText
    lateinit var edtPhone: MyEditText
    lateinit var txtGroup: EditFieldView
    lateinit var edtAddress: MyEditText
    lateinit var edtBirthday: MyDateView

    lateinit var edtCodePost: MyEditText
    lateinit var edtCodeMeli: MyEditText
    lateinit var edtCodeEghtesadi: MyEditText
    lateinit var edtLocation: MyEditText
    lateinit var edtMoreInfo: MyEditText

    lateinit var checkBoxGoSellPage: CheckBox


    /**
     * Filled by loadPerson from the row's update-time column and passed to the image loader along
     * with the "person_<id>" image name.
     */
    private var picId = 0L


    lateinit var checkBox: CheckBox


    /**
     * Created only in add mode; onConfirmed reads it only after the edit branch has returned.
     */
    lateinit var edtDebit: MyEditText

    /**
     * Both codes are matched against requestCode in onActivityResult; contactRequestCode is the
     * one pickContact sends with its pick intent.
     */
    private val locationRequestCode = 5
    private var contactRequestCode = 98

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_edit_person)
        // A positive person_id extra means an existing person, and the flag passed to setLocked is
        // what the isLocked checks later in the class test for edit mode.
        personId = intent.getLongExtra("person_id", 0)
        setLocked(personId > 0)

        // محدودیت تعداد اشخاص برای کاربران بدون اشتراک
        personLabel = PersonDao.getName(personId)
        // Users with neither subscription nor local unlimited access who already have five or more
        // names get no form. The activity closes, and the callback passed to registerCallback
        // receives an Activity that onLimitReached uses to show the subscription dialog. The check
        // runs in edit mode as well.
        if (!PremiumManager.isPremium() && !PremiumManager.isPremiumLocalUnlimited && PersonDao.getAllNames().size >= 5) {
            SecureBaseActivity.registerCallback { onLimitReached(it) }
            finish()
            return
        }

        setHeaderTitle(if (isLocked) getString(R.string.person_info) else getString(R.string.add_person))
        setTitleResId(if (isLocked) R.string.edit_person else R.string.add_new_person)

        person_group_array = ArrayList()

        disableRefresh()

        lytAll = findViewById(R.id.lytAll)
        // Save work from the bottom view goes through a BackgroundJob that calls onConfirmed.
        bottomView.setClickListener(BackgroundJob({ onConfirmed() }))

        // بررسی دسترسی کاربر به ویرایش یا افزودن شخص
        if (isLocked) {
            // Edit mode checks the edit-person permission and add mode checks the add-person
            // permission, both against personId. The form is still built after onAccessDenied.
            if (Permissions.isDenied(Permissions._EDIT_PERSON_PERMISSION, personId)) {
                onAccessDenied()
            }
        } else {
            if (Permissions.isDenied(Permissions._ADD_PERSON_PERMISSION, personId)) {
                onAccessDenied()
            }
        }

        // Removing the keyboard on outside touches needs the decor view as a ViewGroup so the
        // touch handling can cover the whole window.
        buildForm()
        val decorView: View = window.decorView
        AppUtils.hideKeyboardOnTouch(decorView as ViewGroup)
    }

    override fun onResume() {
        super.onResume()
        edtName.requestFocus()
    }

    /**
     * Order matters: views are added to lytAll top to bottom, and addField records column names
     * that onConfirmed and saveEdit loop over to build their KeyValue rows.
     */
    fun buildForm() {
        // Clearing both the layout and the field registry lets buildForm run again without
        // duplicate views or duplicate columns.
        lytAll.removeAllViews()
        fields.clear()

        // تصویر
        img = MyImageView(self, lytAll) { openImageOptions() }.getImg()

        // نام
        edtName = MyEditText(self, lytAll, hint = getString(R.string.person_name_mandatory))
        addField(edtName, "name")
        // The contact button hands itself to pickContact, so after a permission prompt the pick
        // can be retried by clicking it again.
        edtName.createBtn(R.string.ic_contacts) { imgImport ->
            pickContact(imgImport)
        }

        // گروه
        txtGroup = EditFieldView(self, lytAll, label = getString(R.string.person_group))
        txtGroup.createBtn(R.string.ic_group)
        txtGroup.setOnClickListener {
            // The multi-select screen opens with the current ids preselected, and its result
            // replaces the whole list before the label is rebuilt.
            ActivitySelectList.startForMultiSelect(this, "person_group", selected = person_group_array) { newIds ->
                person_group_array.clear()
                person_group_array.addAll(newIds)
                updateGroupLabel()
            }
        }
        // Clearing empties both the id list and the shown text, so the next save writes an empty
        // group string.
        txtGroup.addClearBtn{
            person_group_array.clear()
            txtGroup.applyText("")
        }
        checkBox = FormViews.createCheckBox(self, text = getString(R.string.person_is_seller))
        // The seller checkbox, the amount field and the go-to-sell checkbox exist only when
        // adding, because only the insert path creates a payment row.
        if (!isLocked) {
            lytAll.addView(checkBox)

            // مبلغ اعتبار
            edtDebit = MyEditText(self, lytAll, hint = getString(R.string.debit_amount), inputType = MyEditText.decimalType)
            addField(edtDebit, "buy")
            // The hint follows the checkbox because the checkbox sets the payment direction in
            // onConfirmed: checked means a receipt from the person, unchecked means a payment to
            // the person.
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    edtDebit.setHintDesc(getString(R.string.pay_receive_amount))
                } else {
                    edtDebit.setHintDesc(getString(R.string.debit_amount))
                }
            }
        }

        // تماس
        edtPhone = MyEditText(self, lytAll, hint = getString(R.string.person_phone), inputType = MyEditText.integerType)
        addField(edtPhone, "phone")

        // آدرس
        edtAddress = MyEditText(self, lytAll, hint = getString(R.string.address), singleLine = false, lines = 30, maxLength = 5000)
        addField(edtAddress, "address")

        // بخش اطلاعات تکمیلی (Expandable)
        val advancedSection = ExpandableSection(self, lytAll, title = getString(R.string.additional_info))

        edtMoreInfo = MyEditText(self, advancedSection.lytBody, hint = getString(R.string.more_info), lines = 30, maxLength = 1000)
        addField(edtMoreInfo, PersonDao.infoColumn)

        edtCodePost = MyEditText(self, advancedSection.lytBody, hint = getString(R.string.postal_code), inputType = MyEditText.integerType, maxLength = 20)
        addField(edtCodePost, "postal_code")

        edtBirthday = MyDateView(self, advancedSection.lytBody, hint = getString(R.string.birthday), displayMode = MyDateView.modeDate)
        addField(edtBirthday, "birthday")

        edtCodeMeli = MyEditText(self, advancedSection.lytBody, hint = getString(R.string.person_code_meli), inputType = MyEditText.integerType)
        addField(edtCodeMeli, "code_shenase_meli")

        edtCodeEghtesadi = MyEditText(self, advancedSection.lytBody, hint = getString(R.string.person_code_eghtesadi), inputType = MyEditText.integerType)
        addField(edtCodeEghtesadi, "code_eghtesadi")

        edtLocation = MyEditText(self, advancedSection.lytBody, hint = getString(R.string.location_person))
        addField(edtLocation, "location")
        // The picker callback writes "lat , lon", the same text format the location branch of
        // onActivityResult uses.
        edtLocation.createBtn(R.string.ic_location) { imgLocation ->
            openLocationPicker()
        }

        // اگر در حالت ویرایش هستیم، دیتا را لود کن
        if (isLocked) loadPerson()

        // Focus is set after loadPerson so the name field is focused whether or not data was
        // loaded.
        edtName.editText.isFocusableInTouchMode = true
        edtName.editText.requestFocus()

        // Created after the expandable section, so it sits at the bottom of the form; onConfirmed
        // reads it only when not in edit mode.
        if (!isLocked){
            checkBoxGoSellPage = FormViews.createCheckBox(self, lytAll,getString(R.string.go_page_sell_after_confirm))
        }
    }

    // --- ۱. متد مدیریت نتیجه هر سه بخش ---
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // One entry point for all three returns (location, contact, crop), told apart by
        // requestCode; failed or cancelled results leave the form unchanged.
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            locationRequestCode -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Coordinates come back as string extras and are parsed to Double before
                    // display.
                    val lat = data.getStringExtra("lat").toString().toDouble()
                    val lon = data.getStringExtra("lon").toString().toDouble()
                    edtLocation.setText("$lat , $lon")
                }
            }

            contactRequestCode -> {
                if (resultCode == RESULT_OK) {
                    // The picked phone-data URI is queried for photo URI, display name and number,
                    // but only the name and number are read.
                    val contactUri = data!!.data
                    val projection = arrayOf(
                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER
                    )
                    val cursor = contentResolver.query(contactUri!!, projection, null, null, null)
                    if (cursor != null && cursor.moveToFirst()) {
                        val name = Extensions.getCursorString(cursor, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                        val number = Extensions.getCursorString(
                            cursor,
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                        )

                        edtName.setText(name)
                        edtPhone.setText("$number")
                        // After the fields are filled, the picked number is also passed to
                        // PersonDao.requestCallByNumber.
                        PersonDao.requestCallByNumber(self,number)

                    } else {
                        AppUtils.showMessage(this, R.string.no_selected_file)
                    }

                    // The safe call closes the cursor whether or not a row was found.
                    cursor?.close()
                }
            }

            UCrop.REQUEST_CROP -> {
                if (resultCode == RESULT_OK) {
                    // The cropped image is kept in bitmap and shown right away; it is written to a
                    // file only when the form is saved.
                    bitmap = MediaStore.Images.Media.getBitmap(
                        contentResolver,
                        UCrop.getOutput(data!!)
                    )
                    img.setImageBitmap(bitmap)
                }
            }
        }
    }

    /**
     * In edit mode all work goes to saveEdit. Otherwise: check the name, insert the person, add an
     * optional payment row, then close and maybe open the sell page.
     */
    override fun onConfirmed() {

        if (isLocked) {
            saveEdit()
            return
        }

        if (edtName.string.isEmpty()) {
            AppUtils.showMessage(this, R.string.person_name_empty)
            edtName.showError(getString(R.string.invalid_input))
            return
        }



        var groups = ""
        // Each id is put in front of the string, so [3, 7] becomes "7#3#": reversed order with a
        // trailing '#'.
        for (idValue in person_group_array) groups = "${idValue}#$groups"

        // The id is generated before the image is saved so the file name "person_<id>.jpg" matches
        // the row.
        personId = TableOps.generateId("person")

        if (bitmap != null) AppUtils.saveBitmapToFile(bitmap, "person_$personId.jpg")

        val rowList = arrayListOf<KeyValue>()
        rowList.add(KeyValue("person_id", personId.toString()))
        // Values are read from the views registered in buildForm, so the inserted columns are
        // exactly the fields added with addField.
        for (field in fields) {
            rowList.add(KeyValue(field.columeName.toString(), AppUtils.getEditValue(field.edt)))
        }
        rowList.add(KeyValue("person_group", groups))
        TableOps.insertRow("person", rowList, true,)

        // Only a positive amount creates a "pay_recive" row; 0 or a negative entry stores the
        // person with no payment.
        val amount=edtDebit.double
        if (amount > 0) {
            val newRows = arrayListOf(KeyValue("amount", "$amount"),
                KeyValue(PayReceiveTable.instance.dateTimeColumn, "${AppUtils.getPersianDateTime()}"))
            // Checked (person is a seller) means the person is payer and SELF_PERSON_ID is
            // receiver; unchecked reverses the roles. The description text matches the direction.
            if (checkBox.isChecked) {
                newRows.add(KeyValue("payer_id", personId.toString()))
                newRows.add(KeyValue("receiver_id", "${Constants.SELF_PERSON_ID}"))
                newRows.add(KeyValue(payment.PayReceiveTable.instance.infoColumn, getString(R.string.description_receive)))
            } else {
                newRows.add(KeyValue("receiver_id", personId.toString()))
                newRows.add(KeyValue("payer_id", "${Constants.SELF_PERSON_ID}"))
                newRows.add(KeyValue(payment.PayReceiveTable.instance.infoColumn, getString(R.string.description_pay)))
            }
                TableOps.insertRow("pay_recive", newRows, true,)
                // After a payment row is inserted, the person row is flagged with
                // TableSchema.setMustUpdateFlag.
                TableSchema.setMustUpdateFlag("person", personId)
        }
        AppUtils.showMessage(self,R.string.save_success)
        // finish runs before startActivity; the sell page still opens, with the new id as
        // buyer_id.
        finish()
        if(!isLocked && checkBoxGoSellPage.isChecked) {
            startActivity(
                Intent(self, ActivityAddOrEditBuySell::class.java)
                    .putExtra("buyer_id", personId)
            )
        }
    }
    
    fun loadPerson() {
        // Only a row not marked removed is loaded; the id is put into the SQL text as a quoted
        // value.
        val cursor = SupermarketApp.instance.database.rawQuery("SELECT * FROM person where person_id = '${personId}' and remove = 0", null)
        var personGroup = ""

        if (cursor.moveToFirst()) {
            edtName.setText(Extensions.getCursorString(cursor, "name"))
            edtPhone.setText(Extensions.getCursorString(cursor, "phone"))
            edtAddress.setText(Extensions.getCursorString(cursor, "address"))
            edtBirthday.setText(Extensions.getCursorString(cursor, "birthday"))
            edtCodeEghtesadi.setText(Extensions.getCursorString(cursor, "code_eghtesadi"))
            edtLocation.setText(Extensions.getCursorString(cursor, "location"))
            edtCodeMeli.setText(Extensions.getCursorString(cursor, "code_shenase_meli"))
            edtCodePost.setText(Extensions.getCursorString(cursor, "postal_code"))
            edtMoreInfo.setText(Extensions.getCursorString(cursor, PersonDao.infoColumn))
            picId = Extensions.getCursorLong(cursor, PersonDao.updateTimeColumn)
            personGroup = Extensions.getCursorString(cursor, "person_group").toString()
        }

        // With no matching row the activity closes before the image or groups are loaded.
        if (cursor.count == 0) {
            cursor.close()
            finish()
            return
        }
        cursor.close()

        ImageLoader().loadImage(self, "person_$personId", img, picId)

        if (personGroup.isNotEmpty()) {
            person_group_array.clear()
            // Splitting "7#3#" gives "7", "3" and an empty piece; only positive values are kept,
            // so the list becomes [7, 3].
            for (idValue in personGroup.split("#")) {
                if (Extensions.toLongValue(idValue) > 0) {
                    person_group_array.add(Extensions.toLongValue(idValue))
                }
            }
        }
        // Runs even when there are no stored groups, so the label always matches the list.
        updateGroupLabel()
    }

    fun saveEdit() {
        // Same empty-name check as the add path, because onConfirmed hands edit mode straight to
        // this method.
        if (edtName.string.isEmpty()) {
            AppUtils.showMessage(this, R.string.person_name_empty)
            edtName.showError(getString(R.string.invalid_input))
            return
        }

        var groups = ""
        // Built like the add path, so each save reverses the stored group order: list [7, 3] is
        // written as "3#7#".
        for (idValue in person_group_array) groups = "${idValue}#$groups"

        if (bitmap != null) AppUtils.saveBitmapToFile(bitmap, "person_$personId.jpg")

        val rowList = arrayListOf<KeyValue>()
        for (field in fields) {
            rowList.add(KeyValue(field.columeName.toString(), AppUtils.getEditValue(field.edt).toString()))
        }
        rowList.add(KeyValue("person_group", groups))
        // Person_id is not among the written values; it is used only as the WHERE key, and edit
        // mode never creates a payment row.
        TableOps.updateRowsWhere("person", rowList, KeyValue("person_id", personId.toString()),true)
        AppUtils.showMessage(this, R.string.edit_success)
        finish()
    }


    /**
     * Gets the activity through registerCallback, since this activity has already finished by the
     * time the dialog is shown.
     */
    private fun onLimitReached(activity: android.app.Activity) {
        AppDialogs.showSubscriptionDialog(activity)
    }

    private fun openImageOptions() {
        AppDialogs.showImagePickerDialog(this)
    }

    private fun openLocationPicker() {
        LocationPickerActivity.pickLocation(self) { lat, lon ->
            edtLocation.setText("$lat , $lon")
        }
    }

    private fun pickContact(v: View) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q on, the contacts permission is checked first; the lambda clicks the
            // button again so the pick can be retried, and without the permission nothing is
            // launched.
            if (!AppUtils.checkContactsPermission(self) { v.callOnClick() }) return
        }

        try {
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
            // A pick intent limited to phone-number entries; any launch failure shows an error
            // message.
            startActivityForResult(intent, contactRequestCode)
        } catch (ex: Exception) {
            AppUtils.showMessage(this, R.string.error_pick_contact)
        }
    }

    fun updateGroupLabel() {
        var selectedGroup = ""
        // Each name is put in front, so ids [3, 7] give "Name7 - Name3 - " with a trailing
        // separator.
        for (id in person_group_array) selectedGroup = PersonGroupTable.instance.getNameById(id) + " - " + selectedGroup
        txtGroup.applyText(selectedGroup)
    }

}
