package jp.tellevan.varietystatusviewer.enums

/**
 * インジケータ表示状態を判定する方法の種類を定義しています。
 */
enum class DisplayConditionType constructor(val value: Int) {
    /**
     * 常に表示
     */
    Always(0),

    /**
     * ホワイトリスト有効
     */
    WhiteList(1),

    /**
     * ブラックリスト有効
     */
    BlackList(2),
}
