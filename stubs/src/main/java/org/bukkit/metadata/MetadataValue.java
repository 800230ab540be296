// Stand-in for Bukkit's API (stubs/): a value stored on an entity under a key.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class MetadataValue {
    private final Plugin owningPlugin;
    private final Object value;

    public MetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    public Object value() { return value; }
    public Plugin getOwningPlugin() { return owningPlugin; }
}
