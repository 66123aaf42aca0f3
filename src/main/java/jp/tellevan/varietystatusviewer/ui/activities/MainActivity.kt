/*
 * Hosts the main screen and links its fragments, the profile store and OverlayService. On first
 * start it shows the disclaimer, then asks for the overlay permission, and onResume starts the
 * service once that permission is present. Fragments register callbacks for back presses, leaving
 * the app and navigation, and call the profile methods, which write through SettingManager or
 * ProfileSetEntity and send local broadcasts telling the service to reload, restart, pause or
 * recount effective profiles. A preview runs its own OverlayManager while the service is paused
 * and is torn down in onStop.
 */
package jp.tellevan.varietystatusviewer.ui.activities

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.PreferenceManager

import jp.tellevan.varietystatusviewer.R
import jp.tellevan.varietystatusviewer.database.models.ProfileDbModel
import jp.tellevan.varietystatusviewer.entities.ProfileSetEntity
import jp.tellevan.varietystatusviewer.misc.CommonDefine
import jp.tellevan.varietystatusviewer.misc.CustomDialogHelper
import jp.tellevan.varietystatusviewer.misc.ProfileDataManager
import jp.tellevan.varietystatusviewer.misc.SettingManager
import jp.tellevan.varietystatusviewer.misc.SharedPreferenceHelper
import jp.tellevan.varietystatusviewer.overlay.OverlayManager
import jp.tellevan.varietystatusviewer.services.OverlayService
import jp.tellevan.varietystatusviewer.ui.customfragments.DisclaimerDialogFragment

class MainActivity : AppCompatActivity() {

    /**
     * Returning false consumes the back press; null or true lets the default handling run.
     */
    private var _onBackPressProcessing: (() -> Boolean)? = null
    private var _onLeaveApp: (() -> Unit)? = null
    private var _onFragmentTransit: (() -> Unit)? = null

    /**
     * Kept per instance, so an activity recreated after rotation starts the service once more in
     * its onResume.
     */
    private var _isServiceStarted = false
    /**
     * Non-null only while a preview runs.
     */
    private var _demoOverlayManager: OverlayManager? = null

    /**
     * Cleared by deleteProfileSet when its profile is deleted.
     */
    var currentProfileSetEntity: ProfileSetEntity? = null

    /**
     * Each read queries the store again.
     */
    val profileList: List<ProfileDbModel>
        get() = ProfileDataManager(this).getProfiles()

    /**
     * Unlike ProfileDataManager.currentEffectiveCount, this is not capped by the number of
     * effective profiles.
     */
    val maxAvailableCount: Int
        get() = CommonDefine.FREE_AVAILABLE_COUNT +
                SharedPreferenceHelper().loadPurchasedAvailableCount(PreferenceManager.getDefaultSharedPreferences(this))

