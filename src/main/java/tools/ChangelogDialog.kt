/*
 * Builds a fixed, newest-first list of release entries and shows them as rows in a styled dialog.
 * getChangelog creates the entries, each holding a version name and its change lines.
 * showChangelog inflates the dialog and turns each entry into one formatted text row followed by a
 * MessageBar. It then styles every row at once. The list is rebuilt on every call and is not
 * cached.
 */
package tools

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import widgets.FormViews
import widgets.MessageBar

object ChangelogDialog {
    /**
     * Only the version name and the change list have getters. versionCode is held privately and
     * nothing in this object reads it.
     */
    class ChangelogEntry(private val versionCode: Int, private val version_name: String, private val changes: ArrayList<String>) {
        fun getVersionName(): String = version_name
        fun getChanges(): ArrayList<String> = changes
    }

    /**
     * Needs SupermarketApp.instance to be set, because the shared label comes from its context.
     * The order of the returned list is the order in which the dialog shows the entries, so a new
     * entry belongs at the front of the final arrayListOf. Every entry except the last adds the
     * lbl_under_edit string as its final change line.
     */
    fun getChangelog(): ArrayList<ChangelogEntry> {
        val label = SupermarketApp.instance.context.getString(R.string.lbl_under_edit)

        val newFeature = ChangelogEntry(290, "1.7.0", arrayListOf(
            "بهبود کلی اپلیکیشن", label
        ))

        val bugFix = ChangelogEntry(289, "1.6.9", arrayListOf(
            "بهینه سازی برای اندروید ۱۵", label
        ))

        val moneyTransfers = ChangelogEntry(286, "1.6.6", arrayListOf(
            "لینک معاملات (امکان مشاهده آنلاین معاملات توسط مشتری)",
            "آدرس مشتری در رسید خرید",
            "بهبود عملکرد کلی", label
        ))

        val securityFix = ChangelogEntry(283, "1.6.3", arrayListOf(
            "امکان پرداخت هزینه ارسال در محل در آنلاین شاپ", label
        ))

        val warehouses = ChangelogEntry(278, "1.5.8", arrayListOf(
            "تجمیع کالاهای چند فاکتور فروش", label
        ))

        val reports = ChangelogEntry(276, "1.5.6", arrayListOf(
            "انتقال کالا بین ۲ انبار", label
        ))

        val backup = ChangelogEntry(274, "1.5.4", arrayListOf(
            "نوتیفیکیشن برای آنلاین شاپ", "امکان ویرایش عنوان سال مالی", label
        ))

        val onlineOrder = ChangelogEntry(273, "1.5.3", arrayListOf("نوتیفیکیشن برای ثبت سفارش جدید در کاتالوگ آنلاین", "دستیار", label))

        val checkDate = ChangelogEntry(270, "1.4.9", arrayListOf("توضیحات کالا در افزونه کاتالوگ کالا", "امکان درج درباره و قوانین در آنلاین شاپ", label))

        val gallery = ChangelogEntry(269, "1.4.8", arrayListOf("افزونه کاتالوگ کالا", label))

        val history = ChangelogEntry(268, "1.4.7", arrayListOf("امکان ثبت دوره مالی", label))

        val multiUser = ChangelogEntry(265, "1.4.5", arrayListOf("امکان استفاده فایل پشتیبان اندروید در ویندوز", label))

        val test = ChangelogEntry(264, "1.4.4", arrayListOf("امکان ثبت کد تخفیف در آنلاین شاپ", "بارکد برای لینک فاکتور", label))

        val onlinePrice = ChangelogEntry(263, "1.4.3", arrayListOf("امکان ثبت مختصات برای مشتری", "امکان ثبت نظر در آنلاین شاپ", "بروزرسانی آنلاین شاپ", label))

        val date = ChangelogEntry(262, "1.4.1", arrayListOf("بازطراحی لیست معاملات و گزارشات ورودی و خروجی کالا", "خلاصه معاملات هر روز در نمودار هفتگی", "افزایش کیفیت تصاویر کالاها و ...", "بهبود سرعت محاسبه سود", "بازطراحی صفحه نمایش کالا", "مجموع چک ها به تفکیک در لیست چک\u200cها", label))

        val date2 = ChangelogEntry(261, "1.4.0", arrayListOf("امکان درج کالای پیشرفته در آنلاین شاپ", label))

        val csv = ChangelogEntry(258, "1.3.7", arrayListOf("سفارش گیری از مشتری با کاتالوگ دیجیتالی", "تصویر پروفایل پیش فرض برای اشخاص", label))

        val otherIncome = ChangelogEntry(256, "1.3.6", arrayListOf("مجموع واریزی و برداشت به صندوق یا حساب بانکی در صفحه گزارش\u200c", "فیلد ثبت چک در بخش اشخاص", "نمایش تصویر اسناد در لیست امور مالی", "فیلد دریافتی یا پرداختی در صفحه ثبت خرید یا فروش", label))

        val otherSales = ChangelogEntry(255, "1.3.5", arrayListOf("تخفیف درصدی برای کل فاکتور", label))

        val history2 = ChangelogEntry(251, "1.3.1", arrayListOf("ارسال مانده حساب اشخاص بصورت گروهی در سامانه پیامکی", label))

        val cache = ChangelogEntry(250, "1.3.0", arrayListOf("بازبینی فایل PDF در گزارش\u200cها", "پشتیبان\u200c گیری خودکار و روزانه در حافظه دستگاه (برای فعالسازی این بخش به تنظیمات برنامه مراجعه کنید.)", label))

        val contacts = ChangelogEntry(248, "1.2.8", arrayListOf("آنلاین شاپ", "اضافه شدن وزن و ابعاد برای کالا", "خلاصه معاملات روز", label))

        val sms = ChangelogEntry(246, "1.2.6", arrayListOf("تغییر گروهی قیمت کالاها", "تبدیل رقم به حروف", label))

        val checkFeature = ChangelogEntry(245, "1.2.5", arrayListOf("لینک فاکتور (فقط در اشتراک طلایی)", "لیست کالا براساس تاریخ انقضا", label))

        val fix = ChangelogEntry(243, "1.2.3", arrayListOf("اضافه شدن افزونه سامانه پیامکی", "امکان تایید شماره موبایل و ورود با شماره موبایل", label))

        val taxHandling = ChangelogEntry(242, "1.2.2", arrayListOf("پشتیبان گیری آنلاین از تنظیمات برنامه در اشتراک طلایی", "امکان درج شرح فاکتور (این مورد با توضیحات فاکتور متفاوت هست.)", label))

        val dashboard = ChangelogEntry(235, "1.1.5", arrayListOf("افزودن صفحه پیشخوان و دسترسی سریع", "بهبود بخش ثبت خرید یا فروش", "تگ گذاری برای کالاها", "امکان انتخاب فونت برای اپلیکیشن", "پیش\u200cفاکتور برای مشتری رهگذری", "پشتیبان گیری از همه حساب\u200cهای کاربری در یک فایل", label))

        val drawer = ChangelogEntry(231, "1.1.1", arrayListOf("فیلد جستجوی سریع کالا در بخش خرید و فروش", label))

        val report = ChangelogEntry(230, "1.1.0", arrayListOf("انتقال بین حساب بانکی و صندوق", label))

        val bug = ChangelogEntry(228, "1.0.5", arrayListOf("بازطراحی صفحه اطلاعات شخص", label))

        val helpFix = ChangelogEntry(226, "1.0.3", arrayListOf("افزودن بخش نمودار هفتگی", "اشتراک اطلاعات کالا بصورت تصویری", "بهبود انتخاب کالا در صفحه خرید یا فروش", label))

        // This is the only entry without the trailing label, so its change list has a single line.
        val initialPrint = ChangelogEntry(224, "1.0.1", arrayListOf("بازطراحی کلی اپلیکیشن"))

        return arrayListOf(
            newFeature, bugFix, moneyTransfers, securityFix, warehouses, reports, backup, onlineOrder, checkDate, gallery,
            history, multiUser, test, onlinePrice, date, date2, csv, otherIncome, otherSales, history2, cache, contacts,
            sms, checkFeature, fix, taxHandling, dashboard, drawer, report, bug, helpFix, initialPrint
        )
    }

