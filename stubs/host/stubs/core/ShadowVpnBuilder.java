// Stand-in for the device's VPN interface (a Robolectric shadow of VpnService.Builder): the
// addresses are taken as given, and establish() hands back one end of a pipe; the other end is
// where a test writes the traffic that reaches the VPN.
package stubs.core;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    @RealObject
    private VpnService.Builder builder;

    /** The write end of the last interface established: what is written here reaches the VPN. */
    public static ParcelFileDescriptor device;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        device = pipe[1];
        return pipe[0];
    }
}
