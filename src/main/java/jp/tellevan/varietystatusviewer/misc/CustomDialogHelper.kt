/*
 * Shows the about, disclaimer and help dialogs on an activity's support fragment manager, each
 * under its own fixed tag. Only the disclaimer call returns its fragment, so the caller can keep
 * working with it after it is shown.
 */
package jp.tellevan.varietystatusviewer.misc

import androidx.appcompat.app.AppCompatActivity

import jp.tellevan.varietystatusviewer.R
import jp.tellevan.varietystatusviewer.ui.customfragments.AboutAppDialogFragment
import jp.tellevan.varietystatusviewer.ui.customfragments.DisclaimerDialogFragment
import jp.tellevan.varietystatusviewer.ui.customfragments.PagerDialogFragment

class CustomDialogHelper {
    companion object {
        fun showAboutAppDialog(activity: AppCompatActivity) {
            val dialog = AboutAppDialogFragment()
            dialog.show(
                activity.supportFragmentManager, "aboutAppDialog"
            )
        }

        fun showDisclaimerDialog(activity: AppCompatActivity, showAgreeButton: Boolean): DisclaimerDialogFragment {

            val dialog = DisclaimerDialogFragment(showAgreeButton)

            dialog.show(
                activity.supportFragmentManager, "disclaimerDialog"
            )

            return dialog
        }

        fun showHelpDialog(activity: AppCompatActivity, showTitle: Boolean, initialPageIndex: Int = 0) {

            // Titles and contents pair by index, so a new help page goes at the same position in
            // both lists.
            val titleList = listOf(
                R.string.help_page_introduction_title,
                R.string.help_page_profile_title,
                R.string.help_page_purchase_title,
                R.string.help_page_faq_title
            )

            val contentList = listOf(
                R.string.help_page_introduction_content,
                R.string.help_page_profile_content,
                R.string.help_page_purchase_content,
                R.string.help_page_faq_content
            )

            // When showTitle is false the pager gets an empty title.
            val title = if (showTitle)
                activity.resources.getString(R.string.menu_title_help)
            else
                ""

            // The lists are copied into ArrayLists for the constructor; initialPageIndex defaults
            // to 0, the introduction page.
            val dialog = PagerDialogFragment(title, ArrayList(titleList), ArrayList(contentList), initialPageIndex)

            dialog.show(
                activity.supportFragmentManager, "helpDialog"
            )
        }
    }
}
