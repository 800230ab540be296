// Stand-in for Bukkit's API (stubs/): a block of the flat stand-in worlds.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        // Only y is used in this stub, so every block at one height has the same type; Bukkit
        // gives the block at x, y and z.
        return world.typeAt(y);
    }

    /** 15 when nothing solid stands above this block, else 0. */
    public byte getLightLevel() {
        return (byte) (world.typeAt(y + 1).isSolid() ? 0 : 15);
    }

    /** As getLightLevel, but only a NORMAL world has a sky. */
    public byte getLightFromSky() {
        return world.getEnvironment() == World.Environment.NORMAL ? getLightLevel() : 0;
    }
}
