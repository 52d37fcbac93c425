// Stand-in for the server's block: world position x,y,z in a chunk, read from and written to the
// loaded chunk.
package org.bukkit.craftbukkit.block;

import org.bukkit.block.Block;
import org.bukkit.craftbukkit.CraftChunk;

public class CraftBlock implements Block {
	private final CraftChunk chunk;
	private final int x, y, z;

	public CraftBlock(CraftChunk chunk, int x, int y, int z) {
		this.chunk = chunk;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	public int getTypeId() {
		return chunk.getHandle().getTypeId(x & 15, y, z & 15);
	}

	public byte getData() {
		return (byte) chunk.getHandle().getData(x & 15, y, z & 15);
	}

	public void setTypeId(int id) {
		chunk.getHandle().setTypeId(x & 15, y, z & 15, id);
	}

	public void setData(byte data) {
		chunk.getHandle().setData(x & 15, y, z & 15, data);
	}
}
