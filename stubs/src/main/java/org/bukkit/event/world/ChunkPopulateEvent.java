// Stand-in for the server API's event of a chunk having been populated by the world generator.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.Event;

public class ChunkPopulateEvent extends Event {
	private final Chunk chunk;

	public ChunkPopulateEvent(Chunk chunk) {
		this.chunk = chunk;
	}

	public Chunk getChunk() {
		return chunk;
	}
}
