/*
 * Lets a shop owner view and edit the online-shop settings held on a backend, and choose which
 * local products and SKUs are online. onCreate builds the whole form in code and calls
 * loadSettings, whose POST response fillSettings parses into the fields and into selectedProducts.
 * saveSettings posts ActivityOnlineShopUpdateRequest, which reads those same fields back from the
 * activity when its parameters are built. selectedProducts, a list of "product<id>" and "sku<id>"
 * tokens, is shared by fillSettings, the selector callbacks, refreshProductViews and the update
 * request. The online-products section works on the local product and sku tables through
 * selectOnlineProducts and applyOnlineProducts.
 */
package tools.activity.onlineshop

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.account.AccountManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.rey.material.widget.CheckBox
import database.KeyValue
import database.TableOps
import network.JsonPostRequest
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import sku.SkuRepo
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import tools.custom_views.MyFlexView
import tools.custom_views.my_selector.MySelector
import tools.my_selector.product.ActivityProductSelect
import widgets.ExpandableSection
import widgets.FormViews
import widgets.MessageBar

class ActivityOnlineShop : SecureBaseActivity() {

    /**
     * Shows the public link built from edtID; updateShopLink rewrites it on every edit of the ID.
     */
    lateinit var onlineShopLinkById:TextView
    lateinit var edtID:MyEditText
    // server codes of the shipping methods, named by their position in the selector
    val shippingTypeId3=0;
    val shippingTypeId2=1;
    val shippingTypeId1=2;
    val shippingTypeId0=3;

    /**
     * Remaining active days read from "deactive_day" and shown in txtDeactive; it is not sent back
     * on save.
     */
    private var deactiveDay:Long=0
    lateinit var txtDeactive:TextView
    lateinit var selectedCurrency:MySelector
    lateinit var chkTax: CheckBox
    lateinit var flexView: MyFlexView
    lateinit var shippingMethod: MySelector
    lateinit var edtInstagram: MyEditText
    lateinit var edtWhatsApp:MyEditText
    lateinit var edtTelegram:MyEditText
    lateinit var edtApkLink:MyEditText
    lateinit var edtLocation:MyEditText
    lateinit var edtEnamad:MyEditText
    lateinit var edtMerchantId: MyEditText
    lateinit var edtShippingStatic: MyEditText
    lateinit var edtShippingWeight: MyEditText
    lateinit var edtSite:MyEditText

    lateinit var lytAll:LinearLayout

    /**
     * Holds tokens such as "product12" or "sku7"; they are joined with '#' for the "shegeft_angiz"
     * parameter and drawn as chips in flexView.
     */
    lateinit var selectedProducts:ArrayList<String>

    lateinit var edtName:MyEditText
    lateinit var edtAddress:MyEditText
    lateinit var edtMobile:MyEditText
    lateinit var edtPhone:MyEditText
    lateinit var edtInfo:MyEditText
    lateinit var edtAbout:MyEditText
    lateinit var edtRules:MyEditText





    /**
     * Appends an empty text view; onCreate calls it between items to put a blank row between them.
     */
    fun addTextView(wrapper: ViewGroup):TextView{
        return FormViews.createTextView(self,wrapper,"")
    }

