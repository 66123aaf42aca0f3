/*
 * Builds the overlay item for one profile set by picking the OverlayItemBase subclass that matches
 * the item type in its item model. Every branch receives the same context, display info and
 * forceShow flag, plus only the settings model for that type.
 */
package jp.tellevan.varietystatusviewer.overlay

import android.content.Context

import jp.tellevan.varietystatusviewer.entities.DisplayInfo
import jp.tellevan.varietystatusviewer.entities.ProfileSetEntity
import jp.tellevan.varietystatusviewer.enums.ItemType
import jp.tellevan.varietystatusviewer.overlay.items.BarItem
import jp.tellevan.varietystatusviewer.overlay.items.BatteryItem
import jp.tellevan.varietystatusviewer.overlay.items.ColorFilterItem
import jp.tellevan.varietystatusviewer.overlay.items.DateTimeItem
import jp.tellevan.varietystatusviewer.overlay.items.NetworkSpeedItem
import jp.tellevan.varietystatusviewer.overlay.items.OverlayItemBase

class OverlayItemFactory {

    /**
     * アイテム生成
     * @param profileSet プロファイルセットエンティティ
     * @param displayInfo 画面表示情報
     * @param forceShow 強制表示するか true:強制表示
     * @return 生成されたアイテム
     */
    fun createItem(context: Context,
                   profileSet: ProfileSetEntity,
                   displayInfo: DisplayInfo,
                   forceShow: Boolean): OverlayItemBase {
        // The when is an expression with no else branch, so it must cover every ItemType value; a
        // new type will not compile until a branch is added here.
        val item: OverlayItemBase = when (profileSet.itemDbModel.itemType) {
            ItemType.DateTime -> {
                // The !! requires DateTime profile sets to carry date-time settings; if they are
                // null, a NullPointerException is thrown instead of returning an item.
                DateTimeItem(context, profileSet.dateTimeSettingDbModel!!, displayInfo, forceShow)
            }
            ItemType.Battery -> {
                BatteryItem(context, profileSet.batterySettingDbModel!!, displayInfo, forceShow)
            }
            ItemType.NetworkSpeed -> {
                NetworkSpeedItem(context, profileSet.networkSpeedSettingDbModel!!, displayInfo, forceShow)
            }
            ItemType.ColorFilter -> {
                ColorFilterItem(context, profileSet.colorFilterSettingDbModel!!, displayInfo, forceShow)
            }
            ItemType.Bar -> {
                // As in the other branches, a Bar profile set without bar settings throws here.
                BarItem(context, profileSet.barSettingDbModel!!, displayInfo, forceShow)
            }
        }

        return item
    }
}
