/*
 * Lists the proxy modes first, then every proxy of every group, with a check mark on the current
 * choices. A tap sends the choice to the core and rebuilds the list. refresh queries the core off
 * the main thread and replaces the whole view. It also runs again when the service reports that it
 * has started.
 */
package io.beltaro.nil

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.appcompat.widget.Toolbar
import com.orhanobut.hawk.Hawk
import io.beltaro.nil.core.model.General
import io.beltaro.nil.design.view.CommonUiLayout
import io.beltaro.nil.remote.withClash
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The proxy mode, and the running profile's proxy groups: a tap on a proxy selects it. */
class ProxiesActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        refresh()
    }

    /**
     * Both queries finish before any view is built, so a partly filled list is never shown.
     */
    private fun refresh(): Job = launch {
        val mode = withClash { queryGeneral() }.mode
        val groups = withClash { queryProxyGroups().map { it to queryProxies(it) } }
        val list = CommonUiLayout(this@ProxiesActivity).apply {
            build {
                General.Mode.values().forEach { each ->
                    option(getString(MODE_NAMES.getValue(each)) + if (each == mode) " ✓" else "") {
                        onClick {
                            // The mode is stored in Hawk under its enum name, such as RULE, before
                            // the core is told.
                            Hawk.put(KEY_MODE, each.name)
                            this@ProxiesActivity.launch { withClash { setProxyMode(each) }; refresh() }
                        }
                    }
                }
                // A group's current proxy gets the check mark; each row's label is the group name,
                // then the proxy name.
                groups.forEach { (group, proxies) ->
                    proxies.forEach { proxy ->
                        option("${group.name} / ${proxy.name}" + if (group.current == proxy.name) " ✓" else "") {
                            onClick { this@ProxiesActivity.launch { withClash { setSelectedProxy(group.name, proxy.name) }; refresh() } }
                        }
                    }
                }
            }
        }
        findViewById<FrameLayout>(R.id.fragment).apply {
            // The old list is removed first, so each refresh leaves exactly one list on screen.
            removeAllViews()
            addView(ScrollView(this@ProxiesActivity).apply { addView(list) })
        }
    }

    /**
     * Rebuilds the list once the service reports that it has started.
     */
    override suspend fun onClashStarted() {
        refresh()
    }

    companion object {
        /**
         * Every General.Mode has a label here; getValue would throw for a mode added without one.
         */
        private val MODE_NAMES = mapOf(
            General.Mode.DIRECT to R.string.direct_mode,
            General.Mode.GLOBAL to R.string.global_mode,
            General.Mode.RULE to R.string.rule_mode,
        )
    }
}
