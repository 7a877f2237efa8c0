/*
 * Exposes a static native API over a Seq bridge for loading and checking profiles, starting and
 * stopping a tun device, querying and selecting proxy groups, reading traffic and general
 * settings, and setting log, DNS and mode options. Loading this class runs Seq.touch() and then
 * _init(). Every other class in the package calls touch() from its static block, so this setup is
 * finished before any of their native methods run. The nested proxy classes wrap callback and
 * collection interfaces whose objects live on the native side and are identified only by a refnum.
 */
package bridge;

import go.Seq;

public abstract class Bridge {
    /**
     * With the class abstract and this constructor private, no instance can exist, so the class
     * only holds static methods.
     */
    private Bridge() {
    }

    /**
     * Each nested proxy registers its refnum with Seq.trackGoRef when constructed. Its incRefnum
     * raises the count through Seq.incGoRef before returning the refnum, which keeps the
     * referenced object alive while the number is passed across.
     */
    private static final class proxyTunCallback implements Seq.Proxy, TunCallback {
        private final int refnum;

        proxyTunCallback(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        public native void onCreateSocket(long fd);

        public native void onStop();
    }

    private static final class proxyProxyGroupCollection implements Seq.Proxy, ProxyGroupCollection {
        private final int refnum;

        proxyProxyGroupCollection(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        public native boolean add(ProxyGroupItem collectionItem);
    }

    private static final class proxyProxyCollection implements Seq.Proxy, ProxyCollection {
        private final int refnum;

        proxyProxyCollection(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        public native boolean add(ProxyItem collectionItem);
    }

    private static final class proxyLogs implements Seq.Proxy, Logs {
        private final int refnum;

        proxyLogs(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        public native void onEvent(String type, String payload);
    }

    private static final class proxyLogCallback implements Seq.Proxy, LogCallback {
        private final int refnum;

        proxyLogCallback(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        public native void onLogEvent(String type, String payload);
    }

    private static final class proxyDoneCallback implements Seq.Proxy, DoneCallback {
        private final int refnum;

        proxyDoneCallback(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        public native void done();

        public native void doneWithError(Exception err);
    }

    public static native Traffic queryBandwidth();

    public static native void resetDnsAppend(String dnsAppend);

    public static native boolean setSelectedProxy(String group, String name);

    public static native void queryAllProxyGroups(ProxyGroupCollection pgc);

    public static native TunnelGeneral queryGeneral();

    public static native Traffic queryTraffic();

    public static native void setLogCallback(LogCallback logCallback);

    public static native void setProxyMode(String proxyMode);

    public static native void stopTunDevice();

    public static native void startUrlTest(String group, DoneCallback callback);

    private static native void _init();

    public static native void initCore(byte[] data, String home, String arch);

    public static native void loadProfileFile(String base64, String dest, DoneCallback callback);

    public static native void readProfileAndCheck(long fd, String dest, String dnsAppend, DoneCallback callback);

    public static native void downloadProfileAndCheck(String url, String dest, String dnsAppend, DoneCallback callback);

    public static native void setDnsOverrideEnabled(boolean enabled);

    public static native void reset();

    /**
     * Unlike the other natives, this one declares a checked Exception, so callers must handle a
     * failed device start.
     */
    public static native void startTunDevice(long fd, long mtu, String gateway, String portal, String dns, TunCallback callback) throws Exception;

    /**
     * Has no body; calling it only forces this class to initialize, which runs the static block
     * below exactly once.
     */
    public static void touch() {
    }

    static {
        // Seq is initialized before the private _init() native runs.
        Seq.touch();
        _init();
    }
}
