/*
 * Passes each core log event to the receiver as a type string and a payload string.
 */
package bridge;

public interface LogCallback {
    void onLogEvent(String type, String payload);
}
