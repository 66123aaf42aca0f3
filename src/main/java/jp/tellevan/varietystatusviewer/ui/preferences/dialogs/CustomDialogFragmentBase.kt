/*
 * Base for preference dialogs: it stores the bound content view in myView and then hands it to
 * setup, so subclasses can use myView from setup onward.
 */
package jp.tellevan.varietystatusviewer.ui.preferences.dialogs

import android.os.Bundle
import android.view.View

import androidx.preference.PreferenceDialogFragmentCompat

abstract class CustomDialogFragmentBase : PreferenceDialogFragmentCompat() {
    lateinit var myView: View
        private set

    /**
     * Does nothing by default; it runs on each onActivityCreated.
     */
    private var _onDialogCreatedListener: () -> Unit = { }

    fun setOnDialogCreatedListener(l: () -> Unit) {
        _onDialogCreatedListener = l;
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState);
        _onDialogCreatedListener()
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        myView = view
        setup(view)
    }

    protected open fun setup(myView: View) {}
}
