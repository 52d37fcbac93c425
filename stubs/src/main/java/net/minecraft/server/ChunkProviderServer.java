// Stand-in for the server's chunk provider: the loaded chunks and the generator behind them.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.craftbukkit.util.LongHashtable;

public class ChunkProviderServer {
	public LongHashtable chunks = new LongHashtable();
	public List<Chunk> chunkList = new ArrayList<Chunk>();
	public ChunkProviderGenerate chunkProvider;
}
