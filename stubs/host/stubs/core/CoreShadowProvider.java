// Registers the core's and the VPN interface's stand-ins with Robolectric, and resets their state
// after every test.
package stubs.core;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class CoreShadowProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker tracker) {
        ShadowBridge.reset();
        ShadowVpnBuilder.device = null;
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[] {"bridge"};
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return List.of(
                new AbstractMap.SimpleEntry<>("bridge.Bridge", "stubs.core.ShadowBridge"),
                new AbstractMap.SimpleEntry<>("bridge.TunnelGeneral", "stubs.core.ShadowValues$ShadowTunnelGeneral"),
                new AbstractMap.SimpleEntry<>("bridge.Traffic", "stubs.core.ShadowValues$ShadowTraffic"),
                new AbstractMap.SimpleEntry<>("bridge.ProxyItem", "stubs.core.ShadowValues$ShadowProxyItem"),
                new AbstractMap.SimpleEntry<>("bridge.ProxyGroupItem", "stubs.core.ShadowValues$ShadowProxyGroupItem"),
                new AbstractMap.SimpleEntry<>("android.net.VpnService.Builder", "stubs.core.ShadowVpnBuilder"));
    }
}
