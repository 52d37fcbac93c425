// Stand-in for the server's key of chunk coordinates.
package org.bukkit.craftbukkit.util;

public class LongHash {
	public static long toLong(int x, int z) {
		return (long) x << 32 | z & 0xffffffffL;
	}
}
