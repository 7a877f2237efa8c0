/*
 * Used as a function on a MaterialDialog, this loads the stored URL into the web_view WebView
 * inside the dialog's custom view.
 */
package io.beltaro.nil

import android.webkit.WebView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView

internal class NoticeWebViewLoader(private val url: String) : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {
        dialog.getCustomView().findViewById<WebView>(R.id.web_view).loadUrl(url)
    }
}
