/*
 * Runs as a foreground service that repeatedly finds which app is in the foreground and passes
 * that name, with the screen orientation, to an OverlayManager. A Handler tick loop calls
 * doTickProcess at the interval read from the stored app setting. The loop is started by
 * onStartCommand and restarted on configuration changes and on some local broadcasts.
 * startTickLoop, stopTickLoop and onDestroy each dispose the loop and the OverlayManager together.
 * A local broadcast receiver sets the shared _pending flag, refreshes the ongoing notification or
 * restarts the loop, and onDestroy finally sends a global restart broadcast.
 */
package jp.tellevan.varietystatusviewer.services

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import jp.tellevan.varietystatusviewer.R
import jp.tellevan.varietystatusviewer.database.models.AppSettingDbModel
import jp.tellevan.varietystatusviewer.misc.CommonDefine
import jp.tellevan.varietystatusviewer.misc.ProfileDataManager
import jp.tellevan.varietystatusviewer.misc.SettingManager
import jp.tellevan.varietystatusviewer.misc.SharedPreferenceHelper
import jp.tellevan.varietystatusviewer.overlay.OverlayManager
import jp.tellevan.varietystatusviewer.ui.activities.MainActivity

class OverlayService : Service() {

    companion object {
        private const val TAG = "OverlayService"
    }

    //for foreground notification
    private var _notificationChannelId =
        "jp.tellevan.varietystatusviewer.service"

    /**
     * While true, each tick only calls setPending and skips the foreground lookup; it is set from
     * the start intent extra and changed by the PENDING and SETTING_RELOAD_AND_START broadcasts.
     */
    private var _pending: Boolean = false
    private var _doResetAll: Boolean = false

    private var _myPackageName: String? = null
    /**
     * Milliseconds of the last foreground lookup; starting at 0 makes the first tick always query.
     */
    private var _foregroundProcessLastGetTime: Long = 0L
    private var _currentForegroundProcess: String = ""
    /**
     * Foreground name seen on the previous tick; it stays null until the first tick ends, so the
     * first tick never triggers the leave-own-app reset.
     */
    private var beforeForegroundProcess: String? = null
    private var _currentOrientation = Configuration.ORIENTATION_PORTRAIT

    /**
     * Only one of these two managers is initialized, chosen by API level in onCreate;
     * getForegroundProcessName branches on the same check.
     */
    private lateinit var _activityManager: ActivityManager
    private lateinit var _usageStatsManager: UsageStatsManager
    private lateinit var _notificationBuilder: NotificationCompat.Builder
    /**
     * Created lazily in updateNotificationState; setupNotification dereferences it with !!, so it
     * must be reached only through that method.
     */
    private var _notificationManager: NotificationManager? = null

    //Handler for tick loop
    private var _handler: Handler? = null

    //ブロードキャスト受信用BroadcastReceiver
    private lateinit var _receiver: BroadcastReceiver

    private var _overlayManager: OverlayManager? = null

    @SuppressLint("NewApi")
    private fun doTickProcess() {
        if (_pending) {
            _overlayManager!!.setPending()
            return
        }

        val now = System.currentTimeMillis()
        // Throttles the lookup to at most once per 1800 ms. With a 500 ms interval, three
        // intervals (1500 ms) are not enough but four (2000 ms) are, so the lookup runs on about
        // every fourth tick.
        if ((now - _foregroundProcessLastGetTime) > 1800) {
            _currentForegroundProcess = getForegroundProcessName()
            // The timestamp is taken after the lookup, so the time spent querying is not counted
            // toward the next 1800 ms.
            _foregroundProcessLastGetTime = System.currentTimeMillis()
            Log.d(TAG, "getForegroundProcessName")
        }

        _overlayManager!!.refresh(_currentForegroundProcess, _currentOrientation)

        if (_doResetAll) {
            _overlayManager!!.resetAll()
            _doResetAll = false
        } else if ( (_currentForegroundProcess != beforeForegroundProcess) && (_myPackageName == beforeForegroundProcess) ){
            _overlayManager!!.resetAll()
        }

        beforeForegroundProcess = _currentForegroundProcess
    }

    private fun doStartForeground() {
        val notification = updateNotificationState()
        Log.d(TAG, "calling startForeground()")
        // The notification id is R.string.app_name, the same id that updateNotificationState
        // passes to notify, so later updates replace this foreground notification.
        startForeground(R.string.app_name, notification)
    }

