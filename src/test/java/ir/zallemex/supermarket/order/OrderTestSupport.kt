/*
 * Helpers shared by the order tests. idle lets the main looper run until a condition holds or a
 * wall-clock limit passes. views and count read the screen and the database. openShopWithRice and
 * startOrder set up the data and the start form.
 */
package ir.zallemex.supermarket.order

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.account.AccountManager
import com.rey.material.widget.CheckBox
import database.DatabaseSetup
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.order.catalog.ActivityCatalog
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductNormal
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import java.time.Duration

/** Shared by the order tests: a logged-in shop with one product, and the start form filled as a user fills it. */
fun idle(ms: Long = 300, done: () -> Boolean = { false }) {
    // The limit is in real time, while each round also moves the looper's clock on by 100 ms.
    val end = System.currentTimeMillis() + ms
    // The do-while runs at least one round even when done is already true; with the default 300 ms
    // that is at most about six 50 ms sleeps.
    do { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) } while (!done() && System.currentTimeMillis() < end)
}

/**
 * Depth-first with the root first: the view itself is included when it matches, then each child's
 * matches in child order, so callers can rely on first and last.
 */
fun <T : View> views(v: View, cls: Class<T>): List<T> =
    (if (cls.isInstance(v)) listOf(cls.cast(v)!!) else emptyList()) +
        (if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it), cls) } else emptyList())

/**
 * Returns the number of rows the query yields; use closes the cursor.
 */
fun count(sql: String) = SupermarketApp.database.rawQuery(sql, null).use { it.count }

fun openShopWithRice() {
    // The login is set before the database is created.
    AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
    DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
    val p = Robolectric.buildActivity(ActivityAddOrEditProductNormal::class.java).setup().get()
    // Rice is saved with a sell price of 1000.
    p.edtName.editText.setText("Rice"); p.edt_sell_price.editText.setText("1000")
    p.bottomView.cardView.performClick(); idle(5_000) { p.isFinishing }
}

/** Fills the start form (title, all products, lock box as given), registers it and opens the pager it starts. */
fun startOrder(title: String, extras: Intent = Intent(), lock: Boolean = false): ActivityCatalog {
    val start = Robolectric.buildActivity(ActivityStartCatalog::class.java, extras).setup().get()
    val form = start.findViewById<ViewGroup>(R.id.ll)
    views(form, MyEditText::class.java)[0].editText.setText(title)
    if (!lock) views(form, CheckBox::class.java).last().isChecked = false
    views(form, MyBtn::class.java).last().performClick()
    // The pager is built from the intent the start form launched, then the looper runs so its
    // items load.
    return Robolectric.buildActivity(ActivityCatalog::class.java, shadowOf(start).nextStartedActivity).setup().get().also { idle() }
}
