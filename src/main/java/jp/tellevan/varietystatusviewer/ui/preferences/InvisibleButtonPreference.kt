/*
 * A preference row whose layout holds an invisible action area. Once the row is bound, a tap on
 * that area calls onInvisibleButtonClick with this preference. All three constructors set that
 * layout.
 */
package jp.tellevan.varietystatusviewer.ui.preferences

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import jp.tellevan.varietystatusviewer.R

/**
 * 透明なボタンを持ったPreference
 */
class InvisibleButtonPreference : Preference {
    /**
     * Defaults to doing nothing. Because it is read at click time, it may be assigned before or
     * after binding.
     */
    var onInvisibleButtonClick: (InvisibleButtonPreference) -> Unit = {}

    constructor(context: Context) : super(context) {
        layoutResource = R.layout.pref_invisible_button
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        layoutResource = R.layout.pref_invisible_button
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        layoutResource = R.layout.pref_invisible_button
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Binding again replaces the area's previous listener rather than adding another.
        holder.findViewById(R.id.pref_invisible_button_actionArea)
            .setOnClickListener { onInvisibleButtonClick(this) }
    }
}
