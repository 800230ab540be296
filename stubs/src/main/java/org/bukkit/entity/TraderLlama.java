// Stand-in for Bukkit's API (stubs/): a wandering trader's llama.
package org.bukkit.entity;

import org.bukkit.Location;

public class TraderLlama extends Llama {
    public TraderLlama(Location location) { super(location); }
}
