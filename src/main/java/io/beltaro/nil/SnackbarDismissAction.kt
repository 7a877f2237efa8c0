/*
 * Wraps a Snackbar as an RxJava Action that dismisses it when run.
 */
package io.beltaro.nil

import com.google.android.material.snackbar.Snackbar
import io.reactivex.functions.Action

internal class SnackbarDismissAction(private val bar: Snackbar) : Action {
    override fun run() {
        bar.dismiss()
    }
}
