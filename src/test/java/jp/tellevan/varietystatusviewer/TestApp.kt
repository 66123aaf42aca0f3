package jp.tellevan.varietystatusviewer

import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import jp.tellevan.varietystatusviewer.misc.BatteryInfoManager
import jp.tellevan.varietystatusviewer.misc.SharedPreferenceHelper
import jp.tellevan.varietystatusviewer.ui.activities.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings

/** Shared test steps: the user has granted the overlay permission and agreed to the disclaimer. */
object TestApp {
    val context get() = RuntimeEnvironment.getApplication()

    val preferences get() = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * A new process: Robolectric keeps static singletons between tests, so receivers registered on
     * an earlier test's application would otherwise still answer.
     */
    fun freshProcess() {
        BatteryInfoManager::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    fun startMain(agreed: Boolean = true): ActivityController<MainActivity> {
        freshProcess()
        ShadowSettings.setCanDrawOverlays(true)
        if (agreed) SharedPreferenceHelper().saveIsDisclaimerAgreed(preferences.edit(), true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
