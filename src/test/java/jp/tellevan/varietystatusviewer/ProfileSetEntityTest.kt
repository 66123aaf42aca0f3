/*
 * Checks, under Robolectric with the test application context, that ProfileSetEntity keeps a
 * profile row, exactly one item row and one setting row in step in the database. Creating a
 * profile stores a DateTime item with its default setting, changing the item type swaps the
 * setting row, edits survive a reload, and delete removes only that profile's rows. Each test
 * builds entities with newProfile, then verifies by querying the tables directly through
 * SettingManager or by building a fresh ProfileSetEntity from the profile id, so no assertion
 * rests on the in-memory objects alone.
 */
package jp.tellevan.varietystatusviewer

import jp.tellevan.varietystatusviewer.database.models.*
import jp.tellevan.varietystatusviewer.entities.ProfileSetEntity
import jp.tellevan.varietystatusviewer.enums.ItemType
import jp.tellevan.varietystatusviewer.misc.SettingManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileSetEntityTest {
    /**
     * A getter, so each use reads TestApp.context at that moment instead of capturing it when the
     * test instance is built.
     */
    private val ctx get() = TestApp.context

    /**
     * Maps each ItemType to the manager of its own setting table; the when has no else branch, so
     * a new ItemType constant stops compilation until it is mapped here.
     */
    private fun settingManager(t: ItemType): SettingManager<out DbModelBase> = when (t) {
        ItemType.DateTime -> SettingManager(ctx, DateTimeSettingDbModel())
        ItemType.Battery -> SettingManager(ctx, BatterySettingDbModel())
        ItemType.NetworkSpeed -> SettingManager(ctx, NetworkSpeedSettingDbModel())
        ItemType.Bar -> SettingManager(ctx, BarSettingDbModel())
        ItemType.ColorFilter -> SettingManager(ctx, ColorFilterSettingDbModel())
    }

    /**
     * Item rows are found by their profileId column; the tests call single() on the result to
     * assert a profile owns exactly one item.
     */
    private fun items(profileId: Int) =
        SettingManager(ctx, ItemDbModel()).loadByCondition("profileId=?", arrayOf(profileId.toString()))

    /**
     * The five typed setting slots; a reloaded entity is expected to fill only the one for its
     * current type.
     */
    private fun settings(e: ProfileSetEntity) = listOf(
        e.dateTimeSettingDbModel, e.batterySettingDbModel, e.networkSpeedSettingDbModel,
        e.barSettingDbModel, e.colorFilterSettingDbModel
    )

    private fun newProfile(name: String) = ProfileSetEntity(ctx, ProfileDbModel().apply { this.name = name })

    @Test
    fun newProfileIsStoredWithDefaultDateTimeItemAndSettingAndReloads() {
        val e = newProfile("P1")
        // The id is read after construction, so the profile row has already been inserted by the
        // ProfileSetEntity constructor.
        val pid = e.profileDbModel.id
        assertEquals("P1", SettingManager(ctx, ProfileDbModel()).loadOrNull(pid)!!.name)
        val stored = items(pid).single()
        assertEquals(ItemType.DateTime, stored.itemType)
        assertEquals(e.itemDbModel.id, stored.id)
        assertNotNull(SettingManager(ctx, DateTimeSettingDbModel()).loadOrNull(stored.settingId))
        assertEquals(stored.settingId, e.dateTimeSettingDbModel!!.id)

        // Building from the id must reuse the stored rows, so the item count stays at 1 and the
        // ids match.
        val again = ProfileSetEntity(ctx, pid)
        assertEquals(1, items(pid).size)
        assertEquals(stored.id, again.itemDbModel.id)
        assertEquals(stored.settingId, again.currentSettingDbModel.id)
    }

    @Test
    fun changingItemTypeReplacesSettingRowAndReloadsAsNewType() {
        val e = newProfile("P")
        val pid = e.profileDbModel.id
        // Track the setting row each type change must delete.
        var prevType = ItemType.DateTime
        var prevId = e.currentSettingDbModel.id
        // Starts from DateTime and ends back on it, so every type is both the new type once and
        // the replaced type once.
        for (t in listOf(ItemType.Battery, ItemType.NetworkSpeed, ItemType.Bar, ItemType.ColorFilter, ItemType.DateTime)) {
            e.changeCurrentSettingDbModel(t)
            assertNull("$prevType row deleted", settingManager(prevType).loadOrNull(prevId))
            val item = items(pid).single()
            assertEquals(t, item.itemType)
            assertEquals(e.currentSettingDbModel.id, item.settingId)
            val stored = settingManager(t).loadOrNull(item.settingId)
            assertNotNull("$t default stored", stored)

            val reloaded = ProfileSetEntity(ctx, pid)
            assertEquals(t, reloaded.itemDbModel.itemType)
            assertEquals(item.settingId, reloaded.currentSettingDbModel.id)
            // The stored row and the reloaded setting are different objects, so the class is
            // compared: reload must pick the model class matching the item type.
            assertTrue(t.toString(), stored!!.javaClass.isInstance(reloaded.currentSettingDbModel))
            assertEquals(1, settings(reloaded).count { it != null })
            prevType = t; prevId = item.settingId
        }
    }

    @Test
    fun editedSettingSavedAndReloaded() {
        val e = newProfile("P")
        e.changeCurrentSettingDbModel(ItemType.Bar)
        e.barSettingDbModel!!.thickness = 33.5f
        e.saveCurrentSettingDbModel()
        e.itemDbModel.posLeft = 120f
        e.saveItemsDbModel()
        val reloaded = ProfileSetEntity(ctx, e.profileDbModel.id)
        assertEquals(33.5f, reloaded.barSettingDbModel!!.thickness, 0f)
        assertEquals(120f, reloaded.itemDbModel.posLeft, 0f)
        // The condition _id>=0 matches every row, so this counts all Bar settings and expects one,
        // showing the save updated the row instead of inserting another.
        assertEquals(1, SettingManager(ctx, BarSettingDbModel()).loadByCondition("_id>=?", arrayOf("0")).size)
    }

    @Test
    fun deleteRemovesProfileItemAndSettingOnly() {
        // Both profiles use Battery so deleting one can be checked not to touch the other's
        // Battery row.
        val keep = newProfile("keep")
        keep.changeCurrentSettingDbModel(ItemType.Battery)
        val gone = newProfile("gone")
        gone.changeCurrentSettingDbModel(ItemType.Battery)
        val goneSetting = gone.currentSettingDbModel.id
        gone.delete()
        assertNull(SettingManager(ctx, ProfileDbModel()).loadOrNull(gone.profileDbModel.id))
        assertTrue(items(gone.profileDbModel.id).isEmpty())
        assertNull(SettingManager(ctx, BatterySettingDbModel()).loadOrNull(goneSetting))

        assertNotNull(SettingManager(ctx, ProfileDbModel()).loadOrNull(keep.profileDbModel.id))
        val keptItem = items(keep.profileDbModel.id).single()
        assertNotNull(SettingManager(ctx, BatterySettingDbModel()).loadOrNull(keptItem.settingId))
    }
}
