/*
 * Robolectric tests of the item select screen for a seeded profile. They cover the display
 * condition and orientation lists, the target apps picker, and the item type and detail settings
 * entries. Choices are made by tapping rows in the list dialogs. Results are checked in the stored
 * profile and item rows, preference summaries, started activities and overlay views. Usage access
 * is set through AppOpsManager, and launcher apps are added to Robolectric's package manager so
 * the picker has known entries.
 */
package jp.tellevan.varietystatusviewer

import android.app.AppOpsManager
import android.content.*
import android.content.pm.*
import android.os.Process
import android.provider.Settings
import android.view.*
import android.widget.*
import androidx.preference.*
import jp.tellevan.varietystatusviewer.database.models.*
import jp.tellevan.varietystatusviewer.enums.*
import jp.tellevan.varietystatusviewer.misc.*
import jp.tellevan.varietystatusviewer.ui.customviews.DrawTextView
import jp.tellevan.varietystatusviewer.ui.settings.fragments.*
import jp.tellevan.varietystatusviewer.ui.settings.fragments.base.MyFragmentBase
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class ItemSelectTest {

    // Opens a list preference and taps the row at index, idling before and after so the dialog
    // exists and the choice is saved before the asserts.
    private fun MyFragmentBase.choose(key: Int, index: Int) {
        pref<ListPreference>(key).performClick()
        TestApp.idle()
        latestCompatDialog().listView.performItemClick(null, index, index.toLong())
        TestApp.idle()
    }

    // Sets the usage stats app-op for this app's own uid and package. The tests switch it between
    // allowed and ignored to control whether the usage access prompt appears.
    private fun setUsageAccess(mode: Int) = TestApp.context.getSystemService(AppOpsManager::class.java)
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), TestApp.context.packageName, mode)

    // Registers a package with a label and a main activity matching the launcher intent, so it
    // shows up in launcher queries.
    private fun installLauncherApp(pkg: String, label: String) {
        val pm = shadowOf(TestApp.context.packageManager)
        pm.installPackage(PackageInfo().also {
            it.packageName = pkg
            it.applicationInfo = ApplicationInfo().also { app -> app.packageName = pkg; app.nonLocalizedLabel = label }
        })
        val component = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).also { it.addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    // Both fail unless exactly one profile, and exactly one item for it, are stored.
    private fun current() = storedProfiles().single()
    private fun currentItem() = SettingManager(TestApp.context, ItemDbModel()).loadByCondition("profileId=?", arrayOf(current().id.toString())).single()

    @Test
    fun conditionAndOrientationAreSavedAndUsageAccessPromptedOnlyWhenNotAllowed() {
        seedProfile("A")
        val activity = TestApp.startMain().get()
        val screen = activity.openProfile("A")
        val targetApps = screen.pref<Preference>(R.string.KEY_setting_select_targetApps)
        // Target apps start disabled under the seeded profile's condition.
        assertFalse(targetApps.isEnabled)

        setUsageAccess(AppOpsManager.MODE_ALLOWED)
        // Row 2 is BlackList. With usage access allowed no prompt follows, and target apps become
        // enabled.
        screen.choose(R.string.KEY_setting_select_condition, 2)
        assertEquals(DisplayConditionType.BlackList, current().displayConditionType)
        assertTrue(targetApps.isEnabled)
        assertFalse(ShadowDialog.getLatestDialog().isShowing) // the list closed, no prompt

        // With access not allowed, picking row 1 (WhiteList) still saves, but then shows the
        // prompt. The prompt's OK opens the system usage access settings.
        setUsageAccess(AppOpsManager.MODE_IGNORED)
        screen.choose(R.string.KEY_setting_select_condition, 1)
        assertEquals("White list (only in the selected apps)", screen.pref<ListPreference>(R.string.KEY_setting_select_condition).summary)
        assertEquals(DisplayConditionType.WhiteList, current().displayConditionType)
        val prompt = latestCompatDialog()
        assertTrue(prompt.isShowing)
        assertTrue(screen.getString(R.string.usage_access_settings_invalid_prompt) in prompt.window!!.decorView.texts())
        prompt.ok()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Row 0 disables target apps again.
        screen.choose(R.string.KEY_setting_select_condition, 0)
        assertFalse(targetApps.isEnabled)

        // Row 2 of the orientation list is Landscape.
        screen.choose(R.string.KEY_setting_select_orientation, 2)
        assertEquals(OrientationType.Landscape, current().orientationType)
        assertEquals("Landscape only", screen.pref<ListPreference>(R.string.KEY_setting_select_orientation).summary)
    }

    @Test
    fun targetAppsPickerListsLauncherAppsWithoutOwnAppAndSavesTheChoice() {
        installLauncherApp("com.example.alpha", "Alpha")
        installLauncherApp("com.example.beta", "Beta")
        val own = TestApp.context.packageName
        // Gathers every package with a launcher activity; the picker's rows are compared against
        // this list.
        val launcherPackages = TestApp.context.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0).map { it.activityInfo.packageName }
        assertTrue(own in launcherPackages) // so leaving it out is the picker's doing
        seedProfile("A") { it.displayConditionType = DisplayConditionType.WhiteList }
        val screen = TestApp.startMain().get().openProfile("A")
        val targetApps = screen.pref<Preference>(R.string.KEY_setting_select_targetApps)
        assertEquals("No apps selected", targetApps.summary)

        targetApps.performClick()
        TestApp.idle()
        val dialog = latestCompatDialog()
        val list = dialog.findViewById<ListView>(android.R.id.list)!!
        // Rows are built straight from the adapter. Their appname view holds the package name, as
        // the comparison with launcherPackages shows.
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        val packages = rows.map { it.findViewById<TextView>(R.id.appname).text.toString() }
        assertEquals(launcherPackages.filter { it != own }.sorted(), packages.sorted())
        // Checking both example apps and confirming stores their packages joined by commas. The
        // summary becomes the first app's label plus how many more were chosen.
        rows.filter { it.findViewById<TextView>(R.id.appname).text.startsWith("com.example") }
            .forEach { it.findViewById<CheckBox>(R.id.check).performClick() }
        dialog.ok()

        assertEquals("com.example.alpha,com.example.beta", current().targetApps)
        assertEquals("Alpha and 1 more", targetApps.summary)
    }

    @Test
    fun itemTypeReplacesSettingRowAndDetailOpensItsScreenWithLivePreview() {
        seedProfile("A")
        val activity = TestApp.startMain().get()
        val screen = activity.openProfile("A")
        // The seeded item's setting row id, which must be deleted once the type changes.
        val oldSettingId = currentItem().settingId

        // Row 1 is Battery: the old DateTime setting row is removed and a new Battery setting row
        // is made for the item.
        screen.choose(R.string.KEY_setting_select_itemType, 1)

        assertEquals(ItemType.Battery, currentItem().itemType)
        assertNull(SettingManager(activity, DateTimeSettingDbModel()).loadOrNull(oldSettingId))
        assertNotNull(SettingManager(activity, BatterySettingDbModel()).loadOrNull(currentItem().settingId))
        assertEquals("Battery", screen.pref<ListPreference>(R.string.KEY_setting_select_itemType).summary)

        // Opening the detail screen sends one pending broadcast and shows the battery fragment
        // with its subtitle. It also adds one visible text overlay as a preview.
        val sent = LocalActions(CommonDefine.BROADCAST_ACTION_PENDING)
        screen.pref<Preference>(R.string.KEY_setting_select_detailSetting).performClick()
        TestApp.idle()

        assertTrue(activity.screen() is ItemBatterySettingFragment)
        assertEquals("Detail settings: Battery", activity.supportActionBar!!.subtitle)
        assertEquals(listOf(CommonDefine.BROADCAST_ACTION_PENDING), sent.received)
        val windowManager = activity.application.getSystemService(WindowManager::class.java)
        val overlays = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.filterIsInstance<DrawTextView>()
        assertEquals(listOf(View.VISIBLE), overlays.map { it.visibility })
    }
}
