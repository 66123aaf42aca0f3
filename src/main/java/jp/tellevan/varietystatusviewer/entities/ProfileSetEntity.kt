/*
 * Holds one profile together with its single item and the one setting that item points at, loading
 * and creating them through SettingManager. Either constructor sets the profile, then initialize
 * reads the first item stored for that profile and loads the setting matching its type. If the
 * profile has no item yet, it saves a default date/time setting and an item pointing at it.
 * currentSettingDbModel resolves the setting for the item's current type. Changing the type
 * deletes the old setting, saves the new one and points the item at it.
 */
package jp.tellevan.varietystatusviewer.entities

import android.content.Context
import jp.tellevan.varietystatusviewer.database.models.BarSettingDbModel
import jp.tellevan.varietystatusviewer.database.models.BatterySettingDbModel
import jp.tellevan.varietystatusviewer.database.models.ColorFilterSettingDbModel
import jp.tellevan.varietystatusviewer.database.models.DateTimeSettingDbModel
import jp.tellevan.varietystatusviewer.database.models.DbModelBase
import jp.tellevan.varietystatusviewer.database.models.ItemDbModel
import jp.tellevan.varietystatusviewer.database.models.NetworkSpeedSettingDbModel
import jp.tellevan.varietystatusviewer.database.models.ProfileDbModel
import jp.tellevan.varietystatusviewer.enums.ItemType
import jp.tellevan.varietystatusviewer.misc.SettingManager

class ProfileSetEntity {

    var profileDbModel: ProfileDbModel
    /**
     * Every branch of initialize assigns this, so it is set by the time either constructor
     * returns.
     */
    lateinit var itemDbModel: ItemDbModel
    var dateTimeSettingDbModel: DateTimeSettingDbModel? = null
    var batterySettingDbModel: BatterySettingDbModel? = null
    var networkSpeedSettingDbModel: NetworkSpeedSettingDbModel? = null
    var barSettingDbModel: BarSettingDbModel? = null
    var colorFilterSettingDbModel: ColorFilterSettingDbModel? = null
    private var context: Context

    constructor(context: Context, profileId: Int) {
        this.context = context
        // The result is asserted non-null, so an id with no stored profile throws a
        // NullPointerException here.
        profileDbModel = SettingManager(context, ProfileDbModel())
            .loadOrNull(profileId)!!
        initialize()
    }

    constructor(context: Context, profileDbModel: ProfileDbModel) {
        this.context = context
        this.profileDbModel = profileDbModel
        // A negative id is treated as not yet stored, so the profile is saved before initialize
        // filters items by profileDbModel.id.
        if (profileDbModel.id < 0) {
            SettingManager(context, ProfileDbModel()).save(profileDbModel)
        }
        initialize()
    }

    private fun initialize() {
        val itemsDbModels =
            SettingManager(context, ItemDbModel())
                .loadByCondition("profileId=?", arrayOf(profileDbModel.id.toString()))
        // Only the first item stored for the profile is used; any further rows are ignored.
        if (itemsDbModels.isNotEmpty()) {
            itemDbModel = itemsDbModels[0]
            when (itemDbModel.itemType) {
                ItemType.DateTime -> {
                    // If the setting row is missing, an unsaved default is used and
                    // itemDbModel.settingId still holds the old id.
                    dateTimeSettingDbModel =
                        SettingManager(context, DateTimeSettingDbModel())
                            .loadOrNull(itemDbModel.settingId)
                            ?: DateTimeSettingDbModel()
                }
                ItemType.Battery -> {
                    batterySettingDbModel =
                        SettingManager(context, BatterySettingDbModel())
                            .loadOrNull(itemDbModel.settingId)
                            ?: BatterySettingDbModel()
                }
                ItemType.NetworkSpeed -> {
                    networkSpeedSettingDbModel =
                        SettingManager(context, NetworkSpeedSettingDbModel())
                            .loadOrNull(itemDbModel.settingId)
                            ?: NetworkSpeedSettingDbModel()
                }
                ItemType.Bar -> {
                    barSettingDbModel =
                        SettingManager(context, BarSettingDbModel())
                            .loadOrNull(itemDbModel.settingId)
                            ?: BarSettingDbModel()
                }
                ItemType.ColorFilter -> {
                    colorFilterSettingDbModel =
                        SettingManager(context, ColorFilterSettingDbModel())
                            .loadOrNull(itemDbModel.settingId)
                            ?: ColorFilterSettingDbModel()
                }
            }
        } else {
            // No item stored for this profile yet: create a default date/time item
            SettingManager(context, DateTimeSettingDbModel()).save(DateTimeSettingDbModel().also {
                // The same instance is both saved and kept in the field, so the item below reads
                // its id after the save.
                dateTimeSettingDbModel = it
            })
            itemDbModel = ItemDbModel()
            itemDbModel.profileId = profileDbModel.id
            itemDbModel.itemType = ItemType.DateTime
            itemDbModel.settingId = dateTimeSettingDbModel!!.id
            // The item is saved at once, so the next construction for this profile finds it
            // instead of creating another default.
            saveItemsDbModel()
        }
    }

    fun saveProfilesDbModel() {
        SettingManager(context, ProfileDbModel()).save(profileDbModel)
    }

