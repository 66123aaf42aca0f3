package jp.tellevan.varietystatusviewer.ui.preferences.dialogs

import android.content.Context
import android.util.AttributeSet

import androidx.preference.DialogPreference

/**
 * Marker preference; MyFragmentBase opens its dialog, whose layout comes from android:dialogLayout.
 */
class EditTextExDialogPreference : DialogPreference {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
