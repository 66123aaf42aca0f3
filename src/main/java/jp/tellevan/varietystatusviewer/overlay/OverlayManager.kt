/*
 * Places a set of floating overlay windows over other apps, one per profile, plus an optional
 * debug item that shows the foreground package name. Construction measures the display and then
 * builds the items through resetInner. resetInner removes any existing views, loads either every
 * effective profile (capped by the purchased count) or a single given profile, creates each item
 * through the factory and adds it to the WindowManager. refresh is then called with the foreground
 * process name and the orientation, and decides for each item whether it is shown and redrawn. The
 * two maps keyed by profile id are shared by resetInner and refresh, and both of those methods
 * hold _syncRoot while using them.
 */
package jp.tellevan.varietystatusviewer.overlay

import android.content.Context
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Build
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import androidx.preference.PreferenceManager
import jp.tellevan.varietystatusviewer.entities.DisplayInfo
import jp.tellevan.varietystatusviewer.entities.ProfileSetEntity
import jp.tellevan.varietystatusviewer.enums.DisplayConditionType
import jp.tellevan.varietystatusviewer.enums.OrientationType
import jp.tellevan.varietystatusviewer.misc.ProfileDataManager
import jp.tellevan.varietystatusviewer.misc.SharedPreferenceHelper
import jp.tellevan.varietystatusviewer.overlay.items.DebugInfoItem
import jp.tellevan.varietystatusviewer.overlay.items.OverlayItemBase

class OverlayManager {

    /**
     * Lock taken by refresh and resetInner, so a refresh never iterates the maps while they are
     * being replaced.
     */
    private val _syncRoot = Object()
    private lateinit var _myPackageName: String

    private lateinit var _windowManager: WindowManager
    private lateinit var _context: Context
    private lateinit var _displayInfo: DisplayInfo

    /**
     * After resetInner this map has the same keys as _profileIdSetMap, which is why refresh can
     * use !! when it looks up the profile set.
     */
    private var _profileIdItemMap: HashMap<Int, OverlayItemBase> = HashMap()
    private var _profileIdSetMap: HashMap<Int, ProfileSetEntity> = HashMap()
    /**
     * Only resetAll sets this, from preferences, so an instance built by a constructor has no
     * debug item until resetAll runs.
     */
    private var _showDebugItem: Boolean = false
    /**
     * Passed to every created item, and in refresh it overrides the per-profile display
     * conditions.
     */
    private var _forceShow: Boolean = false

    private var _debugItem: DebugInfoItem? = null

    constructor(context: Context) {
        initialize(context, null, false)
    }

    constructor(context: Context, profileSet : ProfileSetEntity?, forceShow: Boolean) {
        initialize(context, profileSet, forceShow)
    }

    /**
     * Removes the windows but leaves the maps as they are. An exception from any removeView ends
     * the removals and is only logged.
     */
    fun dispose() {
        Log.println(Log.DEBUG, "OverlayManager", "disposing")

        try {
            // Overlay全解除
            for (item in _profileIdItemMap.values) {
                _windowManager.removeView(item.getItemView())
            }

            if (_debugItem != null) {
                _windowManager.removeView(_debugItem!!.getItemView())
            }
        } catch (error: Exception) {
            Log.println(Log.WARN, "OverlayManager", "dispose Error $error")
        }

        Log.println(Log.DEBUG, "OverlayManager", "disposed")
    }

