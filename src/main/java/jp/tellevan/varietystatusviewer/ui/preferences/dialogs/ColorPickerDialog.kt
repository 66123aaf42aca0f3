/*
 * Edits a preference color through three channel rows, each a SeekBar paired with an EditText for
 * red, green or blue. setup finds the views, fills them from _defaultColor and only then attaches
 * listeners. After that, moving a slider writes its value into the paired field, and typing in a
 * field clamps it to 0..255 and copies it to the paired slider; both paths repaint the dialog
 * background from the three fields. On a positive close the fields are combined into one color,
 * offered to the preference's change listener and, if accepted, pushed to the
 * ColorPickerDialogPreference.
 */
package jp.tellevan.varietystatusviewer.ui.preferences.dialogs

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView

import jp.tellevan.varietystatusviewer.R

class ColorPickerDialog : CustomDialogFragmentBase() {
    /**
     * Keeps one field within 0..255 and mirrors it onto its paired slider. _innerTextChange makes
     * the nested afterTextChanged, which its own setText triggers, return at once; the finally
     * clears the flag after both the nested and the outer call.
     */
    private inner class MyTextWatcher(private val _editText: EditText) : TextWatcher {
        private var _innerTextChange = false
        private var _seekBar: SeekBar

        init {
            // Resolved once at construction, so the slider fields must already be assigned; setup
            // creates the watchers only after its findViewById calls.
            _seekBar = getPairSeekBar(_editText)
        }

        override fun afterTextChanged(editable: Editable) {
            try {
                if (_innerTextChange) return

                var str = editable.toString()
                // An emptied field is read as 0 and then takes the branch below, so its text
                // becomes "0".
                if (str == "") str = "0"
                var nValue = Integer.parseInt(str)

                // Example: typing 300 rewrites the text to 255 and sets the slider to 255, while
                // -5 becomes 0.
                if (nValue <= 0) {
                    nValue = 0
                    _innerTextChange = true
                    _editText.setText("0")
                } else if (nValue > 255) {
                    nValue = 255
                    _innerTextChange = true
                    _editText.setText("255")
                }

                _seekBar.progress = nValue

                // setText moves the cursor, so it is put back at the end to allow further typing.
                _editText.setSelection(_editText.text.length)
            } finally {
                _innerTextChange = false
            }
        }

        override fun beforeTextChanged(charSequence: CharSequence, nStart: Int, nCount: Int, nAfter: Int) {}
        override fun onTextChanged(charSequence: CharSequence, nStart: Int, nBefore: Int, nCount: Int) {}
    }

