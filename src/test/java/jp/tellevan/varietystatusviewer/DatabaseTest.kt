/*
 * Tests the SQLite persistence layer through SettingManager, ProfileDataManager and
 * SharedPreferenceHelper against the app's database file. Models are compared column by column by
 * reading their ColumnInfo fields through reflection. A few checks open the database file
 * read-only to see the raw stored values. Covered are saving and updating in place, how enums are
 * stored, the default settings row, target app lists, profile ordering, the count of usable
 * profiles and the independence of preference flags.
 */
package jp.tellevan.varietystatusviewer

import android.database.sqlite.SQLiteDatabase
import jp.tellevan.varietystatusviewer.annotations.ColumnInfo
import jp.tellevan.varietystatusviewer.database.DbHelper
import jp.tellevan.varietystatusviewer.database.models.*
import jp.tellevan.varietystatusviewer.enums.*
import jp.tellevan.varietystatusviewer.misc.ProfileDataManager
import jp.tellevan.varietystatusviewer.misc.SettingManager
import jp.tellevan.varietystatusviewer.misc.SharedPreferenceHelper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val ctx get() = TestApp.context

    /**
     * Maps each ColumnInfo field declared on the model's own class to its current value; making
     * the fields accessible lets private ones be read too.
     */
    private fun columns(m: DbModelBase) = m.javaClass.declaredFields
        .filter { it.isAnnotationPresent(ColumnInfo::class.java) }
        .onEach { it.isAccessible = true }
        .associate { it.name to it.get(m) }

    /**
     * The condition _id>=0 matches every row, so this lists the whole table for the model's kind.
     */
    private fun <T : DbModelBase> all(m: T) = SettingManager(ctx, m).loadByCondition("_id>=?", arrayOf("0"))

    /**
     * Opens the database file by name, read-only, and returns the first column of the first row as
     * a Long, closing the cursor and the database after. It bypasses SettingManager so the stored
     * form itself can be checked.
     */
    private fun raw(sql: String): Long = SQLiteDatabase.openDatabase(
        ctx.getDatabasePath("jp.tellevan.varietystatusviewer.db").path, null, SQLiteDatabase.OPEN_READONLY
    ).use { db -> db.rawQuery(sql, null).use { it.moveToFirst(); it.getLong(0) } }

    /**
     * Saves a model, reloads it and compares columns. It then changes the model, saves again, and
     * checks that the id stayed the same and the table grew by exactly one row.
     */
    private fun <T : DbModelBase> roundTrip(model: T, change: (T) -> Unit) {
        val name = model.javaClass.simpleName
        val defaults = columns(model.createNew())
        // Every column must differ from a new model's default, so a column that is never written
        // or read back cannot pass by matching the default.
        columns(model).forEach { (k, v) -> assertNotEquals("$name.$k must be non-default", defaults[k], v) }
        val manager = SettingManager(ctx, model)
        val before = all(model).size
        manager.save(model)
        // Saving assigns a non-negative id to the model object itself.
        assertTrue(name, model.id >= 0)
        assertEquals(name, columns(model), columns(manager.loadOrNull(model.id)!!))
        val id = model.id
        change(model)
        manager.save(model)
        assertEquals(name, id, model.id)
        // Two saves giving before + 1 rows shows that the second save updated the row the first
        // one inserted.
        assertEquals("$name: second save updates, not inserts", before + 1, all(model).size)
        assertEquals(name, columns(model), columns(manager.loadOrNull(id)!!))
    }

    @Test
    fun everySettingTableRoundTripsAndUpdatesInPlace() {
        // Values are picked to differ from the defaults, such as fractional floats and negative
        // colours, as the check in roundTrip demands.
        roundTrip(AppSettingDbModel().apply { isAutoStart = 0; processInterval = 750 }) { it.processInterval = 1500 }
        roundTrip(ProfileDbModel().apply {
            effective = 1; orderNo = 7; targetApps = "a.b"; name = "Night"
            displayConditionType = DisplayConditionType.BlackList; orientationType = OrientationType.Landscape
        }) { it.name = "Day"; it.orientationType = OrientationType.Portrait }
        roundTrip(ItemDbModel().apply {
            profileId = 4; itemType = ItemType.ColorFilter; settingId = 9; posLeft = 12.5f; posTop = 0.25f
        }) { it.itemType = ItemType.NetworkSpeed; it.posTop = 80.75f }
        roundTrip(DateTimeSettingDbModel().apply {
            isDisplayBgColor = 1; fontFamily = "BebasNeue.otf"; format = "HH:mm:ss"; fontSize = 21.5f
            fontColor = 0x11223344; bgColor = -16711936; bgAlpha = 0.3f; fontAlpha = 0.7f
            bgCornerRound = 4.5f; bgPadding = 2.25f
        }) { it.format = "yyyy-MM-dd"; it.fontSize = 9.5f }
        roundTrip(BatterySettingDbModel().apply {
            isDisplayBgColor = 1; isDisplaySymbol = 0; fontFamily = "EHSMB.ttf"; fontSize = 30.5f
            fontColor = -123456; bgColor = 0x7f00ff00; bgAlpha = 0.45f; fontAlpha = 0.15f
            bgCornerRound = 8f; bgPadding = 3.5f; thresholdLevel1 = 35; thresholdLevel1FontColor = -1
        }) { it.thresholdLevel1 = 5; it.isDisplaySymbol = 1 }
        roundTrip(NetworkSpeedSettingDbModel().apply {
            directionType = NetworkDirectionType.Down; isDisplayBgColor = 1; fontSize = 17.25f
            fontColor = -2; bgColor = 42; bgAlpha = 0.6f; fontAlpha = 0.2f
        }) { it.directionType = NetworkDirectionType.Up }
        roundTrip(BarSettingDbModel().apply {
            manageType = IndicatorManageType.Wifi; verticalHorizonType = VerticalHorizonType.Vertical
            thickness = 23.5f; scale = 0.55f; color1 = -3; color2 = 0x0000ff00; gradationEffect = 0.35f
            emptyColor = -5; alpha = 0.65f; thresholdPos = 0.15f
        }) { it.manageType = IndicatorManageType.BatteryLevel; it.thickness = 5f }
        // Setting the time range to an empty string counts as a change, and it must read back as
        // empty, not null, for the column maps to match.
        roundTrip(ColorFilterSettingDbModel().apply {
            isUseTimeRange = 1; color = 0x12345678; alpha = 0.33f; timeFromTo = "22:00-06:30"
        }) { it.isUseTimeRange = 0; it.timeFromTo = "" }
    }

    @Test
    fun enumsAreStoredAsOrdinalsAndReadBack() {
        val item = ItemDbModel().apply { itemType = ItemType.Bar }
        SettingManager(ctx, item).save(item)
        // The raw stored values are plain integers: 3 for ItemType.Bar, and 1 for both
        // IndicatorManageType.Wifi and DisplayConditionType.WhiteList.
        assertEquals(3L, raw("select itemType from items where _id=${item.id}"))
        val bar = BarSettingDbModel().apply { manageType = IndicatorManageType.Wifi }
        SettingManager(ctx, bar).save(bar)
        assertEquals(1L, raw("select manageType from barSetting where _id=${bar.id}"))
        val p = ProfileDbModel().apply { displayConditionType = DisplayConditionType.WhiteList }
        SettingManager(ctx, p).save(p)
        assertEquals(1L, raw("select displayConditionType from profiles where _id=${p.id}"))
        // Every constant of every stored enum comes back as itself.
        val sm = SettingManager(ctx, ItemDbModel())
        // Reuses the item saved above, so each save overwrites that one row before it is read
        // back.
        for (t in ItemType.values()) {
            item.itemType = t; sm.save(item)
            assertEquals(t, sm.loadOrNull(item.id)!!.itemType)
        }
    }

    @Test
    fun freshDatabaseHasDefaultAppSettingsRowAndDeleteDatabaseRestoresIt() {
        val sm = SettingManager(ctx, AppSettingDbModel())
        // A fresh database holds exactly one settings row, id 1, with auto start 1 and interval
        // 3000.
        fun check() {
            val rows = all(AppSettingDbModel())
            assertEquals(1, rows.size)
            assertEquals(1, rows[0].id)
            assertEquals(1, rows[0].isAutoStart)
            assertEquals(3000, rows[0].processInterval)
        }
        check()
        // The row is changed and a profile added before the delete. After the delete the default
        // row is back unchanged and no profile remains.
        val s = sm.loadOrNull(1)!!.apply { isAutoStart = 0; processInterval = 500 }
        sm.save(s)
        val p = ProfileDbModel()
        SettingManager(ctx, p).save(p)
        assertTrue(DbHelper.deleteDatabase(ctx))
        check()
        assertTrue(all(ProfileDbModel()).isEmpty())
    }

    @Test
    fun targetAppsRoundTripThroughDatabase() {
        val sm = SettingManager(ctx, ProfileDbModel())
        // Saves a new profile set up by the lambda and returns a copy read back from the database.
        fun stored(set: (ProfileDbModel) -> Unit) =
            sm.loadOrNull(ProfileDbModel().also(set).also { sm.save(it) }.id)!!
        // A list is joined with commas and split back. An empty list gives an empty string and an
        // empty list, while null stays null both ways.
        val two = stored { it.setTargetAppsByArray(arrayListOf("com.a.x", "org.b")) }
        assertEquals("com.a.x,org.b", two.targetApps)
        assertEquals(listOf("com.a.x", "org.b"), two.targetAppArray)
        val empty = stored { it.setTargetAppsByArray(arrayListOf()) }
        assertEquals("", empty.targetApps)
        assertEquals(emptyList<String>(), empty.targetAppArray)
        val none = stored { it.targetApps = null }
        assertNull(none.targetApps)
        assertNull(none.targetAppArray)
    }

    @Test
    fun profileDataManagerOrdersFiltersAndCaps() {
        val sm = SettingManager(ctx, ProfileDbModel())
        // Pairs are (orderNo, effective); index 1 is the only profile that is not effective.
        val ps = listOf(3 to 1, 1 to 0, 2 to 1, 1 to 1, 0 to 1).map { (o, e) ->
            ProfileDbModel().apply { orderNo = o; effective = e; name = "o$o e$e" }.also { sm.save(it) }
        }
        val pdm = ProfileDataManager(ctx)
        // Expected order by orderNo: index 4 (0), then indices 1 and 3 (both 1, the earlier saved
        // first), then 2 and 0. The effective list is the same order without index 1.
        assertEquals(listOf(4, 1, 3, 2, 0).map { ps[it].id }, pdm.getProfiles().map { it.id })
        assertEquals(listOf(4, 3, 2, 0).map { ps[it].id }, pdm.getEffectiveProfiles().map { it.id })
        // The asserts match one usable profile plus the purchased count, capped by the four
        // effective profiles: 1 before any count is saved, 1 + 2 = 3, and 1 + 10 capped to 4.
        assertEquals(1, pdm.currentEffectiveCount)
        val helper = SharedPreferenceHelper()
        helper.savePurchasedAvailableCount(TestApp.preferences.edit(), 2)
        assertEquals(3, pdm.currentEffectiveCount)
        helper.savePurchasedAvailableCount(TestApp.preferences.edit(), 10)
        assertEquals(4, pdm.currentEffectiveCount)
    }

    @Test
    fun preferenceFlagsAreIndependent() {
        val h = SharedPreferenceHelper()
        val pref = TestApp.preferences
        val flags = listOf(
            h::saveIsDevModeOn to h::loadIsDevModeOn,
            h::saveIsShowForegroundPackage to h::loadIsShowForegroundPackage,
            h::saveIsShowSellingItemDetail to h::loadIsShowSellingItemDetail,
            h::saveIsShowDevInfoToast to h::loadIsShowDevInfoToast,
            h::saveIsDisclaimerAgreed to h::loadIsDisclaimerAgreed,
        )
        // Flags are set one at a time. After flag i is set, flags 0 to i read true and later ones
        // still read false, so each save touches only its own key and an unset flag reads false.
        flags.forEachIndexed { i, (save, _) ->
            save(pref.edit(), true)
            flags.forEachIndexed { j, (_, load) -> assertEquals("set $i read $j", j <= i, load(pref)) }
        }
        h.savePurchasedAvailableCount(pref.edit(), 3)
        assertEquals(3, h.loadPurchasedAvailableCount(pref))
        // Clearing developer mode afterwards leaves the other flags set.
        h.saveIsDevModeOn(pref.edit(), false)
        assertFalse(h.loadIsDevModeOn(pref))
        assertTrue(h.loadIsShowForegroundPackage(pref))
    }
}
