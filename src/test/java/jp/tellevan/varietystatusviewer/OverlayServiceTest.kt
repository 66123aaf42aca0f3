/*
 * Runs OverlayService end to end under Robolectric and defines the storage and device helpers the
 * overlay tests share. Tests first store profiles, purchases and the app setting, then start the
 * service the way MainActivity asks for it. tick then moves the main looper clock so periodic
 * refreshes run, and results are read from the views in the window manager and from the foreground
 * notification. Local broadcasts carry the reload, pause, restart and recount requests that the
 * settings screens send. Battery, Wi-Fi, traffic and usage stats come from Robolectric shadows and
 * are set before the tick that should read them.
 */
package jp.tellevan.varietystatusviewer

import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import jp.tellevan.varietystatusviewer.database.models.*
import jp.tellevan.varietystatusviewer.entities.ProfileSetEntity
import jp.tellevan.varietystatusviewer.enums.*
import jp.tellevan.varietystatusviewer.misc.BatteryInfoManager
import jp.tellevan.varietystatusviewer.misc.CommonDefine
import jp.tellevan.varietystatusviewer.misc.SettingManager
import jp.tellevan.varietystatusviewer.misc.SharedPreferenceHelper
import jp.tellevan.varietystatusviewer.services.OverlayService
import jp.tellevan.varietystatusviewer.ui.customviews.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.ShadowWifiManager
import org.robolectric.shadows.ShadowWindowManagerImpl

// Shared steps for the overlay tests (also used by OverlayRulesTest).

/** Stores an effective profile through the app's entity; [s] edits the item's setting. */
internal fun profile(order: Int, type: ItemType = ItemType.DateTime, effective: Int = 1,
                     p: ProfileDbModel.() -> Unit = {}, s: DbModelBase.() -> Unit = {}): ProfileSetEntity {
    // p runs after the defaults, so a test can override name, effective or orderNo.
    val set = ProfileSetEntity(TestApp.context, ProfileDbModel().apply {
        name = "P$order"; this.effective = effective; orderNo = order; p()
    })
    // A new set's current item is the DateTime one; other types switch to their item before the
    // setting is edited and saved.
    if (type != ItemType.DateTime) set.changeCurrentSettingDbModel(type)
    set.currentSettingDbModel.s()
    set.saveCurrentSettingDbModel()
    return set
}

internal fun purchased(count: Int) =
    SharedPreferenceHelper().savePurchasedAvailableCount(TestApp.preferences.edit(), count)

/** The app's overlay items are TextViews; activity and dialog windows are not. */
internal fun overlays(): List<TextView> = Shadow.extract<ShadowWindowManagerImpl>(
    TestApp.context.getSystemService(WindowManager::class.java)).views.filterIsInstance<TextView>()

/**
 * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
 */
internal val View.shown get() = visibility == View.VISIBLE

/** Each test is a fresh process: the battery manager and the local broadcast manager are process-wide singletons. */
internal fun battery(level: Int) {
    // The broadcast is sticky, so a receiver registered after this call still gets the last level;
    // scale 100 makes the level a percentage.
    TestApp.context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100))
    TestApp.idle()
}

