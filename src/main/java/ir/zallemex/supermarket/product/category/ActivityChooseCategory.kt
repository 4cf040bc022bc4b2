/*
 * Shows a two-level tree of product categories (root and child) and a flat list of tags, and lets
 * the user create, rename, delete and pick them. Three flex sections hold the primary, secondary
 * and tag rows. The refresh methods rebuild each section from ProductCategory queries and keep the
 * loaded lists, which the search box then filters in memory. The chosen ids live in
 * primaryGroupId, secondaryGroupId and selectedTags, and row click listeners change both these
 * fields and the rows' labels. Callers open the screen through start, which stores a callback and
 * passes the first selection as extras; onResume reads them back, and Done returns the ids and
 * runs the callback.
 */
package ir.zallemex.supermarket.product.category

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import database.KeyValue
import database.TableOps
import ir.zallemex.supermarket.R
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.activity.SecureBaseActivity
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import tools.custom_views.MyFlexView
import widgets.FormViews

class ActivityChooseCategory : SecureBaseActivity() {
    /**
     * True while the search box holds text. A secondary row clicked then also rebuilds the primary
     * section around that row's parent.
     */
    var searching = false
    /**
     * When true, no add buttons are created and the select title is used instead of the manage
     * title.
     */
    private var selectMode = false
    lateinit var lytMain: MyFlexView
    lateinit var lytSub: MyFlexView
    lateinit var lytTag: MyFlexView
    /**
     * Add button of the secondary section. It stays null in select mode, so every subBtn?. call
     * then does nothing.
     */
    var subBtn: View? = null
    /**
     * Zero means no primary is chosen. secondaryGroupId is only set while a primary is chosen.
     */
    var primaryGroupId: Long = 0
    var secondaryGroupId: Long = 0
    /**
     * Ids of the tags marked as selected. onResume merges ids from the extras into it and skips
     * duplicates.
     */
    lateinit var selectedTags: ArrayList<Long>
    /**
     * Set when refreshSecondary shows the empty placeholder, so adding a child first clears
     * lytSub.
     */
    private var subEmpty = false
    /**
     * Lists from the last refresh. Search filters these instead of querying again, so they must be
     * loaded before any text is typed; onResume does this through the refresh methods.
     */
    lateinit var arrayPrimary: ArrayList<ProductCategory.ProductCategoryItem>
    lateinit var arraySecondary: ArrayList<ProductCategory.ProductCategoryItem>
    lateinit var arrayTags: ArrayList<ProductCategory.ProductCategoryItem>

