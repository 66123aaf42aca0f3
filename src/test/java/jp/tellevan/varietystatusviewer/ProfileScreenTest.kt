/*
 * Drives the profile list screen of MainActivity the way a user would, and holds helpers shared by
 * the screen tests. Profiles are seeded through the storage entity before start. The test then
 * clicks preferences, rows, row menu buttons and dialog buttons, idling the main looper after each
 * click so dialogs, navigation and saves finish. Results are checked both in storage, read back
 * through ProfileDataManager, and on the fragment's list rows, along with the latest dialog,
 * toast, started service or activity and the local broadcasts sent. The free limit of one profile,
 * raised by purchases, decides when adding shows the purchase prompt instead of the name dialog.
 */
package jp.tellevan.varietystatusviewer

import android.app.AlertDialog as PlatformAlertDialog
import android.app.Dialog
import android.content.*
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.*
import jp.tellevan.varietystatusviewer.database.models.*
import jp.tellevan.varietystatusviewer.entities.ProfileSetEntity
import jp.tellevan.varietystatusviewer.misc.*
import jp.tellevan.varietystatusviewer.services.OverlayService
import jp.tellevan.varietystatusviewer.ui.activities.BillingActivity
import jp.tellevan.varietystatusviewer.ui.activities.MainActivity
import jp.tellevan.varietystatusviewer.ui.settings.fragments.*
import jp.tellevan.varietystatusviewer.ui.settings.fragments.base.MyFragmentBase
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

// User steps shared by the screen tests.

/** A profile stored before start, with its default item, as the add dialog stores one. */
internal fun seedProfile(name: String, edit: (ProfileDbModel) -> Unit = {}): ProfileDbModel =
    ProfileSetEntity(TestApp.context, ProfileDbModel().also { it.name = name; it.orderNo = storedNames().size + 1; edit(it) })
        .profileDbModel

/**
 * Reads back what is stored, apart from what the screen shows.
 */
internal fun storedProfiles() = ProfileDataManager(TestApp.context).getProfiles()
internal fun storedNames() = storedProfiles().map { it.name }

/**
 * The fragment the navigation host currently shows; the cast throws if it is not a MyFragmentBase.
 */
internal fun MainActivity.screen() = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
    .childFragmentManager.primaryNavigationFragment as MyFragmentBase

/**
 * Looks up a preference by the string resource used as its key and throws if the screen has none.
 */
internal fun <T : Preference> MyFragmentBase.pref(key: Int): T = findPreference(getString(key))!!

internal fun latestCompatDialog() = ShadowDialog.getLatestDialog() as AlertDialog

/** Presses OK on an appcompat or a platform alert dialog. */
internal fun Dialog.ok() {
    ((this as? AlertDialog)?.getButton(BUTTON_POSITIVE) ?: (this as PlatformAlertDialog).getButton(BUTTON_POSITIVE)).performClick()
    // The button is taken from an appcompat dialog first, otherwise from a platform one. Idling
    // lets the click's handlers, and any dialog they open, run before the next step.
    TestApp.idle()
}

/**
 * A pre-order walk: the view itself, then each child's subtree in child order, so rows come out in
 * list order.
 */