    private inner class MyEditorActionListener : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
            // Hide the soft keyboard when Enter is pressed
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                val inputManager = _context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
            // Returning true marks every action as handled. Only a key event for Enter hides the
            // keyboard, because IME actions arrive with a null event.
            return true
        }
    }

    /**
     * Members
     */
    private var _defaultColor = Color.BLACK
    private lateinit var _editTextR: EditText
    private lateinit var _editTextG: EditText
    private lateinit var _editTextB: EditText
    private lateinit var _seekBarR: SeekBar
    private lateinit var _seekBarG: SeekBar
    private lateinit var _seekBarB: SeekBar
    private lateinit var _context: Context

    /**
     * Runs for programmatic changes as well as user changes, since fromUser is ignored. The text
     * it writes passes through MyTextWatcher, which sets the same progress back.
     */
    private val seekBarChangeListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            val editText = getPairEditText(seekBar)
            editText.setText(progress.toString())
            myView.setBackgroundColor(getColor())
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            val edit = getPairEditText(seekBar)
            edit.setText(seekBar.progress.toString())
            myView.setBackgroundColor(getColor())
        }
    }

    /**
     * Builds a fresh dialog; "key" is the argument PreferenceDialogFragmentCompat reads to find
     * its preference.
     */
    fun newInstance(key: String): ColorPickerDialog {
        val retVal = ColorPickerDialog()

        val bundle = Bundle(2)
        bundle.putString("key", key)
        retVal.arguments = bundle

        return retVal
    }

    /**
     * Methods
     */
    override fun onDialogClosed(positiveResult: Boolean) {
        // Only an accepted positive close stores the color; if the change listener returns false,
        // the edit is dropped.
        if (positiveResult) {
            val color = getColor()
            if (preference.callChangeListener(color)) {
                _defaultColor = color
                val preference = preference as ColorPickerDialogPreference
                preference.setColor(color)
            }
        }
    }

    private fun getColor(): Int {
        val nR = Integer.parseInt(this._editTextR.text.toString())
        val nG = Integer.parseInt(this._editTextG.text.toString())
        val nB = Integer.parseInt(this._editTextB.text.toString())

        // Color.rgb sets alpha to 255, so the result is always opaque.
        return Color.rgb(nR, nG, nB)
    }

    private fun getPairEditText(seekBar: SeekBar): EditText {
        // Maps by view id; an unknown id falls back to the green field.
        when (seekBar.id) {
            R.id.seekBarB -> return _editTextB
            R.id.seekBarG -> return _editTextG
            R.id.seekBarR -> return _editTextR
        }

        return _editTextG
    }

    private fun getPairSeekBar(editText: EditText): SeekBar {
        // An unknown id falls back to the red slider.
        when (editText.id) {
            R.id.editTextB -> return _seekBarB
            R.id.editTextG -> return _seekBarG
            R.id.editTextR -> return _seekBarR
        }

        return _seekBarR
    }

    /**
     * private Methods
     */
    private fun updateDisplayState() {
        // Masks, then shifts each channel. For example, 0xFF336699 gives R 51, G 102 and B 153;
        // alpha is dropped.
        val nR = (_defaultColor and 0x00ff0000 shr 16)
        val nG = (_defaultColor and 0x0000ff00 shr 8)
        val nB = (_defaultColor and 0x000000ff)

        _editTextR.setText(nR.toString())
        _editTextG.setText(nG.toString())
        _editTextB.setText(nB.toString())

        _seekBarR.progress = nR
        _seekBarG.progress = nG
        _seekBarB.progress = nB
    }

    override fun setup(myView: View) {
        _context = myView.context
        _seekBarR = myView.findViewById(R.id.seekBarR)
        _seekBarG = myView.findViewById(R.id.seekBarG)
        _seekBarB = myView.findViewById(R.id.seekBarB)
        _editTextR = myView.findViewById(R.id.editTextR)
        _editTextG = myView.findViewById(R.id.editTextG)
        _editTextB = myView.findViewById(R.id.editTextB)

        // Runs before any listener is attached, so filling the views here fires no watcher or
        // slider callback.
        updateDisplayState()

        _seekBarR.setOnSeekBarChangeListener(seekBarChangeListener)
        _seekBarG.setOnSeekBarChangeListener(seekBarChangeListener)
        _seekBarB.setOnSeekBarChangeListener(seekBarChangeListener)

        _editTextR.setOnEditorActionListener(MyEditorActionListener())
        _editTextG.setOnEditorActionListener(MyEditorActionListener())
        _editTextB.setOnEditorActionListener(MyEditorActionListener())
        _editTextR.addTextChangedListener(MyTextWatcher(_editTextR))
        _editTextG.addTextChangedListener(MyTextWatcher(_editTextG))
        _editTextB.addTextChangedListener(MyTextWatcher(_editTextB))

        // Initial background, painted once the fields hold _defaultColor.
        myView.setBackgroundColor(getColor())
    }

    /**
     * Must follow setup, because updateDisplayState uses the lateinit views; the new values then
     * pass through the attached listeners.
     */
    fun setValue(nValue: Int) {
        _defaultColor = nValue
        updateDisplayState()
    }
}
