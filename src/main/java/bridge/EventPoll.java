/*
 * Wraps an object that has a stop operation and sits behind a Seq refnum. The public constructor
 * creates it through the native __New, while the package constructor adopts an existing refnum.
 */
package bridge;

import go.Seq;

public final class EventPoll implements Seq.Proxy {
    static { Bridge.touch(); }
    
    private native static int __New();

    EventPoll(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public EventPoll() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

    private final int refnum;

    public native void stop();

    @Override
    public boolean equals(Object o) {
        // No fields are compared, so any two EventPoll instances are equal. This matches hashCode
        // hashing an empty array and toString giving "EventPoll{}".
        if (o == null || !(o instanceof EventPoll)) {
            return false;
        }
        EventPoll that = (EventPoll)o;
                    
        return    true;        }
    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {  });
    }
    
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("EventPoll").append("{");
                b.append("}");
        return b.toString();
    }


}
