/*
 * Edits a decimal number with a seek bar, previous and next step buttons, and an optional detail
 * checkbox that adds one decimal place. setup reads the range, step, title and decimal length from
 * XML attributes into BigDecimal fields scaled to that length. Setters and UI handlers change
 * those fields and call notifyChanged, which rebinds the view. Button, drag and checkbox changes
 * also report the new value through onNumberSeekPreferenceChanged. bindItem rebuilds the labels,
 * checkbox and seek bar from the fields, with seek positions counting steps from the minimum.
 */
package jp.tellevan.varietystatusviewer.ui.preferences

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.TextView

import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import java.math.BigDecimal
import java.text.DecimalFormat

import jp.tellevan.varietystatusviewer.R

class NumberSeekPreference : Preference {
    /**
     * Set from the nspDetailMode attribute; when false, the detail checkbox is hidden and never
     * changes the decimal length.
     */
    private var _hasDetailMode: Boolean = false
    private var _detailChecked: Boolean = false
    private var _title: String? = null
    private var _decimalLength: Int = 0
    /**
     * Decimal length as read from the attributes; detail mode uses this plus one, and unchecking
     * the box restores it.
     */
    private var _origDecimalLength: Int = 0
    private var _currentValue: BigDecimal? = null
    private var _minVal: BigDecimal? = null
    private var _maxVal: BigDecimal? = null
    private var _step: BigDecimal? = null
    /**
     * True only while bindItem runs, so checkbox and seek bar callbacks caused by its own view
     * updates are ignored.
     */
    private var _binding: Boolean = false
    /**
     * Called with the new value after a button click, a finished drag or a checkbox change, but
     * not by the property setters.
     */
    var onNumberSeekPreferenceChanged: (_currValue: Float) -> Unit = {}
        private set

    fun setOnNumberSeekPreferenceChanged(l: (_currValue: Float) -> Unit) {
        onNumberSeekPreferenceChanged = l
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setup(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setup(context, attrs)
    }

    /**
     * Setters round half-up to the current decimal length, so 0.25 with a length of 1 is stored as
     * 0.3.
     */
    var step: Float
        get() = _step!!.toFloat()
        set(value) {
            _step = BigDecimal(value.toDouble())
            _step = _step!!.setScale(_decimalLength, BigDecimal.ROUND_HALF_UP)
            notifyChanged()
        }

    var maxVal: Float
        get() = _maxVal!!.toFloat()
        set(value) {
            _maxVal = BigDecimal(value.toDouble())
            _maxVal = _maxVal!!.setScale(_decimalLength, BigDecimal.ROUND_HALF_UP)
            notifyChanged()
        }

    var minVal: Float
        get() = _minVal!!.toFloat()
        set(value) {
            _minVal = BigDecimal(value.toDouble())
            _minVal = _minVal!!.setScale(_decimalLength, BigDecimal.ROUND_HALF_UP)
            notifyChanged()
        }

    var current: Float
        get() = _currentValue!!.toFloat()
        set(value) {
            _currentValue = BigDecimal(value.toDouble())
            // Keeps one more decimal place than the other values so a detail digit survives;
            // bindItem reads that digit to decide whether detail mode should be on.
            _currentValue = _currentValue!!.setScale(_decimalLength + 1, BigDecimal.ROUND_HALF_UP)
            notifyChanged()
        }

    override fun getTitle(): String? {
        return _title
    }

    fun setTitle(value: String) {
        _title = value
        notifyChanged()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        if (holder == null) return

        val seek = holder.findViewById(R.id.numberSeekPrefSeek) as SeekBar
        seek.setOnSeekBarChangeListener(seekBarChangeListener)

        val prevButton = holder.findViewById(R.id.numberSeekPrefStepPrevButton)
        prevButton.setOnClickListener { onClick(it) }

        val nextButton = holder.findViewById(R.id.numberSeekPrefStepNextButton)
        nextButton.setOnClickListener { onClick(it) }

        val checkbox = holder.findViewById(R.id.numberSeekPrefDetailCheckBox) as CheckBox
        // bindItem sets isChecked after this listener is attached, which is why onCheckedChanged
        // checks _binding.
        checkbox.setOnCheckedChangeListener { buttonView, isChecked -> onCheckedChanged(buttonView, isChecked) }

        bindItem(holder)
    }

    private fun bindItem(holder: PreferenceViewHolder) {
        _binding = true

        // An unset value is shown as 0 instead of failing the formatting and division below.
        if (_currentValue == null) {
            _currentValue = BigDecimal(0)
        }

        // With a decimal length of 2, this builds the pattern "##0.00".
        var formatString = "##0"
        if (_decimalLength > 0) {
            formatString += "."
            for (i in 0 until _decimalLength) {
                formatString += "0"
            }

            if (_hasDetailMode) {
                // Formats with one extra digit: for length 1 and value 1.25 the text is "1.25",
                // its last character is "5", so detail mode switches on, the length becomes 2 and
                // the step shrinks tenfold.
                var tempFormat = DecimalFormat(formatString + "0")
                tempFormat.let { format ->
                    val str = format.format(_currentValue)
                    val substr = str.substring(str.length - 1, str.length)
                    if (substr != "0") {
                        // The value uses the extra decimal place, so turn on the detail mode
                        _detailChecked = true
                        _decimalLength = _origDecimalLength + 1
                        _step = _step!! * BigDecimal(0.1)
                        formatString += "0"
                    }
                }
            }
        }

        if (_hasDetailMode) {
            (holder.findViewById(R.id.numberSeekPrefDetailCheckBox) as CheckBox).visibility =
                View.VISIBLE
            (holder.findViewById(R.id.numberSeekPrefDetailCheckBox) as CheckBox).isChecked =
                _detailChecked
        } else {
            (holder.findViewById(R.id.numberSeekPrefDetailCheckBox) as CheckBox).visibility =
                View.GONE
        }

        val format: DecimalFormat = DecimalFormat(formatString)
        (holder.findViewById(R.id.numberSeekPrefTitleLabel) as TextView).text = _title
        (holder.findViewById(R.id.numberSeekPrefValueRangeLabel) as TextView).text =
            "(${format.format(_minVal)} ~ ${format.format(_maxVal)})"
        (holder.findViewById(R.id.numberSeekPrefCurrentLabel) as TextView).text =
            format.format(_currentValue)

        val current = _currentValue
        val seek = holder.findViewById(R.id.numberSeekPrefSeek) as SeekBar
        // Seek positions count steps from the minimum value
        seek.max =
            (_maxVal!! - _minVal!!).divide(_step!!, _decimalLength, BigDecimal.ROUND_HALF_UP).toInt()
        _currentValue = current
        seek.progress =
            (_currentValue!! - _minVal!!).divide(_step!!, _decimalLength, BigDecimal.ROUND_HALF_UP).toInt()

        _binding = false
    }

    private fun onClick(v: View) {
        when (v.id) {
            R.id.numberSeekPrefStepPrevButton -> {
                // The value moves by one step per click, and only while it is below the maximum or
                // above the minimum.
                if (_currentValue!!.toFloat() > _minVal!!.toFloat()) {
                    _currentValue = _currentValue!!.subtract(_step!!)
                    notifyChanged()
                    onNumberSeekPreferenceChanged(_currentValue!!.toFloat())
                }
            }
            R.id.numberSeekPrefStepNextButton -> {
                if (_currentValue!!.toFloat() < _maxVal!!.toFloat()) {
                    _currentValue = _currentValue!!.add(_step!!)
                    notifyChanged()
                    onNumberSeekPreferenceChanged(_currentValue!!.toFloat())
                }
            }
        }
    }

    private fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Returns early so bindItem restoring the saved check state doesn't scale the step a
        // second time.
        if (_binding) return
        _detailChecked = isChecked
        if (isChecked) {
            _decimalLength = _origDecimalLength + 1
            // Checking turns a step of 0.5 into 0.05; unchecking divides by 0.1 to undo it and
            // rounds the value back to the original decimal length.
            _step = _step!!.multiply(BigDecimal(0.1))
        } else {
            _decimalLength = _origDecimalLength
            _step = _step!!.divide(BigDecimal(0.1))
            _currentValue = _currentValue!!.setScale(_decimalLength, BigDecimal.ROUND_HALF_UP)
        }
        notifyChanged()
        onNumberSeekPreferenceChanged(_currentValue!!.toFloat())
    }