    /**
     * The form is built entirely in code, so the order of the calls below is the order of the
     * views on screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_shop)
        // lytAll must be assigned before loadSettings, which hides it while the request is
        // pending.
        lytAll=findViewById(R.id.lytAll)
        setHeaderTitle("تنظیمات آنلاین شاپ")
        selectedProducts=ArrayList()
        disableRefresh()

        // Runs before the fields below exist. Its listeners run only after the request completes,
        // and fillSettings writes to edtName, chkTax and the other fields, so it depends on
        // onCreate having finished by then.
        loadSettings()




        // The bottom bar is reduced to a single Save button that triggers saveSettings.
        bottomView.txtRight.visibility=View.GONE
        bottomView.txtHelp.visibility=View.GONE
        bottomView.txtCenter.text=getString(R.string.save)
        bottomView.cardView.setOnClickListener{ saveSettings() }


        addTextView(lytAll)
        txtDeactive=FormViews.createTextView(self,lytAll,"",0,0f,17)
        addTextView(lytAll)
        // These buttons only start the related online-shop activities; they carry no data from
        // this form.
        val action21  = { openSellList(this) }
        MyBtn(self,lytAll,0,"نمایش لیست فرو\u200cش\u200cها",0,false,0,0f,0f,0,0,null,action21)
        val action20 = { openComments(this) };
        MyBtn(self,lytAll,0,"نمایش لیست نظرات",0,false,0,0f,0f,0,0,null,action20);
        val action22 = { openSliders(this) };
        MyBtn(self,lytAll,0,"تصاویر اسلایدر",0,false,0,0f,0f,0,0,null,action22)


        val action1 = { openOffCodes(this) };
        MyBtn(self,lytAll,0,"کد تخفیف",0,false,0,0f,0f,0,0,null,action1)

        val s1 = getString(R.string.onlineShopMainSettings);
        val sec1=ExpandableSection(self,lytAll,0,0f,s1,false,true)
        addTextView(sec1.lytBody)
        FormViews.createTextView(self,sec1.lytBody,"اطلاعات زیر در سایت برای مشتری قابل مشاهده خواهد بود.",0,0f,17)
        addTextView(sec1.lytBody)
        edtName=MyEditText(self,sec1.lytBody,null,"نام فروشگاه",false,0,0,100)
        edtMobile=MyEditText(self,sec1.lytBody,null,"شماره موبایل",false,0,0,50)
        edtPhone=MyEditText(self,sec1.lytBody,null,"تلفن ثابت",false,0,0,50)
        edtAddress=MyEditText(self,sec1.lytBody,null,"آدرس",false,2,0,1000)
        edtInstagram=MyEditText(self,sec1.lytBody,null,"آیدی اینستاگرام برای مثال myid",false,0,0,50)
        edtTelegram=MyEditText(self,sec1.lytBody,null,"آیدی تلگرام برای مثال myid",false,0,0,50)
        edtWhatsApp=MyEditText(self,sec1.lytBody,null,"شماره واتس اپ برای مثال 98912345678",false,0,0,50)
        edtApkLink=MyEditText(self,sec1.lytBody,null,"لینک دانلود نسخه اندروید برای مثال https://bazzar.ir/app_name",false,0,0,50)
        edtLocation=MyEditText(self,sec1.lytBody,null,"مختصات فروشگاه برای مثال 35.796288, 51.402170",false,0,0,200)
        edtInfo=MyEditText(self,sec1.lytBody,null,"توضیحات بیشتر در خصوص فروشگاه",false,2,0,2500)
        edtAbout=MyEditText(self,sec1.lytBody,null,"درباره ما",false,2,0,4000)
        edtRules=MyEditText(self,sec1.lytBody,null,"قوانین و مقررات",false,2,0,4000)
        addTextView(sec1.lytBody)
        // Explains that the shop ID is appended to the end of the shop link.
        var s = Extensions.toCleanText("توجه: ") + "شناسه فروشگاه را در بخش زیر وارد کنید. شناسه در انتهای لینک اضافه میشود. برای مثال اگر شناسه را  onlineShop وارد کنید. لینک فروشگاه شما بصورت زیر خواهد بود. \n www.shopsite.example/onlineShop"
        FormViews.createTextView(self,sec1.lytBody,s)
        addTextView(sec1.lytBody)

        edtID=MyEditText(self,sec1.lytBody,null,"شناسه فروشگاه",false,0,0,50)
        addTextView(sec1.lytBody)
        val action11  = { updateShopLink(this) }
        // Every edit of the ID rebuilds the link text below, so the link always matches the
        // current field value.
        edtID.addWorkWatcher(action11);

        // Tapping the link copies the full URL to the clipboard via shareShopLink.
        onlineShopLinkById=FormViews.createTextView(self,sec1.lytBody,"",0,0f,0,0,false) { shareShopLink(this, it) };
        MessageBar(self,sec1.lytBody,"",0,0, getColorOf(R.color.colorPrimary));

        s = Extensions.toCleanText("در صورتی که وبسایت و درگاه بانکی دارید, اطلاعات زیر را تکمیل کنید.")
        FormViews.createTextView(self,sec1.lytBody,s);

        addTextView(sec1.lytBody)

        edtSite=MyEditText(self,sec1.lytBody,null,"ادرس وبسایت برای مثال (mysite.ir)",false,0,0,100)
        edtMerchantId=MyEditText(self,sec1.lytBody,null,"کد درگاه زرین پال",false,0,0,200)
        edtEnamad=MyEditText(self,sec1.lytBody,null,"لینک اینماد",false,0,0,200)

        val s2 = "کالاهای شگفت انگیز";
        val sec2 = ExpandableSection(self, lytAll, 0, 0f, s2, false, true)
        addTextView(sec2.lytBody)
        FormViews.createTextView(self, sec2.lytBody, "کالاهای شگفت انگیز با تخفیف ارایه میشود. و در صفحه اصلی سایت برای مشتری نمایش داده میشود.", 0, 0f, 17)
        FormViews.createTextView(self, sec2.lytBody, "درصد تخفیف برای هر کالا در بخش اطلاعات کالا قابل تنظیم میباشد.", 0, 0f, 17)

        flexView= MyFlexView(self)
        flexView.setClearBtnVisibility(false)
        sec2.lytBody.addView(flexView)
        flexView.setHintAndDescText(getString(R.string.addProductsForSpecialProducts))

        val action3  = { addProducts(this) }
        MyBtn(self,sec2.lytBody,MyBtn.getTypeBordered(),"افزودن کالا",0,false,0,0f,0f,0,0,null,action3)
        // ------------ sec2

        val s3 = "اطلاعات تکمیلی";
        val sec3 = ExpandableSection(self, lytAll, 0, 0f, s3, false, true);
        addTextView(sec3.lytBody);
        FormViews.createTextView(self, sec3.lytBody, "واحد پولی مربوط به درگاه بانک براساس تومان میباشد. اگر واحد پولی شما در اپلیکیشن مدیریت فروشگاه ریال میباشد، حتما از قسمت زیر ریال را انتخاب کنید.", 0, 0f, 17);
        addTextView(sec3.lytBody);
        // Item 0 is rial and item 1 is toman; the server stores rial as 2 and toman as 1. The
        // chosen index is read at save time by the update request.
        selectedCurrency=MySelector(self,sec3.lytBody,null,getString(R.string.defaultMonetaryUnit),false);
        val action4  = { selectRial() }
        selectedCurrency.addItem("ریال",action4)
        val action5  = { selectToman() }
        selectedCurrency.addItem("تومان",action5)




        chkTax=FormViews.createCheckBox(self,sec3.lytBody,"اعمال مالیات بر ارزش افزوده برای کالاها در زمان فروش")

        // ----------- sec3
        val s4 = "محاسبه هزینه ارسال";
        val sec4 = ExpandableSection(self, lytAll, 0, 0f, s4, false, true);
        addTextView(sec4.lytBody);
        FormViews.createTextView(self, sec4.lytBody, "از این بخش میتوانید روش محاسبه هزینه بسته\u200cبندی و ارسال را تعیین کنید. (هزینه باید براساس واحد پولی که تعیین کردید وارد شود)", 0, 0f, 17);
        addTextView(sec4.lytBody);
        // Item order is significant: the selected index is turned into a server shipping code
        // through shippingTypeId0..3. '#' in each label becomes a line break so the label shows on
        // two lines.
        shippingMethod=MySelector(self,sec4.lytBody,null,"",false)
        val action6  = { hideShippingPrices(this) }
        shippingMethod.addItem("پرداخت#در محل".replace("#","\n"),action6)
        val action7  = { showWeightPrice(this) }
        shippingMethod.addItem("هزینه براساس#وزن مرسوله".replace("#","\n"),action7)
        val action8  = { showStaticPrice(this) }
        shippingMethod.addItem("هزینه ثابت برای#هر خرید".replace("#","\n"),action8)
        val action9  = { hideShippingFields(this) }
        shippingMethod.addItem("هزینه ارسال#رایگان".replace("#","\n"),action9)
        // Only one of the two price fields is visible at a time, set by the selected shipping
        // item. Both values are still sent on save whatever their visibility.
        edtShippingStatic=MyEditText(self,sec4.lytBody,null,"هزینه ثابت برای هر خرید",false,0,
            MyEditText.decimalType)
        edtShippingWeight=MyEditText(self,sec4.lytBody,null,"هزینه برای هر یک کیلوگرم مرسوله",false,0,
            MyEditText.decimalType)

        // ----------- sec4
        val s5 = "کالاهای آنلاین"
        val sec5 = ExpandableSection(self, lytAll, 0, 0f, s5, false, true);
        addTextView(sec5.lytBody);
        FormViews.createTextView(self, sec5.lytBody, "کالاها در فروشگاه آنلاین نمایش داده نمیشود مگر اینکه بصورت آنلاین باشند. برای آنلاین کردن کالا میتوانید کالا را ویرایش کرده و تیک آنلاین را بزنید.", 0, 0f, 17);
        FormViews.createTextView(self, sec5.lytBody, "همچنین از این بخش میتوانید بصورت گروهی کالاها را آنلاین نمایید.", 0, 0f, 17);
        // Opens the product selector pre-filled from the local is_online flags; the result is
        // written back to the local tables.
        val action10 = { selectOnlineProducts(this) }
        MyBtn(self,sec5.lytBody,MyBtn.getTypeBordered(),"انتخاب کالا",0,false,0,0f,0f,0,0,null,action10)

    }

    /**
     * Without a network connection or for a guest account, nothing is requested and the form stays
     * visible and empty. Otherwise the form is hidden until a response or an error arrives.
     */
    fun loadSettings() {
        if (!AppUtils.isNetworkConnected())
            return

        if (AccountManager.isGuest())
            return;

        // The form stays hidden until either listener makes it visible again, so old or empty
        // values are not edited while the response is pending.
        lytAll.visibility=View.GONE

        val dialog = AppUtils.createLoadingDialog(self)
        val listener = Response.Listener<String> { s1 ->
            lytAll.visibility=View.VISIBLE
            AppUtils.dismissSafely(dialog);
            fillSettings(s1)
        }

        // On failure the form is shown with whatever values it already has, and the user is told
        // of a connection problem.
        val errorListener = Response.ErrorListener { e1->
            lytAll.visibility=View.VISIBLE
            AppUtils.dismissSafely(dialog)
            AppDialogs.showTwoButtonDialog(self, "توجه", getString(R.string.connectionProblem))
            onLoadError(e1)
        }

        val request = ActivityOnlineShopSettingsRequest("https://www.backend.example/app/supermarket/online_shop/action.php", listener, errorListener);
        // The first attempt waits 35 s. With one retry and a backoff multiplier of 1.0, Volley
        // doubles the timeout to 70 s for the retry, so the user can wait about 105 s in all.
        request.setRetryPolicy(DefaultRetryPolicy(35000, 1, 1.0f));
        SupermarketApp.addToRequestQueue(request, "");

    }