    /*
      TickLoop処理
       */
    private fun startTickLoop() {
        val settingManager = SettingManager(
            this, AppSettingDbModel()
        )
        //setting値読み込み
        val appSetting = settingManager.loadOrNull(1)!!
        val interval = appSetting.processInterval

        // Disposing any existing manager and handler first means repeated calls leave exactly one
        // running loop.
        if (_overlayManager != null) {
            _overlayManager!!.dispose()
            _overlayManager = null
        }
        if (_handler != null) {
            //登録されているすべてのコールバックをクリア
            _handler!!.removeCallbacksAndMessages(null)
            _handler = null
        }

        _overlayManager = OverlayManager(this.applicationContext)

        // A Handler built without a Looper binds to the calling thread's looper, so ticks run on
        // the thread that started the loop.
        _handler = Handler()

        // The first tick runs after 200 ms. Each run then reposts itself, so the interval is
        // measured from the end of one tick to the start of the next.
        _handler!!.postDelayed(
            object : Runnable {
                override fun run() {
                    doTickProcess()
                    _handler!!.postDelayed(this, interval.toLong())
                }
            },
            200
        )

        Log.d(TAG, "Start TickLoop. processInterval:$interval")
    }

    /*
     TickLoop停止処理
      */
    private fun stopTickLoop() {
        Log.d(TAG, "Stop TickLoop.")
        if (_handler != null) {
            //登録されているすべてのコールバックをクリア
            _handler!!.removeCallbacksAndMessages(null)
        }
        _handler = null
        if (_overlayManager != null) {
            _overlayManager!!.dispose()
        }
        _overlayManager = null
    }

    override fun onBind(intent: Intent): IBinder? {
        Log.d(TAG, "onBind")

        if (SharedPreferenceHelper().loadIsShowDevInfoToast(PreferenceManager.getDefaultSharedPreferences(this))) {
            Toast.makeText(this, "[INFO]Called:$TAG#onBind", Toast.LENGTH_LONG).show()
        }

        return null
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Stores the new orientation before restarting, so the fresh OverlayManager is refreshed
        // with it on the next tick.
        _currentOrientation = newConfig.orientation

        stopTickLoop()
        startTickLoop()
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")

        // A single builder is reused; createNotification overwrites its fields on every rebuild.
        _notificationBuilder = NotificationCompat.Builder(this.applicationContext, _notificationChannelId)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            _activityManager =
                getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        } else {
            _usageStatsManager = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        }

