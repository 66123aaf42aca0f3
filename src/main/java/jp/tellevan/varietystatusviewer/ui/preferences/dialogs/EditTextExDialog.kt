/*
 * Edits a single string value: setup shows the stored title and text, and a positive close offers
 * the typed text to the preference's change listener, keeping it only if the listener accepts.
 * setText replaces both the stored value and what the field shows.
 */
package jp.tellevan.varietystatusviewer.ui.preferences.dialogs

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import jp.tellevan.varietystatusviewer.R

class EditTextExDialog : CustomDialogFragmentBase() {

    private var _title : String? = null
    private var _text : String? = null
    override fun setup(myView: View) {
        val titleText = myView.findViewById<TextView>(R.id.pref_edit_text_ex_title)
        val editText = myView.findViewById<EditText>(R.id.pref_edit_text_ex_text)

        titleText.text = _title
        editText.setText(_text)
        // Selecting everything lets the first keystroke replace the old value.
        editText.selectAll()
    }

    override fun onDialogClosed(positiveResult: Boolean) {

        if(positiveResult){
            val editText = myView.findViewById<EditText>(R.id.pref_edit_text_ex_text)
            val str = editText.text.toString()

            // callChangeListener returns false to veto the change, in which case _text keeps its
            // previous value.
            if( preference.callChangeListener(str))
                _text = str
        }
    }

    fun setText(str: String)
    {
        _text = str
        // Reads the field from myView, so this only works once the dialog's view exists.
        val editText = myView.findViewById<EditText>(R.id.pref_edit_text_ex_text)
        editText.setText(_text)
        editText.selectAll()
    }

    fun newInstance(key: String): EditTextExDialog {
        val fragment = EditTextExDialog()
        val args = Bundle(2)
        args.putString("key", key)
        fragment.arguments = args

        return fragment
    }
}
