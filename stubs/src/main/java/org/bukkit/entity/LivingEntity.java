// Stand-in for Bukkit's API (stubs/): a living entity's flags.
package org.bukkit.entity;

import org.bukkit.Location;

public class LivingEntity extends Entity {
    private boolean ai = true, removeWhenFarAway = true;

    public LivingEntity(Location location) { super(location); }

    /**
     * Only stored here; in Bukkit it turns the mob's AI on or off.
     */
    public void setAI(boolean ai) { this.ai = ai; }
    public void setRemoveWhenFarAway(boolean remove) { this.removeWhenFarAway = remove; }
}