    fun deleteProfilesDbModel() {
        SettingManager(context, ProfileDbModel()).delete(profileDbModel.id)
    }

    fun saveItemsDbModel() {
        SettingManager(context, ItemDbModel()).save(itemDbModel)
    }

    fun deleteItemsDbModel() {
        SettingManager(context, ItemDbModel()).delete(itemDbModel.id)
    }

    /**
     * The field for itemType is asserted non-null, so calling this when that setting was never
     * loaded or created throws. The field is cleared afterwards, so a later getSettingDbModel
     * returns a fresh default.
     */
    private fun deleteSettingDbModel(itemType: ItemType) {
        when (itemType) {
            ItemType.DateTime -> {
                SettingManager(context, DateTimeSettingDbModel()).delete(dateTimeSettingDbModel!!.id)
                dateTimeSettingDbModel = null
            }
            ItemType.Battery -> {
                SettingManager(context, BatterySettingDbModel()).delete(batterySettingDbModel!!.id)
                batterySettingDbModel = null
            }
            ItemType.NetworkSpeed -> {
                SettingManager(context, NetworkSpeedSettingDbModel()).delete(networkSpeedSettingDbModel!!.id)
                networkSpeedSettingDbModel = null
            }
            ItemType.Bar -> {
                SettingManager(context, BarSettingDbModel()).delete(barSettingDbModel!!.id)
                barSettingDbModel = null
            }
            ItemType.ColorFilter -> {
                SettingManager(context, ColorFilterSettingDbModel()).delete(colorFilterSettingDbModel!!.id)
                colorFilterSettingDbModel = null
            }
        }
    }

    /**
     * Deletes in the order setting, item, profile, using the ids held in this object.
     */
    fun delete() {
        deleteSettingDbModel(itemDbModel.itemType)
        deleteItemsDbModel()
        deleteProfilesDbModel()
    }

    /**
     * The casts match because currentSettingDbModel is resolved from the same itemType, with a
     * default created when the field is null.
     */
    fun saveCurrentSettingDbModel() {
        when (itemDbModel.itemType) {
            ItemType.DateTime -> {
                SettingManager(context, DateTimeSettingDbModel())
                    .save(currentSettingDbModel as DateTimeSettingDbModel)
            }
            ItemType.Battery -> {
                SettingManager(context, BatterySettingDbModel())
                    .save(currentSettingDbModel as BatterySettingDbModel)
            }
            ItemType.NetworkSpeed -> {
                SettingManager(context, NetworkSpeedSettingDbModel())
                    .save(currentSettingDbModel as NetworkSpeedSettingDbModel)
            }
            ItemType.Bar -> {
                SettingManager(context, BarSettingDbModel())
                    .save(currentSettingDbModel as BarSettingDbModel)
            }
            ItemType.ColorFilter -> {
                SettingManager(context, ColorFilterSettingDbModel())
                    .save(currentSettingDbModel as ColorFilterSettingDbModel)
            }
        }
    }

    /**
     * Example: the item is Battery and Bar is passed. The battery row is deleted and its field
     * cleared, the type becomes Bar, and the Bar setting is created if null and saved. settingId
     * takes that setting's id and the item is saved. Passing the current type deletes the setting
     * and then saves a fresh default, because the field was cleared first.
     */
    fun changeCurrentSettingDbModel(itemType: ItemType) {
        deleteSettingDbModel(itemDbModel.itemType)
        itemDbModel.itemType = itemType
        saveCurrentSettingDbModel()
        itemDbModel.settingId = currentSettingDbModel.id
        SettingManager(context, ItemDbModel()).save(itemDbModel)
    }

    /**
     * When the field is null it creates an unsaved default, so callers never get null. The default
     * is stored only when saveCurrentSettingDbModel or changeCurrentSettingDbModel saves it.
     */
    private fun getSettingDbModel(itemType: ItemType) : DbModelBase {
        return when (itemType) {
            ItemType.DateTime -> {
                if (dateTimeSettingDbModel == null) {
                    dateTimeSettingDbModel = DateTimeSettingDbModel()
                }
                dateTimeSettingDbModel!!
            }
            ItemType.Battery -> {
                if (batterySettingDbModel == null) {
                    batterySettingDbModel = BatterySettingDbModel()
                }
                batterySettingDbModel!!
            }
            ItemType.NetworkSpeed -> {
                if (networkSpeedSettingDbModel == null) {
                    networkSpeedSettingDbModel = NetworkSpeedSettingDbModel()
                }
                networkSpeedSettingDbModel!!
            }
            ItemType.Bar -> {
                if (barSettingDbModel == null) {
                    barSettingDbModel = BarSettingDbModel()
                }
                barSettingDbModel!!
            }
            ItemType.ColorFilter -> {
                if (colorFilterSettingDbModel == null) {
                    colorFilterSettingDbModel = ColorFilterSettingDbModel()
                }
                colorFilterSettingDbModel!!
            }
        }
    }

    /**
     * It is resolved again on each access from itemDbModel.itemType, so it follows type changes
     * made through changeCurrentSettingDbModel.
     */
    val currentSettingDbModel : DbModelBase
        get() = getSettingDbModel(itemDbModel.itemType)
}