    /**
     * Precedence: the Play Store package hides every item, then forced display shows all, then
     * this app in the foreground hides all, and otherwise each profile's conditions decide. The
     * debug item is updated before these checks, whichever branch runs.
     */
    fun refresh(foregroundProcessName: String, orientation: Int) {
        synchronized(_syncRoot) {

            val showItemForced = _forceShow

            // フォアグラウンドアプリを表示
            if (_showDebugItem && _debugItem != null) {
                _debugItem!!.setItemVisible(true)
                _debugItem!!.drawTextValue = foregroundProcessName

                _debugItem!!.refresh()
            }

            if (foregroundProcessName == "com.android.vending") {
                // Play ストアの場合は全て非表示
                for (kvp in _profileIdItemMap) {
                    kvp.value.setItemVisible(false)
                }
            } else if (showItemForced) {
                for (kvp in _profileIdItemMap) {
                    val item = kvp.value
                    item.setItemVisible(true)
                    item.refresh()
                }
            } else if (_myPackageName == foregroundProcessName) {
                for (kvp in _profileIdItemMap) {
                    kvp.value.setItemVisible(false)
                }
            } else {
                for (kvp in _profileIdItemMap) {

                    val profileId = kvp.key
                    val item = kvp.value

                    // 表示条件を満たしている場合は refresh を呼ぶ
                    val profileSet = _profileIdSetMap[profileId]!!
                    val profile = profileSet.profileDbModel

                    val targetAppArray = profile.targetAppArray
                    val orientationType = profile.orientationType

                    // The orientation argument is compared with the Configuration constants. For
                    // example, a Portrait profile receiving ORIENTATION_LANDSCAPE gets false here,
                    // and the item is hidden without checking the app list.
                    val isDisplayByOrientation :Boolean = when (orientationType) {
                        OrientationType.Always -> true
                        OrientationType.Portrait -> (orientation == Configuration.ORIENTATION_PORTRAIT)
                        OrientationType.Landscape -> (orientation == Configuration.ORIENTATION_LANDSCAPE)
                    }

                    // A null targetAppArray counts as an empty list. A WhiteList profile with no
                    // list is hidden, and a BlackList profile with no list is shown for every app.
                    val isDisplayByBWList = if (!isDisplayByOrientation) {
                        false
                    } else {

                        val conditionType = profile.displayConditionType
                        when (conditionType) {
                            DisplayConditionType.Always -> true
                            DisplayConditionType.WhiteList -> (targetAppArray != null && targetAppArray.contains(
                                foregroundProcessName
                            ))
                            DisplayConditionType.BlackList -> (!(targetAppArray != null && targetAppArray.contains(
                                foregroundProcessName
                            )))
                        }
                    }

                    // Only visible items get refresh; hidden items are not redrawn.
                    if (isDisplayByBWList) {
                        item.setItemVisible(true)
                        item.refresh()
                    } else {
                        item.setItemVisible(false)
                    }
                }
            }
        }
    }

    /**
     * Rebuilds around a single profile and applies visibility for the given orientation right
     * away, with no foreground app name.
     */
    fun reset(profileSet : ProfileSetEntity, orientation: Int) {
        resetInner(profileSet)
        refresh("", orientation)
    }

    /**
     * If the preference read throws, _showDebugItem keeps its previous value, and the rebuild of
     * all profiles still happens.
     */
    fun resetAll() {

        try {
            val sharedPreference = SharedPreferenceHelper()
            val pref = PreferenceManager.getDefaultSharedPreferences(_context)
            _showDebugItem = sharedPreference.loadIsShowForegroundPackage(pref)
        } catch (exception : Exception) {
        }

        resetInner(null)
    }

    /**
     * Marks every item pending and redraws it, without taking _syncRoot.
     */
    fun setPending() {
        for (kvp in _profileIdItemMap) {
            val item = kvp.value
            item.setPending(true)
            item.refresh()
        }
    }

    /**
     * The window manager and _displayInfo must be set before resetInner, because the item factory
     * and createOverlayLayoutParam both read _displayInfo.
     */
    private fun initialize(context: Context, profileSet : ProfileSetEntity?, forceShow : Boolean) {
        _context = context
        _forceShow = forceShow

        _windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // 画面サイズ・各パーツのサイズを取得
        val displaySize = getDisplayFullSize(_windowManager)

        val displayInfo = DisplayInfo()
        displayInfo.fullWidth = displaySize.x
        displayInfo.fullHeight = displaySize.y
        displayInfo.statusBarHeight = getStatusBarHeight()
        displayInfo.navigationBarHeight =
            getNavigationBarHeight(_windowManager, displayInfo.fullHeight)
        _displayInfo = displayInfo

        _myPackageName = _context.packageName

        resetInner(profileSet)
    }

