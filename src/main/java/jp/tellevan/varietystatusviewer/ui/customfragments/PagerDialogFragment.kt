/*
 * Shows a full-screen, title-less dialog with a swipeable pager, opened at a chosen page and
 * closed by its close button. Each page pairs a title string resource with a content string
 * resource. The constructor packs the dialog title, both resource ID lists and the start page into
 * the arguments. onCreateDialog reads them back, builds the dialog from a layout and hands the
 * lists to the nested adapter, which inflates one page per position. The page count follows the
 * title list, so the content list needs at least as many entries.
 */
package jp.tellevan.varietystatusviewer.ui.customfragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import jp.tellevan.varietystatusviewer.R

class PagerDialogFragment() : DialogFragment() {

    /**
     * These keys are shared by the constructor and the readers in onCreateDialog and
     * _initialPagePos, so a renamed key must change in all of them.
     */
    private val PARAM_KEY_DIALOG_TITLE = "dialogTitle"
    private val PARAM_KEY_TITLE_RESOURCE_LIST = "titleResourceList"
    private val PARAM_KEY_CONTENT_RESOURCE_LIST = "contentResourceList"
    private val PARAM_KEY_INITIAL_PAGE_POS = "initialPagePos"
    /**
     * Falls back to 0 when the constructor's default start page is used.
     */
    private val _initialPagePos get() = requireArguments().getInt(PARAM_KEY_INITIAL_PAGE_POS)

    /**
     * The title, ID lists and first page travel in the arguments bundle, which onCreateDialog
     * reads back, so the framework can recreate the dialog through the no-argument constructor.
     */
    constructor(dialogTitle: String, titleStringResourceIdList: ArrayList<Int>, contentStringResourceIdList: ArrayList<Int>, initialPagePos: Int = 0) : this() {
        val args = Bundle()
        args.putString(PARAM_KEY_DIALOG_TITLE, dialogTitle)
        args.putIntegerArrayList(PARAM_KEY_TITLE_RESOURCE_LIST, titleStringResourceIdList)
        args.putIntegerArrayList(PARAM_KEY_CONTENT_RESOURCE_LIST, contentStringResourceIdList)
        args.putInt(PARAM_KEY_INITIAL_PAGE_POS, initialPagePos)
        this.arguments = args
    }

    /**
     * Keeps no page views itself: the pager asks instantiateItem for a page, uses the returned
     * view as that page's key, and matches it back by identity in isViewFromObject.
     */
    class CustomPagerAdapter(context: Context, private val _titleStringResourceIdList: ArrayList<Int>, private val _contentStringResourceIdList : ArrayList<Int>) : PagerAdapter() {
        private var _inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Inflated without a parent and then added to the container by hand, since the adapter
            // itself must attach each page.
            val view = @SuppressLint("InflateParams") _inflater.inflate(R.layout.simple_pager_content, null)
            // The Int overload of setText treats the list entry as a string resource ID.
            view.findViewById<TextView>(R.id.simple_pager_content_title).setText(_titleStringResourceIdList[position])
            view.findViewById<TextView>(R.id.simple_pager_content_content).setText(_contentStringResourceIdList[position])
            container.addView(view)
            return view
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        override fun getCount(): Int {
            // With three titles the pager shows positions 0 to 2, and each position also indexes
            // the content list.
            return _titleStringResourceIdList.size
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // instantiateItem only ever returns views, so this branch removes every page the
            // adapter created.
            if (`object` is View) {
                container.removeView(`object`)
                return
            }
            super.destroyItem(container, position, `object`)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreate(savedInstanceState)
        // Non-null because the constructor sets arguments with both lists, and recreation keeps them.
        val args = arguments!!
        val dialogTitle = args.getString(PARAM_KEY_DIALOG_TITLE)
        val titleResourceIds = args.getIntegerArrayList(PARAM_KEY_TITLE_RESOURCE_LIST)!!
        val contentResourceIds = args.getIntegerArrayList(PARAM_KEY_CONTENT_RESOURCE_LIST)!!
        val dialog = Dialog(requireContext())
        // Must come before setContentView, because the window rejects feature requests once
        // content is set.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        dialog.setContentView(R.layout.simple_pager_dialog)
        // backgroundを設定/cancelableを設定
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Only outside touches are ignored; the back button can still cancel the dialog.
        dialog.setCanceledOnTouchOutside(false)
        dialog.findViewById<TextView>(R.id.simple_pager_dialog_title).text = dialogTitle
        dialog.findViewById<View>(R.id.pager_dialog_closeButton).setOnClickListener {
            dismiss()
        }
        val customPagerAdapter = CustomPagerAdapter(requireContext(), titleResourceIds, contentResourceIds)
        val viewPager = dialog.findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = customPagerAdapter
        // A negative margin makes neighbouring pages overlap by 16dp; at a density of 2.0 that is
        // 32 px, giving a margin of -32.
        viewPager.pageMargin = -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        // Set after the adapter so the position is checked against the page count; ViewPager
        // clamps an out-of-range value to the first or last page.
        viewPager.currentItem = _initialPagePos

        // ダイアログサイズの調整
        val rate = 1.0 // どれだけ大きさを変えるか(0.9 = 90%)
        val width = (resources.displayMetrics.widthPixels * rate).toInt() // 横サイズ
        val height = (resources.displayMetrics.heightPixels * 0.94).toInt() // 縦サイズ
        val win = dialog.window!!
        val lp = win.attributes
        lp.width = width
        lp.height = height
        // Assigning the attributes back to the window is what applies the new size.
        win.attributes = lp
        return dialog
    }
}
