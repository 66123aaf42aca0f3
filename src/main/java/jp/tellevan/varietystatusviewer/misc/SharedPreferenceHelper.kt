/*
 * Keeps the purchased slot count and several on/off app flags in SharedPreferences under fixed
 * keys; reads fall back to 0 or false when a key was never written. The helper holds no state, so
 * callers create one where needed and pass in the preferences or an editor.
 */
package jp.tellevan.varietystatusviewer.misc

import android.content.SharedPreferences

/**
 * Reads and writes the app's flags in SharedPreferences. Each save commits at once, so a load
 * right after it sees the new value.
 */
class SharedPreferenceHelper {

    companion object {
        /**
         * Renaming any key makes earlier stored values unreadable; the load then returns its
         * default.
         */
        private const val KEY_PURCHASED_AVAILABLE_COUNT = "KEY_purchasedAvailableCount"
        private const val KEY_IS_DEV_MODE_ON = "KEY_isDevModeOn"
        private const val KEY_IS_SHOW_FOREGROUND_PACKAGE = "KEY_isShowForegroundPackage"
        private const val KEY_IS_SHOW_SELLING_ITEM_DETAIL = "KEY_isShowSellingItemDetail"
        private const val KEY_IS_SHOW_DEV_INFO_TOAST = "KEY_isShowDevInfoToast"
        private const val KEY_IS_DISCLAIMER_AGREED = "KEY_isDisclaimerAgreed"
    }

    /**
     * Only the purchased part is stored; callers add CommonDefine.FREE_AVAILABLE_COUNT, so 0 means
     * free slots only.
     */
    fun loadPurchasedAvailableCount(pref: SharedPreferences): Int =
        pref.getInt(KEY_PURCHASED_AVAILABLE_COUNT, 0)

    fun savePurchasedAvailableCount(editor: SharedPreferences.Editor, value: Int) {
        editor.putInt(KEY_PURCHASED_AVAILABLE_COUNT, value).commit()
    }

    fun loadIsDevModeOn(pref: SharedPreferences): Boolean = pref.getBoolean(KEY_IS_DEV_MODE_ON, false)

    fun saveIsDevModeOn(editor: SharedPreferences.Editor, value: Boolean) = saveBoolean(editor, KEY_IS_DEV_MODE_ON, value)

    fun loadIsShowForegroundPackage(pref: SharedPreferences): Boolean =
        pref.getBoolean(KEY_IS_SHOW_FOREGROUND_PACKAGE, false)

    fun saveIsShowForegroundPackage(editor: SharedPreferences.Editor, value: Boolean) =
        saveBoolean(editor, KEY_IS_SHOW_FOREGROUND_PACKAGE, value)

    fun loadIsShowSellingItemDetail(pref: SharedPreferences): Boolean =
        pref.getBoolean(KEY_IS_SHOW_SELLING_ITEM_DETAIL, false)

    fun saveIsShowSellingItemDetail(editor: SharedPreferences.Editor, value: Boolean) =
        saveBoolean(editor, KEY_IS_SHOW_SELLING_ITEM_DETAIL, value)

    fun loadIsShowDevInfoToast(pref: SharedPreferences): Boolean =
        pref.getBoolean(KEY_IS_SHOW_DEV_INFO_TOAST, false)

    fun saveIsShowDevInfoToast(editor: SharedPreferences.Editor, value: Boolean) =
        saveBoolean(editor, KEY_IS_SHOW_DEV_INFO_TOAST, value)

    fun loadIsDisclaimerAgreed(pref: SharedPreferences): Boolean =
        pref.getBoolean(KEY_IS_DISCLAIMER_AGREED, false)

    fun saveIsDisclaimerAgreed(editor: SharedPreferences.Editor, value: Boolean) =
        saveBoolean(editor, KEY_IS_DISCLAIMER_AGREED, value)

    /**
     * Every boolean setter goes through here; commit blocks the calling thread until the write is
     * done.
     */
    private fun saveBoolean(editor: SharedPreferences.Editor, key: String, value: Boolean) {
        editor.putBoolean(key, value).commit()
    }
}
