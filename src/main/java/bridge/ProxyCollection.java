/*
 * A sink the core fills with proxies one at a time; ClashClient appends each one to a list.
 */
package bridge;

public interface ProxyCollection {
    boolean add(ProxyItem collectionItem);
}