    /**
     * Fills every field from the server JSON. An empty response returns at once and leaves the
     * form blank. The keys, including "aboute_us" and "e_nemad", must match those sent by
     * ActivityOnlineShopUpdateRequest.
     */
    private fun fillSettings(s1: String) {

        if (s1.length<1)
            return ;

        val json = AppUtils.parseJsonObject(s1);

        edtName.setText(Extensions.getJsonString(json,"name"))
        edtAddress.setText(Extensions.getJsonString(json,"address"))
        edtMobile.setText(Extensions.getJsonString(json,"mobile"))
        edtPhone.setText(Extensions.getJsonString(json,"phone"))
        edtInfo.setText(Extensions.getJsonString(json,"info"))
        edtRules.setText(Extensions.getJsonString(json,"rules"))
        edtAbout.setText(Extensions.getJsonString(json,"aboute_us"))
        edtID.setText(Extensions.getJsonString(json,"shop_id"))
        edtInstagram.setText(Extensions.getJsonString(json,"instagram"))
        edtTelegram.setText(Extensions.getJsonString(json,"telegram"))
        edtWhatsApp.setText(Extensions.getJsonString(json,"whatsapp"))
        edtApkLink.setText(Extensions.getJsonString(json,"apk_link"))
        edtEnamad.setText(Extensions.getJsonString(json,"e_nemad"))
        edtLocation.setText(Extensions.getJsonString(json,"location"))
        // The server stores the tax flag as 1 or 0; any other value leaves the box unchecked.
        chkTax.setCheckedImmediately(Extensions.getJsonInt(json,"have_tax")==1)
        // Both shipping prices arrive as numbers and are formatted for display before being put in
        // the decimal fields.
        var s = PriceFormatter.format2(Extensions.getJsonDouble(json,"shipping_static_price"))
        edtShippingStatic.setText(s)
        s = PriceFormatter.format2(Extensions.getJsonDouble(json,"shipping_weight_price"))
        edtShippingWeight.setText(s)
        edtSite.setText(Extensions.getJsonString(json,"site"))
        edtMerchantId.setText(Extensions.getJsonString(json,"merchant_id"))

        deactiveDay= Extensions.getJsonLong(json,"deactive_day")

        // The '٪' placeholder in the template is replaced by the formatted day count, for example
        // 30 gives a message about 30 more days.
        s="آنلاین شاپ فعال تا ٪ روز دیگر".replace("٪", PriceFormatter.formatPlain(deactiveDay))

        txtDeactive.text=Html.fromHtml(s)

        // Currency code 2 selects rial (index 0) and 1 selects toman (index 1). Any other code
        // leaves the selector as created.
        var j: Int = Extensions.getJsonInt(json,"currency")

        if(j==2){
            selectedCurrency.selectItemAt(0)
        }

        if(j==1){
            selectedCurrency.selectItemAt(1)
        }

        // Inverse of the save-time mapping: code 0 selects index 3, code 3 selects index 0. An
        // unknown code selects nothing.
        j= Extensions.getJsonInt(json,"shipping_type")
        if(j==shippingTypeId3){
            shippingMethod.selectItemAt(3)
        }
        if(j==shippingTypeId2){
            shippingMethod.selectItemAt(2)
        }
        if(j==shippingTypeId1){
            shippingMethod.selectItemAt(1)
        }
        if(j==shippingTypeId0){
            shippingMethod.selectItemAt(0)
        }


        // The value is a '#'-separated list such as "product12#product7#". The empty token after
        // the trailing '#' is skipped by the length check. Tokens "sku" plus a positive number are
        // kept as they are. Other tokens are kept only when their remainder, after removing
        // "product", parses to a positive number, and are re-prefixed with "product".
        s= Extensions.getJsonString(json,"shegeft_angiz")
        for(s1 in s.split("#")){
            if (s1.startsWith("sku") && Extensions.parseLongSafe(s1.removePrefix("sku")) > 0) {
                selectedProducts.add(s1)
                continue
            }
            val theProductId = s1.replace("product", "")
            if (theProductId.length > 0) {
                if (Extensions.parseLongSafe(theProductId) > 0) {
                    val theProductStringId = "product$theProductId"
                    selectedProducts.add(theProductStringId)
                }
            }
        }

        // Drops tokens whose product or SKU is no longer active locally, then draws a chip for
        // each remaining one.
        refreshProductViews()

    }

