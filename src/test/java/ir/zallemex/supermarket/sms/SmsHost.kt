/*
 * Makes a Robolectric test device report SMS support. It switches on the telephony and
 * telephony-messaging package-manager features. It also registers a dynamic proxy for the ISms
 * interface under the "isms" service name, so code that looks up that service gets one that
 * answers every call with a default.
 */
package ir.zallemex.supermarket.sms

import android.content.pm.PackageManager
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.lang.reflect.Proxy

/** Makes the test phone one that has SMS: the telephony features and a host SMS service answering defaults (subscription 0). */
fun phoneWithSms() {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    listOf(PackageManager.FEATURE_TELEPHONY, PackageManager.FEATURE_TELEPHONY_MESSAGING).forEach { pm.setSystemFeature(it, true) }
    // ISms is loaded by name from com.android.internal, so the cast to an IInterface class cannot
    // be checked.
    @Suppress("UNCHECKED_CAST")
    val iSms = Class.forName("com.android.internal.telephony.ISms") as Class<out IInterface>
    val binder = Binder()
    // Each call is answered by its return type: 0 for int, false for boolean, the one shared
    // Binder for IBinder, and null otherwise, so no method does any work.
    val service = Proxy.newProxyInstance(iSms.classLoader, arrayOf(iSms)) { _, m, _ ->
        when (m.returnType) { Int::class.javaPrimitiveType -> 0; Boolean::class.javaPrimitiveType -> false; IBinder::class.java -> binder; else -> null }
    } as IInterface
    ShadowServiceManager.addBinderService("isms", iSms, service)
}