internal fun View.all(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

internal fun View.texts() = all().filterIsInstance<TextView>().map { it.text.toString() }

/**
 * Row names in list order, found by the profile-name view id.
 */
internal fun MyFragmentBase.rowNames() = listView.all().filter { it.id == R.id.profile_item_profileName }.map { (it as TextView).text.toString() }
/**
 * Throws NoSuchElementException when no row has that name.
 */
internal fun MyFragmentBase.row(name: String) = listView.all().first { it.id == R.id.profile_item_profileName && (it as TextView).text == name }

internal fun MainActivity.openProfile(name: String): MyFragmentBase {
    // The fragment is read again after the tap because navigation replaces the one shown.
    screen().row(name).performClick()
    TestApp.idle()
    return screen()
}

/**
 * The activity's only Toolbar; single throws if there is none or more than one.
 */
internal fun MainActivity.optionsMenu() = window.decorView.all().filterIsInstance<Toolbar>().single().menu
internal fun MainActivity.chooseMenu(id: Int) { optionsMenu().performIdentifierAction(id, 0); TestApp.idle() }

/** Collects the local broadcasts the app sends to the service. */
internal class LocalActions(action: String) : BroadcastReceiver() {
    /**
     * The action of each received broadcast, in arrival order.
     */
    val received = mutableListOf<String>()
    /**
     * Registers on construction, so only broadcasts sent after creation are counted.
     */
    init { LocalBroadcastManager.getInstance(TestApp.context).registerReceiver(this, IntentFilter(action)) }
    override fun onReceive(context: Context, intent: Intent) { received += intent.action!! }
}

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {

    private fun MyFragmentBase.openAdd(): AlertDialog {
        // Clicks the add-new preference and returns the newest appcompat dialog, which is the name
        // dialog while under the limit.
        pref<Preference>(R.string.KEY_setting_profile_addNew).performClick()
        TestApp.idle()
        return latestCompatDialog()
    }

    private val AlertDialog.name get() = findViewById<EditText>(R.id.pref_edit_text_ex_text)!!

    private fun MyFragmentBase.openMenu(name: String, item: Int): PlatformAlertDialog {
        (row(name).parent as View).findViewById<View>(R.id.profile_item_showMenu).performClick()
        // The row's parent also holds its menu button. The item index picks the menu entry (1 is
        // rename and 2 is delete in these tests), and the dialog that entry opens is returned.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        TestApp.idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun startOpensProfileListWithMenuAndStartsOverlayService() {
        val activity = TestApp.startMain().get()

        assertTrue(activity.screen() is ProfileSettingFragment)
        assertEquals("Profiles", activity.supportActionBar!!.subtitle)
        // The menu items must appear in exactly this order.
        val menu = activity.optionsMenu()
        assertEquals(listOf(R.id.menu_help, R.id.menu_about, R.id.menu_disclaimer, R.id.menu_appSetting, R.id.menu_purchase),
            (0 until menu.size()).map { menu.getItem(it).itemId })
        // Starting MainActivity also starts OverlayService.
        assertEquals(ComponentName(activity, OverlayService::class.java), shadowOf(activity.application).nextStartedService.component)
    }

    @Test
    fun addPrefillsProfileNIgnoresEmptyNameAndPromptsPurchaseAtFreeLimit() {
        val activity = TestApp.startMain().get()
        val screen = activity.screen()

        val first = screen.openAdd()
        assertEquals("Profile1", first.name.text.toString())
        // An empty name closes the dialog without storing anything.
        first.name.setText("")
        first.ok()
        assertEquals(0, storedNames().size)

        screen.openAdd().ok() // the prefilled name
        assertEquals(listOf("Profile1"), storedNames())
        assertEquals(listOf("Profile1"), screen.rowNames())

        // One free profile: the next add shows the purchase prompt instead of the name dialog.
        screen.pref<Preference>(R.string.KEY_setting_profile_addNew).performClick()
        TestApp.idle()
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        // The purchase prompt is the newest dialog, so no name dialog opened behind it.
        assertSame(prompt, ShadowDialog.getLatestDialog())
        assertEquals(activity.getString(R.string.reached_profile_available_max_count_message), shadowOf(prompt).message)
        // OK on the prompt opens BillingActivity and stores no profile.
        prompt.ok()
        assertEquals(1, storedNames().size)
        assertEquals(ComponentName(activity, BillingActivity::class.java), shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun purchasedSlotsRaiseTheProfileLimit() {
        // One purchased slot plus the free one makes two, so a second add still opens the name
        // dialog.
        SharedPreferenceHelper().savePurchasedAvailableCount(TestApp.preferences.edit(), 1)
        seedProfile("A")
        val screen = TestApp.startMain().get().screen()

        val dialog = screen.openAdd()
        // The prefilled number is the stored count plus one.
        assertEquals("Profile2", dialog.name.text.toString())
        dialog.ok()
        assertEquals(listOf("A", "Profile2"), storedNames())

        // At two profiles the limit is reached again.
        screen.pref<Preference>(R.string.KEY_setting_profile_addNew).performClick()
        TestApp.idle()
        assertTrue(ShadowDialog.getLatestDialog() is PlatformAlertDialog) // the purchase prompt
        assertEquals(2, storedNames().size)
    }

    @Test
    fun renameAcceptsOneToFiftyCharactersAndShowsErrorOtherwise() {
        seedProfile("A")
        val screen = TestApp.startMain().get().screen()
        // Menu entry 1 is rename, and its dialog's view is the text field.
        fun rename(to: String) = screen.openMenu(screen.rowNames().single(), 1).also { (shadowOf(it).view as EditText).setText(to) }.ok()

        // Names of 0 and 51 characters fall outside 1 to 50. Each gets an error dialog while the
        // stored name stays.
        for (bad in listOf("", "x".repeat(51))) {
            rename(bad)
            val error = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Error" to screen.getString(R.string.profile_setting_profileEditInvalidNameErrorMsg),
                shadowOf(error).title to shadowOf(error).message)
            error.ok()
            assertEquals(listOf("A"), storedNames())
        }

        // Exactly 50 characters is accepted and shown in the list.
        rename("y".repeat(50))
        assertEquals(listOf("y".repeat(50)), storedNames())
        assertEquals(listOf("y".repeat(50)), screen.rowNames())
    }

    @Test
    fun deleteAsksToConfirmAndRemovesProfileWithItsItem() {
        val a = seedProfile("A")
        seedProfile("B")
        val screen = TestApp.startMain().get().screen()

        // Menu entry 2 is delete, which asks to confirm first.
        val confirm = screen.openMenu("A", 2)
        assertEquals(screen.getString(R.string.profile_setting_profileEditDeleteConfirmMsg), shadowOf(confirm).message)
        confirm.ok()

        assertEquals(listOf("B"), storedNames())
        assertEquals(listOf("B"), screen.rowNames())
        // Items stored under the deleted profile's id are removed too.
        assertTrue(SettingManager(TestApp.context, ItemDbModel()).loadByCondition("profileId=?", arrayOf(a.id.toString())).isEmpty())
    }

    @Test
    fun switchTurnsProfileOnAndOffWithToastNamingIt() {
        // The seeded profile starts off, since the first click turns it on.
        seedProfile("A")
        val screen = TestApp.startMain().get().screen()
        val sent = LocalActions(CommonDefine.BROADCAST_ACTION_EFFECTIVE_COUNT_CHANGED)

        for ((effective, toast) in listOf(1 to "A is now on.", 0 to "A is now off.")) {
            (screen.row("A").parent as View).findViewById<View>(R.id.profile_item_effectiveSwitch).performClick()
            TestApp.idle()
            assertEquals(effective to toast, storedProfiles().single().effective to ShadowToast.getTextOfLatestToast())
        }
        // One effective-count broadcast is sent per switch change.
        assertEquals(2, sent.received.size)
    }

    @Test
    fun tappingProfileOpensItsItemScreen() {
        seedProfile("A")
        val b = seedProfile("B")
        val activity = TestApp.startMain().get()

        assertTrue(activity.openProfile("B") is ItemSelectFragment)
        // The activity keeps the tapped profile as its current set, and the title names it.
        assertEquals(b.id, activity.currentProfileSetEntity!!.profileDbModel.id)
        assertEquals("Item selection", activity.supportActionBar!!.subtitle)
        assertEquals("Profile: B", activity.findViewById<TextView>(R.id.main_settingTitle).text.toString())
    }
}