    private val navController: NavController
        get() = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The permission is requested only on a fresh start, not when the activity is recreated
        // with saved state.
        if (!SharedPreferenceHelper().loadIsDisclaimerAgreed(PreferenceManager.getDefaultSharedPreferences(this))) {
            showFirstDisclaimer()
        } else if (savedInstanceState == null) {
            requestOverlayPermission()
        }
    }

    override fun onResume() {
        super.onResume()

        // Also starts the service after the user has granted the overlay permission.
        if (!_isServiceStarted && canDrawOverlays()) {
            _isServiceStarted = true
            val serviceIntent = Intent(this, OverlayService::class.java)
            // From Android O a service started this way must call startForeground soon after it
            // starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        }
    }

    /**
     * Fragment callbacks run first, then the preview is closed before the service is told to
     * reload, all before super.onStop.
     */
    override fun onStop() {

        _onLeaveApp?.invoke()
        stopDemo()

        // Clears the pending state the preview put the service in.
        notifyServiceReloadAndRestart()

        super.onStop()
    }

    override fun onBackPressed() {
        if (_onBackPressProcessing?.invoke() != false) super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_help -> CustomDialogHelper.showHelpDialog(this, true)
            R.id.menu_about -> CustomDialogHelper.showAboutAppDialog(this)
            R.id.menu_disclaimer -> CustomDialogHelper.showDisclaimerDialog(this, false)
            R.id.menu_appSetting -> {
                // Runs before navigate so the current fragment can act before it is replaced.
                _onFragmentTransit?.invoke()
                navController.navigate(R.id.action_global_AppSettingFragment)
            }
            R.id.menu_purchase -> showBillingActivity()
            else -> return super.onOptionsItemSelected(item)
        }
        // Every handled item reports true; unknown ids go to the superclass.
        return true
    }

    fun setOnBackPressProcessing(l: () -> Boolean) {
        _onBackPressProcessing = l
    }

    fun setOnLeaveApp(l: () -> Unit) {
        _onLeaveApp = l
    }

    fun setOnFragmentTransit(l: () -> Unit) {
        _onFragmentTransit = l
    }

    fun setSubTitle(text: String) {
        supportActionBar?.subtitle = text
    }

    fun setSettingTitle(text: String) {
        findViewById<TextView>(R.id.main_settingTitle).text = text
    }

    fun setSettingTitleVisible(visible: Boolean) {
        findViewById<TextView>(R.id.main_settingTitle).visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun showBillingActivity() {
        startActivity(Intent(this, BillingActivity::class.java))
    }

    fun finishApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // finishAndRemoveTask also drops the task from the recent apps list.
            finishAndRemoveTask()
        } else {
            finish()
        }
    }

    fun changeCurrentProfileSet(id: Int) {
        currentProfileSetEntity = ProfileSetEntity(this, id)
    }

    /**
     * The new profile comes last and starts disabled. The entity stores it with a default
     * date/time item.
     */
    fun addNewProfile(name: String) {
        val model = ProfileDbModel()
        model.name = name
        // Example: orderNo values 1, 2 and 5 give 6; with no profiles the first gets 1.
        model.orderNo = (profileList.maxOfOrNull { it.orderNo } ?: 0) + 1
        ProfileSetEntity(this, model)
    }

    fun updateProfileName(id: Int, name: String) {
        updateProfile(id) { it.name = name }
    }

    fun updateProfileEffective(id: Int, effective: Boolean) {
        updateProfile(id) { it.effective = if (effective) 1 else 0 }
        // Sent whether or not the stored value changed.
        sendLocalBroadcast(CommonDefine.BROADCAST_ACTION_EFFECTIVE_COUNT_CHANGED)
    }

    fun deleteProfileSet(id: Int) {
        val profileSet = ProfileSetEntity(this, id)
        // Read before delete; only an effective profile's removal changes the effective count.
        val wasEffective = profileSet.profileDbModel.effective == 1
        profileSet.delete()

        if (currentProfileSetEntity?.profileDbModel?.id == id) currentProfileSetEntity = null
        if (wasEffective) sendLocalBroadcast(CommonDefine.BROADCAST_ACTION_EFFECTIVE_COUNT_CHANGED)
    }

    fun notifyServiceReloadAndRestart() {
        sendLocalBroadcast(CommonDefine.BROADCAST_ACTION_DO_SETTING_RELOAD_AND_START)
    }

    fun notifyServiceProcessRestart() {
        sendLocalBroadcast(CommonDefine.BROADCAST_ACTION_PROCESS_RESTART)
    }

    /**
     * An interval change only restarts processing; settings are not reloaded.
     */
    fun processIntervalChanged() {
        notifyServiceProcessRestart()
    }

    /**
     * Pauses the service's overlays and shows the current profile set alone, forced visible.
     */
    fun doStartCurrentSettingDemo() {
        val profileSet = currentProfileSetEntity ?: return
        // Adding an overlay window without the permission would throw.
        if (!canDrawOverlays()) return

        // Tells the service to pause its own overlays so only the preview is shown.
        sendLocalBroadcast(CommonDefine.BROADCAST_ACTION_PENDING)

        // A running preview is disposed first so its windows are not left behind.
        stopDemo()
        val manager = OverlayManager(this, profileSet, true)
        manager.refresh("", resources.configuration.orientation)
        _demoOverlayManager = manager
    }

    fun refreshPreviewCurrentProfileSet() {
        val profileSet = currentProfileSetEntity ?: return
        // Does nothing when no preview is running.
        _demoOverlayManager?.reset(profileSet, resources.configuration.orientation)
    }

    fun stopDemo() {
        _demoOverlayManager?.dispose()
        _demoOverlayManager = null
    }

    private fun updateProfile(id: Int, update: (ProfileDbModel) -> Unit) {
        val settingManager = SettingManager(this, ProfileDbModel())
        // A missing id leaves the store untouched and update is never called.
        val model = settingManager.loadOrNull(id) ?: return
        update(model)
        settingManager.save(model)
    }

    private fun sendLocalBroadcast(action: String) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(action))
    }

    private fun canDrawOverlays(): Boolean {
        // Below Android M the permission is granted at install, so no check is needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)
    }

    private fun requestOverlayPermission() {
        if (!canDrawOverlays()) {
            // The result is noticed in onResume, which starts the service once the user has
            // granted it.
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
    }

    private fun showFirstDisclaimer() {
        // After a rotation the framework has already restored the dialog; it gets the callback again.
        val dialog = supportFragmentManager.findFragmentByTag("disclaimerDialog") as? DisclaimerDialogFragment
            ?: CustomDialogHelper.showDisclaimerDialog(this, true)
        dialog.onUserResponded = { agreed ->
            val pref = PreferenceManager.getDefaultSharedPreferences(this)
            val helper = SharedPreferenceHelper()
            if (agreed) {
                // Saved before the permission request, so a restart right after does not show the
                // disclaimer again.
                helper.saveIsDisclaimerAgreed(pref.edit(), true)
                requestOverlayPermission()
            } else if (!helper.loadIsDisclaimerAgreed(pref)) {
                // A refusal after agreeing (the dialog closing) does not undo the agreement.
                finishApp()
            }
        }
    }
}
