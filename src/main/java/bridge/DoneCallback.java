/*
 * Reports the end of an asynchronous core call: done on success, or doneWithError with the
 * failure.
 */
package bridge;

public interface DoneCallback {
    void done();
    void doneWithError(Exception err);
}
