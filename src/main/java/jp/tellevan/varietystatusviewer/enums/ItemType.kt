package jp.tellevan.varietystatusviewer.enums

/**
 * Item kinds a profile can show. Each value equals the constant's ordinal, which is what is stored.
 */
enum class ItemType constructor(val value: Int) {
    /**
     * 日時
     */
    DateTime(0),

    /**
     * 電池残量
     */
    Battery(1),

    /**
     * ネットワーク速度
     */
    NetworkSpeed(2),

    /**
     * バー
     */
    Bar(3),

    /**
     * カラーフィルター
     */
    ColorFilter(4),
}
