/*
 * Draws one string as an outline stroke with a fill on top, centred in the view, optionally over a
 * rounded rectangle, and sizes the view from the measured text. Values come from XML attributes in
 * the constructors, from setup, or from the individual setters. Each path stores raw values in the
 * underscored fields and then calls invalidateTextPaintAndMeasurements, which copies them into the
 * three paints and recomputes the cached text width, height and font metrics. onMeasure reads the
 * cached sizes and onDraw reads the cached metrics, so the paints must be refreshed before either
 * runs.
 */
package jp.tellevan.varietystatusviewer.ui.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.widget.TextView
import kotlin.math.min

import jp.tellevan.varietystatusviewer.R

/**
 * TextView that draws its own text with an outline, centered in the view,
 * optionally over a rounded background.
 */
class DrawTextView : TextView {

    private var mTextWidth: Float = 0f
    private var mTextHeight: Float = 0f
    private var _drawText: String = ""
    private var _textColor = Color.WHITE
    /**
     * Inverse opacity: 0 is fully opaque and 1 fully transparent, so 0.25 gives alpha (0.75 *
     * 255).toInt() = 191.
     */
    private var _textAlphaRatio: Float = 0f
    private var _textOutlineColor: Int = Color.BLACK
    private var _textOutlineWidth = 1.0f
    private var _textSize = 0f
    private var _backgroundColor = Color.WHITE
    /**
     * Same inverse scale as the text ratio, applied to the background paint.
     */
    private var _backgroundAlphaRatio: Float = 0f
    private var _backgroundCornerRound: Float = 0f
    private var _isDrawBackground: Boolean = false
    /**
     * These three factors are set only through setTypeface; _topAdjust scales the baseline in
     * onDraw, and the other two scale the measured size in onMeasure.
     */
    private var _topAdjust = 1.0f
    private var _heightAdjust = 1.0f
    private var _widthAdjust = 1.0f
    private var _fontFamilyName: String? = null
    private var _typeface: Typeface? = null
    /**
     * Multiplies the smaller of the scaled text width and height; the result is added to both
     * measured dimensions.
     */
    private var _backgroundPaddingRatio = 1.0f

    private var mTextPaint: TextPaint = TextPaint()
    /**
     * These paints are assigned in every constructor before the first refresh reads them.
     */
    private lateinit var mOutlineTextPaint: TextPaint
    private lateinit var mBackgroundPaint: Paint
    /**
     * Assigned only by invalidateTextPaintAndMeasurements; onDraw uses it to place the baseline.
     */
    private lateinit var mFontMetrics : Paint.FontMetrics

    var drawText: String
        get() = _drawText
        set(value) {
            // Only a changed string triggers a remeasure and the call into the base class.
            if(_drawText != value) {
                _drawText = value
                invalidateTextPaintAndMeasurements()
                // The base TextView receives a fixed one-character text; what is drawn comes only
                // from _drawText.
                super.setText("1")
            }
        }

    val textColor: Int
        get() = _textColor

    var textOutlineColor: Int
        get() = _textOutlineColor
        set(value) {
            _textOutlineColor = value
            invalidateTextPaintAndMeasurements()
        }

    var textOutlineWidth
        get() = _textOutlineWidth
        set(value) {
            _textOutlineWidth = value
            invalidateTextPaintAndMeasurements()
        }

    /**
     * Returns this class's pixel size rather than the base TextView's, so the paints follow the
     * stored value.
     */
    override fun getTextSize(): Float {
        return _textSize
    }

    override fun setTextSize(textSize: Float) {
        // The input is in sp; for example, 12 at a scaledDensity of 2.0 stores 24 px.
        _textSize = textSize * context.resources.displayMetrics.scaledDensity
        invalidateTextPaintAndMeasurements()
    }

