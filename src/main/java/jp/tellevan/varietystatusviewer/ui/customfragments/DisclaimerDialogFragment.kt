package jp.tellevan.varietystatusviewer.ui.customfragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import java.util.Calendar
import jp.tellevan.varietystatusviewer.R

/**
 * With _showAgreeButton true, the user accepts or refuses and the answer goes to onUserResponded.
 * With false, the text is shown read-only with one OK button. The mode travels in the arguments
 * bundle, so the framework can recreate the dialog through the no-argument constructor.
 */
class DisclaimerDialogFragment() : AppCompatDialogFragment() {

    /**
     * The key written here must match the one _showAgreeButton reads.
     */
    constructor(showAgreeButton: Boolean) : this() {
        arguments = Bundle().apply { putBoolean("showAgreeButton", showAgreeButton) }
    }

    /**
     * Read from the arguments on every access; requireArguments throws if no arguments were set,
     * which only this secondary constructor does.
     */
    private val _showAgreeButton get() = requireArguments().getBoolean("showAgreeButton")

    /**
     * Defaults to a no-op and is not stored in the arguments, so after the framework recreates the
     * fragment the host must assign it again for answers to arrive.
     */
    var onUserResponded: (Boolean) -> Unit = { }

    /**
     * Back press or a touch outside cancels the dialog, and that is reported as refusal in either
     * mode.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onUserResponded.invoke(false)
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreate(savedInstanceState)
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(R.string.menu_title_immunity)
        // Agree reports true and Disagree reports false, so the host gets a plain accept or refuse
        // flag.
        if (_showAgreeButton) {
            builder.setPositiveButton(R.string.dialog_agree) { _, _ ->
                onUserResponded.invoke(true)
            }.setNegativeButton(R.string.dialog_disagree) { _, _ ->
                onUserResponded.invoke(false)
            }.setOnCancelListener {
                onUserResponded.invoke(false)
            }.setOnDismissListener {
                onUserResponded.invoke(false)
            }
        } else {
            // In read-only mode the OK button reports nothing; only a cancel reaches the callback,
            // through onCancel.
            builder.setPositiveButton(R.string.dialog_ok, null)
        }
        val inflater = LayoutInflater.from(requireContext())
        @SuppressLint("InflateParams")
        val dialogView = inflater.inflate(R.layout.disclaimer_dialog, null)
        builder.setView(dialogView)
        val year =Calendar.getInstance().get(Calendar.YEAR)
        dialogView.findViewById<TextView>(R.id.disclaimer_dialog_content).text = resources.getString(R.string.immunity_text)
        dialogView.findViewById<TextView>(R.id.disclaimer_dialog_copyRight).text = resources.getString(R.string.copyright).replace("{CURRENT_YEAR}", year.toString())
        return builder.show()
    }
}
