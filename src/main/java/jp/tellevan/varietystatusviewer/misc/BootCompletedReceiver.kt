/*
 * Starts the overlay indicator service once the device has booted, but only when the stored
 * settings enable auto start.
 */
package jp.tellevan.varietystatusviewer.misc

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import jp.tellevan.varietystatusviewer.database.models.AppSettingDbModel
import jp.tellevan.varietystatusviewer.services.OverlayService

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {

        // A null context or intent, or any other action, is ignored.
        if (context != null && intent != null) {
            if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
                onBootCompleted(context)
            }
        }
    }

    /**
     * TargetApi silences the lint check on startForegroundService; the SDK check below guards it
     * at runtime.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun onBootCompleted(context: Context) {

        val settingManager = SettingManager(context, AppSettingDbModel())
        // Reads the settings record with key 1. The service starts only when isAutoStart equals 1,
        // so a missing record starts nothing.
        val setting = settingManager.loadOrNull(1)

        // 自動起動フラグが有効の場合のみ起動
        if (setting?.isAutoStart != 1) {
            return
        }

        // インジケータサービスを起動
        val serviceIntent = Intent(context, OverlayService::class.java)

        // From Android O, apps in the background must use startForegroundService, and the started
        // service then has to call startForeground within a short time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("BootCompletedReceiver", "calling startForegroundService()")
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }
}
