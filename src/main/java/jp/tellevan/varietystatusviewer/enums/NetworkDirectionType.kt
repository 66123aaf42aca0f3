package jp.tellevan.varietystatusviewer.enums

/**
 * ネットワークアップダウンを表示するタイプを定義しています。
 */
enum class NetworkDirectionType constructor(val value: Int) {

    /**
     * アップロードも表示
     */
    Both(0),

    /**
     * アップロードだけ表示
     */
    Up(1),

    /**
     * ダウンロードのみ表示
     */
    Down(2),
}
