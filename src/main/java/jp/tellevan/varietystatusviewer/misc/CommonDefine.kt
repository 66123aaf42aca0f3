/*
 * Constants shared across the app: purchase-related counts and broadcast action names.
 */
package jp.tellevan.varietystatusviewer.misc

/**
 * 共通定数定義
 */
class CommonDefine {

    companion object {

        const val AD_REMOVE_PURCHASED_COUNT = 2

        /**
         * 無料利用可能回数
         */
        const val FREE_AVAILABLE_COUNT = 1

        /**
         * The actions are bare strings without a package prefix; senders and receivers must use
         * these exact values.
         */
        const val BROADCAST_ACTION_PROCESS_RESTART = "BROADCAST_ACTION_PROCESS_RESTART"

        const val BROADCAST_ACTION_EFFECTIVE_COUNT_CHANGED = "BROADCAST_ACTION_EFFECTIVE_COUNT_CHANGED"

        const val BROADCAST_ACTION_PENDING = "BROADCAST_ACTION_PENDING"

        const val BROADCAST_ACTION_DO_SETTING_RELOAD_AND_START = "BROADCAST_ACTION_DO_SETTING_RELOAD_AND_START"

    }

}
