// Stand-in for Bukkit's API (stubs/): an entity with a place, a UUID, metadata and flags; no AI or physics.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.MetadataValue;

public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private Location location;
    private boolean dead, removed;
    private final Map<String, MetadataValue> metadata = new LinkedHashMap<>();
    private String customName;
    private boolean customNameVisible, persistent;

    public Entity(Location location) {
        this.location = location;
    }

    public UUID getUniqueId() { return uuid; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public boolean isDead() { return dead; }
    public boolean isValid() { return !dead && !removed; }

    /** Takes the entity out of its world without a death. */
    public void remove() {
        removed = true;
        getWorld().removeEntity(this);
    }

    /** Stand-in: the entity dies and leaves its world. */
    public void die() {
        dead = true;
        getWorld().removeEntity(this);
    }

    public boolean teleport(Location to) {
        World from = getWorld();
        if (from != to.getWorld() && isValid()) {
            from.removeEntity(this);
            location = to.clone();
            to.getWorld().addEntity(this);
        } else {
            location = to.clone();
        }
        return true;
    }

    public boolean teleport(Entity target) { return teleport(target.getLocation()); }

    /**
     * One value per key here, so a later call replaces the value whoever set it; Bukkit keeps one
     * value per owning plugin.
     */
    public void setMetadata(String key, MetadataValue value) { metadata.put(key, value); }
    public boolean hasMetadata(String key) { return metadata.containsKey(key); }
    /** Stand-in: the keys of this entity's metadata. */
    public List<String> getMetadataKeys() { return new ArrayList<>(metadata.keySet()); }
    /** Stand-in: metadata is lost when the plugins are reloaded. */
    public void clearMetadata() { metadata.clear(); }

    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public void setCustomName(String name) { this.customName = name; }
    public String getCustomName() { return customName; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
}
