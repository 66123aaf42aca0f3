/*
 * Shows the app's settings screen from a preference XML and keeps it in sync with the stored app
 * settings record, row 1. The record is loaded once into _appSettingDbModel and drives the
 * auto-start switch and the process-interval list. Every change is saved back through a new
 * SettingManager, and the main activity is told when the interval changes. A hidden button counts
 * taps to turn on a developer-mode flag in the default shared preferences. setupDevModeArea reads
 * that flag to show or hide the developer category and to wire its switches and buttons; it runs
 * during initView and again when the flag is turned on.
 */
package jp.tellevan.varietystatusviewer.ui.settings.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference
import com.android.billingclient.api.BillingClient.BillingResponseCode
import jp.tellevan.varietystatusviewer.R
import jp.tellevan.varietystatusviewer.database.DbHelper
import jp.tellevan.varietystatusviewer.database.models.AppSettingDbModel
import jp.tellevan.varietystatusviewer.misc.BillingManager
import jp.tellevan.varietystatusviewer.misc.SettingManager
import jp.tellevan.varietystatusviewer.misc.SharedPreferenceHelper
import jp.tellevan.varietystatusviewer.ui.preferences.InvisibleButtonPreference
import jp.tellevan.varietystatusviewer.ui.settings.fragments.base.MyFragmentBase

class AppSettingFragment : MyFragmentBase() {
    /**
     * Loaded in initView before any listener is registered, and the listeners change and save this
     * same instance, so it must be set before the user can interact.
     */
    private lateinit var _appSettingDbModel: AppSettingDbModel
    /**
     * Counts taps on the hidden trigger button; once it passes 20 it is reset to a large negative
     * value so later taps cannot trigger again in practice.
     */
    private var _devTapCounter = 0

    override fun getLayoutId(): Int {
        return R.xml.fragment_app_setting
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initView()
    }

