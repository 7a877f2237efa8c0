/*
 * When the bound view is clicked, opens a bottom-sheet grid menu with five entries: logs,
 * settings, official site, about and logout. The chosen entry is passed to MainMenuSelection,
 * which gets both the dialog and the activity. The dialog is bound to the activity's lifecycle.
 */
package io.beltaro.nil

import android.view.View
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BasicGridItem
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.bottomsheets.gridItems
import com.afollestad.materialdialogs.lifecycle.lifecycleOwner

internal class MenuClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        // The order of this array sets the indexes the selection callback receives.
        val items: Array<BasicGridItem> = arrayOf(BasicGridItem(R.drawable.ic_logs, activity.getString(R.string.logs)), BasicGridItem(
            R.drawable.ic_settings, activity.getString(R.string.settings)), BasicGridItem(
            R.drawable.ic_info, activity.getString(R.string.officialSite)), BasicGridItem(
            R.drawable.ic_about, activity.getString(R.string.about)), BasicGridItem(
            R.drawable.ic_clear, activity.getString(R.string.logout))
        )

        MaterialDialog(activity, BottomSheet(LayoutMode.WRAP_CONTENT)).apply {
            // With waitForPositiveButton = false, a tap fires the selection at once, with no
            // confirm button.
            gridItems(items.asList(), waitForPositiveButton = false, selection = MainMenuSelection(this, activity))
            lifecycleOwner(activity)
            show()
        }
    }
}