    /**
     * Builds views and listeners once; onResume fills the sections with data.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parent_flex)

        //initiate
        selectedTags = ArrayList()

        //get input values
        selectMode = intent.getBooleanExtra("selectMode", false)

        setHeaderTitle(getString(R.string.s28))
        disableRefresh()

        //get structural objects
        val edtSearch = findViewById<EditText>(R.id.edtSearch)
        // The three sections are added in this order, so primary, secondary and tag rows stack
        // from top to bottom.
        val vLyt =
            findViewById<LinearLayout>(R.id.lytMain) as ViewGroup

        //create objects
        edtSearch.hint = getString(R.string.s56)
        lytMain = MyFlexView(this)
        lytSub = MyFlexView(this)
        lytTag = MyFlexView(this)
        vLyt.addView(lytMain)
        vLyt.addView(lytSub)
        vLyt.addView(lytTag)

        searching = false
        lytMain.setHintAndDescText(getString(R.string.no_primary_category_created))
        lytMain.setDesc(getString(R.string.s400))
        lytSub.setDesc(getString(R.string.s456))
        lytTag.setDesc(getString(R.string.s114))

        //set static listeners
        if (!selectMode) {
            // Add buttons exist only in manage mode; each opens the matching name dialog.
            lytMain.addButton(getString(R.string.s103), R.string.s331) { onPrimaryAddClick(it) }
            subBtn = lytSub.addButton(
                getString(R.string.s104), R.string.s331
            ) { onSecondaryAddClick(it) }
            lytTag.addButton(
                getString(R.string.s105), R.string.s331
            ) { onTagAddClick(it) }
        }
        findViewById<View>(R.id.txtDone).setOnClickListener { onDoneClick(it) }

        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Runs after each edit. Tags are always filtered. Primaries are filtered if none is
            // chosen; otherwise secondaries are filtered if none of them is chosen. Example:
            // primary 5 chosen, secondary 0, query "mi": tags and secondaries are filtered and
            // lytMain is left as it is.
            override fun afterTextChanged(s: Editable) {
                searching = false
                val qry = edtSearch.text.toString()
                // An empty query restores the full lists through the same primary-then-secondary
                // choice. If both levels are chosen, only tags are rebuilt.
                if (qry.isEmpty()) {
                    refreshTags()
                    if (primaryGroupId == 0L) refreshPrimary()
                    else if (secondaryGroupId == 0L) refreshSecondary(0)
                    return
                }
                searching = true
                lytTag.reset()
                // contains is a case-sensitive substring test on the stored name.
                for (item in arrayTags) if (item.name.contains(qry)) addTagItem(item.id, item.name)
                if (primaryGroupId == 0L) {
                    lytMain.reset()
                    for (item in arrayPrimary) if (item.name.contains(qry)) addPrimaryItem(
                        item.id, item.name
                    )
                    // Returning here leaves the secondary section untouched while no primary is
                    // chosen.
                    return
                }
                if (secondaryGroupId == 0L) {
                    lytSub.reset()
                    // Filtered secondary rows are always built unselected.
                    for (item in arraySecondary) if (item.name.contains(qry)) addSecondaryItem(
                        item.id, item.amount, item.name, false
                    )
                }
            }
        })

        //initialize
        if (selectMode) {
            setTitleResId(R.string.select_category_title)
        } else {
            setTitleResId(R.string.manage_category_title)
        }
        setHeaderTitle(getString(R.string.search_in_categories))
        AppUtils.showKeyboard(this)
    }

    /**
     * Reads the selection from the launching intent on every resume. Each return to this screen
     * therefore resets primary and secondary to the values given to start, while tags only gain
     * ids. Example: "3#7#3" adds 3 and 7 once each; only parts that parse to a value above zero
     * are kept.
     */
    override fun onResume() {
        super.onResume()
        primaryGroupId = intent.getLongExtra("selectedPrimaryGroup", 0)
        secondaryGroupId = intent.getLongExtra("selectedSecondaryGroup", 0)
        val tags = intent.getStringExtra("selectedTags")
        if (tags != null) {
            for (tag in tags.split("#")) {
                if (Extensions.parseLongSafe(tag) > 0 && !selectedTags.contains(Extensions.parseLongSafe(tag))) selectedTags.add(Extensions.parseLongSafe(tag))
            }
        }
        // With a chosen primary, the section shows only that row, and its label works as cancel.
        // Cancel reloads every primary and puts the prompt back in the secondary section.
        if (primaryGroupId > 0) {
            lytMain.reset()
            addPrimaryItem(
                primaryGroupId, ProductCategory.getName(primaryGroupId)
            )
            lytMain.getChildAt(0).findViewById<View>(R.id.txtAmount).visibility =
                View.VISIBLE
            (lytMain.getChildAt(0).findViewById<View>(R.id.txtAmount) as TextView).text =
                getString(R.string.cancel)
            // A row added by addPrimaryItem gets no label listener until it is clicked, so the
            // cancel handler is attached here directly.
            lytMain.getChildAt(0).findViewById<View>(R.id.txtAmount).setOnClickListener { v: View? ->
                refreshPrimary()
                lytSub.reset()
                lytSub.addItem(FormViews.createEndText(this, getString(R.string.please_select_primary_first)))
                primaryGroupId = 0
                secondaryGroupId = 0
            }
            // Passing the chosen secondary id marks that row and writes secondaryGroupId again.
            refreshSecondary(secondaryGroupId)
        } else {
            refreshPrimary()
        }
        refreshTags()
        findViewById<View>(R.id.imgClear).visibility = View.GONE
    }

    private fun onPrimaryAddClick(v: View) {
        showAddDialog(1)
    }

    private fun onSecondaryAddClick(v: View) {
        showAddDialog(2)
    }

    private fun onTagAddClick(v: View) {
        showAddTagDialog()
    }

