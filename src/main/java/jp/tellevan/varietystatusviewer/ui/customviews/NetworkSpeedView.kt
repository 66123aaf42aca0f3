/*
 * Paints one or two network speed readings, each as outlined text with a small up or down triangle
 * to its right. Byte counts given to setCurrentNetworkSpeed or setup are formatted by toSpeedText,
 * and onDraw draws them through drawItem. drawItem relies on paints and layout values that
 * invalidateTextPaintAndMeasurements caches in shared fields. Every style setter writes its fields
 * and then reruns that recalculation, so sizes, baselines and triangle geometry stay in step with
 * the style. onMeasure ignores the TextView's own text and sizes the view from a fixed sample
 * width and the computed area height.
 */
package jp.tellevan.varietystatusviewer.ui.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.widget.TextView
import java.text.DecimalFormat
import jp.tellevan.varietystatusviewer.R
import jp.tellevan.varietystatusviewer.enums.NetworkDirectionType
import jp.tellevan.varietystatusviewer.misc.ColorUtil

class NetworkSpeedView : TextView {

    // Current values
    private var _currentUpSpeed = 0L
    /**
     * Raw values; toSpeedText divides by 1024 to show KB/s, so they are treated as bytes per
     * second.
     */
    private var _currentDownSpeed = 0L

    // View styles
    private var _directionType = NetworkDirectionType.Both
    private var _textSize: Float = 0.0f
    private var _textColor = Color.WHITE
    /**
     * Transparency ratio: 0 gives alpha 255 and 1 gives alpha 0, so 0.25 gives 191.
     */
    private var _textAlphaRatio: Float = 0.0f
    private var _textOutlineColor = Color.BLACK
    private var _textOutlineWidth = 1.0f
    private var _isDrawBackground = false
    private var _backgroundColor = Color.WHITE
    private var _backgroundAlphaRatio: Float = 0.0f
    /**
     * Triangle colour used in onDraw when a speed is zero, derived from _textColor.
     */
    private var _darkColor: Int = 0
    private var mTextPaint = TextPaint()
    private lateinit var mOutlineTextPaint: TextPaint
    private var _typeface:Typeface? = null
    private var _fontFamilyName:String? = null
    /**
     * Outline-paint width of the sample "###.#MB/s", used instead of the real text width to size
     * the view and background.
     */
    private var mTextWidth: Float = 0.0f
    private var mTextHeight: Float = 0.0f
    private lateinit var mFontMetrics: Paint.FontMetrics
    private var _triangleBaseY: Float = 0.0f
    private var _baseY: Float = 0.0f
    /**
     * Two text lines plus 8 px when both directions are shown, otherwise one line.
     */
    private var _areaHeight: Int = 0
    private lateinit var mTrianglePaint:Paint
    private lateinit var mBackgroundPaint:Paint

    private var _topAdjust:Float = 1.0f
    private var _heightAdjust: Float = 1.0f
    private var _widthAdjust:Float = 1.0f
    private var _triangleSize:Float = 0f

    /**
     * One decimal digit with at least one integer digit, so 0.5 formats as "0.5".
     */
    private val _format : DecimalFormat = DecimalFormat("##0.0")
    private val f1024 :Float = 1024f

