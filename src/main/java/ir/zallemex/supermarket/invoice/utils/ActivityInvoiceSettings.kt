/*
 * Builds a settings screen for printed invoices and saves each edit straight to SettingTable,
 * PaperSizePrefs or InvoiceThemes. The user edits document titles and descriptions, seller
 * details, which fields are shown, paper size, theme colors, and logo, sign and stamp images.
 * onCreate reads three document ids from the launching intent, chooses which document-text
 * sections to add, then appends the seller, show-items, paper-size, theme and image sections to
 * lytAll in that order. Each text section shows its saved values in a table and, when tapped,
 * opens an edit dialog that writes the settings and refreshes the table rows. Logo and stamp
 * images return through onActivityResult after a crop, while the sign is drawn in another activity
 * and reloaded in onResume. pendingImage and signPending record which image is awaited between
 * those calls.
 */
package ir.zallemex.supermarket.invoice.utils

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TableLayout
import android.widget.TextView
import ui.colorpicker.ColorPickerDialog
import com.google.android.material.card.MaterialCardView
import com.rey.material.widget.CheckBox
import com.yalantis.ucrop.UCrop
import app.data.PaperSizePrefs
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.invoice.ActivityInvoiceA4
import tools.AppDialogs
import tools.AppUtils
import tools.SettingTable
import tools.activity.ActivityShowImage
import tools.activity.SecureBaseActivity
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.signaturepad.ActivitySign
import widgets.ExpandableSection
import widgets.FormViews
import widgets.TitleDescRow

/**
 * The lateinit view fields are assigned inside onCreate, so reading one before its assignment
 * throws UninitializedPropertyAccessException. In particular, lytAll must be found before any
 * add*Section method runs, because each one adds its section to lytAll.
 */
class ActivityInvoiceSettings : SecureBaseActivity() {
    /**
     * Holds the image view whose picker or sign flow is in progress. onActivityResult compares it
     * by reference against imgLogo, imgSign and imgStamp to choose which setting and delete label
     * to update. It is null until an image view is tapped and is not cleared after a result.
     */
    private var pendingImage: MyImageView? = null
    /**
     * These four values are passed unchanged to every TitleDescRow built by the section methods,
     * so all rows share this one list instance.
     */
    private val margins = arrayListOf<Int>(40, 10, 40, 10)
    /**
     * Set when the sign activity is started and cleared at the start of onResume. As a result, the
     * stored sign is reloaded only on the first resume after leaving for that activity, not on
     * every resume.
     */
    private var signPending = false

    lateinit var lytAll: LinearLayout
    lateinit var chkProductInfo: CheckBox
    lateinit var chkProductCode: CheckBox
    lateinit var chkHideOff: CheckBox
    lateinit var chkInvoceInfo: CheckBox
    lateinit var chkPreviosDebt: CheckBox


    /**
     * Each id comes from the launching intent and defaults to 0 when absent. Which one is positive
     * decides the document-text section that onCreate adds. All three are forwarded unchanged to
     * ActivityInvoiceA4 from the bottom card.
     */
    private var buySellId=0L
    private var preInvoiceId=0L
    private var belvaRaId=0L

    lateinit var radioGroupPaperSize: RadioGroup
    lateinit var radioBtnMini: RadioButton
    lateinit var radioBtnHorizontal: RadioButton
    lateinit var radioBtnVertical: RadioButton


    lateinit var imgLogo: MyImageView
    lateinit var imgSign: MyImageView
    lateinit var imgStamp: MyImageView
    lateinit var txtDeleteSign: TextView
    lateinit var txtDeleteLogo: TextView
    lateinit var txtDeleteStamp: TextView


    fun setProductVisible(visible: Boolean) {
        if (visible) {
            chkProductInfo.visibility = View.GONE
            chkProductCode.visibility = View.GONE
        } else {
            chkProductInfo.visibility = View.VISIBLE
            chkProductCode.visibility = View.VISIBLE
        }
    }

    lateinit var lytThemeAll: LinearLayout

