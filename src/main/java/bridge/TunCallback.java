/*
 * Tun device callbacks: onCreateSocket passes each new socket's descriptor, which ClashVpnService
 * protects, and onStop reports that the device has stopped.
 */
package bridge;

public interface TunCallback {
    void onCreateSocket(long fd);
    void onStop();
}