    fun showChangelog(activity: Activity) {
        // Inflating with a null parent means layout params from the root XML are not applied. The
        // dialog window decides the size instead.
        val layout = activity.layoutInflater.inflate(R.layout.dialog_webview, null)
        val d = AppDialogs.createStyledDialog(activity, layout)
        // Showing a dialog on an activity that is finishing can fail because its window is going
        // away. In that case the dialog is built and filled but never shown.
        if (!activity.isFinishing) d.show()

        layout.findViewById<TextView>(R.id.lblInfo).text = activity.getString(R.string.lbl_changelog)

        val box = layout.findViewById<LinearLayout>(R.id.box)
        layout.findViewById<TextView>(R.id.btnCancel).text = activity.getString(R.string.lbl_ok)
        // The inflated layout is shared with other dialogs. Its img view plays no part in the
        // changelog, so it is removed from layout flow.
        layout.findViewById<TextView>(R.id.img).visibility = View.GONE

        getChangelog().forEach {
            // The row text is markup that the AppUtils wrappers build. The heading is the title2
            // string, a colon and the version name, wrapped in the gold style.
            var text = AppUtils.wrapGoldFont(activity.getString(R.string.title2) + ": " + it.getVersionName())

            // Each change adds a line break, a dash and the change in the small style. For
            // example, an entry with two changes gives the heading, then two "- " lines. The last
            // line of most entries is the shared label.
            it.getChanges().forEach { change ->
                text += "<br>- " + AppUtils.wrapSmallFont(change)
            }

            // The close label is passed as the row's action text. The empty lambda means tapping
            // it does nothing.
            AppUtils.addTitledRow(activity, box, text, activity.getString(R.string.lbl_close)) { }
            // Adds a MessageBar after each entry's row, coloured with the theme's boxColor and
            // drawn without a divider.
            MessageBar(activity, box, color = ThemeUtils.getColor(activity, R.attr.boxColor), showDivider = false)
        }

        // Runs after the loop so that the alternating backgrounds cover every row and bar added to
        // box.
        FormViews.alternateRowBackgrounds(activity, box, true)

        // Runs last so the app font reaches every view in the dialog, including the rows added
        // above. Calling it earlier would leave those rows in the default font.
        AppUtils.applyFontToViews(layout as ViewGroup)
    }
}
