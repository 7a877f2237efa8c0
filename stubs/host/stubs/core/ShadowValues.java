// Stand-in for the Go side of the bridge's value objects (Robolectric shadows): each object's fields
// are kept in its shadow, and a proxy group lists the proxies of the loaded profile's group.
package stubs.core;

import bridge.ProxyCollection;
import bridge.ProxyGroupItem;
import bridge.ProxyItem;
import bridge.Traffic;
import bridge.TunnelGeneral;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each shadow only keeps what its setters were given, so a getter returns null or 0 until its
 * setter runs. queryAllProxies looks the item's name up in ShadowBridge.groups at call time, so a
 * name that is not in the loaded profile adds nothing, and proxies come in profile order.
 */
public final class ShadowValues {
    private ShadowValues() {
    }

    @Implements(value = TunnelGeneral.class, isInAndroidSdk = false)
    public static class ShadowTunnelGeneral {
        private String mode;

        @Implementation
        protected void setMode(String mode) {
            this.mode = mode;
        }

        @Implementation
        protected String getMode() {
            return mode;
        }
    }

    @Implements(value = Traffic.class, isInAndroidSdk = false)
    public static class ShadowTraffic {
        private long upload;
        private long download;

        @Implementation
        protected void setUpload(long upload) {
            this.upload = upload;
        }

        @Implementation
        protected long getUpload() {
            return upload;
        }

        @Implementation
        protected void setDownload(long download) {
            this.download = download;
        }

        @Implementation
        protected long getDownload() {
            return download;
        }
    }

    @Implements(value = ProxyItem.class, isInAndroidSdk = false)
    public static class ShadowProxyItem {
        private String name;
        private String type;

        @Implementation
        protected void setName(String name) {
            this.name = name;
        }

        @Implementation
        protected String getName() {
            return name;
        }

        @Implementation
        protected void setType(String type) {
            this.type = type;
        }

        @Implementation
        protected String getType() {
            return type;
        }
    }

    @Implements(value = ProxyGroupItem.class, isInAndroidSdk = false)
    public static class ShadowProxyGroupItem {
        private String name;
        private String type;
        private String current;

        @Implementation
        protected void setName(String name) {
            this.name = name;
        }

        @Implementation
        protected String getName() {
            return name;
        }

        @Implementation
        protected void setType(String type) {
            this.type = type;
        }

        @Implementation
        protected String getType() {
            return type;
        }

        @Implementation
        protected void setCurrent(String current) {
            this.current = current;
        }

        @Implementation
        protected String getCurrent() {
            return current;
        }

        @Implementation
        protected void queryAllProxies(ProxyCollection all) {
            ShadowBridge.Group group = ShadowBridge.groups.get(name);
            if (group == null) return;
            group.proxies.forEach((proxy, type) -> {
                ProxyItem item = new ProxyItem();
                item.setName(proxy);
                item.setType(type);
                all.add(item);
            });
        }
    }
}