    private fun resetInner(profileSet: ProfileSetEntity?) {
        synchronized(_syncRoot) {

            // The old views are removed before the maps are replaced. Otherwise those windows
            // would stay attached with nothing left referencing them.
            for (item in _profileIdItemMap) {
                _windowManager.removeView(item.value.getItemView())
            }

            if (_debugItem != null) {
                _windowManager.removeView(_debugItem!!.getItemView())
                _debugItem = null
            }

            if (profileSet == null) {
                // 全て再描画
                val sharedPreferenceHelper = SharedPreferenceHelper()

                val pref = PreferenceManager.getDefaultSharedPreferences(_context)
                val purchasedAvailableCount = sharedPreferenceHelper.loadPurchasedAvailableCount(
                    pref
                )

                val profileDataManager = ProfileDataManager(_context)
                val effectiveProfiles = profileDataManager.getEffectiveProfiles()

                // Allows one profile more than the purchased count. A count of 0 keeps only the
                // first profile and 2 keeps the first three; take returns the whole list if it is
                // shorter.
                val profileList = effectiveProfiles.take(purchasedAvailableCount + 1)

                _profileIdSetMap = HashMap()
                for (profile in profileList) {
                    val profileSet = ProfileSetEntity(_context, profile)
                    _profileIdSetMap[profile.id] = profileSet
                }

                _profileIdItemMap = HashMap()
                for (profile in _profileIdSetMap.values) {
                    addItem(profile)
                }
            } else {

                // A single-profile reset drops every other profile from both maps, so refresh only
                // handles this one item afterwards.
                _profileIdItemMap = HashMap()

                // 個別再描画
                _profileIdSetMap = HashMap()
                _profileIdSetMap[profileSet.profileDbModel.id] = profileSet
                addItem(profileSet)
            }

            // The debug item is added after the profile items.
            if (_showDebugItem) {
                addDebugInfoItem()
            }
        }
    }

    /**
     * The item's posLeft and posTop are used as fractions of the full display size, not as pixels.
     */
    private fun addItem(profileSet: ProfileSetEntity) {

        val overlayParam = createOverlayLayoutParam(
            profileSet.itemDbModel.posLeft.toDouble(),
            profileSet.itemDbModel.posTop.toDouble()
        )

        // create
        val factory = OverlayItemFactory()
        val item = factory.createItem(_context, profileSet, _displayInfo, _forceShow)

        _windowManager.addView(item.getItemView(), overlayParam)

        _profileIdItemMap[profileSet.profileDbModel.id] = item
    }

    private fun addDebugInfoItem() {

        // With a 1080x2400 display these fractions place the debug item at x=972, y=2256.
        val overlayParam = createOverlayLayoutParam(
            0.90,
            0.94
        )

        _debugItem = DebugInfoItem(_context, _displayInfo, true)
        _windowManager.addView(_debugItem!!.getItemView(), overlayParam)
    }

    /**
     * The window type depends on the API level: TYPE_APPLICATION_OVERLAY from Android O,
     * TYPE_PHONE before it.
     */
    private fun createOverlayLayoutParam(
        positionLeftRate: Double,
        positionTopRate: Double): WindowManager.LayoutParams {

        val overlayType = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }

        // Each overlay is as tall as the status bar and as wide as its content.
        val itemHeight = _displayInfo.statusBarHeight

        // フォーカスを奪わず、タッチも下のアプリへ透過する
        val flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)

        val param = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            itemHeight,
            overlayType,
            flags,
            PixelFormat.TRANSLUCENT
        )
        param.gravity = Gravity.TOP or Gravity.LEFT

        // Positions are truncated by toInt. For example, a rate of 0.333 on a width of 1080 gives
        // 359.64, which becomes 359.
        param.x = (_displayInfo.fullWidth * positionLeftRate).toInt()
        param.y = (_displayInfo.fullHeight * positionTopRate).toInt()


        return param
    }

    private fun getDisplayFullSize(windowManager: WindowManager): Point {
        // getRealSize includes the system decorations, so this is the full physical size that all
        // the position rates scale against.
        val display: Display = windowManager.defaultDisplay

        val size = Point(0, 0)
        display.getRealSize(size)
        return size
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when the resource
     * is not found.
     */
    private fun getStatusBarHeight(): Int {
        val context = _context.applicationContext
        val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")

        val statusBarHeight = if (resId > 0) {
            _context.resources.getDimensionPixelSize(resId)
        } else {
            0
        }

        return statusBarHeight
    }

    /**
     * Derived as the real height minus the usable height reported by getSize. For example, 2400
     * minus 2274 gives 126.
     */
    private fun getNavigationBarHeight(windowManager: WindowManager, screenFullHeight: Int): Int {
        val display: Display = windowManager.defaultDisplay

        val pointActual = Point()
        display.getSize(pointActual)

        val navigationBarHeight = screenFullHeight - pointActual.y
        return navigationBarHeight
    }
}
