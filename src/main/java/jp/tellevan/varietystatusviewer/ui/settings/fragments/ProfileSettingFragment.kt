/*
 * Shows the profile sets as a list of ProfileItemPreference rows inside a category defined in the
 * preference XML, and lets the user add, enable or disable, rename, delete or open each set. Every
 * change goes through a mainActivity method, and initView then rebuilds the whole list from
 * mainActivity.profileList, so the rows always mirror that list rather than being edited in place.
 * Adding passes through three steps: onDialogShowing checks the count limit, onReadyDialogShow
 * pre-fills a default name, and the change listener stores the typed name. Leaving the screen with
 * back asks mainActivity to reload and restart the service.
 */
package jp.tellevan.varietystatusviewer.ui.settings.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceDialogFragmentCompat
import jp.tellevan.varietystatusviewer.R
import jp.tellevan.varietystatusviewer.ui.preferences.ProfileItemPreference
import jp.tellevan.varietystatusviewer.ui.preferences.dialogs.EditTextExDialog
import jp.tellevan.varietystatusviewer.ui.settings.fragments.base.MyFragmentBase

class ProfileSettingFragment : MyFragmentBase() {

    override fun getLayoutId(): Int {
        return R.xml.fragment_profile_setting
    }

    /**
     * Only the add-new key is gated; any other key returns true. For example, with
     * maxAvailableCount 3 and three profiles already present, 3 >= 3 holds, so a notice offering
     * the billing screen appears instead of the name dialog.
     */
    override fun onDialogShowing(preferenceKey: String): Boolean {
        if (preferenceKey == getString(R.string.KEY_setting_profile_addNew)) {
            // ProfileSetの追加確認ダイアログの場合

            if(mainActivity.profileList.size >= mainActivity.maxAvailableCount) {

                // 可能なProfilesSetの数を超えている場合は、課金アクティビティへ遷移を促す

                AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.dialog_title_unavailable_operation)
                    .setMessage(resources.getString(R.string.reached_profile_available_max_count_message))
                    .setPositiveButton(R.string.to_purchase_button_text) { _: DialogInterface?, _: Int ->
                        mainActivity.showBillingActivity()
                    }
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .show()
                // False is returned so the name input dialog is not opened alongside the limit
                // notice.
                return false
            }
        }

