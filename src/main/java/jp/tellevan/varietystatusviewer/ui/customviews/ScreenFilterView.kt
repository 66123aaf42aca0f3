/*
 * Draws one filled rectangle in a chosen colour and opacity over the view's area. setViewInfo
 * stores size, colour and alpha; onMeasure reports that size instead of the text's, and onDraw
 * paints from the same fields without calling super, so the text itself never appears.
 */
package jp.tellevan.varietystatusviewer.ui.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.TextView

class ScreenFilterView : TextView {
    private var _width = 0
    private var _height = 0
    private var _color = Color.WHITE
    private var _alpha = 0.5f
    private var _toggle = false // setViewInfoのたびにテキストを切り替える
    private var _onMeasureProcessed = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onDraw(canvas: Canvas) {
        val paint = Paint() // Paintを作ります
        paint.color = _color // 矩形の色を設定します
        // _alpha acts as transparency: 0.5 gives 127, 0 gives opaque 255, 1 gives 0.
        paint.alpha = (255f * (1f - _alpha)).toInt()
        canvas.drawRect(0f, 0f, _width.toFloat(), _height.toFloat(), paint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(_width, _height)
        _onMeasureProcessed = true
    }

    fun setViewInfo(width: Int, height: Int, color: Int, alpha: Float){
        _onMeasureProcessed = false
        _width = width
        _height = height
        _color = color
        _alpha = alpha
        // Assigning text makes TextView request layout and redraw, so onMeasure and onDraw run
        // again with the new values.
        text = if(_toggle) "1" else "0"
        _toggle = !_toggle
    }
}
