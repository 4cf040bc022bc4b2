package tools.activity

import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.Toast
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import java.io.File
import tools.AppDialogs
import tools.AppUtils
import tools.custom_views.MyBtn
import widgets.FormViews

/** این اکتیویتی زمانی نمایش داده می شود که داده های اشتباهی در اپ باشد */
class ActivityIncorrectDB : SecureBaseActivity() {
    /**
     * Refresh and the bottom bar are turned off, so this screen offers only two actions: wiping
     * local data or opening the contact options.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.adak)
        setHeaderTitle(getString(R.string.wrong_db))

        val viewContent = findViewById<LinearLayout>(R.id.viewContent)
        viewContent.gravity = Gravity.CENTER

        swipeRefreshLayout.isEnabled = false

        bottomView.hide()

        val textView = FormViews.createTextView(self, viewContent, getString(R.string.wrong_db_description), gravity = Gravity.CENTER)
        textView.setTextSize(AppUtils.getDimension(R.dimen.more_text_size))

        MyBtn(self, viewContent, text = getString(R.string.delete_data)) { deleteDataAndExit(this) }

        MyBtn(self, viewContent, text = getString(R.string.contact_us)) { restartApp(this) }
    }

    companion object {
        /**
         * The database file is removed before settings are cleared. The activity then only
         * finishes, so the user has to start the app again, as the toast asks.
         */
        private fun deleteDataAndExit(activity: ActivityIncorrectDB) {
            // حذف فایل دیتابیس اپ
            SupermarketApp.deleteFile(File(SupermarketApp.databasePath()))
            // پاک کردن داده هایی که در فایل تنظیمات اپ ذخیره می شود
            SupermarketApp.prefs.edit().clear().apply()
            AppUtils.showToastOnUi(activity,activity.getString(R.string.restart_the_app),Toast.LENGTH_LONG)
            // خروج برای اجرای مجدد برنامه
            activity.finish()
        }
        private fun restartApp(activity: ActivityIncorrectDB) { AppDialogs.openContactUs(activity) }
    }
}