        // Dialogを表示する場合
        return true
    }

    override fun onReadyDialogShow(dialogFragment: PreferenceDialogFragmentCompat) {
        super.onReadyDialogShow(dialogFragment)

        val preference = dialogFragment.preference
        if (preference.key == getString(R.string.KEY_setting_profile_addNew)) {
            // The default name is the next ordinal after the current count: with two profiles it
            // becomes "Profile3".
            val autoNewName = "Profile" + (mainActivity.profileList.size + 1)
            // This cast requires that the add-new preference opens an EditTextExDialog; any other
            // dialog type would throw a ClassCastException here.
            val dialog: EditTextExDialog = dialogFragment as EditTextExDialog
            dialog.setText(autoNewName)
        }
    }

    /**
     * initView runs here because it needs both mainActivity and the inflated preference screen.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
    }

    /**
     * Can be called repeatedly: it re-registers the listener and clears the category before
     * refilling it, so calling it after each add, rename or delete does not duplicate rows.
     */
    internal fun initView() {

        // プロファイルセットの追加ボタンのイベント設定
        val addNewItemPref = findPreference<Preference>(getString(R.string.KEY_setting_profile_addNew))!!

        // The listener receives the name typed in the add dialog; an empty name adds nothing but
        // is still accepted.
        addNewItemPref.setOnPreferenceChangeListener { _, newValue ->

            if(!(newValue as String).isNullOrEmpty()) {

                // ProfileSetの追加処理を行う

                // 入力した名称でプロファイルセットを追加
                mainActivity.addNewProfile(newValue.toString())

                // 再度初期化することで一覧を再度作成し直す
                initView()
            }

            // The listener always returns true, so the preference accepts the new value.
            true
        }


        // The shared settings title is hidden while this screen shows its own subtitle.
        mainActivity.setSubTitle(resources.getString(R.string.setting_sub_title_profileSetting))
        mainActivity.setSettingTitleVisible(false)

        // プロファイルセットの一覧はカテゴリで作成する必要があるが、定義済みのカテゴリを利用する
        val profileSelectCategory = preferenceScreen.preferenceManager.
        findPreference<Preference>(getString(R.string.KEY_setting_profile_profileSelectCategory)) as PreferenceCategory

        // 一応、設定済みの情報があったときに備えてカテゴリ内の設定済みの項目を削除
        profileSelectCategory.removeAll()

        // プロファイルセットを回して、ProfileItemPreferenceを生成してセットする
        for (model in mainActivity.profileList){

            // Each profile gets a fresh row; the three callbacks route row events back into this
            // fragment's handlers.
            val item = ProfileItemPreference(mainActivity)
            item.setLayoutResource(R.layout.pref_profile_item)
            item.onProfileItemShowMenuClick = { _pref: ProfileItemPreference ->
                onProfileItemShowMenuClick(_pref)
            }
            item.onProfileItemClick = { _pref: ProfileItemPreference ->
                onProfileItemClick(_pref)
            }
            // The third Boolean argument is ignored; only the new enabled state is passed on.
            item.onProfileItemEffectiveChanging = { _pref: ProfileItemPreference,
                                                     newVal: Boolean,
                                                     _: Boolean ->
                onProfileItemEffectiveChanging(_pref,newVal)
            }
            // The effective flag is stored as an Int. Only 1 means enabled, so 0 or any other
            // value shows as disabled.
            item.initData(
                model.id,
                model.name,
                model.effective == 1)

            // Rows are added in the same order as mainActivity.profileList.
            profileSelectCategory.addPreference(item)
        }
    }

    /**
     * A tap on the row body opens the detail settings directly, the same as the first menu item.
     */
    private fun onProfileItemClick(preference: ProfileItemPreference){
        transitToDetailSetting(preference)
    }

    /**
     * The flag is saved first, then a short toast reports it. The "{PROFILE_NAME}" placeholder in
     * the chosen message is replaced with the row's name. The method always returns true, and it
     * does not rebuild the list.
     */
    private fun onProfileItemEffectiveChanging(preference: ProfileItemPreference, newValue: Boolean): Boolean {

        // 有効フラグの変更処理
        mainActivity.updateProfileEffective(
            preference.profileId,
            newValue)

        // プロファイルの状態が変化した旨のメッセージ表示
        val fmtMessage : String
        if(newValue) {
            fmtMessage = resources.getString(R.string.profile_setting_profileStateChangedMessageEnabled)
        }
        else{
            fmtMessage = resources.getString(R.string.profile_setting_profileStateChangedMessageDisabled)
        }

        Toast.makeText(
            mainActivity,
            fmtMessage.replace("{PROFILE_NAME}",preference.profileName),
            Toast.LENGTH_SHORT).show()

        return true
    }

    /**
     * The selected index decides the action: 0 opens the detail settings, 1 renames, and any other
     * index deletes after a confirmation.
     */
    private fun onProfileItemShowMenuClick(preference: ProfileItemPreference){


        // プロファイルセットの隣のメニューを開くアイコンをクリックした場合の処理
        // 項目1：詳細設定を開く
        // 項目2：プロファイルの名称を変更する
        // 項目3：プロファイルを削除する

        val editSelector = arrayOf(
            resources.getString(R.string.profile_setting_profileEditDialogItem_DetailSetting),
            resources.getString(R.string.profile_setting_profileEditDialogItem_EditName),
            resources.getString(R.string.profile_setting_profileEditDialogItem_Delete))

        // Itemsを指定してDialogを表示
        AlertDialog.Builder(activity)
            .setTitle(R.string.profile_setting_profileEditDialogTitle)
            .setItems(editSelector,
                { _: DialogInterface?, i: Int ->
                    when (i) {
                        0 -> // 詳細設定系に移動
                            transitToDetailSetting(preference)
                        1 -> {
                            // プロファイル名称の変更を行う
                            // プロファイル名称変更用のDialogを表示

                            val nameEditText = EditText(activity)
                            // The edit box starts with the current name, so the user edits that
                            // name rather than typing a new one from scratch.
                            nameEditText.setText(preference.profileName)

                            AlertDialog.Builder(activity)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle(R.string.profile_setting_profileEditDialogEditNameTitle)
                                .setView(nameEditText)
                                .setPositiveButton(R.string.dialog_ok) { _: DialogInterface?, _: Int ->

                                    // ここでテキストを受け取って入力チェックを行う
                                    val inputValue = nameEditText.text.toString()

                                    // A name is rejected if it is empty or longer than 50
                                    // characters. A 51-character name shows the error, and because
                                    // the rename dialog has already closed, the user must open the
                                    // menu again to retry.
                                    if (inputValue.isEmpty() || inputValue.length > 50) {

                                        // 入力が空または長すぎる場合はエラーを表示する
                                        AlertDialog.Builder(activity)
                                            .setTitle(R.string.dialog_title_error)
                                            .setMessage(R.string.profile_setting_profileEditInvalidNameErrorMsg)
                                            .setPositiveButton(R.string.dialog_ok, null)
                                            .show()
                                    } else {

                                        // 入力された名称で更新を行う
                                        mainActivity.updateProfileName(
                                            preference.profileId,
                                            inputValue)

                                        // 再度初期化したViewを表示
                                        initView()
                                    }
                                }
                                .setNegativeButton(R.string.dialog_cancel, null)
                                .show()
                        }
                        else ->                             // 削除の確認メッセージを表示
                            AlertDialog.Builder(activity)
                                .setTitle(R.string.dialog_title_confirm)
                                .setMessage(R.string.profile_setting_profileEditDeleteConfirmMsg)
                                .setPositiveButton(R.string.dialog_ok) { _: DialogInterface?, _: Int ->

                                    // 指定したプロファイルセットを削除する
                                    mainActivity.deleteProfileSet(
                                        preference.profileId
                                    )

                                    // 再度初期化したViewを表示
                                    initView()
                                }
                                .setNegativeButton(R.string.dialog_cancel, null)
                                .show()
                    }
                })
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    /**
     * The current profile set is switched before navigating, so the change is made before the item
     * selection screen opens. Both the row tap and menu item 0 arrive here.
     */
    internal fun transitToDetailSetting(preference: ProfileItemPreference){

        mainActivity.changeCurrentProfileSet(preference.profileId)

        // 詳細設定画面へ遷移する
        navigate(R.id.action_ProfileSettingFragment_to_ItemSelectFragment)
    }

    /**
     * Every back press triggers the service reload. Returning true lets the back navigation go
     * ahead.
     */
    override fun onBackPressProcessing(): Boolean {

        // バックキーを押した場合はサービスの再読み込みと再起動を発動させる
        mainActivity.notifyServiceReloadAndRestart()


        // 戻り値にTrueを返すことで、直下の画面への遷移を行う
        return true
        // 戻り値にFalseを返すことで遷移を行わない
    }
}
