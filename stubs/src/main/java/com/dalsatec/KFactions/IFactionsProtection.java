// The factions plug-in's protection interface, as the land healer calls it.
package com.dalsatec.KFactions;

import org.bukkit.World;

public interface IFactionsProtection {
	/** Whether chunk x,z of the world belongs to a faction. */
	boolean isFactionChunk(World world, int x, int z);
}