    /**
     * The result Intent carries only the two group ids; tags reach the caller only through the
     * callback. finish() only schedules the close, so the callback below still runs.
     */
    private fun onDoneClick(v: View) {
        val data = Intent()
        data.putExtra("primaryGroupID", primaryGroupId)
        data.putExtra("secondaryGroupID", secondaryGroupId)
        setResult(RESULT_OK, data)
        finish()
        selectWork?.invoke(primaryGroupId, secondaryGroupId, selectedTags)
    }

    /**
     * Level 1 adds a root category and level 2 adds a child of the chosen primary, which must
     * already be set.
     */
    fun showAddDialog(level: Int) {
        if (level == 2 && primaryGroupId == 0L) {
            AppUtils.showMessage(this, R.string.please_select_primary_first)
            return
        }

        val vDialog = layoutInflater.inflate(R.layout.dialog_2btn, null)
        val dialog = AppDialogs.createStyledDialog(this, vDialog)

        //get structural objects
        vDialog.findViewById<TextView>(R.id.txtDialogTitle).setText(getText(R.string.enter_name))
        if (!isFinishing) dialog.show()
        val vLyt = vDialog.findViewById<LinearLayout>(R.id.lytMain)
        vDialog.findViewById<View>(R.id.imgIcon).visibility = View.GONE
        vDialog.findViewById<View>(R.id.lytButton1).visibility = View.GONE
        vLyt.gravity = Gravity.CENTER

        //create and set objects
        val edt = MyEditText(
            self, vLyt, hint = when (level) {
                1 -> getString(R.string.s66)
                2 -> getString(R.string.s52)
                else -> ""
            }
        )
        // Both levels confirm through onPrimaryDialogConfirm, which branches on level.
        MyBtn(self, vLyt, text = getString(R.string.confirm)) { onPrimaryDialogConfirm(edt, level, dialog) }
        AppUtils.applyFontToViews(vDialog as ViewGroup)
    }

    /**
     * Same dialog layout as showAddDialog, but the confirm handler creates a tag.
     */
    fun showAddTagDialog() {
        val vDialog = layoutInflater.inflate(R.layout.dialog_2btn, null)
        val dialog = AppDialogs.createStyledDialog(this, vDialog)

        //get structural objects
        vDialog.findViewById<TextView>(R.id.txtDialogTitle).setText(getText(R.string.enter_name))
        if (!isFinishing) dialog.show()
        val vLyt = vDialog.findViewById<LinearLayout>(R.id.lytMain)
        vDialog.findViewById<View>(R.id.imgIcon).visibility = View.GONE
        vDialog.findViewById<View>(R.id.lytButton1).visibility = View.GONE
        vLyt.gravity = Gravity.CENTER

        //create and set objects
        val edt = MyEditText(
            self, vLyt, hint = getString(R.string.s51)
        )
        MyBtn(self, vLyt, text = getString(R.string.confirm)) { onTagDialogConfirm(edt, dialog) }
        AppUtils.applyFontToViews(vDialog as ViewGroup)
    }

    /**
     * Builds one primary row. A click selects it: the section collapses to this row alone, its
     * label becomes cancel, and the child list loads.
     */
    fun addPrimaryItem(id: Long, name: String) {
        val vItem = layoutInflater.inflate(R.layout.grp_list_item, null)

        //get structural objects
        val txtTitle = vItem.findViewById<TextView>(R.id.txtTitle)
        val txtAmount = vItem.findViewById<TextView>(R.id.txtAmount)

        //initialize objects
        txtTitle.text = name
        txtAmount.visibility = View.GONE
        (vItem.findViewById<View>(R.id.lytItem).background as GradientDrawable).setColor(
            ContextCompat.getColor(this, R.color.headerColor)
        )

        //set listeners
        vItem.setOnClickListener { v: View ->
            primaryGroupId = id
            // After reset the clicked row is added back, so it is the only row left.
            lytMain.reset()
            lytMain.addItem(vItem)
            txtAmount.visibility = View.VISIBLE
            txtAmount.text = getText(R.string.cancel)
            txtAmount.tag = "icon"
            // Cancel reloads all primaries. refreshPrimary zeroes both ids and puts the prompt in
            // lytSub.
            txtAmount.setOnClickListener { v1: View? ->
                refreshPrimary()
                subBtn?.visibility = View.GONE
                lytSub.reset()
                lytSub.addItem(FormViews.createEndText(this, getString(R.string.please_select_primary_first)))
                primaryGroupId = 0
                secondaryGroupId = 0
            }
            // Zero means no secondary row starts marked.
            refreshSecondary(0)
        }
        // Long press opens the rename/delete menu at level 1.
        vItem.setOnLongClickListener { v: View? ->
            showLongPressMenu(vItem, id, 1)
            // Returning true consumes the long press, so releasing the finger does not also
            // deliver a normal click to the item.
            true
        }

        //apply fonts
        AppUtils.applyFontToViews(vItem as ViewGroup)
        lytMain.addItem(vItem)
    }

