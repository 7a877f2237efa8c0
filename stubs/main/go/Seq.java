// Stand-in for gomobile's runtime class go.Seq: there is no Go library here, so the reference
// counting that the generated bridge classes ask for is kept in Java.
package go;

import java.util.HashMap;
import java.util.Map;

public class Seq {
    /** A Java object that stands for a Go object of the given reference number. */
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Integer> refs = new HashMap<>();

    private Seq() {
    }

    /** Forces this class to initialise; nothing else to load without the native library. */
    public static void touch() {
    }

    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        refs.merge(refnum, 1, Integer::sum);
    }

    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        refs.merge(refnum, 1, Integer::sum);
    }
}
