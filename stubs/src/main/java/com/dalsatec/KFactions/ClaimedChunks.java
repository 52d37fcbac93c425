// Stand-in for the factions plug-in: its protection hook __ehook answers from the chunks claimed.
package com.dalsatec.KFactions;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.World;

public class ClaimedChunks implements IFactionsProtection {
	public static final ClaimedChunks __ehook = new ClaimedChunks();
	private final Set<List<Object>> claims = new HashSet<List<Object>>();

	/** Claims chunk x,z of the world for a faction. */
	public synchronized void claim(World world, int x, int z) {
		claims.add(Arrays.<Object>asList(world, x, z));
	}

	public synchronized boolean isFactionChunk(World world, int x, int z) {
		return claims.contains(Arrays.<Object>asList(world, x, z));
	}
}