    /**
     * subId is the row's parent primary id, as both callers pass it. Secondaries allow one
     * selection: selecting a row clears the labels of the other rows first.
     */
    fun addSecondaryItem(id: Long, subId: Long, name: String, isSelected: Boolean) {
        val vItem = layoutInflater.inflate(R.layout.grp_list_item, null)

        //get structural objects
        val txtTitle = vItem.findViewById<TextView>(R.id.txtTitle)
        val txtAmount = vItem.findViewById<TextView>(R.id.txtAmount)

        //initialize objects
        txtTitle.text = name
        txtAmount.visibility = View.GONE
        (vItem.findViewById<View>(R.id.lytItem).background as GradientDrawable).setColor(
            ContextCompat.getColor(this, R.color.colorAccent)
        )

        //set listeners
        vItem.setOnClickListener { v: View ->
            if (txtAmount.visibility == View.GONE) {
                secondaryGroupId = id
                hideSecondaryIcons()
                txtAmount.tag = "icon"
                txtAmount.visibility = View.VISIBLE
                txtAmount.text = getText(R.string.selected)
            } else if (txtAmount.visibility == View.VISIBLE) {
                secondaryGroupId = 0
                hideSecondaryIcons()
                txtAmount.visibility = View.GONE
            }
            // During a search the primary section is rebuilt to show only the parent, with its
            // cancel label visible, and primaryGroupId is set to match.
            if (searching) {
                lytMain.reset()
                addPrimaryItem(
                    subId, ProductCategory.getName(subId)
                )
                primaryGroupId = subId
                lytMain.getChildAt(0).findViewById<View>(R.id.txtAmount).visibility =
                    View.VISIBLE
                (lytMain.getChildAt(0).findViewById<View>(R.id.txtAmount) as TextView).text =
                    getText(R.string.cancel)
            }
        }
        // A tap on the label counts as a tap on the row.
        txtAmount.setOnClickListener { v: View -> vItem.callOnClick() }
        // A row built as selected also sets secondaryGroupId and clears the other rows' labels.
        if (isSelected) {
            secondaryGroupId = id
            hideSecondaryIcons()
            txtAmount.visibility = View.VISIBLE
            txtAmount.text = getText(R.string.selected)
        }
        vItem.setOnLongClickListener { v: View? ->
            showLongPressMenu(vItem, id, 2)
            true
        }

        //apply fonts
        AppUtils.applyFontToViews(vItem as ViewGroup)
        lytSub.addItem(vItem)
    }

