package jp.tellevan.varietystatusviewer.enums

/**
 * スワイプを縦に行うか、横に行うかの種類を定義しています。
 */
enum class VerticalHorizonType constructor(val value: Int) {
    /**
     * 縦
     */
    Vertical(0),

    /**
     * 横
     */
    Horizon(1),
}
