package jp.tellevan.varietystatusviewer.ui.customfragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import java.util.Calendar
import jp.tellevan.varietystatusviewer.R

class AboutAppDialogFragment : AppCompatDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreate(savedInstanceState)
        // A null listener on the positive button still closes the dialog when tapped, so OK needs
        // no handler.
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(R.string.menu_title_aboutMe)
            .setPositiveButton(R.string.dialog_ok, null)
        val inflater = LayoutInflater.from(requireContext())
        @SuppressLint("InflateParams")
        val dialogView = inflater.inflate(R.layout.about_app_dialog, null)
        builder.setView(dialogView)
        val year =Calendar.getInstance().get(Calendar.YEAR)
        dialogView.findViewById<TextView>(R.id.about_app_dialog_info).text = resources.getString(R.string.app_name) + " [Version: 1.0.3]"
        dialogView.findViewById<TextView>(R.id.about_app_dialog_copyRight).text = resources.getString(R.string.copyright).replace("{CURRENT_YEAR}", year.toString())
        return builder.show()
    }
}
