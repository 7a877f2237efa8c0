/*
 * Carries an upload counter and a download counter as longs behind a Seq refnum;
 * Bridge.queryTraffic and queryBandwidth return this type. Two instances are equal when both
 * counters match, and the hash and text form use the same two values.
 */
package bridge;

import go.Seq;

public final class Traffic implements Seq.Proxy {
    static { Bridge.touch(); }
    
    private native static int __New();

    Traffic(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public Traffic() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

    private final int refnum;

    public final native void setUpload(long Upload);

    public final native long getUpload();

    public final native void setDownload(long Download);

    public final native long getDownload();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Traffic)) {
            return false;
        }
        Traffic that = (Traffic)o;
                    
        // Download is checked before Upload, the same order hashCode and toString use. The order
        // does not change the result.
        if (this.getDownload() != that.getDownload()) {
            return false;
        }
        if (this.getUpload() != that.getUpload()) {
            return false;
        }        return    true;        }
    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] { getDownload(), getUpload() });
    }
    
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Traffic").append("{");
        // For example, upload 3 and download 5 print Traffic{Download:5,Upload:3,}.
        b.append("Download:").append(getDownload()).append(",");
        b.append("Upload:").append(getUpload()).append(",");
                b.append("}");
        return b.toString();
    }


}
