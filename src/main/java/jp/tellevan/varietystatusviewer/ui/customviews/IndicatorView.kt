/*
 * Draws a thin level bar inside a TextView. setup stores the sizes, orientation and colours and
 * builds two gradient paints, onMeasure sizes the view from those same fields, and onDraw paints
 * the whole bar and then covers the part above the current value. setup must run before the first
 * draw because onDraw dereferences both paints with !!. Setting currentValue (0 to 1) swaps the
 * text between two strings so the TextView updates.
 */
package jp.tellevan.varietystatusviewer.ui.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.widget.TextView

import jp.tellevan.varietystatusviewer.misc.ColorUtil

class IndicatorView : TextView {
    private var _barPaint: Paint? = null
    private var _valuePaint: Paint? = null

    /**
     * 現在値(0-1)
     */
    var currentValue: Float = 1f
        set(value) {
            // An unchanged value returns early and leaves the text as it is.
            if (field == value) return
            field = value
            // Alternating "1" and "0" means each new value sets text different from the previous
            // text.
            super.setText(if (_toggle) "1" else "0")
            _toggle = !_toggle
        }

    private var _barWidth: Float = 0f
    private var _barHeight: Float = 0f
    private var _baseWidth: Float = 0f
    private var _baseHeight: Float = 0f
    private var _isVertical: Boolean = true
    private var _barThickness: Float = 2f //バーの太さ
    private var _barScale: Float = 1f //1f:そのまま 0.5f:半分の大きさ
    private var _color1: Int = Color.BLUE
    private var _color2: Int = Color.RED
    private var _bgColor: Int = Color.LTGRAY
    private var _bgDarkColor: Int = Color.DKGRAY
    private var _alpha: Float = 0f

    private var _thresholdPos = 0.7f

    private var _gradationEffect: Float = 0f

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onDraw(canvas: Canvas) {
        val bgRect: RectF
        val valueRect: RectF

        // valueRect は現在値に満たない残りの部分を覆う
        if (_isVertical) {
            bgRect = RectF(0f, 0f, _barThickness, _barHeight)
            // Example: _barHeight 100 and currentValue 0.3 cover 0..70 from the top, so the bottom
            // 30 shows the bar colours.
            val barBottom = _barHeight * (1f - this.currentValue)
            valueRect = RectF(0f, 0f, _barThickness, barBottom)
        } else {
            bgRect = RectF(0f, 0f, _barWidth, _barThickness)
            // This reduces to currentValue * _barWidth. For example, width 200 and value 0.25
            // cover 50..200, so the fill grows from the left.
            val barLeft = _barWidth - (1f - this.currentValue) * _barWidth
            valueRect = RectF(barLeft, 0f, _barWidth, _barThickness)
        }

        canvas.drawRect(bgRect, _barPaint!!)
        canvas.drawRect(valueRect, _valuePaint!!)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val measuredWidth: Int
        val measuredHeight: Int

        if (_isVertical) {
            // This replaces the size chosen by super. toInt truncates, so a thickness of 2.9
            // measures as 2.
            measuredWidth = _barThickness.toInt()
            measuredHeight = (_baseHeight * _barScale).toInt()
        } else {
            measuredWidth = (_baseWidth * _barScale).toInt()
            measuredHeight = _barThickness.toInt()
        }

        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    fun setup(baseWidth: Float, baseHeight: Float, isVertical: Boolean, barThickness: Float,
              barScale: Float, color1: Int, color2: Int, bgColor: Int, alpha: Float, thresholdPos: Float,
              gradationEffect: Float) {
        _baseWidth = baseWidth
        _baseHeight = baseHeight
        _isVertical = isVertical
        _barThickness = barThickness
        _barScale = barScale
        _color1 = color1
        _color2 = color2
        _bgColor = bgColor
        _bgDarkColor = ColorUtil.getDarkColor(bgColor)
        _alpha = alpha
        _thresholdPos = thresholdPos
        _gradationEffect = gradationEffect

        // A zero effect would put both gradient end points at the same position, so a tiny minimum
        // is used.
        val effect0 = if (gradationEffect == 0f) 0.0001f else gradationEffect

        // _alpha is transparency, so 0.2 gives an opacity of 204.
        val c1WithAlpha = ColorUtil.getColorWithAlpha(_color1, ((1f - _alpha) * 255f).toInt())
        val c2WithAlpha = ColorUtil.getColorWithAlpha(_color2, ((1f - _alpha) * 255f).toInt())

        var barColorStart = c1WithAlpha
        var barColorEnd = c2WithAlpha

        // A threshold of exactly 0 or 1 collapses the bar to a single colour.
        if (_thresholdPos == 0f) {
            barColorStart = barColorEnd
        }
        else if (_thresholdPos == 1f) {
            barColorEnd = barColorStart
        }

        // 背景側はアルファを少し強めにする(上限1)
        val darkerAlpha = if ((_alpha * 1.24f) > 1f) 1f else (_alpha * 1.24f)
        // Example: _alpha 0.5 becomes 0.62, giving an opacity of 96.
        val bgColorStart = ColorUtil.getColorWithAlpha(_bgColor, (255f * (1f - darkerAlpha)).toInt())
        val bgColorEnd = ColorUtil.getColorWithAlpha(_bgDarkColor, (255f * (1f - darkerAlpha)).toInt())

        _barPaint = Paint()
        _valuePaint = Paint()
        _barPaint!!.isAntiAlias = true

        _valuePaint!!.isAntiAlias = true

        if (_isVertical) {
            // Only the vertical branch sets _barHeight, and only the horizontal branch sets
            // _barWidth. onDraw reads the one that matches _isVertical.
            _barHeight = _baseHeight * _barScale
            val tPos = _barHeight * _thresholdPos
            // Example: height 100, threshold 0.7 and effect 0.1 give color1 above y=70, color2
            // below y=77, and a blend between them.
            val shader = LinearGradient(0f, tPos, 0f, tPos * (1 + effect0), barColorStart, barColorEnd, Shader.TileMode.CLAMP)
            _barPaint!!.shader = shader

            val valueShader = LinearGradient(0f, 0f, _barThickness, 0f, bgColorStart, bgColorEnd, Shader.TileMode.CLAMP)
            _valuePaint!!.shader = valueShader
        } else {
            _barWidth = _baseWidth * _barScale
            // Example: width 200, threshold 0.7 and effect 0.1 give tPos = 60 − 6 = 54.
            val tPos = _barWidth * (1 - _thresholdPos) - ((_barWidth * effect0) * 0.3f)
            // Continuing the example, the end point is 1.2 × 54 + 6 = 70.8. The colours are
            // reversed here, so color2 lies left of 54 and color1 lies right of 70.8.
            val shader = LinearGradient(tPos, 0f, (1 + 2 * effect0) * tPos + (_barWidth * effect0) * 0.3f, 0f, barColorEnd, barColorStart, Shader.TileMode.CLAMP)
            _barPaint!!.shader = shader

            // The cover shades across the bar's thickness, running top to bottom here with the
            // colour order reversed from the vertical case.
            val valueShader = LinearGradient(0f, 0f, 0f, _barThickness, bgColorEnd, bgColorStart, Shader.TileMode.CLAMP)
            _valuePaint!!.shader = valueShader
        }

    }

    /**
     * Flipped by the currentValue setter to pick the next text.
     */
    private var _toggle = false


}
