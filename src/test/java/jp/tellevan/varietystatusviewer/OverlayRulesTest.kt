/*
 * Checks the rules that decide which overlay views are shown, using OverlayManager, single items
 * and helper classes under Robolectric. Profiles are stored with the shared profile and purchased
 * helpers, and a manager is built over them. shownAt then refreshes the manager for a foreground
 * package and orientation, and reads each window view's visibility. Item-level tests drive the
 * clock through the default time zone, the battery through a sticky broadcast and traffic through
 * ShadowTrafficStats. Each test starts from TestApp.freshProcess, and the zone is put back
 * afterwards because localTime changes it for the whole process.
 */
package jp.tellevan.varietystatusviewer

import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import java.time.Duration
import java.util.SimpleTimeZone
import java.util.TimeZone
import jp.tellevan.varietystatusviewer.database.models.BatterySettingDbModel
import jp.tellevan.varietystatusviewer.database.models.ColorFilterSettingDbModel
import jp.tellevan.varietystatusviewer.entities.DisplayInfo
import jp.tellevan.varietystatusviewer.entities.TimeFromToData
import jp.tellevan.varietystatusviewer.enums.DisplayConditionType
import jp.tellevan.varietystatusviewer.enums.ItemType
import jp.tellevan.varietystatusviewer.enums.OrientationType
import jp.tellevan.varietystatusviewer.misc.NetworkSpeedManager
import jp.tellevan.varietystatusviewer.overlay.OverlayManager
import jp.tellevan.varietystatusviewer.overlay.items.BatteryItem
import jp.tellevan.varietystatusviewer.overlay.items.ColorFilterItem
import jp.tellevan.varietystatusviewer.ui.customviews.DrawTextView
import jp.tellevan.varietystatusviewer.ui.customviews.IndicatorView
import jp.tellevan.varietystatusviewer.ui.customviews.NetworkSpeedView
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTrafficStats

@RunWith(RobolectricTestRunner::class)
class OverlayRulesTest {
    private val app get() = TestApp.context
    /**
     * Captured when the instance is created, before any test moves the default zone, so tearDown
     * can restore it.
     */
    private val zone = TimeZone.getDefault()

    @Before fun setUp() = TestApp.freshProcess()
    @After fun tearDown() = TimeZone.setDefault(zone)

    /** Shown state of each overlay type after a refresh. */
    private fun OverlayManager.shownAt(fg: String, orientation: Int = ORIENTATION_PORTRAIT): Map<Class<*>, Boolean> {
        refresh(fg, orientation)
        // Keys are view classes, so two profiles with the same view type would fold into one
        // entry; each test here uses distinct types.
        return overlays().associate { it.javaClass to it.shown }
    }