    /**
     * Asks the backend for the saved settings. The account user name and password travel as POST
     * parameters with every call.
     */
    class ActivityOnlineShopSettingsRequest( url: String, listener: Response.Listener<String>,
                                             errorListener: Response.ErrorListener) :
        JsonPostRequest(Request.Method.POST, url, listener , errorListener) {

        override fun getParams(): MutableMap<String, String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "get_settings";
            params["username"] = AccountManager.getUserName();
            params["password"] = AccountManager.getPassword();
            return params
        }

    }

    /**
     * Holds the activity itself, so the field values are read when getParams is invoked, not when
     * the request object is created.
     */
    class ActivityOnlineShopUpdateRequest( url: String,
                                           private val shop: ActivityOnlineShop, listener: Response.Listener<String>,
                                           errorListener: Response.ErrorListener) :
        JsonPostRequest(Request.Method.POST, url, listener, errorListener) {

        override fun getParams(): MutableMap<String, String> {

            // Joins the tokens with a trailing '#', for example ["product12","sku7"] gives
            // "product12#sku7#", which matches the split in fillSettings. An empty list gives "".
            var s:String=""
            for(samp:String in shop.selectedProducts){
                s += "$samp#"
            }


            val params = AppUtils.buildRequestParams()
            params["action"] = "update_settings"
            params["username"]=AccountManager.getUserName()
            params["password"]=AccountManager.getPassword()
            params["name"]=shop.edtName.string
            params["shop_id"]=shop.edtID.string
            params["address"]=shop.edtAddress.string
            params["phone"]=shop.edtPhone.string
            params["mobile"]=shop.edtMobile.string
            params["info"]=shop.edtInfo.string
            params["rules"]=shop.edtRules.string
            params["aboute_us"]=shop.edtAbout.string
            params["site"]=shop.edtSite.string
            params["e_nemad"]=shop.edtEnamad.string
            params["instagram"]=shop.edtInstagram.string
            params["telegram"]=shop.edtTelegram.string
            params["whatsapp"]=shop.edtWhatsApp.string
            params["apk_link"]=shop.edtApkLink.string
            params["location"]=shop.edtLocation.string
            params["merchant_id"]=shop.edtMerchantId.string
            params["shegeft_angiz"]=s;
            params["have_tax"]=if(shop.chkTax.isChecked) "1" else "0"
            // Sent as Kotlin Double text, so an entry of 15000 is sent as "15000.0".
            params["shipping_static_price"]=shop.edtShippingStatic.double.toString()
            params["shipping_weight_price"]=shop.edtShippingWeight.double.toString()

            // When the selected index is neither 0 nor 1, no "currency" key is sent at all.
            if (shop.selectedCurrency.getCurrentSelectedItem() == 0)
                params["currency"] = "2";

            if (shop.selectedCurrency.getCurrentSelectedItem() == 1)
                params["currency"] = "1";

            // Each branch sends three minus the selected index. When no index from 0 to 3 is
            // selected, "shipping_type" is left out.
            if (shop.shippingMethod.getCurrentSelectedItem() == 3)
                params["shipping_type"] = shop.shippingTypeId3.toString();

            if (shop.shippingMethod.getCurrentSelectedItem() == 2)
                params["shipping_type"] = shop.shippingTypeId2.toString();

            if (shop.shippingMethod.getCurrentSelectedItem() == 1)
                params["shipping_type"] = shop.shippingTypeId1.toString();

            if (shop.shippingMethod.getCurrentSelectedItem() == 0)
                params["shipping_type"] = shop.shippingTypeId0.toString();

            return params;
        }
    }

    /**
     * Static handlers that receive the activity explicitly, so the lambdas built in onCreate can
     * pass this.
     */
    companion object {

        /**
         * Pre-selects every product and SKU that is online and not removed, using the same
         * "product<id>" and "sku<id>" token form as the selector result.
         */
        private fun selectOnlineProducts(shop: ActivityOnlineShop) {
            val tmpSelectedProducts = ArrayList<String>()
            val cursor = SupermarketApp.database
                .rawQuery("SELECT product_id FROM product WHERE is_online = 1 and remove = 0",null)
            while(cursor.moveToNext()){
                val s2 = "product"+Extensions.getCursorLong(cursor,"product_id").toString()
                tmpSelectedProducts.add(s2)
            }
            cursor.close()

            val cursor2 = SupermarketApp.database
                .rawQuery("SELECT sku_id FROM sku WHERE is_online = 1 and remove = 0",null)
            while(cursor2.moveToNext()){
                val s2 = "sku"+Extensions.getCursorLong(cursor2,"sku_id").toString()
                tmpSelectedProducts.add(s2);
            }
            cursor2.close()
            // The chosen list is handed to applyOnlineProducts, which writes the flags back.
            ActivityProductSelect.openSelector(shop.self,0,tmpSelectedProducts,
                null, {it: ArrayList<String> -> applyOnlineProducts(shop, it) })

        }

        /**
         * Syncs is_online with the chosen tokens in three passes: products, SKUs, then advanced
         * products. A row is written only when its flag actually changes, so unchanged rows cause
         * no update.
         */
        private fun applyOnlineProducts(shop: ActivityOnlineShop, it:ArrayList<String>) {
            var cursor = SupermarketApp.database
                .rawQuery("SELECT product_id , is_online FROM product WHERE remove = 0",null)
            while(cursor.moveToNext()){
                val id = Extensions.getCursorLong(cursor,"product_id")
                val isOnline = Extensions.getCursorLong(cursor,"is_online");
                val str = "product$id";
                // Chosen and offline rows become online; rows not chosen that are online become
                // offline.
                if(it.contains(str)){
                    if(isOnline == 0L){
                        val kvs = ArrayList<KeyValue>();
                        kvs.add(KeyValue("is_online","1"));
                        TableOps.updateRowsWhere("product",kvs,KeyValue("product_id",""+id),true)
                    }
                }
                else{
                    if(isOnline == 1L){
                        val kvs = ArrayList<KeyValue>();
                        kvs.add(KeyValue("is_online","0"))
                        TableOps.updateRowsWhere("product",kvs,KeyValue("product_id",""+id),true)
                    }
                }
            }
            cursor.close()


            cursor = SupermarketApp.database
                .rawQuery("SELECT sku_id , is_online FROM sku WHERE remove = 0",null)
            while(cursor.moveToNext()){
                val id = Extensions.getCursorLong(cursor,"sku_id")
                val isOnline = Extensions.getCursorLong(cursor,"is_online")
                val str = "sku$id"
                if(it.contains(str)){
                    if(isOnline == 0L){
                        val kvs = ArrayList<KeyValue>()
                        kvs.add(KeyValue("is_online","1"))
                        TableOps.updateRowsWhere("sku",kvs,KeyValue("sku_id",""+id),true)
                    }
                }
                else{
                    if(isOnline == 1L){
                        val kvs = ArrayList<KeyValue>()
                        kvs.add(KeyValue("is_online","0"))
                        TableOps.updateRowsWhere("sku",kvs,KeyValue("sku_id",""+id),true)
                    }
                }
            }
            cursor.close()

            // an advanced product is online only while at least one of its SKUs is online
            val advancedProducts = ArrayList<Long>()
            cursor = SupermarketApp.database
                .rawQuery("SELECT product_id FROM sku WHERE remove = 0 and is_online = 1",null)
            while(cursor.moveToNext()){
                advancedProducts.add(Extensions.getCursorLong(cursor,"product_id"))
            }
            cursor.close()

            cursor = SupermarketApp.database
                .rawQuery("SELECT product_id , is_online FROM product WHERE remove = 0 and is_advanced_product = 1",null)
            // This pass overrides the first one for advanced products. For example, advanced
            // product 5 picked directly but with no online SKU is set back to 0, while one that
            // was left out but has an online SKU is set to 1.
            while(cursor.moveToNext()){
                val id = Extensions.getCursorLong(cursor,"product_id")
                val isOnline = Extensions.getCursorLong(cursor,"is_online")
                if(advancedProducts.contains(id)){
                    if(isOnline == 0L){
                        val kvs = ArrayList<KeyValue>()
                        kvs.add(KeyValue("is_online","1"))
                        TableOps.updateRowsWhere("product",kvs,KeyValue("product_id",""+id),true)
                    }
                }
                else{
                    if(isOnline == 1L){
                        val kvs = ArrayList<KeyValue>()
                        kvs.add(KeyValue("is_online","0"))
                        TableOps.updateRowsWhere("product",kvs,KeyValue("product_id",""+id),true)
                    }
                }
            }
            cursor.close()

            // Shown after all three passes; the flags are written to the local database.
            AppDialogs.showTwoButtonDialog(shop, "توجه", "تغییرات با موفقیت ذخیره شد.")
        }

        private fun openSliders(shop: ActivityOnlineShop) {
            // Opens the slider image screen; nothing from this form is passed.
            shop.startActivity(Intent(shop,ActivityOnlineSliders::class.java))
        }

        private fun openOffCodes(shop: ActivityOnlineShop) {
            shop.startActivity(Intent(shop,ActivityOnlineOffCodes::class.java))
        }

        private fun updateShopLink(shop: ActivityOnlineShop) {
            if(shop.edtID.string.length==0){
                shop.onlineShopLinkById.text=""
                return
            }
            shop.onlineShopLinkById.text="لینک شما:\nhttps://shopsite.example/${shop.edtID.string}\n"
        }

        /**
         * Copies the same URL that updateShopLink displays. With an empty ID the bare base URL is
         * copied.
         */
        private fun shareShopLink(shop: ActivityOnlineShop, view: View) {
            val s1 = "https://shopsite.example/"+shop.edtID.string
            AppUtils.copyToClipboard(shop,s1)
            AppUtils.showToast(shop, shop.getString(R.string.link_copied))
        }

        /**
         * Removes the first matching token from the list and its chip from flexView; the change
         * reaches the server only on the next save.
         */
        private fun removeProduct(shop: ActivityOnlineShop, s1: String, view: View, view1: View) {
            shop.selectedProducts.remove(s1)
            shop.flexView.removeItem(view)
        }

        /**
         * The server answers with a plain string: "shop_id_exist" means the ID is taken, "ok"
         * means saved, and any other text is reported as a connection problem.
         */
        private fun showUpdateResult(dialog: Dialog, shop: ActivityOnlineShop, s1: String) {

            AppUtils.dismissSafely(dialog);
            if (s1 == "shop_id_exist")
                AppDialogs.showTwoButtonDialog(shop, "توجه",
                    "شناسه وارد شده قبلا ثبت شده است. لطفا از شناسه دیگری استفاده کنید.");
            else if (s1 == "ok")
                AppDialogs.showTwoButtonDialog(shop, "توجه", "اطلاعات با موفقیت ثبت شد.");
            else {
                val msg = shop.getString(R.string.connectionProblem);
                AppDialogs.showTwoButtonDialog(shop, "توجه", msg);
            }
        }

        private fun openSellList(shop: ActivityOnlineShop) {
            shop.startActivity(Intent(shop,ActivityOnlineSellList::class.java))
        }

        private fun openComments(shop: ActivityOnlineShop) {
            shop.startActivity(Intent(shop,ActivityOnlineComments::class.java))
        }

        /**
         * Fixed price per purchase: only the static price field is shown.
         */
        private fun showStaticPrice(shop: ActivityOnlineShop) {
            shop.edtShippingStatic.visibility=View.VISIBLE
            shop.edtShippingWeight.visibility=View.GONE
        }

        /**
         * Price by weight: only the per-kilogram field is shown.
         */
        private fun showWeightPrice(shop: ActivityOnlineShop) {
            shop.edtShippingStatic.visibility=View.GONE
            shop.edtShippingWeight.visibility=View.VISIBLE
        }

        /**
         * Pay on delivery needs no price, so both fields are hidden.
         */
        private fun hideShippingPrices(shop: ActivityOnlineShop) {
            shop.edtShippingStatic.visibility=View.GONE
            shop.edtShippingWeight.visibility=View.GONE
        }

        /**
         * Free shipping also hides both price fields; it differs from hideShippingPrices only in
         * which selector item calls it.
         */
        private fun hideShippingFields(shop: ActivityOnlineShop) {
            shop.edtShippingStatic.visibility=View.GONE
            shop.edtShippingWeight.visibility=View.GONE
        }

        /**
         * Pre-fills the selector with the tokens whose product passes ProductDao.isColumnZero or
         * whose SKU is active. toLong throws for a token without digits after its prefix;
         * fillSettings admits only tokens with a positive number after the prefix.
         */
        private fun addProducts(shop: ActivityOnlineShop) {
            val selectedProducts = ArrayList<String>()
            for(s in shop.selectedProducts) {
                if (s.startsWith("product")) {
                    val id = s.replace("product", "").toLong()
                    if(ProductDao.isColumnZero(id))
                        selectedProducts.add(s);
                }
                else if (s.startsWith("sku")) {
                    val id = s.replace("sku", "").toLong()
                    if(SkuRepo.isActive(id))
                        selectedProducts.add(s);
                }
            }
            // The result replaces the whole list through replaceSelectedProducts rather than being
            // merged into it.
            ActivityProductSelect.openSelector(shop,0,selectedProducts,
                null,{it:ArrayList<String> -> replaceSelectedProducts(shop,it)})
        }

        /**
         * Replaces the list with exactly the selector result and redraws; nothing is saved until
         * saveSettings runs.
         */
        private fun replaceSelectedProducts(shop: ActivityOnlineShop, it: ArrayList<String>) {
            shop.selectedProducts.clear()
            shop.selectedProducts.addAll(it)
            shop.flexView.reset();
            shop.refreshProductViews();
        }

        private fun selectToman() {

        }

        private fun selectRial() {

        }

        private fun onLoadError(e1: VolleyError) {

        }

        private fun onUpdateError(e1:VolleyError) {

        }
    }

    /**
     * First prunes selectedProducts in place, then draws it. Tokens with neither prefix are
     * dropped, as are inactive ones: ["product12","sku7"] with SKU 7 inactive becomes
     * ["product12"].
     */
    fun refreshProductViews() {

        flexView.reset()
        val tmpSelectedProducts=ArrayList<String>()
        for(s:String in selectedProducts){
            if (s.startsWith("product")) {
                val id :Long= s.replace("product", "").toLong()
                if (ProductDao.isColumnZero(id))
                    tmpSelectedProducts.add(s)
            }
            else if(s.startsWith("sku")){
                val id :Long= s.replace("sku", "").toLong()
                if (SkuRepo.isActive(id))
                    tmpSelectedProducts.add(s)
            }
        }
        // The pruned list replaces the field's contents, so the next save sends only the tokens
        // still valid locally.
        selectedProducts.clear()
        selectedProducts.addAll(tmpSelectedProducts)
        // The ID is taken by stripping "product" or "sku"; SKU chips show and open the SKU. Each
        // chip's delete button removes its own string s, captured per iteration.
        for(s:String in selectedProducts){
            val isSku = s.startsWith("sku")
            // Both prefixes are stripped, so "sku7" gives 7 and "product12" gives 12.
            val id=Extensions.parseLongSafe(s.replace("product","").replace("sku",""))
            val itemString=if (isSku) SkuRepo.getName(id) else ProductDao.getProductName(id)
            val action2  = { if (isSku) SkuRepo.openDetail(self, id) else openProduct(id) }
            val item: View = FormViews.inflateItem(self,itemString,action2)
            val btn=item.findViewById<View>(R.id.btnDelete)
            btn.setOnClickListener{removeProduct(this,s,item,it)}
            flexView.addItem(item)
        }

    }

    /**
     * Opens the product's detail view for the given id.
     */
    private fun openProduct(id: Long) {
        ProductDao.openProductView(self,id)
    }

    /**
     * Uses the same network and guest guards as loadSettings, so nothing is sent offline or for a
     * guest account.
     */
    fun saveSettings() {


        if (!AppUtils.isNetworkConnected())
            return

        if (AccountManager.isGuest())
            return

        // An empty ID is allowed; 1 to 4 characters are rejected before any request is made. For
        // example "shop" is rejected while "shop1" passes.
        if (edtID.string.length > 0 && edtID.string.length < 5) {
            AppDialogs.showTwoButtonDialog(self, "توجه", "شناسه فروشگاه حداقل باید ۵ کاراکتر باشد.");
            edtID.showError("حداقل باید ۵ کاراکتر باشد");
            return;
        }

        // The progress dialog is dismissed by showUpdateResult once the server answers, or by the
        // error listener when the request fails.
        val dialog = AppUtils.createLoadingDialog(self);

        val listener = Response.Listener<String> {  s1 ->
            showUpdateResult(dialog,this,s1)
        }

        val action12 = Response.ErrorListener { e1 ->
            AppUtils.dismissSafely(dialog)
            AppDialogs.showTwoButtonDialog(self, "توجه", getString(R.string.connectionProblem))
            onUpdateError(e1)
        }

        // Passing this lets getParams read the current field values and the pruned
        // selectedProducts when the request is built.
        val request = ActivityOnlineShopUpdateRequest("https://www.backend.example/app/supermarket/online_shop/action.php", this, listener, action12);
        // Same timeouts as loading: 35 s, then 70 s on the single retry.
        request.setRetryPolicy(DefaultRetryPolicy(35000, 1, 1.0f));
        SupermarketApp.addToRequestQueue(request, "");

    }
}
