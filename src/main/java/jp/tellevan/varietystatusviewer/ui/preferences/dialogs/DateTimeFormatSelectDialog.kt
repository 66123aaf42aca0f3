/*
 * Lets the user choose or type a SimpleDateFormat pattern, with a live sample of the current time.
 * init fills a list with locale-dependent preset patterns, each shown beside the current time
 * formatted by it, and tapping a row copies its pattern into the edit box. Every edit is
 * reformatted through MyTextWatcher, which turns the sample red and raises _hasFormatError when
 * the pattern is rejected. On a positive close the typed pattern reaches onValueChanged only if
 * the last edit formatted without error.
 */
package jp.tellevan.varietystatusviewer.ui.preferences.dialogs

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import jp.tellevan.varietystatusviewer.R

class DateTimeFormatSelectDialog : CustomDialogFragmentBase() {

    private lateinit var _listView: ListView
    private lateinit var _sampleText : TextView
    private lateinit var _editText : EditText
    /**
     * Replaced in init by the sample view's real text color, so it can be restored after an error.
     */
    private var _sampleTextDefaultColor : Int= Color.WHITE
    /**
     * Set by MyTextWatcher on every edit and checked in onDialogClosed.
     */
    private var _hasFormatError: Boolean = false
    /**
     * Receives the accepted pattern; the default does nothing.
     */
    var onValueChanged: (String) -> Unit = { _ -> }

    /**
     * Returns six presets, day-first unless the locale equals one of the listed constants; Locale
     * equality compares the whole locale, so a locale such as zh_HK still gets the day-first list.
     */
    private fun getDateTimeFormatList(locale: Locale): Array<String> {

        var arr : Array<String> = arrayOf("dd/MM/yyyy (E) HH:mm", "dd/MM/yyyy", "MMM dd HH:mm", "dd/MM", "HH:mm", "HH:mm:ss")
        // Japanese and Chinese locales put the year first
        if( locale == Locale.JAPAN || locale == Locale.JAPANESE ||
            locale == Locale.CHINA || locale == Locale.CHINESE ||
            locale == Locale.TAIWAN){

            arr = arrayOf("yyyy/MM/dd (E) HH:mm", "yyyy/MM/dd", "MMM dd HH:mm", "MM/dd", "HH:mm", "HH:mm:ss")
        }

        return arr
    }

    private class ViewHolder{
        lateinit var format: TextView
        lateinit var sampleText : TextView
    }

    private class FormatData(var format:String, var sampleText : String)

    /**
     * Binds each FormatData's pattern and sample to a row, reusing convertView when the list
     * recycles one.
     */
    private class ListAdapter(context: Context, val dataList : List<FormatData>) : ArrayAdapter<FormatData>(context, R.layout.activity_font_select_list_layout) {
        private val mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        init {
            addAll(dataList)
        }

        override fun getView(position:Int, convertView:View?, parent:ViewGroup):View {


            val row : View

            if( convertView == null){
                row = mInflater.inflate(R.layout.pref_datetime_format_selector, parent, false)
            }else{
                row = convertView
            }

            val holder = ViewHolder()
            holder.format = row.findViewById(R.id.fontdialog_font_display_name)
            holder.sampleText = row.findViewById(R.id.fontdialog_font_sample_text)

            row.tag = holder

            val item = getItem(position)
            holder.format.text = item!!.format
            holder.sampleText.text = item.sampleText

            return row
        }

    }

    fun init( default : String) {

        _sampleText = myView.findViewById(R.id.pref_date_format_select_sample)
        _sampleTextDefaultColor = _sampleText.currentTextColor

        _editText = myView.findViewById(R.id.pref_datetime_format_editText)
        // The watcher is attached before setText, so the initial default is formatted at once and
        // the error flag reflects it.
        _editText.addTextChangedListener( MyTextWatcher(_editText))
        _editText.setText(default)

        _listView  = myView.findViewById(R.id.date_format_list_view)
        _listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View, pos: Int, id: Long) {
                // R.id.main holds the preset pattern (see the adapter mapping below), and setting
                // it triggers the watcher again.
                _editText.setText( view.findViewById<TextView>(R.id.main).text)
            }
        }

        val locale = Locale.getDefault()

        val data = ArrayList<Map<String, String>>()

        // One timestamp is shared by all rows so every sample shows the same instant.
        val time = System.currentTimeMillis()
        val date = Date(time)
        for (format in getDateTimeFormatList(locale)) {

            val sdf = SimpleDateFormat(format, locale)

            val item = mapOf("main" to format, "sub" to sdf.format(date))
            data.add(item)
        }
        // Binds the key "main" to R.id.main and "sub" to R.id.sub in list_main_sub rows.
        val adapter = SimpleAdapter(context, data, R.layout.list_main_sub, arrayOf("main", "sub"),intArrayOf(R.id.main, R.id.sub))
        _listView.adapter = adapter
    }

    fun newInstance(key: String): DateTimeFormatSelectDialog {
        val fragment = DateTimeFormatSelectDialog()
        val args = Bundle(2)
        args.putString("key", key)
        fragment.arguments = args

        return fragment
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if( positiveResult ){
            // A rejected pattern is dropped, leaving the caller's previous value unchanged.
            if( !_hasFormatError )
                onValueChanged(_editText.text.toString())
        }
    }

    override fun setup(myView: View) {

    }

    private inner class MyTextWatcher(private val editText: EditText) : TextWatcher{

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable) {
            try {
                val locale = Locale.getDefault()
                val time = System.currentTimeMillis()
                val date = Date(time)
                // SimpleDateFormat throws IllegalArgumentException for an unknown pattern letter,
                // e.g. "yyyy/qq", which lands in the catch; an empty pattern formats to an empty
                // string and counts as valid.
                val sdf = SimpleDateFormat(editText.text.toString(), locale)
                _sampleText.text = sdf.format(date)
                _sampleText.setTextColor(_sampleTextDefaultColor)
                _hasFormatError = false

            }catch (e : Exception){
                _sampleText.setTextColor(Color.RED)
                _sampleText.text = "Error!"
                _hasFormatError = true
            }
        }
    }

}