    /**
     * Paints must exist before invalidateTextPaintAndMeasurements writes to them; with this
     * constructor _textSize stays 0 until setTextSize or setup is called.
     */
    constructor(context: Context) : super(context) {
        // Set up paints and text measurements
        mTextPaint.flags = Paint.ANTI_ALIAS_FLAG
        mTextPaint.textAlign = Paint.Align.LEFT
        mTextPaint.style = Paint.Style.FILL
        mOutlineTextPaint = TextPaint()
        mOutlineTextPaint.flags = Paint.ANTI_ALIAS_FLAG
        mOutlineTextPaint.textAlign = Paint.Align.LEFT
        mOutlineTextPaint.style = Paint.Style.STROKE
        mTrianglePaint = Paint()
        mBackgroundPaint = Paint()
        mBackgroundPaint.flags = Paint.ANTI_ALIAS_FLAG
        mBackgroundPaint.style = Paint.Style.FILL
        invalidateTextPaintAndMeasurements()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Set up paints and text measurements
        mTextPaint.flags = Paint.ANTI_ALIAS_FLAG
        mTextPaint.textAlign = Paint.Align.LEFT
        mTextPaint.style = Paint.Style.FILL
        mOutlineTextPaint = TextPaint()
        mOutlineTextPaint.flags = Paint.ANTI_ALIAS_FLAG
        mOutlineTextPaint.textAlign = Paint.Align.LEFT
        mOutlineTextPaint.style = Paint.Style.STROKE
        mTrianglePaint = Paint()
        mBackgroundPaint = Paint()
        mBackgroundPaint.flags = Paint.ANTI_ALIAS_FLAG
        mBackgroundPaint.style = Paint.Style.FILL
        invalidateTextPaintAndMeasurements()
        // Attributes are read after the default setup, and applyAttrValues recalculates the layout
        // values itself.
        applyAttrValues(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        // Set up paints and text measurements
        mTextPaint.flags = Paint.ANTI_ALIAS_FLAG
        mTextPaint.textAlign = Paint.Align.LEFT
        mTextPaint.style = Paint.Style.FILL
        mOutlineTextPaint = TextPaint()
        mOutlineTextPaint.flags = Paint.ANTI_ALIAS_FLAG
        mOutlineTextPaint.textAlign = Paint.Align.LEFT
        mOutlineTextPaint.style = Paint.Style.STROKE
        mTrianglePaint = Paint()
        mBackgroundPaint = Paint()
        mBackgroundPaint.flags = Paint.ANTI_ALIAS_FLAG
        mBackgroundPaint.style = Paint.Style.FILL
        invalidateTextPaintAndMeasurements()
        applyAttrValues(attrs, defStyle)
    }

    /**
     * Reads the styled attributes into the style fields and recalculates; the TypedArray is
     * recycled before the recalculation.
     */
    private fun applyAttrValues(attrs: AttributeSet, defStyle: Int){
        // Load attributes
        val typedArray = getContext().obtainStyledAttributes(
                attrs, R.styleable.DrawTextView, defStyle, 0)
        // Size is read in sp and scaled to pixels, default 8 sp.
        _textSize = typedArray.getFloat(R.styleable.DrawTextView_exampleSize, 8.0f) * context.resources.displayMetrics.scaledDensity
        _textColor = typedArray.getColor(R.styleable.DrawTextView_exampleColor, Color.WHITE)
        // The outline width is used as raw pixels, unlike the text size, which is scaled.
        _textOutlineWidth = typedArray.getFloat(R.styleable.DrawTextView_exampleOutlineWidth, 1.0f)
        _textOutlineColor = typedArray.getColor(R.styleable.DrawTextView_exampleOutlineColor, Color.BLACK)
        typedArray.recycle()
        // Update TextPaint and text measurements from attributes
        invalidateTextPaintAndMeasurements()
    }

    /**
     * Up: apex at the top centre and base along the bottom; down: base along the top and apex at
     * the bottom centre. For size 10 at (0,0), up gives (5,0),(0,10),(10,10).
     */
    private fun createTrianglePath(baseX: Float, baseY: Float, size: Float, isUp: Boolean): Path {
        val path = Path()
        path.fillType = Path.FillType.EVEN_ODD
        if (isUp) {
            path.moveTo(baseX + size/2, baseY + 0)
            path.lineTo(baseX, baseY + size)
            path.lineTo(baseX + size, baseY + size)
        }
        else {
            path.moveTo(baseX , baseY + 0)
            path.lineTo(baseX + size/2, baseY + size)
            path.lineTo(baseX + size, baseY + 0)
        }
        path.close()
        return path
    }

    private fun drawItem(canvas: Canvas, line:Int, text:String, isUp:Boolean) {
        // Draw the item text
        val tw = mOutlineTextPaint.measureText(text)
        // Right-aligns the text, leaving room for the triangle plus a gap of 0.3 text heights.
        // With width 200, text width 80 and text height 20, the triangle is 10 and the gap 6, so x
        // = 104.
        val xStartPos = width.toFloat() - tw - _triangleSize - mTextHeight*0.3f

        var yAdjust = 0f
        // The first line sits on _baseY, and the second sits one text height lower.
        if (line != 1) {
            yAdjust = mTextHeight
        }
        // Draw the outline at first
        canvas.drawText(text, xStartPos, _baseY + yAdjust, mOutlineTextPaint)
        // then draw fill text
        canvas.drawText(text, xStartPos, _baseY + yAdjust, mTextPaint)
        // Draw a triangle
        val t = createTrianglePath(width.toFloat() - _triangleSize * 1.24f,
                if (line == 1) _triangleBaseY * 1.0f else (mTextHeight + _triangleBaseY) * 1.1f,
                _triangleSize, isUp)
        // Uses whatever colour onDraw put on mTrianglePaint just before this call.
        canvas.drawPath(t, mTrianglePaint)
    }

    /**
     * Rebuilds all paints and derived geometry from the style fields; it must run after any of
     * them changes.
     */
    private fun invalidateTextPaintAndMeasurements() {
        val tf = _typeface ?: Typeface.DEFAULT
        // getTextSize is overridden to return _textSize, the already scaled pixel size.
        mTextPaint.textSize = getTextSize()
        mTextPaint.color = _textColor
        // Alpha is set after color because setting a Paint colour also replaces its alpha.
        mTextPaint.alpha = (255f * (1f - _textAlphaRatio)).toInt()
        mTextPaint.setTypeface(tf)
        mTextPaint.strokeWidth = 0f
        mOutlineTextPaint.textSize = getTextSize()
        mOutlineTextPaint.color = _textOutlineColor
        mOutlineTextPaint.alpha = mTextPaint.alpha
        mOutlineTextPaint.setTypeface(tf)
        mOutlineTextPaint.strokeWidth = _textOutlineWidth
        mBackgroundPaint.color= _backgroundColor
        mBackgroundPaint.alpha = (255f * (1f - _backgroundAlphaRatio)).toInt()
        mTextWidth = mOutlineTextPaint.measureText("###.#MB/s")
        mFontMetrics = mTextPaint.fontMetrics
        // Full line height; for example, ascent -15 and descent 5 give 20.
        mTextHeight = mFontMetrics.descent - mFontMetrics.ascent

        // With descent 5 and height 20, the triangle top is at 5 × (1 + 18/20) = 9.5.
        _triangleBaseY = mFontMetrics.descent * (1 + (18/mTextHeight))
        // triangle size
        _triangleSize = mTextHeight * 0.5f
        // Calculate view's height
        _areaHeight = if (_directionType == NetworkDirectionType.Both)
            (mTextHeight*2).toInt() + 8
        else
            mTextHeight.toInt()
        // Continuing the example: both directions gives 48/2 − 5 = 19, and one direction gives 20
        // − 5 = 15.
        _baseY = if (_directionType == NetworkDirectionType.Both)
            (_areaHeight / 2).toFloat() - mFontMetrics.descent
        else
            _areaHeight.toFloat() - mFontMetrics.descent
// Painters
        mTrianglePaint.color = _textColor
        mTrianglePaint.style = Paint.Style.FILL_AND_STROKE
        mTrianglePaint.isAntiAlias = true
        // Darker color
        _darkColor = ColorUtil.getDarkColor(_textColor)
    }

    /**
     * 512 gives "0.5KB/s", 1536 gives "1.5KB/s", and 2,097,152 (2048 KB) switches to "2.0MB/s".
     */
    private fun toSpeedText(speed: Long):String {
        val speedF = speed.toFloat() / f1024
        if (speedF < 1024) return _format.format(speedF) + "KB/s"
        return _format.format(speedF / f1024) + "MB/s"
    }

    /**
     * Returns the field instead of the TextView's own size, so the paint setup reads the value set
     * by this class.
     */
    override fun getTextSize(): Float { return _textSize }

    override fun onDraw(canvas: Canvas) {
        Log.println(Log.DEBUG, "NetworkSpeedView", "onDraw")
        // view is a little big
        if (_isDrawBackground) {
            // Draw the background
            val w: Float = mTextWidth * _widthAdjust
            val h: Float = _areaHeight * _heightAdjust
            // Rectangle from the origin, 1.2 sample widths wide and twice the adjusted area height
            // tall; the corner radius 0 makes it square-cornered.
            val rect: RectF = RectF(Rect(0, 0, (w*1.2).toInt(), h.toInt()*2))
            canvas.drawRoundRect(rect, 0f, 0f, mBackgroundPaint)
        }

        if (_directionType == NetworkDirectionType.Both ) {
            // The shared triangle paint is recoloured before each row, dimmed when that row's
            // speed is zero.
            if (_currentUpSpeed == 0L)
                mTrianglePaint.color = _darkColor
            else
                mTrianglePaint.color = _textColor
            // Up
            drawItem(canvas, 1, toSpeedText(_currentUpSpeed), true)
            if (_currentDownSpeed == 0L)
                mTrianglePaint.color = _darkColor
            else
                mTrianglePaint.color = _textColor
            // Down
            drawItem(canvas, 2, toSpeedText(_currentDownSpeed), false)
        }
        else {
            // Up or Down
            val speed = if (_directionType == NetworkDirectionType.Up) _currentUpSpeed else _currentDownSpeed
            val s = toSpeedText(speed)
            if (speed == 0L)
                mTrianglePaint.color = _darkColor
            else
                mTrianglePaint.color = _textColor
            drawItem(canvas, 1, s, (_directionType == NetworkDirectionType.Up) )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        Log.println(Log.DEBUG, "NetworkSpeedView", "onMeasure")
        // view is a little big
        val w: Float = mTextWidth * _widthAdjust
        val h: Float = _areaHeight * _heightAdjust
        // With a sample width of 100, an area height of 48 and adjustments of 1, the result is 120
        // × 67 px, overriding what super measured.
        setMeasuredDimension((w*1.2).toInt(), (h*1.4f).toInt())
    }

    // Set up a current speeds.
    fun setCurrentNetworkSpeed(up: Long, down: Long) {
        _currentUpSpeed = up
        _currentDownSpeed = down
        // Just calculate size-of-view from 2 lines of dummy text
        super.setText("###.#MB/s AA\n###.#MB/s AA")
    }

    // Override text color
    override fun setTextColor(color: Int) {
        // Update the text color
        val update = _textColor != color
        _textColor = color
        if (update) {
            // Update Paint
            invalidateTextPaintAndMeasurements()
        }
    }

    // Override text size for scaled pixel size
    override fun setTextSize(size: Float) {
        // Takes the size in sp and converts it to pixels with the display's scaled density.
        _textSize = (size*context.resources.displayMetrics.scaledDensity)
        invalidateTextPaintAndMeasurements()
    }

    // Set typeface of text
    fun setTypeface(typeface: Typeface, fontFamilyName:String,
                    topAdjust:Float, heightAdjust:Float, widthAdjust:Float) {
        // Update adjustment values
        _topAdjust = topAdjust
        _heightAdjust = heightAdjust
        // The width and height adjustments scale the measured size and the background in onMeasure
        // and onDraw.
        _widthAdjust = widthAdjust
        // Set font
        _typeface = typeface
        _fontFamilyName = fontFamilyName
        invalidateTextPaintAndMeasurements()
    }

    /**
     * Sets every speed and style value, then recalculates once. The direction type must be stored
     * before that because it decides the area height and baseline.
     */
    fun setup(directionType: NetworkDirectionType,  // Direction types: up-only, down-only or both
              up: Long, down: Long,     // Current network speeds
              fontSize: Float, textColor: Int,  textAlphaRatio:Float, // Text style
              textOutlineColor: Int, textOutlineWidth: Float,
              isDrawBackground:Boolean, backgroundColor: Int, // Background style
              backgroundAlphaRatio: Float) {
        // Set up the params
        _directionType = directionType
        _currentUpSpeed = up
        _currentDownSpeed = down
        _isDrawBackground = isDrawBackground
        _textSize = (fontSize*context.resources.displayMetrics.scaledDensity)
        _textColor = textColor
        _textAlphaRatio = textAlphaRatio
        _textOutlineColor = textOutlineColor
        _textOutlineWidth = textOutlineWidth
        _backgroundColor = backgroundColor
        _backgroundAlphaRatio = backgroundAlphaRatio

        invalidateTextPaintAndMeasurements()
    }
}
