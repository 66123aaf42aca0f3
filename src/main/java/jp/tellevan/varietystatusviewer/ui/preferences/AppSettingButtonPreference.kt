/*
 * A preference row, drawn from its own layout, whose button calls onButtonClick with this
 * preference once the row is bound. Each constructor sets the same layout, so the button exists
 * whichever constructor inflation uses.
 */
package jp.tellevan.varietystatusviewer.ui.preferences

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import jp.tellevan.varietystatusviewer.R

/**
 * アプリ設定用のボタンを持ったPreference
 */
class AppSettingButtonPreference : Preference {
    /**
     * The no-op default means unbound clicks do nothing. The listener reads this property at click
     * time, so replacing it later still takes effect.
     */
    var onButtonClick: (AppSettingButtonPreference) -> Unit = {}

    constructor(context: Context) : super(context) {
        layoutResource = R.layout.pref_app_setting_with_icon
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        layoutResource = R.layout.pref_app_setting_with_icon
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        layoutResource = R.layout.pref_app_setting_with_icon
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // A view holds one click listener, so rebinding a recycled row points the button at the
        // preference bound now.
        holder.findViewById(R.id.pref_app_setting_with_iconButton)
            .setOnClickListener { onButtonClick(this) }
    }
}
