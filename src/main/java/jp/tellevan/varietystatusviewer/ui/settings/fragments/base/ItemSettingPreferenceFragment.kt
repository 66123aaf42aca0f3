/*
 * Base class for a settings screen that edits one item of the current profile set. When the
 * activity is created, it takes that entity from the main activity, casts its current setting
 * model to TDbModel, and hands both to initView. Each update method changes a model in memory,
 * marks the fragment as edited and refreshes the preview. saveState writes both models only if
 * something was edited, and it runs on back press, on leaving the app and on fragment transition.
 */
package jp.tellevan.varietystatusviewer.ui.settings.fragments.base

import android.os.Bundle

import jp.tellevan.varietystatusviewer.database.models.DbModelBase
import jp.tellevan.varietystatusviewer.entities.ProfileSetEntity

abstract class ItemSettingPreferenceFragment<TDbModel: DbModelBase>: MyFragmentBase() {

    /**
     * Set by every update method and cleared by saveState, so repeated triggers after one edit
     * write only once.
     */
    private var isEdited = false

    private lateinit var profileSetEntity: ProfileSetEntity

    protected lateinit var settingDbModel: TDbModel

    override fun onActivityCreated(savedInstanceState: Bundle?) {

        super.onActivityCreated(savedInstanceState)

        // Throws NullPointerException if the activity has no current profile set at this point.
        profileSetEntity = mainActivity.currentProfileSetEntity!!

        // Type erasure means this cast is not checked at runtime, so a model of the wrong class is
        // not caught here.
        @Suppress("UNCHECKED_CAST")
        settingDbModel = profileSetEntity.currentSettingDbModel as TDbModel

        initView(profileSetEntity, settingDbModel)

        mainActivity.setOnFragmentTransit { onFragmentTransit() }
    }

    override fun onBackPressProcessing(): Boolean {

        saveState()

        return true
    }

    override fun onLeaveApp() {

        saveState()
    }

    private fun onFragmentTransit() {

        saveState()
    }

    private fun saveState() {

        if (isEdited) {

            // The item model is saved first because updatePosTopValue and updatePosLeftValue write
            // to it rather than to settingDbModel.
            profileSetEntity.saveItemsDbModel()
            profileSetEntity.saveCurrentSettingDbModel()
        }

        // Cleared even when nothing was saved, so the flag always ends false after a save trigger.
        isEdited = false
    }

    protected open fun initView(profileSetEntity: ProfileSetEntity, settingDbModel: TDbModel) {}

    protected fun reflectToPreview() {

        mainActivity.refreshPreviewCurrentProfileSet()
    }

    protected fun updateSettingValue(settingDbFieldName: String, value: Any): Boolean {

        // Looks up only fields declared on the model's runtime class, not inherited ones, and
        // throws NoSuchFieldException for an unknown name.
        val field = settingDbModel::class.java.getDeclaredField(settingDbFieldName)
        field.isAccessible = true

        var updatingValue: Any? = value

        // Int fields receive Float and Boolean preference values converted to Int
        if (value is Float && field.type == Int::class.java) updatingValue = value.toInt()
        else if (value is Boolean && field.type == Int::class.java) updatingValue = if (value) 1 else 0

        // For example, a Float of 12.7 for an Int field is stored as 12, and true is stored as 1.
        // Any other pairing is passed unchanged, so a type mismatch makes set throw
        // IllegalArgumentException.
        field.set(settingDbModel, updatingValue)

        isEdited = true

        reflectToPreview()

        // The result is always true.
        return true
    }

    protected fun updatePosTopValue(value: Float) {

        profileSetEntity.itemDbModel.posTop = value

        isEdited = true

        reflectToPreview()
    }

    protected fun updatePosLeftValue(value: Float) {

        profileSetEntity.itemDbModel.posLeft = value

        isEdited = true

        reflectToPreview()
    }
}