    /**
     * Inflates one card per theme into the given layout, ticks the card whose id equals the saved
     * last theme, and wires the card's checkbox, two color swatches and preview label. All
     * checkboxes are collected in one list, so checking one card unchecks the rest, giving single
     * selection. After the loop, a note view is appended and row backgrounds are alternated over
     * the whole layout. The method adds views without clearing the layout first, so it must be
     * called once per layout.
     */
    fun fillThemeCards(lytThemeAll: LinearLayout) {

        val lastTheme = InvoiceThemes.getLastTheme()
        // Filled while cards are built; every listener captures this same list, so by the time the
        // user taps, it holds the checkbox of every card.
        val allCheckboxes = mutableListOf<CheckBox>()

        InvoiceThemes.getThemes().forEach { theme ->
            val cardView = layoutInflater.inflate(R.layout.card_invoice, null)
            val chk = cardView.findViewById<CheckBox>(R.id.chkSelected)
            allCheckboxes.add(chk)

            val txtView = cardView.findViewById<TextView>(R.id.txtView)

            if (theme.id == lastTheme) {
                // This is set before the listener is attached below, so restoring the saved theme
                // does not call setLastTheme again. If no theme id matches, no card starts
                // checked.
                chk.isChecked = true
            }

            // فقط یک تم انتخاب‌پذیر باشد
            chk.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    // Unchecking the other boxes fires their listeners with isChecked false, which
                    // do nothing. Only the newly checked theme reaches setLastTheme.
                    allCheckboxes.forEach { other ->
                        if (other != chk) {
                            other.isChecked = false
                        }
                    }
                    InvoiceThemes.setLastTheme(theme.id)
                }
            }
            val cardColor1 = cardView.findViewById<MaterialCardView>(R.id.actColor1)
            val cardColor2 = cardView.findViewById<MaterialCardView>(R.id.actColor2)

            // A theme whose base color1 is 0 gets no first swatch; it is made INVISIBLE rather
            // than GONE, so it still takes its space in the card. Otherwise, a color the user
            // saved for this theme id wins. A saved value of 0 means none is stored, so the
            // theme's own color1 is used instead.
            if (theme.color1 != 0) {
                val color = InvoiceThemes.getThemeColor1(theme.id)
                cardColor1.setCardBackgroundColor(if (color != 0) color else theme.color1)
            } else {
                cardColor1.visibility=View.INVISIBLE
            }

            if (theme.color2 != 0) {
                val color = InvoiceThemes.getThemeColor2(theme.id)
                cardColor2.setCardBackgroundColor(if (color != 0) color else theme.color2)
            } else {
                cardColor2.visibility=View.INVISIBLE
            }


            if (theme.title.length > 0) {
                chk.text=theme.title
            }



            // The picker opens on the swatch's current color. A chosen color repaints the swatch
            // and is stored per theme id, so getThemeColor1 returns it the next time the cards are
            // built.
            cardColor1.setOnClickListener {
                ColorPickerDialog.Builder(this)
                    .setColor(cardColor1.cardBackgroundColor.defaultColor)
                    .setBrightnessEnabled(true)
                    .setAlphaEnabled(true)
                    .setHexEnabled(true)
                    .build()
                    .show(
                        it, object : ColorPickerDialog.OnColorSelectedListener() {
                            override fun onColorSelected(color: Int) {
                                cardColor1.setCardBackgroundColor(color)
                                InvoiceThemes.setThemeColor1(theme.id, color)
                            }
                        })
            }


            // Same flow as the first swatch, but for the second color, stored through
            // setThemeColor2 under the same theme id.
            cardColor2.setOnClickListener {
                ColorPickerDialog.Builder(this)
                    .setColor(cardColor2.cardBackgroundColor.defaultColor)
                    .setBrightnessEnabled(true)
                    .setAlphaEnabled(true)
                    .setHexEnabled(true)
                    .build()
                    .show(
                        it, object : ColorPickerDialog.OnColorSelectedListener() {
                            override fun onColorSelected(color: Int) {
                                cardColor2.setCardBackgroundColor(color)
                                InvoiceThemes.setThemeColor2(theme.id, color)
                            }
                        })
            }

