package jp.tellevan.varietystatusviewer.misc

import jp.tellevan.varietystatusviewer.entities.FontItemEntity

/**
 * Builds the font choices for the font select dialog. The file name is what gets stored as
 * fontFamily; "DEFAULT" means the built-in typeface.
 */
class FontItemFactory {

    enum class FontItemType {
        DateTimeSetting,
        BatterySetting,
    }

    companion object {

        private val FONTS = listOf(
            "Default" to "DEFAULT",
            "EHSMB" to "EHSMB.ttf",
            "Bebas Neue" to "BebasNeue.otf",
            "Scriptin" to "SCRIPTIN.ttf",
            "White Rabbit" to "whitrabt.ttf"
        )

        /**
         * Without a sample text the item type's own sample is used; the battery screen relies on it.
         */
        fun createFontItemList(
            fontItemType: FontItemType,
            sampleText: String = if (fontItemType == FontItemType.BatterySetting) "85%" else "12:34"
        ): List<FontItemEntity> {
            return FONTS.map { FontItemEntity(it.first, it.second, sampleText) }
        }
    }
}