    /** The clock the items read (Calendar in the default zone) shows [h]:[m] local time. */
    private fun localTime(h: Int, m: Int) {
        val day = 86_400_000L
        // The offset is the gap between the wanted local time of day and the current UTC time of
        // day. Example: at 20:00 UTC, asking for 03:00 gives 3h − 20h = −17h, which the next line
        // wraps to +7h.
        var offset = h * 3_600_000L + m * 60_000L - Math.floorMod(System.currentTimeMillis(), day)
        // Moving by a whole day keeps the offset within ±12 hours without changing the local time
        // of day.
        if (offset > day / 2) offset -= day
        if (offset < -day / 2) offset += day
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "Test"))
    }

    @Test
    fun orientationRule() {
        // One purchased slot on top of the free one lets both profiles count.
        purchased(1)
        profile(1, p = { orientationType = OrientationType.Portrait })
        profile(2, ItemType.Bar, p = { orientationType = OrientationType.Landscape })
        val m = OverlayManager(app)
        val port = mapOf(DrawTextView::class.java to true, IndicatorView::class.java to false)
        // Portrait shows the portrait-only text view and hides the landscape-only bar; landscape
        // flips both.
        assertEquals(port, m.shownAt("com.x", ORIENTATION_PORTRAIT))
        assertEquals(port.mapValues { !it.value }, m.shownAt("com.x", ORIENTATION_LANDSCAPE))
    }

    @Test
    fun whiteAndBlackListRules() {
        // Two purchased slots admit all three profiles.
        purchased(2)
        profile(1, p = { displayConditionType = DisplayConditionType.WhiteList; targetApps = "com.a,com.b" })
        profile(2, ItemType.Bar, p = { displayConditionType = DisplayConditionType.BlackList; targetApps = "com.a" })
        // A white list with targetApps left at its default hides its item for every package tried
        // below.
        profile(3, ItemType.NetworkSpeed, p = { displayConditionType = DisplayConditionType.WhiteList })
        val m = OverlayManager(app)
        fun shown(white: Boolean, black: Boolean) =
            mapOf(DrawTextView::class.java to white, IndicatorView::class.java to black, NetworkSpeedView::class.java to false)
        // com.b is listed only in the white list, com.a is in both lists, and com.c is in neither.
        assertEquals(shown(true, true), m.shownAt("com.b"))
        assertEquals(shown(true, false), m.shownAt("com.a"))
        assertEquals(shown(false, true), m.shownAt("com.c"))
    }

    @Test
    fun hiddenInPlayStoreAndThisAppUnlessForcedOutsidePlayStore() {
        val set = profile(1)
        val m = OverlayManager(app)
        // The plain manager hides its overlay in the Play Store package and in this app's own
        // package.
        assertEquals(listOf(true), m.shownAt("com.x").values.toList())
        assertEquals(listOf(false), m.shownAt("com.android.vending").values.toList())
        assertEquals(listOf(false), m.shownAt(app.packageName).values.toList())
        // Disposing first leaves only the preview's view in the window manager, which the
        // single-value lists below rely on.
        m.dispose()

        // Built for one set with the third argument true, the manager shows inside this app but
        // still hides in the Play Store.
        val preview = OverlayManager(app, set, true)
        assertEquals(listOf(true), preview.shownAt(app.packageName).values.toList())
        assertEquals(listOf(false), preview.shownAt("com.android.vending").values.toList())
    }

    @Test
    fun profileLimitTakesFirstEffectiveProfilesByOrder() {
        // The limit is two profiles: the free one plus one purchased.
        purchased(1)
        profile(3)
        profile(1, ItemType.Bar)
        profile(0, ItemType.ColorFilter, effective = 0)
        profile(2, ItemType.NetworkSpeed)
        // Construction alone adds the overlays, without a refresh.
        OverlayManager(app)
        // Orders 1 and 2 are kept and order 3 falls past the limit. Order 0 is skipped because it
        // is not effective, even though it sorts first.
        assertEquals(setOf(IndicatorView::class.java, NetworkSpeedView::class.java), overlays().map { it.javaClass }.toSet())
        assertEquals(2, overlays().size)
    }

    @Test
    fun colourFilterWindowAcrossMidnightAndItsSwitch() {
        // The window runs from 22:00 to 06:00, so it wraps past midnight.
        fun setting(use: Int) = ColorFilterSettingDbModel().apply { isUseTimeRange = use; timeFromTo = "22:00-06:00" }
        fun shownAt(h: Int, m: Int, use: Int = 1): Boolean {
            localTime(h, m)
            return ColorFilterItem(app, setting(use), DisplayInfo(), false).run { refresh(); getItemView()!!.shown }
        }
        // 03:00 and 23:30 fall inside the wrapped window and 12:00 falls outside it; with
        // isUseTimeRange 0 the filter shows at any time.
        assertTrue(shownAt(3, 0))
        assertTrue(shownAt(23, 30))
        assertFalse(shownAt(12, 0))
        assertTrue(shownAt(12, 0, use = 0))
    }

    @Test
    fun batteryThresholdColourBoundary() {
        val setting = BatterySettingDbModel().apply { thresholdLevel1 = 45 }
        val item = BatteryItem(app, setting, DisplayInfo(), false)
        val view = item.getItemView() as DrawTextView
        // Level 45 equals thresholdLevel1, so it takes the threshold colour; 46 is above it and
        // takes the normal font colour.
        battery(45)
        item.refresh()
        assertEquals("45%", view.drawText)
        assertEquals(setting.thresholdLevel1FontColor, view.textColor)
        battery(46)
        item.refresh()
        assertEquals(setting.fontColor, view.textColor)
    }

    @Test
    fun networkSpeedIsPerSecondBetweenTwoCalls() {
        ShadowTrafficStats.setTotalTxBytes(10_000)
        ShadowTrafficStats.setTotalRxBytes(20_000)
        val manager = NetworkSpeedManager()
        // The first call has no earlier sample and reports zero both ways.
        manager.getSpeed().let { assertEquals(listOf(0L, 0L), listOf(it.upSpeed, it.downSpeed)) }

        // Two seconds later tx has risen by 4096 bytes and rx by 2048, giving 2048 and 1024 bytes
        // per second.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        ShadowTrafficStats.setTotalTxBytes(14_096)
        ShadowTrafficStats.setTotalRxBytes(22_048)
        manager.getSpeed().let { assertEquals(listOf(2048L, 1024L), listOf(it.upSpeed, it.downSpeed)) }

        // After 500 ms tx has risen by 500 bytes, which is 1000 per second. rx fell to zero, and a
        // falling counter reports 0 rather than a negative speed.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        ShadowTrafficStats.setTotalTxBytes(14_596)
        ShadowTrafficStats.setTotalRxBytes(0) // counter reset
        manager.getSpeed().let { assertEquals(listOf(1000L, 0L), listOf(it.upSpeed, it.downSpeed)) }
    }

    @Test
    fun timeRangeRoundTripAndDisplayForm() {
        // Hours and minutes round-trip with two-digit padding, and the display form puts spaces
        // around the dash; empty input yields all-zero times.
        val t = TimeFromToData.createFromString("21:30-06:05")
        assertEquals(listOf(21, 30, 6, 5), listOf(t.fromHour, t.fromMin, t.toHour, t.toMin))
        assertEquals("21:30-06:05", t.toTimeString())
        assertEquals("21:30 - 06:05", t.toDisplayTimeString())
        assertEquals("00:00-00:00", TimeFromToData.createFromString("").toTimeString())
    }
}
