// Stand-in for the server's chunk: chunk x,z of a world, read from the chunk that is loaded there.
package org.bukkit.craftbukkit;

import net.minecraft.server.Chunk;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.block.CraftBlock;

public class CraftChunk implements org.bukkit.Chunk {
	private final CraftWorld world;
	private final int x, z;

	public CraftChunk(CraftWorld world, int x, int z) {
		this.world = world;
		this.x = x;
		this.z = z;
	}

	public Chunk getHandle() {
		return world.getHandle().chunkProviderServer.chunks.get(x, z);
	}

	public int getX() {
		return x;
	}

	public int getZ() {
		return z;
	}

	public World getWorld() {
		return world;
	}

	public Block getBlock(int x, int y, int z) {
		return new CraftBlock(this, this.x << 4 | x, y, this.z << 4 | z);
	}
}
