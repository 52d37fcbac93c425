// Stand-in for the server API's world.
package org.bukkit;

public interface World {
	Chunk[] getLoadedChunks();

	/** The chunk at chunk coordinates x,z, loaded (generated and populated) if it isn't. */
	Chunk getChunkAt(int x, int z);
}
