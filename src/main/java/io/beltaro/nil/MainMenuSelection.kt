/*
 * Tap handler for the main menu grid sheet: it closes the sheet first, then the tapped position
 * opens logs or settings, goes to the website, shows the about dialog, or logs out.
 */
package io.beltaro.nil

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BasicGridItem
import io.beltaro.nil.common.utils.getIntent

class MainMenuSelection(private val materialDialog: MaterialDialog,
                        private val activity: MainActivity) : Function3<MaterialDialog, Int, BasicGridItem, Unit> {
    override fun invoke(dialog: MaterialDialog, i: Int, text: BasicGridItem) {
        materialDialog.dismiss()
        // Positions outside 0 to 4 only dismiss the dialog.
        when (i) {
            0 -> activity.startActivity(activity.getIntent<LogsActivity>())
            1 -> activity.startActivity(activity.getIntent<SettingsActivity>())
            2 -> activity.toWebsite()
            3 -> activity.showAboutDialog()
            4 -> activity.function.logout()
        }
    }
}