    /**
     * Tags allow many selections. Each click toggles the label and adds or removes the id in
     * selectedTags.
     */
    fun addTagItem(id: Long, name: String) {
        val vItem = layoutInflater.inflate(R.layout.grp_list_item, null)

        //get structural objects
        val txtTitle = vItem.findViewById<TextView>(R.id.txtTitle)
        val txtAmount = vItem.findViewById<TextView>(R.id.txtAmount)

        //initialize objects
        txtTitle.text = name
        txtAmount.visibility = View.GONE
        (vItem.findViewById<View>(R.id.lytItem).background as GradientDrawable).setColor(
            ContextCompat.getColor(this, R.color.color7)
        )

        //set listeners
        vItem.setOnClickListener { v: View ->
            if (txtAmount.visibility == View.GONE) {
                txtAmount.tag = "icon"
                txtAmount.visibility = View.VISIBLE
                txtAmount.text = getText(R.string.selected)
                // The label check above keeps a single row from adding its id twice.
                selectedTags.add(id)
            } else if (txtAmount.visibility == View.VISIBLE) {
                txtAmount.visibility = View.GONE
                selectedTags.remove(id)
            }
        }
        txtAmount.setOnClickListener { v: View -> vItem.callOnClick() }
        // Rebuilt rows show the selected label again for ids still in selectedTags, for example
        // after a search is cleared.
        for (tagId in selectedTags) {
            if (tagId == id) {
                txtAmount.visibility = View.VISIBLE
                txtAmount.text = getText(R.string.selected)
            }
        }
        vItem.setOnLongClickListener { v: View? ->
            showLongPressMenu(vItem, id, 3)
            true
        }

        //apply fonts
        AppUtils.applyFontToViews(vItem as ViewGroup)
        lytTag.addItem(vItem)
    }

    // level: 1 = primary category, 2 = secondary category, 3 = tag
    fun showLongPressMenu(view: View, id: Long, level: Int) {
        val vDialog = layoutInflater.inflate(R.layout.dialog_2btn, null)
        val dialog = AppDialogs.createStyledDialog(this, vDialog)

        //get structural objects
        vDialog.findViewById<TextView>(R.id.txtDialogTitle).setText(getText(R.string.s47))
        if (!isFinishing) dialog.show()
        val vLyt = vDialog.findViewById<LinearLayout>(R.id.lytMain)
        vDialog.findViewById<View>(R.id.imgIcon).visibility = View.GONE
        vDialog.findViewById<View>(R.id.lytButton1).visibility = View.GONE

        AppUtils.addTitledRow(
            self, vLyt, getString(R.string.s96), getString(R.string.rename)
        ) { onRenameMenuAction(view, id, dialog) }
        AppUtils.addTitledRow(
            self, vLyt, getString(R.string.delete), getString(R.string.s0)
        ) { onDeleteMenuAction(view, id, level, dialog) }

        //apply fonts
        AppUtils.applyFontToViews(vDialog as ViewGroup)
    }

    private fun onRenameMenuAction(vItem: View, id: Long, dialog: Dialog) {
        showRenameDialog(vItem, id)
        dialog.dismiss()
    }

    private fun onDeleteMenuAction(vItem: View, id: Long, level: Int, dialog: Dialog) {
        showDeleteDialog(vItem, id, level)
        dialog.dismiss()
    }

    /**
     * Opens a name field filled with the row's current title.
     */
    fun showRenameDialog(view: View, id: Long) {
        val txtTitle = view.findViewById<TextView>(R.id.txtTitle)

        val vDialog = layoutInflater.inflate(R.layout.dialog_2btn, null)
        val dialog = AppDialogs.createStyledDialog(this, vDialog)

        //get structural objects
        vDialog.findViewById<TextView>(R.id.txtDialogTitle).setText(getText(R.string.rename))
        val vLyt = vDialog.findViewById<LinearLayout>(R.id.lytMain)
        vDialog.findViewById<View>(R.id.imgIcon).visibility = View.GONE
        vDialog.findViewById<View>(R.id.lytButton1).visibility = View.GONE
        vLyt.gravity = Gravity.CENTER
        if (!isFinishing) dialog.show()

        //create objects
        val edt = MyEditText(
            self, vLyt, txtTitle.text.toString(), getString(R.string.new_name)
        )
        MyBtn(self, vLyt, text = getString(R.string.confirm)) { onRenameConfirm(edt, id, txtTitle, dialog) }
        AppUtils.applyFontToViews(vDialog as ViewGroup)
    }

    /**
     * An empty name shows a toast and keeps the dialog open. Otherwise the store is updated and
     * only this row's title changes; the section is not rebuilt.
     */
    private fun onRenameConfirm(edtName: MyEditText, id: Long, txtTitle: TextView, dialog: Dialog) {

        //get input values
        val name = edtName.string
        if (name.isEmpty()) {
            AppUtils.showToast(this,
                getString(R.string.s57)
            )
            return
        }
        ProductCategory.rename(id, name)
        txtTitle.text = name
        dialog.dismiss()
    }

