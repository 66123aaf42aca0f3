package jp.tellevan.varietystatusviewer

import android.os.Looper
import androidx.preference.PreferenceManager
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

    fun startMain(agreed: Boolean = true): ActivityController<MainActivity> {
        ShadowSettings.setCanDrawOverlays(true)
        if (agreed) SharedPreferenceHelper().saveIsDisclaimerAgreed(preferences.edit(), true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
