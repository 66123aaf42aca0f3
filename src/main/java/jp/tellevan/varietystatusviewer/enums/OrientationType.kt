package jp.tellevan.varietystatusviewer.enums

/**
 * 動作させたい端末の向きタイプを定義しています。
 */
enum class OrientationType constructor(val value: Int) {

    /**
     * 常に動作
     */
    Always(0),

    /**
     * 縦画面の時のみ動作
     */
    Portrait(1),

    /**
     * 横画面の時のみ動作
     */
    Landscape(2),

}
