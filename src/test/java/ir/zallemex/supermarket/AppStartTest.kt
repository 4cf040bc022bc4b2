package ir.zallemex.supermarket

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.account.AccountManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tools.activity.intro.AppIntroViewPager
import java.io.File

/**
 * The start as Android does it: Robolectric creates the Application named in the manifest, then the
 * launcher (the splash) is built, and each screen it leads to is followed. Every screen's PNG and the
 * text of its visible views go to target/screens (-Dscreens.dir=...). -Dstart.login=USER:PASS starts
 * as a logged-in account; -Dstart.screen=CLASS opens one more screen at the end.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {
    private val dir = File(System.getProperty("screens.dir") ?: "target/screens").apply { mkdirs() }
    private val shown = ArrayList<String>()

    @Test
    fun appStartsFromTheSplashToItsFirstScreen() {
        val login = System.getProperty("start.login")?.split(":")
        if (login != null) { AccountManager.setUserName(login[0]); AccountManager.setPassword(login.last()) }
        var screen: Activity? = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        while (screen != null && shown.size < 5) {
            var next = show(screen)
            // The intro waits for its button, which leads on to the login.
            if (next == null && screen is AppIntroViewPager) { screen.findViewById<View>(R.id.cardViewSubmit).performClick(); next = nextScreen(false) }
            screen = next?.let { open(it) }
        }
        System.getProperty("start.screen")?.let { open(Intent().setClassName("ir.zallemex.supermarket", it))?.let(::show) }
        val first = if (login == null) listOf("AppIntroViewPager", "ActivityMustLogin") else listOf("ActivityCounter")
        assertEquals(listOf("ActivitySplash") + first, shown.take(1 + first.size))
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(i: Intent): Activity? = i.component?.let { Robolectric.buildActivity(Class.forName(it.className) as Class<Activity>, i).setup().get() }

    /** Writes the screen's PNG and text, and gives the screen it starts (the splash may work on a background thread first). */
    private fun show(a: Activity): Intent? {
        shadowOf(Looper.getMainLooper()).idle()
        shown += a.javaClass.simpleName
        val name = "${shown.size}-${a.javaClass.simpleName}"
        val v = a.window.decorView
        val png = Bitmap.createBitmap(maxOf(v.width, 1), maxOf(v.height, 1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(png))
        File(dir, "$name.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(dir, "$name.txt").writeText(texts(v).joinToString("\n", postfix = "\n"))
        return nextScreen(a is ActivitySplash)
    }

    private fun nextScreen(wait: Boolean): Intent? {
        val end = System.currentTimeMillis() + if (wait) 20_000 else 1_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            if (next != null || System.currentTimeMillis() > end) return next
            Thread.sleep(50)
        }
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf("${v.text.ifEmpty { v.hint ?: "" }}").filter { it.isNotBlank() }
        else -> emptyList()
    }
}
