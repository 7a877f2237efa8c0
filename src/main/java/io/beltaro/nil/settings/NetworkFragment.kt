/*
 * Shows the DNS-override switch, which is bound to BaseSettings.
 */
package io.beltaro.nil.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Switch
import androidx.fragment.app.Fragment
import io.beltaro.nil.BaseActivity
import io.beltaro.nil.common.settings.BaseSettings

/** The network settings; the VPN service applies them at its next start. */
class NetworkFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        Switch(requireContext()).apply {
            val settings = BaseSettings(requireContext())
            text = "覆盖 DNS"
            setPadding(48, 48, 48, 48)
            isChecked = settings.dnsOverride
            // The service reads the setting only at start, so the switch is locked while it runs.
            // Both states are read once, when the view is created.
            isEnabled = !(requireActivity() as BaseActivity).clashRunning
            setOnCheckedChangeListener { _, checked -> settings.dnsOverride = checked }
        }
}
