/*
 * Robolectric tests drive the app's screens the way a user would. Each test starts MainActivity
 * through TestApp, picks a menu entry or taps preferences, and checks the result in the settings
 * database, shared preferences, broadcasts, toasts, dialogs and started activities. The private
 * helpers load the stored app settings row, open the app settings screen and fetch a shown dialog
 * by its fragment tag. TestApp.idle() follows each step that posts work, so dialogs and saves have
 * happened before the asserts.
 */
package jp.tellevan.varietystatusviewer

import android.content.*
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.*
import androidx.viewpager.widget.ViewPager
import java.util.Calendar
import jp.tellevan.varietystatusviewer.database.models.*
import jp.tellevan.varietystatusviewer.misc.*
import jp.tellevan.varietystatusviewer.ui.activities.BillingActivity
import jp.tellevan.varietystatusviewer.ui.activities.MainActivity
import jp.tellevan.varietystatusviewer.ui.settings.fragments.*
import jp.tellevan.varietystatusviewer.ui.settings.fragments.base.MyFragmentBase
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class AppScreensTest {

    // Reads and writes the flag preferences directly. Tests use it to seed state before a screen
    // opens and to check what a screen saved.
    private val helper = SharedPreferenceHelper()
    // Reads settings row 1 afresh from the database on each call, so asserts see what was stored
    // rather than an object a screen holds; the !! fails the test if the row is gone.
    private fun appSetting() = SettingManager(TestApp.context, AppSettingDbModel()).loadOrNull(1)!!

    // Navigates through the menu and fails at once if the shown screen is not the app settings
    // fragment, so later preference lookups run against the right screen.
    private fun MainActivity.openAppSettings(): MyFragmentBase {
        chooseMenu(R.id.menu_appSetting)
        return screen().also { assertTrue(it is AppSettingFragment) }
    }

    // Finds a dialog fragment by its tag and returns its dialog; a missing tag fails on the cast,
    // and requireDialog throws if the fragment has no dialog.
    private fun FragmentActivity.dialogOf(tag: String) =
        (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireDialog()

    @Test
    fun autoStartAndIntervalAreSavedAndIntervalChangeRestartsService() {
        // On a fresh start auto start is on and the interval is shown as 3 sec.
        val screen = TestApp.startMain().get().openAppSettings()
        val autoStart = screen.pref<SwitchPreference>(R.string.KEY_setting_app_autoStart)
        val interval = screen.pref<ListPreference>(R.string.KEY_setting_app_processInterval)
        assertTrue(autoStart.isChecked)
        assertEquals("3 sec", interval.summary)
        // Created before the changes, so the list it gathers holds only broadcasts they cause.
        val sent = LocalActions(CommonDefine.BROADCAST_ACTION_PROCESS_RESTART)

        // One tap turns auto start off, and it is stored at once as 0.
        autoStart.performClick()
        assertEquals(0, appSetting().isAutoStart)

        interval.performClick()
        TestApp.idle()
        // Row 1 of the interval list is 1000 ms, so the summary goes from 3 sec to 1 sec. Only
        // this change, not the auto start tap, is expected to send the restart broadcast.
        latestCompatDialog().listView.performItemClick(null, 1, 1)
        TestApp.idle()
        assertEquals(1000, appSetting().processInterval)
        assertEquals("1 sec", interval.summary)
        assertEquals(listOf(CommonDefine.BROADCAST_ACTION_PROCESS_RESTART), sent.received)
    }

    @Test
    fun twentyOneHiddenTapsTurnOnDeveloperModeAndItsSwitches() {
        val screen = TestApp.startMain().get().openAppSettings()
        fun <T : Preference> dev(key: String): T = screen.findPreference("KEY_dev_setting_$key")!!
        // The hidden tap target is a view inside the preference list, found by id among all its
        // descendants; single() fails if it is absent or appears twice.
        val button = screen.listView.all().single { it.id == R.id.pref_invisible_button_actionArea }
        assertFalse(dev<PreferenceCategory>("category").isVisible)

        // Twenty taps leave developer mode off. The twenty-first switches it on, shows the toast,
        // reveals the developer category and hides the trigger itself.
        repeat(20) { button.performClick() }
        assertFalse(helper.loadIsDevModeOn(TestApp.preferences))
        button.performClick()
        assertTrue(helper.loadIsDevModeOn(TestApp.preferences))
        assertEquals("DEVELOPER OPTIONS ENABLED", ShadowToast.getTextOfLatestToast())
        assertTrue(dev<PreferenceCategory>("category").isVisible)
        assertFalse(dev<Preference>("devModeTriggerButton").isVisible)

        // The three developer switches are each saved, yet exactly one restart broadcast is
        // expected across all three taps.
        val sent = LocalActions(CommonDefine.BROADCAST_ACTION_PROCESS_RESTART)
        listOf("showForegroundPackage", "showSellingItemDetail", "showDevInfoToast")
            .forEach { dev<SwitchPreference>(it).performClick() }
        TestApp.idle()
        val p = TestApp.preferences
        assertTrue(helper.loadIsShowForegroundPackage(p) && helper.loadIsShowSellingItemDetail(p) && helper.loadIsShowDevInfoToast(p))
        assertEquals(listOf(CommonDefine.BROADCAST_ACTION_PROCESS_RESTART), sent.received)
    }

    @Test
    fun resetAllClearsPreferencesAndDatabaseAndClosesApp() {
        // Developer mode, a profile and a 500 ms interval are set up first, so the reset can be
        // seen to clear each of them.
        helper.saveIsDevModeOn(TestApp.preferences.edit(), true)
        seedProfile("A")
        val activity = TestApp.startMain().get()
        SettingManager(activity, AppSettingDbModel()).save(appSetting().also { it.processInterval = 500 })
        val screen = activity.openAppSettings()

        screen.findPreference<Preference>("KEY_dev_setting_ForceResetButton")!!.performClick()
        // Confirming the reset dialog empties shared preferences, removes stored profiles and
        // finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().ok()

        assertTrue(TestApp.preferences.all.isEmpty())
        assertTrue(activity.isFinishing)
        assertTrue(storedProfiles().isEmpty())
        assertEquals(3000, appSetting().processInterval) // the database was made anew
    }

    @Test
    fun purchaseScreenShowsStateHelpPageAndClosesWhenBillingUnavailable() {
        val main = TestApp.startMain().get()
        // The purchase menu starts BillingActivity instead of showing a screen in place; the test
        // then builds that activity by hand from the captured intent.
        main.chooseMenu(R.id.menu_purchase)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ComponentName(main, BillingActivity::class.java), intent.component)

        val billing = Robolectric.buildActivity(BillingActivity::class.java, intent).setup().get()
        TestApp.idle()
        // The asserts expect billing to be unavailable here: the count reads -- and an error
        // dialog with that title is showing.
        assertEquals("Profiles available: --", billing.findViewById<TextView>(R.id.billing_purchaseState).text.toString())
        val error = latestCompatDialog()
        assertTrue(error.isShowing)
        val texts = error.window!!.decorView.texts()
        assertTrue("Purchase unavailable" in texts)
        assertTrue(texts.any { it.startsWith("Purchases are not available right now.") })

        // The help button opens the dialog under the same tag the menu's help uses, but starting
        // at page 2.
        billing.findViewById<View>(R.id.billing_helpShow).performClick()
        TestApp.idle()
        val help = billing.dialogOf("helpDialog")
        assertEquals(2, help.findViewById<ViewPager>(R.id.viewPager).currentItem)

        // The activity stays open while the error dialog is up and finishes only once it is
        // confirmed.
        assertFalse(billing.isFinishing)
        error.ok()
        assertTrue(billing.isFinishing)
    }

    @Test
    fun consumeForDevReportsBillingSetupErrorAsToast() {
        // Called directly on the fragment; the billing setup failure is reported as a toast, and
        // the call returns normally.
        val screen = TestApp.startMain().get().openAppSettings() as AppSettingFragment
        screen.consumeAllItems()
        TestApp.idle()
        assertEquals("Error BillingManager setup", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun helpFromMenuIsFourPagesFromTheFirstAndCloses() {
        val main = TestApp.startMain()
        main.get().chooseMenu(R.id.menu_help)
        // Recreating after the menu choice checks that the help dialog fragment comes back with
        // the new activity and can still be found by its tag.
        val activity = main.recreate().get()
        val help = activity.dialogOf("helpDialog")
        val pager = help.findViewById<ViewPager>(R.id.viewPager)

        assertEquals("Help", help.findViewById<TextView>(R.id.simple_pager_dialog_title).text.toString())
        // The pager has four pages and starts at index 0; moving to the last page, index 3, shows
        // the FAQ.
        assertEquals(4 to 0, pager.adapter!!.count to pager.currentItem)
        pager.currentItem = 3
        TestApp.idle()
        assertTrue("FAQ" in pager.texts())

        help.findViewById<View>(R.id.pager_dialog_closeButton).performClick()
        TestApp.idle()
        assertFalse(help.isShowing)
    }

    @Test
    fun aboutShowsVersionAndCurrentYear() {
        val activity = TestApp.startMain().get()
        activity.chooseMenu(R.id.menu_about)
        val about = activity.dialogOf("aboutAppDialog")

        val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        assertTrue("Variety Status Viewer [Version: $version]" in about.window!!.decorView.texts())
        // The year is read at run time, so the assert holds in any year the test runs.
        assertTrue("Copyright ${Calendar.getInstance().get(Calendar.YEAR)} the app author" in about.window!!.decorView.texts())
    }

    @Test
    fun firstStartDisclaimerDisagreeClosesAppAndAgreeIsRemembered() {
        // With agreed = false the disclaimer appears on start. Its negative button finishes the
        // app and stores no agreement.
        val refused = TestApp.startMain(agreed = false).get()
        (refused.dialogOf("disclaimerDialog") as AlertDialog).getButton(BUTTON_NEGATIVE).performClick()
        TestApp.idle()
        assertTrue(refused.isFinishing)
        assertFalse(helper.loadIsDisclaimerAgreed(TestApp.preferences))

        // After recreation exactly one disclaimer dialog exists, so it is not added a second time.
        // Confirming it stores the agreement and keeps the app open.
        val agreed = TestApp.startMain(agreed = false).recreate().get()
        assertEquals(1, agreed.supportFragmentManager.fragments.count { it.tag == "disclaimerDialog" })
        agreed.dialogOf("disclaimerDialog").ok()
        assertTrue(helper.loadIsDisclaimerAgreed(TestApp.preferences))
        assertFalse(agreed.isFinishing)

        // A later start with agreed = false shows no disclaimer, because the agreement stored
        // above is read.
        assertNull(TestApp.startMain(agreed = false).get().supportFragmentManager.findFragmentByTag("disclaimerDialog"))
    }

    @Test
    fun disclaimerFromMenuIsReadOnly() {
        val activity = TestApp.startMain().get()
        activity.chooseMenu(R.id.menu_disclaimer)
        // Opened from the menu, the disclaimer hides its negative button and labels the positive
        // one OK. Confirming closes only the dialog, and the agreement stays recorded.
        val disclaimer = activity.dialogOf("disclaimerDialog") as AlertDialog

        assertEquals(View.GONE, disclaimer.getButton(BUTTON_NEGATIVE).visibility)
        assertEquals("OK", disclaimer.getButton(BUTTON_POSITIVE).text.toString())
        disclaimer.ok()

        assertFalse(disclaimer.isShowing)
        assertFalse(activity.isFinishing)
        assertTrue(helper.loadIsDisclaimerAgreed(TestApp.preferences))
    }
}
