/*
 * Common base for overlay items: it holds the view each subclass registers, keeps a pending flag,
 * and maps visibility onto View.VISIBLE or View.INVISIBLE. Subclasses call setItemView from their
 * constructor, which hides the view, and implement refresh for updates.
 */
package jp.tellevan.varietystatusviewer.overlay.items

import android.content.Context
import android.view.View
import jp.tellevan.varietystatusviewer.entities.DisplayInfo

abstract class OverlayItemBase(val context: Context,
                               val displayInfo: DisplayInfo,
                               val forceShow: Boolean) {

    private var _itemView: View? = null
    fun getItemView(): View? {
        return _itemView
    }
    fun setItemView(itemView: View) {
        _itemView = itemView
        // Registering a view always hides it, so it stays invisible until setItemVisible(true) is
        // called.
        setItemVisible(false)
    }

    protected var _pending = false
    fun setPending(pending: Boolean) {
        _pending = pending
        if (pending) { setItemVisible(false) }
    }


    fun setItemVisible(visible: Boolean) {
        // Before setItemView this does nothing, because _itemView is still null; INVISIBLE keeps
        // the view's layout space.
        _itemView?.visibility = if(visible) View.VISIBLE else View.INVISIBLE
        if (visible) {
            // Showing the item clears the pending flag.
            _pending = false
        }
    }

    abstract fun refresh()
}
