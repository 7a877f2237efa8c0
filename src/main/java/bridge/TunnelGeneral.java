/*
 * Carries the general tunnel settings that Bridge.queryGeneral returns: a mode string plus HTTP,
 * SOCKS and redirect ports as longs. All four sit behind a Seq refnum and are reached through
 * native accessors. Equality, the hash and the text form are derived from those four values, read
 * through the getters on each call.
 */
package bridge;

import go.Seq;

public final class TunnelGeneral implements Seq.Proxy {
    static { Bridge.touch(); }
    
    private native static int __New();

    TunnelGeneral(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public TunnelGeneral() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

    private final int refnum;

    public final native void setMode(String Mode);

    public final native String getMode();

    /**
     * Ports are typed long, and the setters do no range check on the Java side.
     */
    public final native void setHTTPPort(long HTTPPort);

    public final native long getHTTPPort();

    public final native void setSocksPort(long SocksPort);

    public final native long getSocksPort();

    public final native void setRedirectPort(long RedirectPort);

    public final native long getRedirectPort();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof TunnelGeneral)) {
            return false;
        }
        TunnelGeneral that = (TunnelGeneral)o;
                    
        // Mode is compared null-safe, with two nulls matching. The three ports are compared as
        // primitive longs.
        if (this.getMode() == null) {
            if (that.getMode() != null) {
                return false;
            }
        } else if (!this.getMode().equals(that.getMode())) {
            return false;
        }
        if (this.getHTTPPort() != that.getHTTPPort()) {
            return false;
        }
        if (this.getSocksPort() != that.getSocksPort()) {
            return false;
        }
        if (this.getRedirectPort() != that.getRedirectPort()) {
            return false;
        }        return    true;        }
    @Override public int hashCode() {
        // The ports are boxed to Long for Arrays.hashCode, so objects that are equal under equals
        // hash alike.
        return java.util.Arrays.hashCode(new Object[] { getMode(), getHTTPPort(), getSocksPort(), getRedirectPort() });
    }
    
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TunnelGeneral").append("{");
        // For example, mode tun with ports 7890, 7891 and 0 prints
        // TunnelGeneral{Mode:tun,HTTPPort:7890,SocksPort:7891,RedirectPort:0,}.
        b.append("Mode:").append(getMode()).append(",");
        b.append("HTTPPort:").append(getHTTPPort()).append(",");
        b.append("SocksPort:").append(getSocksPort()).append(",");
        b.append("RedirectPort:").append(getRedirectPort()).append(",");
                b.append("}");
        return b.toString();
    }


}