    /**
     * Uses its own BillingManager and disposes it on both the success and the failure path, once
     * the setup callback or the consume callback has finished.
     */
    fun consumeAllItems() {
        val billingManager = BillingManager(mainActivity)
        billingManager.setup { success, _ ->
            if (success) {
                billingManager.consumeAllItemsForDev { resultMap ->
                    billingManager.dispose()

                    // A null result counts as a failure because null?.responseCode is null, not
                    // OK; an empty map gives "Success" because all on an empty collection is true.
                    val isSuccessful = resultMap.values.all { it?.responseCode == BillingResponseCode.OK }
                    val statusMessage = if (isSuccessful) "Success" else "Has Error."
                    Toast.makeText(this.activity, "Consume Done. $statusMessage", Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(this.activity, "Error BillingManager setup", Toast.LENGTH_LONG).show()
                billingManager.dispose()
            }
        }
    }

    /**
     * A negative index means the stored value is not in the values array, and it is clamped to 0:
     * a stored "999" that is not listed gives -1, which becomes 0, so the first entry is selected.
     */
    private fun getProcessIntervalIndex(settingValue: String): Int {
        val index =
                getKeyValueIndexByValue(
                        R.array.array_item_app_process_interval_values,
                        settingValue)
        return if (index < 0) 0 else index
    }

    /**
     * Finds the display label for the stored value through the parallel display and value arrays.
     */
    private fun getProcessIntervalSummary(settingValue: String): String {
        return getDisplayStringByValue(
                R.array.array_item_app_process_interval_displays,
                R.array.array_item_app_process_interval_values,
                settingValue)
    }

    private fun initView() {
        // Both !! operators throw if the fragment has no context or if settings row 1 does not
        // exist.
        val settingManager = SettingManager(context!!, AppSettingDbModel())
        _appSettingDbModel = settingManager.loadOrNull(1)!!

        val keyAutoStart = getString(R.string.KEY_setting_app_autoStart)
        val autoStartSwitch = findPreference<SwitchPreference>(keyAutoStart)!!

        val keyProcessIntervalKeys = getString(R.string.KEY_setting_app_processInterval)
        val processIntervalListPref = findPreference<ListPreference>(keyProcessIntervalKeys)!!
        // The Int interval is turned into a String so it can be matched against the string values
        // array.
        processIntervalListPref.summary = getProcessIntervalSummary(_appSettingDbModel.processInterval.toString())

        autoStartSwitch.isChecked = _appSettingDbModel.isAutoStart == 1
        // The list's value is set before the change listener is attached at the line below.
        processIntervalListPref.setValueIndex(getProcessIntervalIndex(_appSettingDbModel.processInterval.toString()))

        // Preference.performClick runs the switch's own toggle before this listener, so isChecked
        // already holds the new state here.
        autoStartSwitch.setOnPreferenceClickListener {
            _appSettingDbModel.isAutoStart = if (autoStartSwitch.isChecked) 1 else 0
            // Shadows the outer settingManager with a new instance for each save.
            val settingManager = SettingManager(context!!, AppSettingDbModel())
            settingManager.save(_appSettingDbModel)
            return@setOnPreferenceClickListener true
        }

        // Routed through onPreferenceChange, whose true result lets the ListPreference keep the
        // new value.
        processIntervalListPref.setOnPreferenceChangeListener { preference, newValue -> this@AppSettingFragment.onPreferenceChange(preference, newValue)}

        // 開発者モードの状態に応じて開発者向け項目の表示を切り替える
        setupDevModeArea()

        // The same key literal is repeated in setupDevModeArea, so both must change together.
        val keyDevModeButton = "KEY_dev_setting_devModeTriggerButton"
        val devModeButton = findPreference<InvisibleButtonPreference>(keyDevModeButton)!!
        devModeButton.onInvisibleButtonClick = {
            _devTapCounter++
            if (_devTapCounter > 20) {
                _devTapCounter = -999999
                val sharedPreferenceHelper = SharedPreferenceHelper()
                val editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit()
                sharedPreferenceHelper.saveIsDevModeOn(editor, true)
                // Reads the flag back from shared preferences, which shows the developer category
                // and hides this trigger button.
                setupDevModeArea()
                Toast.makeText(this.activity, "DEVELOPER OPTIONS ENABLED", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Returns true for every key, so no change is rejected; only the interval key is handled, and
     * its value is parsed with toInt, which throws if the string is not numeric.
     */
    private fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        if (preference.key == getString(R.string.KEY_setting_app_processInterval)) {
            val processInterval = (newValue as String).toInt()

            // An unchanged value skips the save, the summary update and the notification to the
            // main activity.
            if (_appSettingDbModel.processInterval == processInterval) {
                // もし現在DBに格納されている値と同じなら何もしない
                return true
            }

            // 処理間隔の変更
            _appSettingDbModel.processInterval = processInterval
            val settingManager = SettingManager(context!!, AppSettingDbModel())
            settingManager.save(_appSettingDbModel)
            // The summary is not tied to the value, so it is refreshed by hand after each save.
            preference.summary = getProcessIntervalSummary(_appSettingDbModel.processInterval.toString())
            // MainActivityに変更を通知
            mainActivity.processIntervalChanged()
        }
        return true
    }

    /**
     * Can run more than once; each call replaces the earlier click listeners instead of adding
     * more.
     */
    private fun setupDevModeArea() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity)
        val sharedPreferenceHelper = SharedPreferenceHelper()
        val devMode = sharedPreferenceHelper.loadIsDevModeOn(sharedPreferences)

        val keyDevModeCategory = "KEY_dev_setting_category"
        val devModeCategory = findPreference<PreferenceCategory>(keyDevModeCategory)!!
        // The category is visible only in developer mode, and the trigger button only outside it.
        devModeCategory.isVisible = devMode

        val keyDevModeButton = "KEY_dev_setting_devModeTriggerButton"
        val devModeButton = findPreference<Preference>(keyDevModeButton)!!
        devModeButton.isVisible = !devMode

        // 開発者モード ▼▼▼

        // ForegroundPackageの表示・非表示を行う
        val keyShowForegroundPackage = "KEY_dev_setting_showForegroundPackage"
        val showForegroundPackageSwitch = findPreference<SwitchPreference>(keyShowForegroundPackage)!!
        // Each developer switch starts from its shared-preference value; in its click listener
        // isChecked is already the toggled state.
        showForegroundPackageSwitch.isChecked = SharedPreferenceHelper().loadIsShowForegroundPackage(sharedPreferences)
        showForegroundPackageSwitch.setOnPreferenceClickListener {
            val sharedPreferenceHelper = SharedPreferenceHelper()
            val editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit()
            sharedPreferenceHelper.saveIsShowForegroundPackage(editor, showForegroundPackageSwitch.isChecked)
            // Of the developer switches here, only this one asks the main activity to restart the
            // service process.
            mainActivity.notifyServiceProcessRestart()
            true
        }

        // 販売アイテム詳細の表示切替
        val keyShowSellingItemDetail = "KEY_dev_setting_showSellingItemDetail"
        val showSellingItemDetailSwitch = findPreference<SwitchPreference>(keyShowSellingItemDetail)!!
        showSellingItemDetailSwitch.isChecked = SharedPreferenceHelper().loadIsShowSellingItemDetail(sharedPreferences)
        showSellingItemDetailSwitch.setOnPreferenceClickListener {
            val sharedPreferenceHelper = SharedPreferenceHelper()
            val editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit()
            sharedPreferenceHelper.saveIsShowSellingItemDetail(editor, showSellingItemDetailSwitch.isChecked)

            true
        }

        // 開発者情報 Toastを表示する
        val keyShowDevInfoToast = "KEY_dev_setting_showDevInfoToast"
        val showDevInfoToastSwitch = findPreference<SwitchPreference>(keyShowDevInfoToast)!!
        showDevInfoToastSwitch.isChecked = SharedPreferenceHelper().loadIsShowDevInfoToast(sharedPreferences)
        showDevInfoToastSwitch.setOnPreferenceClickListener {
            val sharedPreferenceHelper = SharedPreferenceHelper()
            val editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit()
            sharedPreferenceHelper.saveIsShowDevInfoToast(editor, showDevInfoToastSwitch.isChecked)

            true
        }

        val keyForceReset = "KEY_dev_setting_ForceResetButton"
        val forceResetButton = findPreference<Preference>(keyForceReset)!!
        forceResetButton.setOnPreferenceClickListener {
            AlertDialog.Builder(this.activity)
                    .setTitle("Reset All")
                    .setMessage("Are you sure?")
                    .setPositiveButton("OK") { _, _ ->
                        // ShardPrefsのリセット
                        val editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit()
                        // commit writes synchronously, so preferences are cleared before the
                        // database is deleted and the app finishes.
                        editor.clear().commit()

                        // DBファイル削除
                        DbHelper.deleteDatabase(mainActivity)

                        // アプリ終了
                        mainActivity.finishApp()
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            true
        }

        val keyForceThrowException = "KEY_dev_setting_ForceThrowException"
        val forceThrowExceptionButton = findPreference<Preference>(keyForceThrowException)!!
        forceThrowExceptionButton.setOnPreferenceClickListener {
            // Deliberately throws from the click handler to raise a test crash.
            throw NullPointerException("this is test exception on dev mode.")
        }

        // 消耗品全消費のボタンは一覧から外す
        val keyForceConsumePurchasedItem = "KEY_dev_setting_ForceConsumePurchasedItem"
        val forceConsumePurchasedItemButton = findPreference<Preference>(keyForceConsumePurchasedItem)
        // The consume button is removed from the category, so it is never shown even in dev mode;
        // on a second call (after the developer taps) it is already gone.
        forceConsumePurchasedItemButton?.let { devModeCategory.removePreference(it) }
    }

    /**
     * Asks for confirmation before consumeAllItems runs; Cancel passes a null listener and only
     * dismisses the dialog.
     */
    private inner class ConsumeAllItemsClickListener : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            AlertDialog.Builder(this@AppSettingFragment.activity)
                    .setTitle("Consume All Items")
                    .setMessage("Are you sure?")
                    .setPositiveButton("OK") { _, _ ->
                        consumeAllItems()
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            // Returning true marks the click as handled.
            return true
        }
    }
}
