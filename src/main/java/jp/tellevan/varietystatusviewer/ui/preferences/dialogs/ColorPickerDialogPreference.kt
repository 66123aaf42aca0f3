/*
 * Shows a color preference row with its title and a preview swatch, and holds the color chosen in
 * ColorPickerDialog. onBindViewHolder keeps the last bound row and tags it with this preference,
 * so setColor can repaint the swatch at once.
 */
package jp.tellevan.varietystatusviewer.ui.preferences.dialogs

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.preference.DialogPreference
import androidx.preference.PreferenceViewHolder

import jp.tellevan.varietystatusviewer.R

class ColorPickerDialogPreference : DialogPreference {
    /**
     * Members
     */
    var holder: PreferenceViewHolder? = null

    /**
     * As an ARGB int, -1 is opaque white, which is shown until a color is set.
     */
    var color: Int = -1
        private set

    fun setColor(nColor: Int) {
        color = nColor
        // Before the row is bound, or once its holder is rebound to another preference, the value
        // is only stored and shown on the next bind.
        if (holder != null && holder!!.itemView.tag === this) {
            val preview = holder!!.itemView.findViewById<View>(R.id.color_selector_preview)
            preview.setBackgroundColor(nColor)
        }
    }

    /**
     * Constructors
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Methods
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)

        this.holder = holder
        // The tag records which preference currently owns this recycled row; setColor checks it
        // before painting.
        holder!!.itemView.tag = this

        val title = holder.itemView.findViewById<View>(R.id.color_selector_title) as TextView
        title.text = getTitle()

        val preview = holder.itemView.findViewById<View>(R.id.color_selector_preview)
        preview.setBackgroundColor(color)
    }
}
