/*
 * A sink the core fills with proxy groups one at a time; ClashClient appends each one to a list.
 */
package bridge;

public interface ProxyGroupCollection {
    boolean add(ProxyGroupItem collectionItem);
}
