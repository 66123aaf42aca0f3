/*
 * Sends a boot-completed broadcast under different settings and checks which service start
 * follows. OverlayService starts only when settings row 1 has auto start set to 1; nothing starts
 * when it is 0 or when the row is deleted.
 */
package jp.tellevan.varietystatusviewer

import android.content.Intent
import jp.tellevan.varietystatusviewer.database.models.AppSettingDbModel
import jp.tellevan.varietystatusviewer.misc.SettingManager
import jp.tellevan.varietystatusviewer.services.OverlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app get() = TestApp.context

    /**
     * Writes the flag into row 1, sends the boot broadcast, runs queued work and returns the next
     * started service intent, or null.
     */
    private fun bootWithAutoStart(on: Int): Intent? {
        SettingManager(app, AppSettingDbModel()).let {
            it.save((it.loadOrNull(1) as AppSettingDbModel).apply { isAutoStart = on })
        }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        TestApp.idle()
        return shadowOf(app).nextStartedService
    }

    @Test
    fun bootStartsServiceOnlyWhenAutoStartIsOn() {
        assertNull(bootWithAutoStart(0))
        assertEquals(OverlayService::class.java.name, bootWithAutoStart(1)?.component?.className)

        SettingManager(app, AppSettingDbModel()).delete(1)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        TestApp.idle()
        assertNull(shadowOf(app).nextStartedService)
    }
}