@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    private val app get() = TestApp.context

    @Before fun setUp() = TestApp.freshProcess()

    /**
     * Advances the main looper's clock and runs every task that falls due, so the service's posted
     * refreshes happen.
     */
    private fun tick(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Rewrites processInterval on the app setting row with id 1; the cast throws if that row is
     * missing.
     */
    private fun interval(ms: Int) = SettingManager(app, AppSettingDbModel()).let {
        it.save((it.loadOrNull(1) as AppSettingDbModel).apply { processInterval = ms })
    }

    private fun send(action: String) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(action))
        // Idling delivers the broadcast, and any work it posts, before the caller asserts.
        TestApp.idle()
    }

    /**
     * Each entry spans a wide time range, so setLastTimeUsed alone decides which package is most
     * recent.
     */
    private fun foreground(pkg: String, usedAt: Long) = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        .addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName(pkg)
            .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE / 2).setLastTimeUsed(usedAt).build())

    /** As the app does it: MainActivity asks for the service, Android creates it from that intent. */
    private fun startService(): OverlayService {
        TestApp.startMain()
        // The intent MainActivity handed over must target OverlayService; the service is then
        // created and started from it, as the system would do.
        val intent = shadowOf(app).nextStartedService
        assertEquals(OverlayService::class.java.name, intent.component!!.className)
        return Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    /**
     * The notification text the service writes: the label resource followed by a count.
     */
    private fun label(count: Int) = app.getString(R.string.profileAvailableStateLabel) + count

    @Test
    fun notificationCountAndOverlaysFollowProfileLimitAndBroadcasts() {
        // Two profiles are effective and one is off; with no purchase only one may show.
        profile(1); profile(2); profile(3, effective = 0)
        val service = startService()
        // The label shows 1 while only the free profile fits.
        assertEquals(label(1), shadowOf(service).lastForegroundNotification.text())
        tick(300)
        // The first refresh runs within 300 ms of start.
        assertEquals(1, overlays().count { it.shown })

        purchased(1)
        // The count broadcast updates the posted notification to 2 but adds no overlay; the reload
        // broadcast below does that.
        send(CommonDefine.BROADCAST_ACTION_EFFECTIVE_COUNT_CHANGED)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(label(2), nm.getNotification(R.string.app_name).text())

        send(CommonDefine.BROADCAST_ACTION_DO_SETTING_RELOAD_AND_START)
        tick(300)
        assertEquals(listOf(true, true), overlays().map { it.shown })

        // After onDestroy the service no longer reacts to a reload, and its views are gone.
        service.onDestroy()
        send(CommonDefine.BROADCAST_ACTION_DO_SETTING_RELOAD_AND_START)
        tick(300)
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun pendingHidesOverlaysUntilReload() {
        profile(1)
        startService()
        tick(300)
        assertTrue(overlays().single().shown)
        // Pending hides the overlay. Neither 3 s of ticks nor a process restart shows it again;
        // only a setting reload does.
        send(CommonDefine.BROADCAST_ACTION_PENDING)
        tick(3000)
        assertFalse(overlays().single().shown)
        send(CommonDefine.BROADCAST_ACTION_PROCESS_RESTART)
        tick(3200)
        assertFalse(overlays().single().shown)
        send(CommonDefine.BROADCAST_ACTION_DO_SETTING_RELOAD_AND_START)
        tick(300)
        assertTrue(overlays().single().shown)
    }

    @Test
    fun batteryTextAndColourRefreshAtSavedIntervalAndRestartRereadsIt() {
        interval(5000)
        // With the threshold at 50, level 40 takes the threshold colour and 60 takes the normal
        // one.
        val set = profile(1, ItemType.Battery) { (this as BatterySettingDbModel).thresholdLevel1 = 50 }
        val setting = set.batterySettingDbModel!!
        startService()
        battery(40)
        tick(300)
        val view = overlays().single() as DrawTextView
        assertEquals("40%", view.drawText)
        assertEquals(setting.thresholdLevel1FontColor, view.textColor)

        battery(60)
        // With a 5000 ms interval, 60% is still not shown about 5100 ms after start but is shown
        // by 5500 ms. So the refresh after the first one waits out the saved interval.
        tick(4800)
        assertEquals("40%", view.drawText)
        tick(400)
        assertEquals("60%", view.drawText)
        assertEquals(setting.fontColor, view.textColor)

        // The restart rereads the interval, now 1000 ms, so 70% appears within 1100 ms, long
        // before 5000 ms would pass.
        interval(1000)
        send(CommonDefine.BROADCAST_ACTION_PROCESS_RESTART)
        tick(300)
        battery(70)
        tick(1100)
        // The view is looked up again from the window manager after the restart.
        assertEquals("70%", (overlays().single() as DrawTextView).drawText)
    }

    @Test
    fun mostRecentForegroundAppDrivesWhiteList() {
        profile(1, p = { displayConditionType = DisplayConditionType.WhiteList; targetApps = "com.example.a" })
        // Packages were last used at 1000, 3000 and 5000 ms. The overlay must show for
        // com.example.a even though the "android" entry is later, so that entry cannot be the one
        // taken as the foreground app.
        foreground("com.example.old", 1000)
        foreground("com.example.a", 3000)
        foreground("android", 5000)
        startService()
        tick(300)
        assertTrue(overlays().single().shown)
    }

    @Test
    fun rotationShowsLandscapeOnlyProfile() {
        profile(1, p = { orientationType = OrientationType.Landscape })
        val service = startService()
        tick(300)
        assertFalse(overlays().single().shown)
        // Switching qualifiers changes the resources' configuration; the service is told through
        // onConfigurationChanged, as the system would tell it.
        RuntimeEnvironment.setQualifiers("+land")
        service.onConfigurationChanged(Configuration(app.resources.configuration))
        tick(300)
        assertTrue(overlays().single().shown)
    }

    @Test
    fun dateTimeUsesSavedFormat() {
        // The quoted 'D' is a literal in the pattern.
        val format = "'D' yyyy.MM.dd EEE"
        profile(1) { (this as DateTimeSettingDbModel).format = format }
        startService()
        // Either text is accepted, formatted before or after the tick, so a day change during the
        // tick does not fail the test.
        val before = SimpleDateFormat(format).format(Date())
        tick(300)
        val text = (overlays().single() as DrawTextView).drawText
        assertTrue(text, text == before || text == SimpleDateFormat(format).format(Date()))
    }

    @Test
    fun networkSpeedFromTrafficCounters() {
        interval(1000)
        ShadowTrafficStats.setTotalTxBytes(1000)
        ShadowTrafficStats.setTotalRxBytes(2000)
        profile(1, ItemType.NetworkSpeed)
        startService()
        tick(300)
        // Over one 1000 ms interval, 1536 bytes up is 1.5KB/s and 3 × 1024 × 1024 bytes down is
        // 3.0MB/s. So units step by 1024 and show one decimal.
        ShadowTrafficStats.setTotalTxBytes(1000 + 1536)
        ShadowTrafficStats.setTotalRxBytes(2000 + 3 * 1024 * 1024)
        tick(1000) // one tick, 1000 ms after the last
        val texts = mutableListOf<String>()
        // The canvas records each drawText call; distinct drops repeats, so the view may draw the
        // same text more than once.
        overlays().single().draw(object : Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
        })
        assertEquals(listOf("1.5KB/s", "3.0MB/s"), texts.distinct())
    }

    @Test
    fun barShowsBatteryLevelOrWifiSignal() {
        // One purchase allows both bar profiles; the second reads Wi-Fi instead of the battery.
        purchased(1)
        profile(1, ItemType.Bar)
        profile(2, ItemType.Bar) { (this as BarSettingDbModel).manageType = IndicatorManageType.Wifi }
        val wifi = app.getSystemService(WifiManager::class.java)
        wifi.isWifiEnabled = true
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setNetworkId(1) })
        ShadowWifiManager.setSignalLevelInPercent(0.5f) // Robolectric's stand-in for the RSSI scale
        startService()
        battery(45)
        tick(300)
        // Battery 45 gives 0.45 and the 50% signal gives 0.5; sorting removes any dependence on
        // window order.
        assertEquals(listOf(0.45f, 0.5f), overlays().map { (it as IndicatorView).currentValue }.sorted())
    }

    @Test
    fun colourFilterShownOnlyInsideItsTimeWindow() {
        // Reads the real clock in the default zone, which this test leaves unchanged.
        val now = java.util.Calendar.getInstance()
        val h = now.get(java.util.Calendar.HOUR_OF_DAY)
        // floorMod wraps the hour, so at h = 0 the window is 23:00-01:00, across midnight.
        fun hh(x: Int) = "%02d:00".format(Math.floorMod(x, 24))
        val set = profile(1, ItemType.ColorFilter) {
            (this as ColorFilterSettingDbModel).isUseTimeRange = 1
            timeFromTo = "${hh(h - 1)}-${hh(h + 1)}"
        }
        startService()
        tick(300)
        assertTrue(overlays().single().shown)

        // The user moves the window off the current hour and leaves the settings screen.
        set.colorFilterSettingDbModel!!.timeFromTo = "${hh(h + 2)}-${hh(h + 3)}"
        set.saveCurrentSettingDbModel()
        // After the save, the reload broadcast makes the service pick up the moved window.
        send(CommonDefine.BROADCAST_ACTION_DO_SETTING_RELOAD_AND_START)
        tick(300)
        assertFalse(overlays().single().shown)
    }

    @Test
    fun debugItemShowsForegroundPackageAfterLeavingThisApp() {
        // Turns on the item that prints the foreground package; the 500 ms interval keeps ticks
        // frequent.
        SharedPreferenceHelper().saveIsShowForegroundPackage(TestApp.preferences.edit(), true)
        interval(500)
        foreground(app.packageName, 1000)
        startService()
        tick(300)
        Thread.sleep(1900) // foreground lookups are throttled to one per 1800 ms of wall time
        foreground("com.example.a", 2000)
        tick(1100) // this app left: overlays reset, then the next tick names the new app
        assertEquals("com.example.a", (overlays().single() as DrawTextView).drawText)
    }
}