    constructor(context: Context) : super(context) {
        mTextPaint.flags = Paint.ANTI_ALIAS_FLAG
        mTextPaint.textAlign = Paint.Align.LEFT
        mTextPaint.style = Paint.Style.FILL
        mOutlineTextPaint = TextPaint()
        mOutlineTextPaint.flags = Paint.ANTI_ALIAS_FLAG
        mOutlineTextPaint.textAlign = Paint.Align.LEFT
        mOutlineTextPaint.style = Paint.Style.STROKE
        mBackgroundPaint =  Paint()
        mBackgroundPaint.flags = Paint.ANTI_ALIAS_FLAG
        mBackgroundPaint.style = Paint.Style.FILL

        invalidateTextPaintAndMeasurements()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mTextPaint.flags = Paint.ANTI_ALIAS_FLAG
        mTextPaint.textAlign = Paint.Align.LEFT
        mTextPaint.style = Paint.Style.FILL
        mOutlineTextPaint = TextPaint()
        mOutlineTextPaint.flags = Paint.ANTI_ALIAS_FLAG
        mOutlineTextPaint.textAlign = Paint.Align.LEFT
        mOutlineTextPaint.style = Paint.Style.STROKE
        mBackgroundPaint =  Paint()
        mBackgroundPaint.flags = Paint.ANTI_ALIAS_FLAG
        mBackgroundPaint.style = Paint.Style.FILL

        invalidateTextPaintAndMeasurements()
        // Attributes are applied after the first refresh, so applyAttrValues refreshes again with
        // the XML values.
        applyAttrValues(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        mTextPaint.flags = Paint.ANTI_ALIAS_FLAG
        mTextPaint.textAlign = Paint.Align.LEFT
        mTextPaint.style = Paint.Style.FILL
        mOutlineTextPaint = TextPaint()
        mOutlineTextPaint.flags = Paint.ANTI_ALIAS_FLAG
        mOutlineTextPaint.textAlign = Paint.Align.LEFT
        mOutlineTextPaint.style = Paint.Style.STROKE
        mBackgroundPaint =  Paint()
        mBackgroundPaint.flags = Paint.ANTI_ALIAS_FLAG
        mBackgroundPaint.style = Paint.Style.FILL

        invalidateTextPaintAndMeasurements()
        applyAttrValues(attrs, defStyle)
    }

    private fun applyAttrValues(attrs: AttributeSet, defStyle: Int)
    {
        // The TypedArray is read and then recycled below; no value may be read from it after
        // recycle.
        val array = context.obtainStyledAttributes(
            attrs, R.styleable.DrawTextView, defStyle, 0)

        _drawText = array.getString(
            R.styleable.DrawTextView_exampleString)?:""
        // Read as a float in sp, defaulting to 8, then converted to pixels like setTextSize.
        _textSize = array.getFloat(R.styleable.DrawTextView_exampleSize,8.0f) *
                context.resources.displayMetrics.scaledDensity
        _textColor = array.getColor(
            R.styleable.DrawTextView_exampleColor,
            Color.WHITE)
        _textOutlineWidth = array.getFloat(R.styleable.DrawTextView_exampleOutlineWidth,1.0f)
        _textOutlineColor = array.getColor(R.styleable.DrawTextView_exampleOutlineColor, Color.BLACK)

        array.recycle()

        invalidateTextPaintAndMeasurements()

    }

    private fun invalidateTextPaintAndMeasurements() {
        val tf = _typeface ?: Typeface.DEFAULT
        mTextPaint.textSize = getTextSize()
        mTextPaint.color = _textColor
        mTextPaint.alpha = ((1.0f - _textAlphaRatio) * 255f).toInt()
        mTextPaint.typeface = tf
        mTextPaint.strokeWidth = 0f

        mOutlineTextPaint.textSize = getTextSize()
        mOutlineTextPaint.color = _textOutlineColor
        // The outline shares the fill's alpha so both layers fade together.
        mOutlineTextPaint.alpha = mTextPaint.alpha
        mOutlineTextPaint.typeface = tf
        mOutlineTextPaint.strokeWidth = _textOutlineWidth

        mBackgroundPaint.color = _backgroundColor
        mBackgroundPaint.alpha = (255f * (1.0f - _backgroundAlphaRatio)).toInt()

        // Width comes from the stroke paint; an empty string gets a placeholder width of 10 px.
        mTextWidth = if(_drawText != "") mOutlineTextPaint.measureText(_drawText) else 10.0f

        mFontMetrics = mTextPaint.fontMetrics
        // Ascent is negative, so this is the full line height; ascent -20 and descent 5 give 25.
        mTextHeight = mFontMetrics.descent - mFontMetrics.ascent
    }

    override fun onDraw(canvas: Canvas) {

        Log.println(Log.DEBUG, "DrawTextView", "onDraw")
        // The left edge that centres the text horizontally; a view width of 200 and a text width
        // of 80 give 60.
        val tx = (width / 2).toFloat() - mTextWidth / 2

        // Subtracting half of (ascent + descent) puts the glyphs' middle at the view's middle; a
        // height of 100 with ascent -20 and descent 5 gives 57.5 before scaling by _topAdjust.
        val ty = ((height/ 2).toFloat() - (mFontMetrics.ascent + mFontMetrics.descent ) / 2) * _topAdjust

        if(_isDrawBackground) {
            val rect = Rect()
            // The background fills the drawing rect, which includes the scroll offsets.
            getDrawingRect(rect);
            val rect2 = RectF(rect)
            canvas.drawRoundRect(rect2, _backgroundCornerRound, _backgroundCornerRound, mBackgroundPaint)
        }

        // The stroke is drawn first and the fill over it, so the fill hides the inner half of the
        // stroke and only the outer part shows.
        canvas.drawText(_drawText, tx, ty, mOutlineTextPaint)
        canvas.drawText(_drawText, tx, ty, mTextPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        Log.println(Log.DEBUG, "DrawTextView", "onMeasure")
        // Negative results are clamped to 0; a width of 80, a height of 25, adjusts of 1 and a
        // ratio of 0.5 give min(40, 12.5) = 12.5.
        val paddingRatio = min(mTextWidth * _widthAdjust * _backgroundPaddingRatio , mTextHeight * _heightAdjust * _backgroundPaddingRatio).let{ if(it > 0) it else 0.0f}

        val px = (mTextWidth * _widthAdjust) + paddingRatio
        val py = (mTextHeight * _heightAdjust) + paddingRatio

        // Replaces the size chosen by super, so the measure specs have no effect; the example
        // above gives 92 by 37 after truncation.
        setMeasuredDimension(px.toInt(), py.toInt())
    }

    override fun setTextColor(color: Int) {
        // The paints are refreshed only when the colour actually changes.
        var dirty = _textColor != color

        _textColor = color

        if(dirty) invalidateTextPaintAndMeasurements()
    }

    /**
     * Stores the font and the three adjust factors and refreshes the paints, but requests no
     * layout or redraw itself.
     */
    fun setTypeface(typeface: Typeface, fontFamilyName: String, topAdjust: Float, heightAdjust: Float, widthAdjust: Float)
    {
        _topAdjust = topAdjust
        _heightAdjust = heightAdjust
        _widthAdjust = widthAdjust
        _typeface = typeface
        _fontFamilyName  = fontFamilyName

        invalidateTextPaintAndMeasurements()
    }

    /**
     * Replaces all display values at once and, unlike the single setters, also requests layout and
     * a redraw.
     */
    fun setup(drawText: String, fontSize: Float, textColor: Int, textAlphaRatio: Float,
              textOutlineColor: Int, textOutlineWidth: Float, isDrawBackground: Boolean,
              backgroundColor: Int, backgroundAlphaRatio: Float, backgroundCornerRound: Float, backgroundPaddingRatio: Float) {
        _isDrawBackground = isDrawBackground
        _drawText = drawText
        _textSize = fontSize * context.resources.displayMetrics.scaledDensity
        _textColor = textColor
        _textAlphaRatio = textAlphaRatio
        _textOutlineColor = textOutlineColor
        _textOutlineWidth = textOutlineWidth
        _backgroundColor = backgroundColor
        _backgroundAlphaRatio = backgroundAlphaRatio
        _backgroundCornerRound = backgroundCornerRound
        _backgroundPaddingRatio = backgroundPaddingRatio

        invalidateTextPaintAndMeasurements()
        // A view already shown is measured and drawn again with the new values.
        requestLayout()
        invalidate()
    }
}
