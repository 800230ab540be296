// Stand-in for Bukkit's API (stubs/): a flat world whose ground top is at y 64; every chunk is loaded.
package org.bukkit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;

public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final String name;
    private final Environment environment;
    private final int minHeight, maxHeight;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    public World(String name, Environment environment, int minHeight, int maxHeight) {
        this.name = name;
        this.environment = environment;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
    }

    public String getName() { return name; }
    public Environment getEnvironment() { return environment; }
    public int getMinHeight() { return minHeight; }
    public int getMaxHeight() { return maxHeight; }
    public boolean isChunkLoaded(int x, int z) { return true; }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /** The block type at height y: the top layer at 64, solid ground under it, air above. */
    public Material typeAt(int y) {
        if (y > 64 || y < minHeight) return Material.AIR;
        if (environment == Environment.NETHER) return Material.NETHERRACK;
        return y == 64 ? Material.GRASS_BLOCK : Material.STONE;
    }

    public synchronized Entity getEntity(UUID uuid) { return entities.get(uuid); }

    public synchronized List<Entity> getEntities() { return new ArrayList<>(entities.values()); }

    public <T extends Entity> T spawn(Location location, Class<T> type) {
        return spawn(location, type, CreatureSpawnEvent.SpawnReason.CUSTOM);
    }

    /** Makes the entity; a cancelled CreatureSpawnEvent keeps it out of the world. */
    public <T extends Entity> T spawn(Location location, Class<T> type, CreatureSpawnEvent.SpawnReason reason) {
        T entity;
        try {
            // Only x, y and z are copied, so the entity loses the location's yaw and pitch; Bukkit
            // spawns it facing as the location says.
            entity = type.getConstructor(Location.class).newInstance(new Location(this, location.getX(), location.getY(), location.getZ()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
        if (entity instanceof LivingEntity) {
            CreatureSpawnEvent event = new CreatureSpawnEvent((LivingEntity) entity, reason);
            Bukkit.getServer().getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                entity.remove();
                return entity;
            }
        }
        addEntity(entity);
        return entity;
    }

    /** Puts the entity in this world and fires EntityAddToWorldEvent. */
    public void addEntity(Entity entity) {
        synchronized (this) {
            entities.put(entity.getUniqueId(), entity);
        }
        Bukkit.getServer().getPluginManager().callEvent(new EntityAddToWorldEvent(entity));
    }

    public synchronized void removeEntity(Entity entity) { entities.remove(entity.getUniqueId()); }
}