        _currentOrientation = resources.configuration.orientation
        //ブロードキャスト受信用Receiverの登録
        _receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.d(TAG, "BroadcastReceiver onReceive. ${intent.action}")
                if (intent.action == CommonDefine.BROADCAST_ACTION_EFFECTIVE_COUNT_CHANGED) {
                    updateNotificationState()
                }
                // Clears pending and restarts, which rereads processInterval from the settings.
                // PROCESS_RESTART below restarts the same way but leaves _pending unchanged.
                if (intent.action == CommonDefine.BROADCAST_ACTION_DO_SETTING_RELOAD_AND_START) {
                    _pending = false
                    stopTickLoop()
                    startTickLoop()
                }
                if (intent.action == CommonDefine.BROADCAST_ACTION_PENDING) {
                    _pending = true
                }
                if (intent.action == CommonDefine.BROADCAST_ACTION_PROCESS_RESTART) {
                    stopTickLoop()
                    startTickLoop()
                }
            }
        }

        val filter = IntentFilter()
        filter.addAction(CommonDefine.BROADCAST_ACTION_EFFECTIVE_COUNT_CHANGED)
        filter.addAction(CommonDefine.BROADCAST_ACTION_DO_SETTING_RELOAD_AND_START)
        filter.addAction(CommonDefine.BROADCAST_ACTION_PENDING)
        filter.addAction(CommonDefine.BROADCAST_ACTION_PROCESS_RESTART)
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
        // the receiver; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(_receiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")

        // The cleanup is wrapped so that any exception is only logged and the restart broadcast
        // below is still sent.
        try {
            if (_overlayManager != null) {
                _overlayManager!!.dispose()
                _overlayManager = null
            }

            if (_handler != null) {
                _handler!!.removeCallbacksAndMessages(null)
                _handler = null
            }

            LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(_receiver)
        } catch (e: Exception) {
            Log.d(TAG, "Exception on onDestroy > $e")
        }

        // Sent with the global sendBroadcast rather than LocalBroadcastManager, so a receiver
        // outside this service can handle the restart action.
        val broadcastIntent = Intent("jp.tellevan.varietystatusviewer.AUTO_RESTART_OVERLAY_SERVICE")
        sendBroadcast(broadcastIntent)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")

        if (SharedPreferenceHelper().loadIsShowDevInfoToast(PreferenceManager.getDefaultSharedPreferences(this))) {
            Toast.makeText(this, "[INFO]Called:$TAG#onStartCommand", Toast.LENGTH_LONG).show()
        }

        _myPackageName = this.packageName
        // The extra is keyed by the PENDING action string and defaults to false when absent.
        _pending = intent.getBooleanExtra(CommonDefine.BROADCAST_ACTION_PENDING, false)

        doStartForeground()
        startTickLoop()

        // With START_REDELIVER_INTENT the system restarts the service with the last intent, so the
        // pending extra is applied again.
        return Service.START_REDELIVER_INTENT
    }

    @SuppressLint("NewApi")
    private fun getForegroundProcessName(): String {
        var currentForegroundProcess = ""
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            for (rap in _activityManager.runningAppProcesses) {
                if (rap.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    currentForegroundProcess = rap.processName
                    break
                }
            }
        } else {
            val endTime = System.currentTimeMillis()
            // Three days in milliseconds, 259,200,000. This still fits in Int and is widened to
            // Long by the subtraction.
            val beginTime = endTime - 1000 * 60 * 60 * 24 * 3
            val stats = _usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_BEST, beginTime, endTime
            )
            if (stats != null && stats.isNotEmpty()) {
                if (stats.size > 1) {
                    // Sorted by lastTimeUsed, newest first. The first entry whose package is not
                    // "android" is treated as the foreground app; if there is none, the default is
                    // returned.
                    stats.sortByDescending { it.lastTimeUsed }
                }

                currentForegroundProcess = stats.firstOrNull {it.packageName != "android" }?.packageName ?: currentForegroundProcess
            }
        }
        return currentForegroundProcess
    }

    /*
     * #region Local Notification
     */
    private fun setupNotification(profileCurrent: Int): Notification {

        if (SharedPreferenceHelper().loadIsShowDevInfoToast(PreferenceManager.getDefaultSharedPreferences(this))) {
            Toast.makeText(this, "[INFO]Called:$TAG#setupNotification", Toast.LENGTH_LONG).show()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when missing (API 26 and up), so repeated updates do not
            // recreate it.
            if (_notificationManager!!.getNotificationChannel(_notificationChannelId) == null) {
                val name = _notificationChannelId
                val importance = NotificationManager.IMPORTANCE_LOW
                val notificationChannel = NotificationChannel(_notificationChannelId, name, importance)
                notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                _notificationManager!!.createNotificationChannel(notificationChannel)
            }
        }
        // The count is appended directly to the label text; for example, a count of 3 produces the
        // label followed by "3".
        val contentText =
            resources.getString(R.string.profileAvailableStateLabel) +
                profileCurrent
        return createNotification(contentText, _notificationChannelId)
    }

    private fun createNotification(contentText: String, channelId: String): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // FLAG_CANCEL_CURRENT cancels the previous PendingIntent and replaces it each time the
        // notification is rebuilt.
        val contentIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )

        val tickerText = resources.getString(R.string.app_name)

        _notificationBuilder.setTicker(tickerText)
        _notificationBuilder.setContentTitle(tickerText)
        _notificationBuilder.setContentText(contentText)
        _notificationBuilder.setContentIntent(contentIntent)
        _notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
        return _notificationBuilder.build()
    }
    /*
         * #endregion
         */

    private fun updateNotificationState(): Notification {
        if (_notificationManager == null) {
            _notificationManager = getSystemService( Context.NOTIFICATION_SERVICE ) as NotificationManager
        }
        // Rebuilds the notification with the current effective count and reposts it under the
        // foreground notification's id.
        val notification = setupNotification(ProfileDataManager(this).currentEffectiveCount)
        _notificationManager!!.notify(R.string.app_name, notification)
        return notification
    }

}
