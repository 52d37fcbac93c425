// Stand-in for the server API's chunk.
package org.bukkit;

import org.bukkit.block.Block;

public interface Chunk {
	int getX();

	int getZ();

	World getWorld();

	/** The block at x,y,z inside the chunk (0 to 15, 0 to 255, 0 to 15). */
	Block getBlock(int x, int y, int z);
}