    /**
     * Builds the title from a resource, "-" and the current name, with a message chosen by level.
     * Any other level leaves both strings empty.
     */
    fun showDeleteDialog(vItem: View?, id: Long, level: Int) {
        var txtMessage = ""
        var txtTitle = ""
        when (level) {
            1 -> {
                txtTitle = getString(R.string.s153) + "-" + ProductCategory.getName(id)
                txtMessage = getString(R.string.s775)
            }
            2 -> {
                txtTitle = getString(R.string.s599) + "-" + ProductCategory.getName(id)
                txtMessage = getString(R.string.s777)
            }
            3 -> {
                txtTitle = getString(R.string.s142) + "-" + ProductCategory.getName(id)
                txtMessage = getString(R.string.s457)
            }
        }
        AppDialogs.showTwoButtonDialogWithDefaults(self,
            txtTitle,
            txtMessage,
            getString(R.string.remove),
            getString(R.string.s452),
            onRemove = { onRemoveConfirm(id, level, vItem) })
    }

    /**
     * Deletes the category first, then updates the section for the given level.
     */
    private fun onRemoveConfirm(id: Long, level: Int, vItem: View?) {
        ProductCategory.deleteCategory(id)
        when (level) {
            1 -> {
                // Clearing lytSub drops child rows of a primary that may just have been deleted;
                // refreshPrimary then reloads the list and zeroes both ids.
                lytSub.reset()
                lytMain.removeView(vItem)
                refreshPrimary()
                if (primaryGroupId == id) primaryGroupId = 0
            }
            2 -> {
                lytSub.removeView(vItem)
                // The children are reloaded with no row marked, and the id is cleared if the
                // deleted row was the chosen one.
                refreshSecondary(0)
                if (secondaryGroupId == id) secondaryGroupId = 0
            }
            3 -> {
                lytSub.removeView(vItem)
                selectedTags.remove(id)
                refreshTags()
            }
        }
    }

    fun refreshPrimary() {
        // A refresh always drops the primary and secondary selection. The sub list is reset to
        // the prompt to match.
        primaryGroupId = 0
        secondaryGroupId = 0
        // Each root category becomes one row; a placeholder is added when none exist.
        lytMain.reset()
        arrayPrimary = ProductCategory.getRootCategories()
        for (item in arrayPrimary) addPrimaryItem(item.id, item.name)
        if (lytMain.flex.childCount < 1) lytMain.addItem(
            FormViews.createEndText(
                this,
                getString(R.string.no_primary_category_created)
            )
        )
        lytSub.reset()
        lytSub.addItem(FormViews.createEndText(this, getString(R.string.please_select_primary_first)))
        // The secondary section keeps only the prompt, so its clear button is hidden.
        lytSub.clearBtn.setVisibility(View.GONE)
    }

    /**
     * Loads the children of primaryGroupId. Only the row whose id equals firstAddedId is built
     * selected. Example: children 10 and 12 with firstAddedId 12 mark row 12 and set
     * secondaryGroupId to 12; with 0, no row is marked.
     */
    fun refreshSecondary(firstAddedId: Long) {
        lytSub.reset()
        subBtn?.visibility = View.VISIBLE
        arraySecondary = ProductCategory.getSubCategories(primaryGroupId)
        // The add button is shown here, after the reset, since the cancel path hides it.
        for (item in arraySecondary) if (firstAddedId > 0) {
            if (item.id == firstAddedId) addSecondaryItem(
                item.id, primaryGroupId, item.name, true
            ) else addSecondaryItem(item.id, primaryGroupId, item.name, false)
        } else {
            addSecondaryItem(item.id, primaryGroupId, item.name, false)
        }
        // With no children, a placeholder is shown in which every "$" is replaced by the primary's
        // name.
        if (lytSub.flex.childCount == 0) {
            lytSub.addItem(
                FormViews.createEndText(
                    this, getString(R.string.no_sub_for).replace("$", ProductCategory.getName(primaryGroupId))
                )
            )
            subEmpty = true
        }
    }

