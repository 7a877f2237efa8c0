/*
 * Holds one proxy entry's name, type and delay behind a Seq refnum, read and written through
 * native accessors. equals, hashCode and toString use those three values, fetched through the
 * getters each time they are called.
 */
package bridge;

import go.Seq;

public final class ProxyItem implements Seq.Proxy {
    static { Bridge.touch(); }
    
    private native static int __New();

    /**
     * Adopts a refnum produced elsewhere and registers this wrapper for it. The public constructor
     * instead creates a new object through __New.
     */
    ProxyItem(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public ProxyItem() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

    private final int refnum;

    public final native void setName(String Name);

    public final native String getName();

    public final native void setType(String Type);

    public final native String getType();

    public final native void setDelay(long Delay);

    public final native long getDelay();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ProxyItem)) {
            return false;
        }
        ProxyItem that = (ProxyItem)o;
                    
        // Name and Type are compared null-safe, with two nulls counting as equal. Delay is
        // compared as a primitive long.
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
        if (this.getDelay() != that.getDelay()) {
            return false;
        }        return    true;        }
    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] { getName(), getType(), getDelay() });
    }
    
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ProxyItem").append("{");
        b.append("Name:").append(getName()).append(",");
        b.append("Type:").append(getType()).append(",");
        // For example, name a, type b and delay 120 print ProxyItem{Name:a,Type:b,Delay:120,},
        // trailing comma included.
        b.append("Delay:").append(getDelay()).append(",");
                b.append("}");
        return b.toString();
    }


}
