/*
 * Shows a dialog that lists launcher apps with checkboxes and reports the checked package names.
 * init needs a non-null context and myView; it turns each entry of appListHelper.resolveInfoList,
 * except this app's own package, into an AppData row and pre-checks the rows whose package is in
 * currentValueArray. AppListAdapter draws the rows and writes each checkbox change back into the
 * shared AppData objects. When the dialog closes with a positive result, onDialogClosed collects
 * the selected package names from the adapter's dataList and passes them to onValueChanged.
 */
package jp.tellevan.varietystatusviewer.ui.preferences.dialogs

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import jp.tellevan.varietystatusviewer.R
import jp.tellevan.varietystatusviewer.misc.AppListHelper

class AppSelectDialog : CustomDialogFragmentBase() {

    /**
     * Called only after a positive close, with the package names of the checked rows in list
     * order.
     */
    var onValueChanged : (ArrayList<String>) -> Unit = {}

    private lateinit var _listView : ListView
    /**
     * Starts as the list passed to init and is replaced by the confirmed selection on a positive
     * close.
     */
    private lateinit var _appsInitialList : ArrayList<String>

    private class AppData (
            var label : String,
            var icon : Drawable,
            var packageName : String,
            var selected : Boolean
    )

    private class ViewHolder(
            var textLabel : TextView,
            var imageIcon : ImageView,
            var packageName : TextView
    )

    private class AppListAdapter : ArrayAdapter<AppData> {
        // The same list that the caller passed in, so its selected flags hold the user's choices
        // that onDialogClosed reads.
        val dataList : MutableList<AppData>

        private val mInflater : LayoutInflater

        constructor(context : Context, objects : MutableList<AppData>) : super(context, R.layout.app_select_list) {
            mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            dataList = objects

            this.addAll(dataList)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            // A recycled view is reused, but a new ViewHolder is still built and tagged on every
            // call.
            var view = convertView ?: mInflater.inflate(R.layout.app_select_list, parent, false)
            val textLabel = view.findViewById<View>(R.id.label) as TextView
            val imageIcon = view.findViewById<View>(R.id.icon) as ImageView
            val packageName = view.findViewById<View>(R.id.appname) as TextView
            val viewHolder = ViewHolder(textLabel, imageIcon, packageName)
            view.setTag(viewHolder)

            val checkBox = view.findViewById<View>(R.id.check) as CheckBox
            // The listener is replaced before isChecked is assigned, so setting the state of a
            // recycled view writes to this position and not to the row it showed before.
            checkBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    dataList[position].selected = isChecked
                }
            })
            checkBox.isChecked = dataList[position].selected;


            val data = getItem(position)!!
            viewHolder.textLabel.setText(data.label)
            viewHolder.imageIcon.setImageDrawable(data.icon)
            viewHolder.packageName.setText(data.packageName)
            return view
        }
    }

    /**
     * Must run after myView exists, because the list view is taken from it at the end.
     */
    fun init (appListHelper : AppListHelper, currentValueArray : ArrayList<String>) {
        val intent = Intent()
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        val pm = context!!.packageManager

        // 初期値に応じて、チェック状態のArrayListを作成
        _appsInitialList = currentValueArray
        val myPackageName = context!!.packageName


        // アプリリストの作成
        val dataList = mutableListOf<AppData>()
        val packageNameList = HashSet<String>()
        for(resolveInfo in appListHelper.resolveInfoList) {
            // This app's own launcher entry is left out of the list.
            if(myPackageName == resolveInfo.activityInfo.packageName) {
                continue
            }
            val label = resolveInfo.loadLabel(pm).toString()
            val icon = resolveInfo.loadIcon(pm)
            val packageName = resolveInfo.activityInfo.packageName
            // Each ResolveInfo becomes one row, so a package with two launcher activities gets two
            // rows, and both start checked if the package is in currentValueArray.
            val selected = _appsInitialList.contains(resolveInfo.activityInfo.packageName)
            dataList.add(AppData(label, icon, packageName, selected))
            packageNameList.add(resolveInfo.activityInfo.packageName)
        }

        // アプリリストの表示
        _listView = myView.findViewById<View>(android.R.id.list) as ListView
        _listView.adapter = AppListAdapter(context!!, dataList)
    }

    /**
     * Builds a separate dialog whose arguments carry the given key under "key".
     */
    fun newInstance (key:String) : AppSelectDialog {
        return AppSelectDialog().apply {
            arguments = Bundle(2).apply {
                putString("key", key)
            }
        }
    }



    /**
     * A negative close leaves _appsInitialList unchanged and does not call onValueChanged.
     */
    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            val checkedKeyList = ArrayList<String>()
            val adapter = _listView.adapter as AppListAdapter
            for(data in adapter.dataList) {
                // A package whose rows are all checked is added once for each of those rows.
                if(data.selected == true)
                    checkedKeyList.add(data.packageName)
            }
            _appsInitialList = checkedKeyList

            onValueChanged(_appsInitialList)
        }
    }

}
