/*
 * Holds one proxy group's name, type, current selection and delay behind a Seq refnum, read and
 * written through native accessors. queryAllProxies passes a ProxyCollection to the native side
 * for this group. equals, hashCode and toString are built from the four values, fetched through
 * the getters on every call.
 */
package bridge;

import go.Seq;

public final class ProxyGroupItem implements Seq.Proxy {
    static { Bridge.touch(); }
    
    private native static int __New();

    ProxyGroupItem(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * The static block has already called Bridge.touch(), so the native __New can be called here.
     * The new refnum is then tracked the same way as one passed in.
     */
    public ProxyGroupItem() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

    private final int refnum;

    public final native void setName(String Name);

    public final native String getName();

    public final native void setType(String Type);

    public final native String getType();

    public final native void setCurrent(String Current);

    public final native String getCurrent();

    public final native void setDelay(long Delay);

    public final native long getDelay();

    public native void queryAllProxies(ProxyCollection all);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ProxyGroupItem)) {
            return false;
        }
        ProxyGroupItem that = (ProxyGroupItem)o;
                    
        // Strings are compared null-safe: two null names match, and a null against a non-null does
        // not. Type and Current follow the same pattern.
        if (this.getName() == null) {
            if (that.getName() != null) {
                return false;
            }
        } else if (!this.getName().equals(that.getName())) {
            return false;
        }
        if (this.getType() == null) {
            if (that.getType() != null) {
                return false;
            }
        } else if (!this.getType().equals(that.getType())) {
            return false;
        }
        if (this.getCurrent() == null) {
            if (that.getCurrent() != null) {
                return false;
            }
        } else if (!this.getCurrent().equals(that.getCurrent())) {
            return false;
        }
        if (this.getDelay() != that.getDelay()) {
            return false;
        }        return    true;        }
    @Override public int hashCode() {
        // Delay is boxed to a Long for Arrays.hashCode, so items that are equal under equals get
        // equal hashes.
        return java.util.Arrays.hashCode(new Object[] { getName(), getType(), getCurrent(), getDelay() });
    }
    
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ProxyGroupItem").append("{");
        // Every field is followed by a comma. For example, name a, type b, current c and delay 5
        // give ProxyGroupItem{Name:a,Type:b,Current:c,Delay:5,}.
        b.append("Name:").append(getName()).append(",");
        b.append("Type:").append(getType()).append(",");
        b.append("Current:").append(getCurrent()).append(",");
        b.append("Delay:").append(getDelay()).append(",");
                b.append("}");
        return b.toString();
    }


}