    /**
     * Checks the name and inserts at the given level. Each failed check returns before the dismiss
     * at the end, so the dialog stays open for another try.
     */
    private fun onPrimaryDialogConfirm(
        edtName: MyEditText,
        level: Int,
        dialog: Dialog
    ) {
        val name = edtName.string
        if (name.isEmpty()) {
            edtName.showErrorRes(R.string.name_required)
            return
        }
        when (level) {
            1 -> {
                // A name that existsName reports for these arguments blocks the insert with a
                // message.
                if (ProductCategory.existsName(name, 0, 1)) {
                    AppUtils.showMessage(
                        this,
                        R.string.auth_RootCategoryExists
                    )
                    return
                }
                ProductCategory.insertRootCategory(name)
                refreshPrimary()
            }
            2 -> {
                // Guard for a primary cleared while the dialog was open.
                if (primaryGroupId == 0L) {
                    AppUtils.showMessage(this, R.string.s61)
                    return
                }
                if (ProductCategory.existsName(name, primaryGroupId, 2)) {
                    AppUtils.showMessage(
                        this,
                        R.string.auth_SubCategoryExists
                    )
                    return
                }
                // Clears the placeholder before the insert; refreshSecondary then rebuilds the
                // section anyway.
                if (subEmpty) {
                    lytSub.reset()
                    subEmpty = false
                }
                ProductCategory.insertChildCategory(primaryGroupId, name)
                refreshSecondary(0)
            }
        }
        dialog.dismiss()
    }

    /**
     * Duplicates are checked against the loaded tag list only, by exact string equality.
     */
    private fun onTagDialogConfirm(edtName: MyEditText, dialog: Dialog) {
        val name = edtName.string
        if (name.isEmpty()) {
            edtName.showErrorRes(R.string.name_required)
            return
        }
        if (arrayTags.any { it.name == name }) {
            AppUtils.showMessage(
                this,
                R.string.auth_RootCategoryExists
            )
            return
        }
        // Writes the tag straight into product_category with type "3"; refreshTags then reads it
        // back through getLeafCategories.
        TableOps.insertRow(
            "product_category", arrayListOf(
                KeyValue("name", name),
                KeyValue("type", "3")
            ), true
        )
        refreshTags()
        dialog.dismiss()
    }

    /**
     * Rebuilds every tag row; rows keep their marks through selectedTags.
     */
    fun refreshTags() {
        lytTag.reset()
        // Tags are loaded from getLeafCategories.
        arrayTags = ProductCategory.getLeafCategories()
        for (item in arrayTags) addTagItem(item.id, item.name)
        if (lytTag.flex.childCount < 1) lytTag.addItem(
            FormViews.createEndText(
                this, getString(R.string.no_tag_created)
            )
        )
    }

    /**
     * Hides the selected label on every secondary row. The null check skips children without that
     * view, such as the placeholder text.
     */
    fun hideSecondaryIcons() {
        for (i in 0 until lytSub.flex.childCount) {
            val txtAmount =
                lytSub.flex.getChildAt(i).findViewById<View>(R.id.txtAmount)
            if (txtAmount != null) txtAmount.setVisibility(View.GONE)
        }
    }

    companion object {
        /**
         * Kept in the companion object, so one callback is shared by every instance and the latest
         * call to start replaces it. It is assigned only in start, so a screen restored after the
         * process was recreated has none, and Done then only returns the result Intent.
         */
        private var selectWork: ((Long, Long, ArrayList<Long>) -> Unit)? = null
        /**
         * Stores the callback and opens the screen. selectedTags is a "#"-separated string of ids,
         * the format onResume splits.
         */
        fun start(
            activity: Activity, productId: Long = 0,
            primaryGroupId: Long = 0,
            secondaryGroupId: Long = 0,
            selectedTags: String = "",
            selectMode: Boolean = false,
            work: (Long, Long, ArrayList<Long>) -> Unit
        ) {
            selectWork = work
            val intent = Intent(activity, ActivityChooseCategory::class.java)
            intent.putExtra("product_id", productId)
            intent.putExtra("selectMode", selectMode)
            intent.putExtra("selectedPrimaryGroup", primaryGroupId)
            intent.putExtra("selectedSecondaryGroup", secondaryGroupId)
            intent.putExtra("selectedTags", selectedTags)
            activity.startActivity(intent)
        }
    }
}
