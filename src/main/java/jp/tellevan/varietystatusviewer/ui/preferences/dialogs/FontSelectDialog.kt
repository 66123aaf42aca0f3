/*
 * Shows a list of fonts in a dialog: each row has the font's display name, a sample text drawn in
 * that font, and a radio button that marks the current choice. init must run once the dialog view
 * exists. It builds FontData rows from the FontItemEntity list, marking the row whose file name
 * matches the selected one, and attaches a FontListAdapter. Tapping a row moves the selection flag
 * to that row, sends its file name and display name to onSelectedFontChanged, and dismisses the
 * dialog.
 */
package jp.tellevan.varietystatusviewer.ui.preferences.dialogs

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView

import jp.tellevan.varietystatusviewer.R
import jp.tellevan.varietystatusviewer.entities.FontItemEntity

class FontSelectDialog : CustomDialogFragmentBase() {

    /**
     * This is an instance method, so it needs an existing dialog to call it on; it returns a new
     * fragment whose arguments hold the given key under "key".
     */
    fun newInstance(key: String): FontSelectDialog {
        val fragment = FontSelectDialog()
        val args = Bundle(2)
        args.putString("key", key)
        fragment.arguments = args
        return fragment
    }

    lateinit var fontItemList: List<FontItemEntity>
    lateinit var selectedFontFileName: String
    private var _listView: ListView? = null
    /**
     * The default handler ignores both values, so a tap reports nothing until a caller assigns
     * one; it is called with the file name first, then the display name.
     */
    var onSelectedFontChanged: (String,String) -> Unit = { _, _ -> }

    /**
     * Nothing is reported on close, because the choice is already delivered from the row click
     * listener.
     */
    override fun onDialogClosed(positiveResult: Boolean) {}

    /**
     * The dialog view and context must already exist, since both are read through !! and lateinit;
     * otherwise this throws.
     */
    fun init(fontItemList: List<FontItemEntity>, selectedFontFileName: String) {
        this.fontItemList = fontItemList
        this.selectedFontFileName = selectedFontFileName

        val data = mutableListOf<FontData>()
        for (item in fontItemList) {
            // Example: with rows "DEFAULT" and "a.ttf" and a selected name of "a.ttf", only the
            // second row starts checked; if several rows share that name, all of them are checked.
            data.add(FontData(item.fontFileName,item.fontDisplayName, item.sampleText, item.fontFileName == selectedFontFileName))
        }
        this._listView = this.myView.findViewById<ListView>(android.R.id.list)
        this._listView!!.adapter = FontListAdapter(this.context!!, data)
        this._listView!!.setOnItemClickListener { _, _, position, _ ->
            // 全部false
            for (item in data) { item.selected = false }
            // 指定したものだけtrue
            data[position].selected = true
            this.onSelectedFontChanged(data[position].fontFileName,data[position].fontDisplayName)

            this.dialog!!.dismiss()
        }

    }

    private class FontData(
        var fontFileName: String,
        var fontDisplayName: String,
        var sampleText: String,
        var selected: Boolean
    )


    /**
     * The adapter copies the rows once at construction, but getView reads the selected flags from
     * the shared dataList, so flag changes made by the click listener show up on the next draw.
     */
    private class FontListAdapter(context: Context, val dataList: List<FontData>) : ArrayAdapter<FontData>(context, R.layout.activity_font_select_list_layout) {
        private val mInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        private class ViewHolder {
            internal var fontDisplayName: TextView? = null
            internal var sampleText: TextView? = null
            internal var radio: RadioButton? = null
        }

        init {
            addAll(dataList)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var result: View? = convertView
            if (result == null) {
                result = mInflater.inflate(R.layout.activity_font_select_list_layout, parent, false)
            }
            // The child views are looked up again on every call, even when convertView is a
            // recycled row.
            val holder = ViewHolder()
            holder.fontDisplayName = result!!.findViewById(R.id.fontdialog_font_display_name) as TextView
            holder.sampleText = result.findViewById(R.id.fontdialog_font_sample_text) as TextView
            holder.radio = result.findViewById(R.id.fontdialog_radio) as RadioButton
            result.tag = holder
            holder.radio!!.isChecked = dataList[position].selected

            val data: FontData = getItem(position)!!
            holder.fontDisplayName!!.text = data.fontDisplayName
            var typeface: Typeface = Typeface.DEFAULT
            // "DEFAULT" is treated as the system default typeface, so no asset is loaded for it.
            if (data.fontFileName != "DEFAULT") {
                typeface = try {
                    Typeface.createFromAsset(this.context.assets, data.fontFileName)
                } catch(e: Exception) {
                    e.printStackTrace()
                    Typeface.DEFAULT
                }

            }
            holder.sampleText!!.typeface = typeface
            holder.sampleText!!.text = data.sampleText
            return result
        }
    }

}
