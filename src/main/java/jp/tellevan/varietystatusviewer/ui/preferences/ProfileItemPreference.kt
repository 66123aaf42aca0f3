/*
 * Shows one profile as a preference row with a name, a menu button and an effective switch, and
 * hands user actions to the callback properties. Call initData first: it sets the key, id, name
 * and effective state, and the setters call notifyChanged so the row is bound again.
 * onBindViewHolder attaches listeners and then copies profileName and isEffective into the views.
 * The _valueSettingByCode flag is shared by the isEffective setter, the switch listener and the
 * initial fill. While it is raised, the switch listener ignores state changes, so only real
 * toggles reach onProfileItemEffectiveChanging.
 */
package jp.tellevan.varietystatusviewer.ui.preferences

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import jp.tellevan.varietystatusviewer.R

class ProfileItemPreference : Preference {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    lateinit private var _holder: PreferenceViewHolder
    /**
     * True only while code, not the user, is changing the switch, so that the check listener
     * returns early.
     */
    private var _valueSettingByCode: Boolean = false


    var profileId: Int = 0
        private set

    var onProfileItemShowMenuClick: (ProfileItemPreference) -> Unit = {}
    var onProfileItemClick: (ProfileItemPreference) -> Unit = {}
    /**
     * Gets this row, the requested checked state and the current isEffective; returning false puts
     * the switch back, and the default accepts every change.
     */
    var onProfileItemEffectiveChanging: (ProfileItemPreference, Boolean, Boolean) -> Boolean = {_, _, _ -> true}

    var profileName: String = ""
        private set(value) {
            field = value
            notifyChanged()
        }

    private var isEffective: Boolean = false
        set (value){
            field = value
            // Raised around notifyChanged so a rebind started by this assignment cannot loop back
            // through the switch listener.
            _valueSettingByCode = true
            notifyChanged()
            _valueSettingByCode = false
        }

    fun isEffective() = isEffective

    fun initData(profileId : Int, profileName : String, isEffective : Boolean){
        // The key is the id as text, so profile 3 gets key "3".
        key = profileId.toString()
        this.profileId = profileId
        this.profileName = profileName
        this.isEffective = isEffective
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Keeps the latest holder; the initial fill at the end reads its views through it.
        _holder = holder

        (holder.findViewById(R.id.profile_item_showMenu) as ImageButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onProfileItemShowMenuClick(this@ProfileItemPreference)
            }
        })

        (holder.findViewById(R.id.profile_item_profileName) as TextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onProfileItemClick(this@ProfileItemPreference)
            }
        })

        (holder.findViewById(R.id.profile_item_effectiveSwitch) as Switch).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                if(_valueSettingByCode)
                    return

                // On acceptance the setter stores the new state and triggers a rebind.
                if(onProfileItemEffectiveChanging(this@ProfileItemPreference, isChecked, isEffective)){
                    isEffective = isChecked
                }
                else{
                    // Restoring the old state fires the listener again, and the raised flag makes
                    // that call return at once instead of asking the callback a second time.
                    _valueSettingByCode = true
                    (button as Switch).isChecked = isEffective
                    _valueSettingByCode = false
                }

            }
        })

        //初期化
        _valueSettingByCode = true
        (_holder.findViewById(R.id.profile_item_profileName) as TextView).text = profileName
        (_holder.findViewById(R.id.profile_item_effectiveSwitch) as Switch).isChecked = isEffective
        // The listeners are attached before this fill, so the flag is what keeps the initial
        // isChecked from counting as a user toggle.
        _valueSettingByCode = false

    }
}