    private val seekBarChangeListener: SeekBar.OnSeekBarChangeListener =
        object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // bindItem setting max and progress fires this too; that must not move the value
                // onto the step grid.
                if (_binding) return
                // Progress p maps to min + step × p: with min 1, step 0.5 and p 4 the value is 3.
                // During a drag this only updates the field, without rebinding or reporting.
                _currentValue = _minVal!! + _step!! * progress.toBigDecimal()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Recomputes from the final position, then rebinds the view and reports the value
                // once per drag.
                _currentValue =
                    _minVal!! + _step!! * seekBar.progress.toBigDecimal()
                notifyChanged()
                onNumberSeekPreferenceChanged(_currentValue!!.toFloat())
            }
        }

    /**
     * Missing attributes default to min 0, max 0, step 1, length 0 and no detail mode; all three
     * numbers are scaled to the read length before the attributes are recycled.
     */
    private fun setup(context: Context, attrs: AttributeSet?) {
        val attributes =
            context.obtainStyledAttributes(attrs, R.styleable.NumberSeekPreference, 0, 0)
        _title = attributes.getString(R.styleable.NumberSeekPreference_nspTitle)
        _hasDetailMode = attributes.getBoolean(R.styleable.NumberSeekPreference_nspDetailMode, false)
        _decimalLength = attributes.getInt(R.styleable.NumberSeekPreference_nspDecimalLength, 0)
        _origDecimalLength = _decimalLength
        _minVal = BigDecimal(
            attributes.getFloat(
                R.styleable.NumberSeekPreference_nspMin,
                0f
            ).toDouble()
        )
        _minVal = _minVal!!.setScale(_decimalLength, BigDecimal.ROUND_HALF_UP)
        _maxVal = BigDecimal(
            attributes.getFloat(
                R.styleable.NumberSeekPreference_nspMax,
                0f
            ).toDouble()
        )
        _maxVal = _maxVal!!.setScale(_decimalLength, BigDecimal.ROUND_HALF_UP)
        _step = BigDecimal(
            attributes.getFloat(
                R.styleable.NumberSeekPreference_nspStep,
                1f
            ).toDouble()
        )
        _step = _step!!.setScale(_decimalLength, BigDecimal.ROUND_HALF_UP)
        attributes.recycle()
    }
}
