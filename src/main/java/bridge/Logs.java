/*
 * A receiver for events, each given as a type string and a payload string.
 */
package bridge;

public interface Logs {
    void onEvent(String type, String payload);
}
