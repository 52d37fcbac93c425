// Stand-in for the world generator: plain layers, then a populate step that adds one block with a
// data value to the chunk that the provider's map holds.
package net.minecraft.server;

import org.bukkit.craftbukkit.CraftChunk;
import org.bukkit.event.world.ChunkPopulateEvent;

public class ChunkProviderGenerate {
	private final WorldServer world;

	public ChunkProviderGenerate(WorldServer world) {
		this.world = world;
	}

	/** Bedrock, stone up to y 59, dirt up to 62 and grass at 63; the same for every call. */
	public Chunk getOrCreateChunk(int x, int z) {
		Chunk chunk = new Chunk(x, z);
		for (int bx = 0; bx < 16; bx++)
			for (int bz = 0; bz < 16; bz++)
				for (int y = 0; y < 64; y++)
					chunk.setTypeId(bx, y, bz, y == 0 ? 7 : y < 60 ? 1 : y < 63 ? 3 : 2);
		return chunk;
	}

	/** Populates chunk x,z as the provider's map holds it: a block 97 with data 1 at 8,60,8. */
	public void getChunkAt(ChunkProviderGenerate provider, int x, int z) {
		Chunk chunk = world.chunkProviderServer.chunks.get(x, z);
		if (chunk == null)
			return;
		chunk.setTypeId(8, 60, 8, 97);
		chunk.setData(8, 60, 8, 1);
		world.world.getServer().getPluginManager().callEvent(new ChunkPopulateEvent(new CraftChunk(world.world, x, z)));
	}
}
