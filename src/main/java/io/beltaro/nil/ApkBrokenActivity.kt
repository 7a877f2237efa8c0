/*
 * Shows a screen saying the installed app is broken, with a toolbar, an HTML-formatted explanation
 * and three options that each open a link from a string resource. Pressing back closes the whole
 * task instead of returning to an earlier screen, and the Up button is not requested.
 */
package io.beltaro.nil

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.widget.TextView

import io.beltaro.nil.design.view.CommonUiLayout

class ApkBrokenActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_application_broken)

        setSupportActionBar(findViewById(R.id.toolbar))

        findViewById<TextView>(R.id.text).apply {
            // FROM_HTML_MODE_COMPACT turns the resource's markup into styled text; this overload
            // of fromHtml needs API level 24 or higher.
            text =
                Html.fromHtml(getString(R.string.application_broken_description), Html.FROM_HTML_MODE_COMPACT)
        }

        // Each option pairs a label and icon with a click handler that opens its URL resource with
        // ACTION_VIEW, so changing a destination only means editing the string resource.
        findViewById<CommonUiLayout>(R.id.commonUi).build {
            option(
                getString(R.string.learn_more_about_split_apks),
                icon = getDrawable(R.drawable.ic_info)
            ) {
                onClick {
                    startActivity(
                        Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse(getString(R.string.about_split_apks_url)))
                    )
                }
            }
            option(
                getString(R.string.reinstall_from_google_play),
                icon = getDrawable(R.drawable.ic_input)
            ) {
                onClick {
                    startActivity(
                        Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse(getString(R.string.google_play_url)))
                    )
                }
            }
            option(
                getString(R.string.download_from_github_releases),
                icon = getDrawable(R.drawable.ic_play_for_work)
            ) {
                onClick {
                    startActivity(
                        Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse(getString(R.string.github_releases_url)))
                    )
                }
            }
        }
    }

    /**
     * onBackPressed is deprecated on newer API levels, so the suppression keeps this override free
     * of warnings.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        super.onBackPressed()
        // finishAffinity also finishes the activities below this one in the task that share its
        // affinity, so back leaves the app rather than showing a screen behind this one.
        finishAffinity()
        finish()
    }

    /**
     * Returns false to the BaseActivity hook, so this screen does not request the Up arrow and
     * back is the way out.
     */
    override fun shouldDisplayHomeAsUpEnabled(): Boolean {
        return false
    }
}