            txtView.setOnClickListener{
               ActivityShowImage.start(this,"android.resource://" + packageName+"/"+theme.icon)
            }
            lytThemeAll.addView(cardView)
        }
        val fv=FormViews

        // The note is added after all theme cards. The cast below assumes createTextView gave the
        // note LinearLayout layout params.
        val txtNote= fv.createTextView(this,lytThemeAll,getString(R.string.theme_changed_note),textSize=resources.getDimension(R.dimen.medium_text))
        val params = txtNote.layoutParams as LinearLayout.LayoutParams
        params.setMargins(10,10,10,10)
        fv.alternateRowBackgrounds(this, lytThemeAll,false)


    }

    /**
     * Adds a collapsible section that lists the invoice title, number and description from
     * SettingTable. The title defaults to the invoice string; the number and description default
     * to empty. Tapping the section opens a dialog whose fields start from the table rows' current
     * text, not from SettingTable, so edits saved earlier in this visit are shown.
     */
    fun addInvoiceSection(){
        val exp=ExpandableSection(self,lytAll,title=getString(R.string.invoice_info))
        val lyt=TableLayout(self)
        exp.lytBody.addView(lyt)
        val st=SettingTable
        val invoiceTitle=st.getStringSetting("invoice_title",getString(R.string.invoice))
        val invoiceInfo=st.getStringSetting("invoice_info","")
        val invoiceNumber=st.getStringSetting("invoice_number","")

        var titleRow= TitleDescRow(self,lyt,getString(R.string.title),invoiceTitle,
            Gravity.START, margins)
        val titleEdit=titleRow.txtDesc

        var invoiceNumRow= TitleDescRow(self,lyt,getString(R.string.invoice_number),invoiceNumber.toString(),
            Gravity.START, margins)
        val invoiceNumberEdit=invoiceNumRow.txtDesc

        var infoRow= TitleDescRow(self,lyt,getString(R.string.description)+"\n("+getString(R.string.supported)+" "+getString(R.string.html)+" ... )",invoiceInfo,
            Gravity.START, margins)
        val infoEdit=infoRow.txtDesc

        FormViews.alternateRowBackgrounds(self, lyt,false)

        exp.setOnClickListener { v: View? ->
            val dialogView = layoutInflater.inflate(R.layout.card_edittext, null)
            val builder = AppDialogs.createStyledDialog(self,dialogView)
            // The dialog is shown only while the activity is not finishing, but the fields below
            // are still built into its view either way.
            if (!isFinishing) builder.show()
            val lytAll=dialogView.findViewById<LinearLayout>(R.id.lytAll)
            lytAll.gravity=Gravity.CENTER

            val txtTitle=dialogView.findViewById<TextView>(R.id.txtTitle)
            txtTitle.text=getString(R.string.invoice_info)

            val txtInfo=dialogView.findViewById<TextView>(R.id.txtInfo)
            txtInfo.visibility=View.GONE

            val txtHelp=dialogView.findViewById<TextView>(R.id.txtHelp)
            txtHelp.text=getText(R.string.help_txt)

            val edtTitle= MyEditText(self,lytAll,titleEdit.text.toString(),getString(R.string.title))
            // The number field uses MyEditText.integerType. On save it is read through its long
            // property, so both the stored setting and the row hold the text of that parsed value
            // rather than the raw typed characters.
            val edtNumber= MyEditText(self,lytAll,invoiceNumberEdit.text.toString(),getString(R.string.invoice_number),
                inputType=MyEditText.integerType)

            val edtInvoiceInfo= MyEditText(self,lytAll,infoEdit.text.toString(),getString(R.string.description),lines=10,maxLength=1000)

            MyBtn(self,lytAll,text=getString(R.string.save)){
                st.putStringSetting("invoice_title",edtTitle.string)
                st.putStringSetting("invoice_info",edtInvoiceInfo.string)
                st.putStringSetting("invoice_number",edtNumber.long.toString())

                // The rows were filled once from SettingTable when the section was built and are
                // not rebound, so they are updated here by hand to match what was just saved.
                titleEdit.text=edtTitle.string
                infoEdit.text=edtInvoiceInfo.string
                invoiceNumberEdit.text=edtNumber.long.toString()
                builder.dismiss()
            }
            // Called after every dialog child has been added, so the edit texts and button created
            // above are among the views passed in.
            AppUtils.applyFontToViews(dialogView as ViewGroup)

        }
    }

    /**
     * Follows the invoice-section flow with only a title and a description, stored under
     * pre_invoice_title and pre_invoice_info. The title defaults to the pre-invoice string and the
     * description to empty; this section has no number field.
     */
    fun addPreInvoiceSection(){
        val exp=ExpandableSection(self,lytAll,title=getString(R.string.pre_invoice_info))
        val lyt=TableLayout(self)
        exp.lytBody.addView(lyt)
        val st=SettingTable
        val invoiceTitle=st.getStringSetting("pre_invoice_title",getString(R.string.pre_invoice))
        val invoiceInfo=st.getStringSetting("pre_invoice_info","")
        var titleRow= TitleDescRow(self,lyt,getString(R.string.pre_invoice_title),invoiceTitle,
            Gravity.START, margins)
        val titleEdit=titleRow.txtDesc

        var infoRow= TitleDescRow(self,lyt,getString(R.string.pre_invoice_description),invoiceInfo,
            Gravity.START, margins)
        val infoEdit=infoRow.txtDesc

        FormViews.alternateRowBackgrounds(self, lyt,false)

        exp.setOnClickListener { v ->
            val dialogView = layoutInflater.inflate(R.layout.card_edittext, null)
            val builder = AppDialogs.createStyledDialog(self,dialogView)
            if (!isFinishing) builder.show()
            val lytAll=dialogView.findViewById<LinearLayout>(R.id.lytAll)
            lytAll.gravity=Gravity.CENTER

            val txtTitle=dialogView.findViewById<TextView>(R.id.txtTitle)
            txtTitle.text=getString(R.string.pre_invoice_info)

            val txtInfo=dialogView.findViewById<TextView>(R.id.txtInfo)
            txtInfo.visibility=View.GONE

            val txtHelp=dialogView.findViewById<TextView>(R.id.txtHelp)
            txtHelp.text=getText(R.string.help_txt)

            val edtTitle= MyEditText(self,lytAll,titleEdit.text.toString(),getString(R.string.title))

            val edtInvoiceInfo= MyEditText(self,lytAll,infoEdit.text.toString(),getString(R.string.description),lines=10,maxLength=1000)

            MyBtn(self,lytAll,text=getString(R.string.save)){
                st.putStringSetting("pre_invoice_title",edtTitle.string)
                st.putStringSetting("pre_invoice_info",edtInvoiceInfo.string)
                titleEdit.text=edtTitle.string
                infoEdit.text=edtInvoiceInfo.string
                builder.dismiss()
            }
            AppUtils.applyFontToViews(dialogView as ViewGroup)

        }
    }

    /**
     * Same title-and-description flow for returned-product documents, using the keys
     * back_product_invoice_title and back_product_invoice_info. The title defaults to the
     * back_product string.
     */
    fun addBackProductSection(){
        val exp=ExpandableSection(self,lytAll,title=getString(R.string.back_product_info))
        val lyt=TableLayout(self)
        exp.lytBody.addView(lyt)
        val st=SettingTable
        val invoiceTitle=st.getStringSetting("back_product_invoice_title",getString(R.string.back_product))
        val invoiceInfo=st.getStringSetting("back_product_invoice_info","")
        var titleRow= TitleDescRow(self,lyt,getString(R.string.title),invoiceTitle,
            Gravity.START, margins)
        val titleEdit=titleRow.txtDesc

        var infoRow= TitleDescRow(self,lyt,getString(R.string.description),invoiceInfo,
            Gravity.START, margins)
        val infoEdit=infoRow.txtDesc

        FormViews.alternateRowBackgrounds(self, lyt,false)

        exp.setOnClickListener { v ->
            val dialogView = layoutInflater.inflate(R.layout.card_edittext, null)
            val builder = AppDialogs.createStyledDialog(self,dialogView)
            if (!isFinishing) builder.show()
            val lytAll=dialogView.findViewById<LinearLayout>(R.id.lytAll)
            lytAll.gravity=Gravity.CENTER

            val txtTitle=dialogView.findViewById<TextView>(R.id.txtTitle)
            txtTitle.text=getString(R.string.back_product_info)

            val txtInfo=dialogView.findViewById<TextView>(R.id.txtInfo)
            txtInfo.visibility=View.GONE

            val txtHelp=dialogView.findViewById<TextView>(R.id.txtHelp)
            txtHelp.text=getText(R.string.help_txt)

            val edtTitle= MyEditText(self,lytAll,titleEdit.text.toString(),getString(R.string.back_product_title))

            val edtInvoiceInfo= MyEditText(self,lytAll,infoEdit.text.toString(),getString(R.string.description),lines=10,maxLength=1000)

            MyBtn(self,lytAll,text=getString(R.string.save)){
                st.putStringSetting("back_product_invoice_title",edtTitle.string)
                st.putStringSetting("back_product_invoice_info",edtInvoiceInfo.string)
                titleEdit.text=edtTitle.string
                infoEdit.text=edtInvoiceInfo.string
                builder.dismiss()
            }
            AppUtils.applyFontToViews(dialogView as ViewGroup)

        }
    }

    /**
     * Lists six seller fields, each defaulting to an empty string. The dialog builds one edit text
     * per field, seeded from the row text. Save writes all six keys and all six rows together,
     * including unchanged ones. The name is limited to 100 characters and the address to 1000; the
     * other fields use MyEditText's defaults.
     */
    fun addSellerSection(){
        val exp=ExpandableSection(self,lytAll,title=getString(R.string.seller_info))
        val lyt=TableLayout(self)
        exp.lytBody.addView(lyt)
        val st=SettingTable
        val name=st.getStringSetting("seller_name","")
        val phone=st.getStringSetting("seller_phone","")
        val address=st.getStringSetting("seller_address","")
        val postalCode=st.getStringSetting("seller_postal_code","")
        val codeMelli=st.getStringSetting("seller_code_melli","")
        val shomareEghtesadi=st.getStringSetting("seller_shomare_eghtesadi","")

        var rowName= TitleDescRow(self,lyt,getString(R.string.name_lastname),name,Gravity.START, margins)
        var rowPhone= TitleDescRow(self,lyt,getString(R.string.phone),phone,Gravity.START, margins)
        var rowAddress= TitleDescRow(self,lyt,getString(R.string.address),address,Gravity.START, margins)
        var rowpostalCode= TitleDescRow(self,lyt,getString(R.string.postal_number),postalCode,Gravity.START, margins)
        var rowCodeMelli= TitleDescRow(self,lyt,getString(R.string.code_melli),codeMelli,Gravity.START, margins)
        var rowShomareEghtesadi= TitleDescRow(self,lyt,getString(R.string.shomare_eghtesadi),shomareEghtesadi,Gravity.START, margins)



        FormViews.alternateRowBackgrounds(self, lyt,false)

        exp.setOnClickListener { v ->
            val dialogView = layoutInflater.inflate(R.layout.card_edittext, null)
            val builder = AppDialogs.createStyledDialog(self,dialogView)
            if (!isFinishing) builder.show()
            val lytAll=dialogView.findViewById<LinearLayout>(R.id.lytAll)
            lytAll.gravity=Gravity.CENTER

            val txtTitle=dialogView.findViewById<TextView>(R.id.txtTitle)
            txtTitle.text=getString(R.string.seller_info)

            val txtInfo=dialogView.findViewById<TextView>(R.id.txtInfo)
            txtInfo.visibility=View.GONE

            val txtHelp=dialogView.findViewById<TextView>(R.id.txtHelp)
            txtHelp.text=getText(R.string.help_txt)

            val edtName= MyEditText(self,lytAll,rowName.txtDesc.text.toString(),getString(R.string.name_lastname),maxLength=100)
            val edtPhone= MyEditText(self,lytAll,rowPhone.txtDesc.text.toString(),getString(R.string.phone))
            val edtAddress= MyEditText(self,lytAll,rowAddress.txtDesc.text.toString(),getString(R.string.address),maxLength=1000)

            val edtPostalCode= MyEditText(self,lytAll,rowpostalCode.txtDesc.text.toString(),getString(R.string.postal_number))
            val edtCodeMelli= MyEditText(self,lytAll,rowCodeMelli.txtDesc.text.toString(),getString(R.string.code_melli))

            val edtShomareEghtesadi= MyEditText(self,lytAll,rowShomareEghtesadi.txtDesc.text.toString(),getString(R.string.shomare_eghtesadi))
            MyBtn(self,lytAll,text=getString(R.string.save)){
                st.putStringSetting("seller_name",edtName.string)
                st.putStringSetting("seller_phone",edtPhone.string)
                st.putStringSetting("seller_address",edtAddress.string)
                st.putStringSetting("seller_postal_code",edtPostalCode.string)
                st.putStringSetting("seller_code_melli",edtCodeMelli.string)
                st.putStringSetting("seller_shomare_eghtesadi",edtShomareEghtesadi.string)

                rowName.txtDesc.text=edtName.string
                rowPhone.txtDesc.text=edtPhone.string
                rowAddress.txtDesc.text=edtAddress.string
                rowpostalCode.txtDesc.text=edtPostalCode.string
                rowCodeMelli.txtDesc.text=edtCodeMelli.string
                rowShomareEghtesadi.txtDesc.text=edtShomareEghtesadi.string
                builder.dismiss()
            }
            AppUtils.applyFontToViews(dialogView as ViewGroup)

        }


    }

    /**
     * Acts only on a successful UCrop result; other request codes and canceled crops do nothing
     * beyond the super call. The image the crop belongs to is decided by pendingImage, which is
     * set when the logo or stamp view was tapped. The logo and stamp are encoded as PNG at quality
     * 100 into Base64 and saved under "logo" and "stamp" before being shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            val resultUri = UCrop.getOutput(data!!)

            var bitmap = MediaStore.Images.Media.getBitmap(
                this.contentResolver, resultUri
            )
            if(pendingImage==imgLogo) {
                val st = SettingTable
                st.putStringSetting("logo", AppUtils.encodeBitmapBase64(bitmap, Bitmap.CompressFormat.PNG,100))
            }else if(pendingImage==imgSign) {
                val st = SettingTable
                // For the sign, the cropped bitmap is not stored. If a saved sign longer than one
                // character exists, it is decoded and replaces the bitmap that gets displayed.
                val bytes = st.getStringSetting("sign", "")
                if (bytes.length > 1) {
                    bitmap = AppUtils.decodeBase64Image(bytes)
                }
            }else if(pendingImage==imgStamp) {
                val st = SettingTable
                st.putStringSetting("stamp", AppUtils.encodeBitmapBase64(bitmap, Bitmap.CompressFormat.PNG,100))
            }
            // Reveals the delete label only for the image that was just set, so the other labels
            // keep their current visibility.
            if(pendingImage==imgLogo) {
                txtDeleteLogo.visibility=View.VISIBLE
            }else if(pendingImage==imgSign) {
                txtDeleteSign.visibility=View.VISIBLE

            }else if(pendingImage==imgStamp) {
                txtDeleteStamp.visibility=View.VISIBLE

            }
            // pendingImage is not kept across activity recreation. If a result arrives while it is
            // null, none of the branches above match and nothing is drawn.
            if (pendingImage != null)
                pendingImage!!.imageView.setImageBitmap(bitmap)


        }
    }

    /**
     * Builds the whole screen in a fixed order: the content view and lytAll first, then the
     * sections, each appended to lytAll in the order it is created. The paper-size listener is
     * attached last, after every stored value has been restored into the views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_go)

        // A missing extra yields 0, which the code below treats as no document of that kind.
        buySellId=intent.getLongExtra("buy_sell_id",0)
        preInvoiceId=intent.getLongExtra("pre_invoice_id",0)
        belvaRaId=intent.getLongExtra("back_buy_sell_id",0)

        setTitleResId(R.string.help_txt)
        lytAll=findViewById(R.id.lytAll)

        setHeaderTitle(getString(R.string.creative_invoice))
        disableRefresh()
        // Tapping the bottom card opens ActivityInvoiceA4 with the same three ids this screen
        // received.
        bottomView.cardView.setOnClickListener {
            startActivity(Intent(self, ActivityInvoiceA4::class.java)
                .putExtra("pre_invoice_id",preInvoiceId)
                .putExtra("buy_sell_id",buySellId)
                .putExtra("back_buy_sell_id",belvaRaId)
            )
        }
        // With all three ids at 0 the bottom card is hidden, so the A4 screen can only be opened
        // when some id was passed.
        if(buySellId==0L && preInvoiceId==0L && belvaRaId==0L){
            bottomView.hide()
        }


        // The first positive id in this order wins. For example, buy_sell_id 5 with pre_invoice_id
        // 3 adds only the invoice section. When no id is positive, whether all are 0 or some are
        // negative, all three sections are added.
        if(buySellId>0L) {
            addInvoiceSection()
        }else if(preInvoiceId>0L) {
            addPreInvoiceSection()
        }else if(belvaRaId>0L) {
            addBackProductSection()
        }else{
            addInvoiceSection()
            addPreInvoiceSection()
            addBackProductSection()
        }

        // The seller section is added in every case.
        addSellerSection()

        val st=SettingTable

        val fv=FormViews
        val expOption=ExpandableSection(this,lytAll,title=getString(R.string.show_items))

        chkProductCode= fv.createCheckBox(this, expOption.lytBody,getString(R.string.show_product_code))
        chkProductInfo= fv.createCheckBox(this, expOption.lytBody,getString(R.string.show_product_info))
        chkInvoceInfo= fv.createCheckBox(this, expOption.lytBody,getString(R.string.show_invoice_info))
        chkHideOff= fv.createCheckBox(this, expOption.lytBody,getString(R.string.hide_off_in_invoice))
        chkPreviosDebt= fv.createCheckBox(this, expOption.lytBody,getString(R.string.show_previos_debt_in_invoice))

        // Each option box is set from its stored flag, defaulting to false, before any listener is
        // attached below. Restoring state therefore writes nothing back, and from then on every
        // toggle saves its key immediately.
        val c = st.getBooleanSettingOr("show_product_code", false)
        chkProductCode.setCheckedImmediately(c)

        chkProductInfo.setCheckedImmediately(
           st.getBooleanSettingOr("show_product_info", false)
        )
        chkInvoceInfo.setCheckedImmediately(
            st.getBooleanSettingOr("show_invoice_info", false)
         )

        chkHideOff.setCheckedImmediately(
          st.getBooleanSettingOr("hide_off", false)
        )

        chkPreviosDebt.setCheckedImmediately(
            st.getBooleanSettingOr("show_previos_debt", false)
        )
        chkProductCode.setOnCheckedChangeListener { t, i ->
            st.putBooleanSetting("show_product_code",i)
        }
        chkProductInfo.setOnCheckedChangeListener { t, i ->
            st.putBooleanSetting("show_product_info",i)
        }

        chkHideOff.setOnCheckedChangeListener { t, i ->
            st.putBooleanSetting("hide_off",i)
        }

        chkInvoceInfo.setOnCheckedChangeListener { t, i ->
            st.putBooleanSetting("show_invoice_info",i)
        }
        chkPreviosDebt.setOnCheckedChangeListener { t, i ->
            st.putBooleanSetting("show_previos_debt",i)
        }


        val expPagerSize=ExpandableSection(this,lytAll,title=getString(R.string.paper_size))
        expPagerSize.lytBody.orientation=LinearLayout.HORIZONTAL
        radioGroupPaperSize= RadioGroup(this)
        radioGroupPaperSize.orientation=RadioGroup.HORIZONTAL
        expPagerSize.lytBody.addView(radioGroupPaperSize)
        radioBtnMini= fv.createRadioButton(this,radioGroupPaperSize,getString(R.string.mini))
        radioBtnHorizontal=fv.createRadioButton(this,radioGroupPaperSize,getString(R.string.horizontal))
        radioBtnVertical=fv.createRadioButton(this,radioGroupPaperSize,getString(R.string.vertical))


        // Fixed R.id values let the group listener below tell the buttons apart. A stored size
        // other than 1, 2 or 8 leaves all three buttons unchecked.
        radioBtnHorizontal.id=R.id.rdHorizontal
        radioBtnVertical.id=R.id.rdVertical
        radioBtnMini.id=R.id.rdMini
        // paper size codes: 1 = vertical, 2 = horizontal, 8 = mini
        when(PaperSizePrefs.getPaperSize()){
            // This check happens before the group listener is attached at the end of onCreate, so
            // restoring the saved size neither rewrites PaperSizePrefs nor calls
            // setProductVisible.
            8->{radioBtnMini.isChecked=true}
            1->{radioBtnVertical.isChecked=true}
            2->{radioBtnHorizontal.isChecked=true}
        }

        val expTheme=ExpandableSection(this,lytAll,title=getString(R.string.theme))
        fillThemeCards(expTheme.lytBody)
        // Assigned only after fillThemeCards has filled the layout; fillThemeCards works on its
        // parameter and never reads this field.
        lytThemeAll=expTheme.lytBody

        val expLogo=ExpandableSection(this,lytAll,android.view.Gravity.CENTER,title=getString(R.string.logo))
        var utils=AppUtils
        imgLogo= MyImageView(
            self,
            expLogo.lytBody,
            textResId = R.string.select_image,
            hint = getString(R.string.height_and_width_photo),
            width = utils.getDimension2(R.dimen.imageview_width_min)){
            // The logo view is recorded as pendingImage before the picker opens, so a later crop
            // result in onActivityResult is stored under "logo".
            pendingImage=imgLogo
            AppDialogs.showImagePickerDialog(this)
        }

        txtDeleteLogo= fv.createTextView(this,expLogo.lytBody,getString(R.string.del_logo),R.color.btn_delete,gravity=android.view.Gravity.CENTER)
        // Each delete label starts hidden and is shown once a stored or newly chosen image exists
        // for it.
        txtDeleteLogo.visibility=View.GONE

        val expSign=ExpandableSection(this,lytAll,title=getString(R.string.sell_sign))
        imgSign= MyImageView(
            self,
            expSign.lytBody,
            textResId = R.string.select_image,
            hint = getString(R.string.click_for_sign),
            width = utils.getDimension2(R.dimen.imageview_width_min)){
            // The sign is not returned as an activity result. startActivity is used, and
            // signPending makes the next onResume read the "sign" setting instead.
            val intent=Intent(self,ActivitySign::class.java)
            startActivity(intent)
            signPending=true
            pendingImage = imgSign
        }
        txtDeleteSign= fv.createTextView(this,expSign.lytBody,getString(R.string.del_sign),R.color.btn_delete,gravity=android.view.Gravity.CENTER)
        txtDeleteSign.visibility=View.GONE

        val expStamp=ExpandableSection(this,lytAll,android.view.Gravity.CENTER,title=getString(R.string.stamp))
        imgStamp= MyImageView(
            self,
            expStamp.lytBody,
            textResId = R.string.select_image,
            hint = getString(R.string.height_and_width_stamp),
            width = utils.getDimension2(R.dimen.imageview_width_min)){
            pendingImage=imgStamp
            AppDialogs.showImagePickerDialog(this)
        }

        txtDeleteStamp= fv.createTextView(this,expStamp.lytBody,getString(R.string.del_stamp),R.color.btn_delete,gravity=android.view.Gravity.CENTER)
        txtDeleteStamp.visibility=View.GONE


        txtDeleteLogo.setOnClickListener { v ->
            AppDialogs.showTwoButtonDialog(this,
                getString(R.string.restore_settings),
                getString(R.string.ask_delete)){
                // After the user confirms, the view is cleared and an empty string is stored for
                // the key. The loading code below treats any value of one character or less as no
                // image.
                imgLogo.imageView.setImageDrawable(null)
                SettingTable.putStringSetting("logo","")
                txtDeleteLogo.visibility=View.GONE
            }
        }

        txtDeleteSign.setOnClickListener { v ->
            AppDialogs.showTwoButtonDialog(this,
                getString(R.string.restore_settings),
                getString(R.string.ask_delete)){
                imgSign.imageView.setImageDrawable(null)
                SettingTable.putStringSetting("sign","")
                txtDeleteSign.visibility=View.GONE
            }
        }

        txtDeleteStamp.setOnClickListener { v ->
            AppDialogs.showTwoButtonDialog(this,
                getString(R.string.restore_settings),
                getString(R.string.ask_delete)){
                imgStamp.imageView.setImageDrawable(null)
                SettingTable.putStringSetting("stamp","")
                txtDeleteStamp.visibility=View.GONE
            }
        }
        // Each stored image is decoded at startup. An image is shown, given a gray background and
        // given a visible delete label only when its string is longer than one character and
        // decodes to a non-null bitmap.
        val b64Logo=st.getStringSetting("logo","")
        val logo=AppUtils.decodeBase64Image(b64Logo)

        if(b64Logo.length>1 && logo!=null) {
            imgLogo.imageView.setImageBitmap(logo)
            imgLogo.imageView.setBackgroundColor(getColorOf(R.color.gray_a))
            txtDeleteLogo.visibility=View.VISIBLE
        }

        val b64Sign=st.getStringSetting("sign","")
        val sign=AppUtils.decodeBase64Image(b64Sign)
        if(b64Sign.length>1 && sign!=null) {
            imgSign.imageView.setImageBitmap(sign)
            imgSign.imageView.setBackgroundColor(getColorOf(R.color.gray_a))
            txtDeleteSign.visibility=View.VISIBLE
        }

        val b64Stamp=st.getStringSetting("stamp","")
        val stamp=AppUtils.decodeBase64Image(b64Stamp)

        if(b64Stamp.length>1 && stamp!=null) {
            imgStamp.imageView.setImageBitmap(stamp)
            imgStamp.imageView.setBackgroundColor(getColorOf(R.color.gray_a))
            txtDeleteStamp.visibility=View.VISIBLE
        }


        // Attached after all restoring above, so it reacts only to the user's changes. Choosing
        // vertical or horizontal stores 1 or 2 and calls setProductVisible(false), which makes the
        // product code and product info boxes visible. Choosing mini stores 8 and leaves their
        // visibility unchanged.
        radioGroupPaperSize.setOnCheckedChangeListener { radioGroup, i ->
            when(i){
                R.id.rdMini->{
                    PaperSizePrefs.setPaperSize(8)
                }
                R.id.rdVertical->{
                    PaperSizePrefs.setPaperSize(1)
                    setProductVisible(false)
                }
                R.id.rdHorizontal->{
                    PaperSizePrefs.setPaperSize(2)
                    setProductVisible(false)
                }
            }
        }
    }
    /**
     * Runs on every resume, but does work only on the first resume after the sign activity was
     * started, because signPending is cleared before reading. A stored sign longer than two
     * characters is decoded and shown, and its delete label is revealed. A shorter value leaves
     * the view and label as they were.
     */
    override fun onResume() {
        super.onResume()
        if(signPending) {
            signPending = false
            val st = SettingTable
            val b64Sign = st.getStringSetting("sign", "")
            if (b64Sign.length > 2) {
                txtDeleteSign.visibility = View.VISIBLE
                val sign = AppUtils.decodeBase64Image(b64Sign)
                imgSign.imageView.setImageBitmap(sign)
            }
        }
    }
}
