// Stand-in for the Go core behind bridge.Bridge's native methods (a Robolectric shadow): the core's
// state is kept here in Java. Profiles are fetched and checked as YAML, the loaded profile's proxy
// groups can be listed and selected, and the tun device counts the bytes that reach the VPN fd.
package stubs.core;

import bridge.Bridge;
import bridge.DoneCallback;
import bridge.ProxyGroupCollection;
import bridge.ProxyGroupItem;
import bridge.Traffic;
import bridge.TunCallback;
import bridge.TunnelGeneral;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.yaml.snakeyaml.Yaml;

@Implements(value = Bridge.class, isInAndroidSdk = false)
public class ShadowBridge {
    /** A proxy group of the loaded profile: its type, its proxies (name -> type), the current one. */
    static final class Group {
        final String type;
        final Map<String, String> proxies = new LinkedHashMap<>();
        String current;

        Group(String type) {
            this.type = type;
        }
    }

    static String mode = "rule";
    /** Read by tests: whether the app turned the core's DNS override on. */
    public static boolean dnsOverride;
    /** Set by a test: the core's native library is missing, as in an install without its split. */
    public static boolean nativeLibraryMissing;
    static String home;
    static Map<String, Group> groups = new LinkedHashMap<>();
    static final AtomicLong forwarded = new AtomicLong();
    private static Thread tun;

    static void reset() {
        stopTunDevice();
        mode = "rule";
        dnsOverride = false;
        nativeLibraryMissing = false;
        home = null;
        groups = new LinkedHashMap<>();
        forwarded.set(0);
    }

    @Implementation
    protected static void initCore(byte[] data, String home, String arch) {
        if (nativeLibraryMissing) throw new UnsatisfiedLinkError("dlopen failed: library \"libbridge.so\" not found");
        ShadowBridge.home = home;
    }

    @Implementation
    protected static TunnelGeneral queryGeneral() {
        TunnelGeneral general = new TunnelGeneral();
        general.setMode(mode);
        return general;
    }

    @Implementation
    protected static void setProxyMode(String proxyMode) {
        mode = proxyMode;
    }

    @Implementation
    protected static void setDnsOverrideEnabled(boolean enabled) {
        dnsOverride = enabled;
    }

    /** The bytes forwarded since the last query. */
    @Implementation
    protected static Traffic queryBandwidth() {
        Traffic traffic = new Traffic();
        traffic.setDownload(forwarded.getAndSet(0));
        return traffic;
    }

    @Implementation
    protected static void queryAllProxyGroups(ProxyGroupCollection pgc) {
        groups.forEach((name, group) -> {
            ProxyGroupItem item = new ProxyGroupItem();
            item.setName(name);
            item.setType(group.type);
            item.setCurrent(group.current);
            pgc.add(item);
        });
    }

    /** Only a select group takes a choice, and only of one of its proxies. */
    @Implementation
    protected static boolean setSelectedProxy(String group, String name) {
        Group found = groups.get(group);
        if (found == null || !"select".equalsIgnoreCase(found.type) || !found.proxies.containsKey(name)) return false;
        found.current = name;
        return true;
    }

    @Implementation
    protected static void downloadProfileAndCheck(String url, String dest, String dnsAppend, DoneCallback callback) {
        try (InputStream in = new URL(url).openStream()) {
            byte[] content = in.readAllBytes();
            parse(load(content));
            Files.write(Paths.get(dest), content);
            callback.done();
        } catch (Exception e) {
            callback.doneWithError(e);
        }
    }

    @Implementation
    protected static void loadProfileFile(String base64, String dest, DoneCallback callback) {
        try {
            Map<String, Object> profile = load(Base64.getDecoder().decode(base64));
            groups = parse(profile);
            // a profile brings its own mode, rule unless it says otherwise
            mode = String.valueOf(profile.getOrDefault("mode", "rule"));
            callback.done();
        } catch (Exception e) {
            callback.doneWithError(e);
        }
    }

    /** Reads the VPN fd on a thread of its own, counting what arrives as forwarded traffic. */
    @Implementation
    protected static void startTunDevice(long fd, long mtu, String gateway, String portal, String dns, TunCallback callback)
            throws Exception {
        FileDescriptor descriptor = new FileDescriptor();
        Field field = FileDescriptor.class.getDeclaredField("fd");
        field.setAccessible(true);
        field.setInt(descriptor, (int) fd);
        InputStream in = new FileInputStream(descriptor);
        tun = new Thread(() -> {
            byte[] buffer = new byte[(int) mtu];
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    int read = in.read(buffer);
                    if (read > 0) forwarded.addAndGet(read);
                    else Thread.sleep(20);
                }
            } catch (Exception stopped) {
                // the fd was closed or the device stopped
            }
        }, "tun");
        tun.setDaemon(true);
        tun.start();
    }

    @Implementation
    protected static void stopTunDevice() {
        if (tun != null) tun.interrupt();
        tun = null;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> load(byte[] content) {
        Object root = new Yaml().load(new String(content, StandardCharsets.UTF_8));
        if (!(root instanceof Map)) throw new IllegalArgumentException("profile is not a YAML mapping");
        return (Map<String, Object>) root;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Group> parse(Map<String, Object> profile) {
        List<Map<String, Object>> proxies = (List<Map<String, Object>>) profile.getOrDefault("proxies", new ArrayList<>());
        if (proxies == null || proxies.isEmpty()) throw new IllegalArgumentException("profile has no proxies");
        Map<String, String> types = new LinkedHashMap<>();
        for (Map<String, Object> proxy : proxies) types.put(String.valueOf(proxy.get("name")), String.valueOf(proxy.get("type")));
        Map<String, Group> parsed = new LinkedHashMap<>();
        List<Map<String, Object>> list = (List<Map<String, Object>>) profile.getOrDefault("proxy-groups", new ArrayList<>());
        for (Map<String, Object> entry : list == null ? new ArrayList<Map<String, Object>>() : list) {
            Group group = new Group(String.valueOf(entry.get("type")));
            for (Object name : (List<Object>) entry.get("proxies")) {
                if (!types.containsKey(String.valueOf(name))) throw new IllegalArgumentException("unknown proxy " + name);
                group.proxies.put(String.valueOf(name), types.get(String.valueOf(name)));
            }
            group.current = group.proxies.keySet().stream().findFirst().orElse(null);
            parsed.put(String.valueOf(entry.get("name")), group);
        }
        return parsed;
    }
}
