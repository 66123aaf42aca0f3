/*
 * Names the two periodic checks, battery level and Wi-Fi, by integer value.
 */
package jp.tellevan.varietystatusviewer.enums

enum class IndicatorManageType constructor(val value: Int) {
    /**
     * 電池残量チェック処理・タイマー
     */
    BatteryLevel(0),

    /**
     * Wifi 接続チェック処理・タイマー
     */
    Wifi(1),
}
