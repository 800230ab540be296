// Stand-in for Bukkit's API (stubs/): a namespace and a key.
package org.bukkit;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    /**
     * Unlike Bukkit: no key validation, equals or hashCode.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public String getKey() { return key; }

    @Override
    public String toString() { return namespace + ":" + key; }
}
