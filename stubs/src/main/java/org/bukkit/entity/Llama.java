// Stand-in for Bukkit's API (stubs/): a llama with its inventory, leash and taming.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.LlamaInventory;

public class Llama extends LivingEntity {
    private final LlamaInventory inventory = new LlamaInventory();
    private Entity leashHolder;
    private boolean tamed;
    private AnimalTamer owner;

    public Llama(Location location) { super(location); }

    public LlamaInventory getInventory() { return inventory; }
    public boolean setLeashHolder(Entity holder) { this.leashHolder = holder; return true; }
    public Entity getLeashHolder() { return leashHolder; }
    public void setTamed(boolean tamed) { this.tamed = tamed; }
    public boolean isTamed() { return tamed; }
    /**
     * Only the owner changes here; in Bukkit a non-null owner also tames the llama and a null
     * owner untames it.
     */
    public void setOwner(AnimalTamer owner) { this.owner = owner; }
    public AnimalTamer getOwner() { return owner; }
}
