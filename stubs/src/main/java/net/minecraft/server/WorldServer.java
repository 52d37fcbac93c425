// Stand-in for the server's world: its chunk provider and seed.
package net.minecraft.server;

import org.bukkit.craftbukkit.CraftWorld;

public class WorldServer {
	public final CraftWorld world;
	public final ChunkProviderServer chunkProviderServer = new ChunkProviderServer();
	private final long seed;

	public WorldServer(CraftWorld world, long seed) {
		this.world = world;
		this.seed = seed;
		chunkProviderServer.chunkProvider = new ChunkProviderGenerate(this);
	}

	public long getSeed() {
		return seed;
	}
}
