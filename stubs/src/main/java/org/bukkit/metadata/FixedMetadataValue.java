// Stand-in for Bukkit's API (stubs/): a metadata value that does not change.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue extends MetadataValue {
    public FixedMetadataValue(Plugin owningPlugin, Object value) { super(owningPlugin, value); }
}
