/*
 * Queries the package manager once, at construction, for activities that answer a launcher main
 * intent and keeps that list. It gathers their package names into a set so a package with several
 * launcher activities is listed once.
 */
package jp.tellevan.varietystatusviewer.misc

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo

class AppListHelper(pm: PackageManager) {

    private var _instance: AppListHelper? = null

    var resolveInfoList: List<ResolveInfo>
    var installedPackageNameSet: HashSet<String>

    init {
        // インストール済みアプリ
        val intent = Intent().apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)

        }

        resolveInfoList = pm.queryIntentActivities(intent, 0)

        // 重複しないようにするためセットに格納
        installedPackageNameSet = hashSetOf()

        resolveInfoList.forEach {
            installedPackageNameSet.add(it.activityInfo.packageName)
        }

    }

    /**
     * Gives an empty string when no entry, or more than one, matches.
     */
    fun getAppLabelNameByPackageName(pm: PackageManager, packageName: String): String {

        // 該当が一件のときのみラベルを返す
        return resolveInfoList.singleOrNull { it.activityInfo.packageName == packageName }
            ?.loadLabel(pm)?.toString() ?: ""
    }
}
