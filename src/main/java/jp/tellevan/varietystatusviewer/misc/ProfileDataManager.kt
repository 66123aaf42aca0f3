package jp.tellevan.varietystatusviewer.misc

import android.content.Context

import androidx.preference.PreferenceManager

import jp.tellevan.varietystatusviewer.database.models.ProfileDbModel

/**
 * Loads stored profiles, always ordered by orderNo and then id.
 */
class ProfileDataManager(private val context: Context) {

    private val _settingManager = SettingManager(context, ProfileDbModel())

    /**
     * Effective profiles that can be shown now: the free slots plus the purchased ones, but no
     * more than there are effective profiles.
     */
    val currentEffectiveCount: Int
        get() {
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            val available = CommonDefine.FREE_AVAILABLE_COUNT +
                    SharedPreferenceHelper().loadPurchasedAvailableCount(pref)
            return minOf(getEffectiveProfiles().size, available)
        }

    fun getProfiles(): List<ProfileDbModel> = sort(_settingManager.loadByCondition("_id>=?", arrayOf("0")))

    fun getEffectiveProfiles(): List<ProfileDbModel> =
        sort(_settingManager.loadByCondition("effective=?", arrayOf("1")))

    private fun sort(list: List<ProfileDbModel>): List<ProfileDbModel> =
        list.sortedWith(compareBy({ it.orderNo }, { it.id }))
}
