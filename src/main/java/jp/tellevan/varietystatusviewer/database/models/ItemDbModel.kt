/*
 * Holds one placed item for the items table: its profile and setting ids, its item type, and its
 * left and top position. DbModelBase maps these to columns by reflection.
 */
package jp.tellevan.varietystatusviewer.database.models

import jp.tellevan.varietystatusviewer.annotations.ColumnInfo
import jp.tellevan.varietystatusviewer.enums.ItemType

class ItemDbModel : DbModelBase(){
    @ColumnInfo(name = "profileId", type = 1, notNull = true)
    var profileId: Int = -1

    /**
     * The type is stored as an enum ordinal, so reordering the ItemType constants changes what
     * stored rows refer to.
     */
    @ColumnInfo(name = "itemType", type = 1, notNull = true)
    var itemType: ItemType = ItemType.DateTime

    /**
     * Stored as a plain integer. The generated table declares no foreign key for it.
     */
    @ColumnInfo(name = "settingId", type = 1, notNull = true)
    var settingId: Int = -1

    @ColumnInfo(name = "posLeft", type = 2, notNull = true)
    var posLeft: Float = 0f

    @ColumnInfo(name = "posTop", type = 2, notNull = true)
    var posTop: Float = 0f

    override fun createNew(): ItemDbModel {
        return ItemDbModel()
    }

    override val tableName: String
        get() = "items"
}
