// Stand-in for the server's map of loaded chunks, keyed by x,z or by LongHash.toLong(x, z).
package org.bukkit.craftbukkit.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.Chunk;

public class LongHashtable {
	private final Map<Long, Chunk> map = new LinkedHashMap<Long, Chunk>();

	public Chunk get(long key) {
		return map.get(key);
	}

	public void put(long key, Chunk chunk) {
		map.put(key, chunk);
	}

	public void remove(long key) {
		map.remove(key);
	}

	public Chunk get(int x, int z) {
		return get(LongHash.toLong(x, z));
	}

	public void put(int x, int z, Chunk chunk) {
		put(LongHash.toLong(x, z), chunk);
	}

	public void remove(int x, int z) {
		remove(LongHash.toLong(x, z));
	}

	public Collection<Chunk> values() {
		return map.values();
	}
}
