// Stand-in for the server's world: its handle and the chunks that the handle's map holds.
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.Chunk;
import net.minecraft.server.ChunkProviderServer;
import net.minecraft.server.WorldServer;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.craftbukkit.block.CraftBlock;

/**
 * Chunk 0,0 is loaded as soon as the world is built, and getChunkAt loads any chunk it is asked
 * for. dig and countAir, which the server API's World lacks, walk a box and load each chunk they
 * touch.
 */
public class CraftWorld implements World {
	private final Server server;
	private final WorldServer handle;

	public CraftWorld(Server server, long seed) {
		this.server = server;
		this.handle = new WorldServer(this, seed);
		getChunkAt(0, 0);
	}

	public Server getServer() {
		return server;
	}

	public WorldServer getHandle() {
		return handle;
	}

	public org.bukkit.Chunk[] getLoadedChunks() {
		List<org.bukkit.Chunk> loaded = new ArrayList<org.bukkit.Chunk>();
		for (Chunk chunk : handle.chunkProviderServer.chunks.values())
			loaded.add(new CraftChunk(this, chunk.x, chunk.z));
		return loaded.toArray(new org.bukkit.Chunk[0]);
	}

	public org.bukkit.Chunk getChunkAt(int x, int z) {
		ChunkProviderServer provider = handle.chunkProviderServer;
		if (provider.chunks.get(x, z) == null) {
			Chunk chunk = provider.chunkProvider.getOrCreateChunk(x, z);
			provider.chunks.put(x, z, chunk);
			provider.chunkList.add(chunk);
			provider.chunkProvider.getChunkAt(provider.chunkProvider, x, z);
		}
		return new CraftChunk(this, x, z);
	}

	/** Digs the box between two corners to air; the count of its blocks. */
	public int dig(int x1, int y1, int z1, int x2, int y2, int z2) {
		return box(x1, y1, z1, x2, y2, z2, true);
	}

	/** The count of air blocks in the box between two corners. */
	public int countAir(int x1, int y1, int z1, int x2, int y2, int z2) {
		return box(x1, y1, z1, x2, y2, z2, false);
	}

	private int box(int x1, int y1, int z1, int x2, int y2, int z2, boolean dig) {
		int n = 0;
		for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
			for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
				for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
					CraftBlock block = new CraftBlock((CraftChunk) getChunkAt(x >> 4, z >> 4), x, y, z);
					if (dig) {
						block.setTypeId(0);
						block.setData((byte) 0);
					}
					if (block.getTypeId() == 0)
						n++;
				}
		return n;
	}
}
