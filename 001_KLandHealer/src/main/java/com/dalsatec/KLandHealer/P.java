/*
 * Slowly restores player-altered terrain in loaded chunks to what the world generator produces for
 * the seed. onEnable reads klandhealer.cfg, then starts a background thread that runs in lockstep
 * with a repeating server task through two semaphores, so the thread reads and writes the world
 * only while the server thread is parked waiting. Each pass picks a random loaded chunk, rebuilds
 * its generated version with getChunkOriginalVersion, counts positions that are air now but not in
 * that version, and keeps the worst chunks in a fixed-size backlog. A per-pass block budget is
 * then shared across the backlog, dropping original blocks onto the lowest free spots, optionally
 * vetoable through a BlockPlaceEvent.
 */
package com.dalsatec.KLandHealer;

import com.dalsatec.KFactions.IFactionsProtection;

import cpw.mods.fml.common.FMLCommonHandler;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.logging.Logger;

import net.minecraft.server.Chunk;
import net.minecraft.server.WorldServer;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.CraftChunk;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.block.CraftBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class P extends JavaPlugin {

	public boolean regenToggle = true;
	/**
	 * Blocks placed per pass across the whole backlog, split by each slot's share of the damage;
	 * settable with regen.totalblocks.
	 */
	public int regenTotalBlocks;
	public Thread regen;
	/**
	 * Released by the server task to let the regen thread run one step; starts with zero permits.
	 */
	public Semaphore regenSyncA;
	/**
	 * Released by the regen thread to hand control back to the server task.
	 */
	public Semaphore regenSyncB;
	public IFactionsProtection ifprotection;
	/**
	 * Fraction of a chunk's 16*16*256 = 65536 positions that must be missing before it enters the
	 * backlog; the default 0.01 means more than about 655 positions.
	 */
	public double damagedThreshold;
	public boolean bypassEventPlace;
	public DummyPlayer dummyPlayer;
	public List<String> worldList;
	public int backLog;
	
	/**
	 * Swaps the loaded chunk out of the provider's map and list so the generator creates a fresh
	 * one at x,z, lets population and the FML generation hook write into it while it is
	 * registered, then reads it back and puts the old chunk back if there was one. The caller
	 * receives the freshly generated chunk to compare against and copy from.
	 */
	public Chunk getChunkOriginalVersion(World w, int x, int z) {
		CraftWorld cw = (CraftWorld)w;
		WorldServer ws = cw.getHandle();
		Chunk chunkOld = ws.chunkProviderServer.chunks.get(x, z);
		ws.chunkProviderServer.chunkList.remove(chunkOld);
		ws.chunkProviderServer.chunks.remove(x,z);
		Chunk chunkNew = ws.chunkProviderServer.chunkProvider.getOrCreateChunk(x, z);
		if (chunkNew != null)
		{
			ws.chunkProviderServer.chunks.put(x,z,chunkNew);
			ws.chunkProviderServer.chunkList.add(chunkNew);
		}
		// Runs population while the fresh chunk sits in the map, so populated features land in it
		// and not in the live chunk.
		ws.chunkProviderServer.chunkProvider.getChunkAt(ws.chunkProviderServer.chunkProvider, x, z);
		FMLCommonHandler.instance().handleWorldGeneration(x, z, ws.getSeed(), new Object[] {ws, ws.chunkProviderServer.chunkProvider, null});
		chunkNew = ws.chunkProviderServer.chunks.get(x,z);
		ws.chunkProviderServer.chunkList.remove(chunkNew);
		if (chunkOld != null)
		{
			ws.chunkProviderServer.chunks.put(x,z,chunkOld);
			ws.chunkProviderServer.chunkList.add(chunkOld);
		}
		return chunkNew;
	}

	@Override
	public void onEnable() {
		FileConfiguration cfg = this.getConfig();
		File fcfg = new File("klandhealer.cfg");
		
		// Without an existing file the defaults below are written out; a load failure aborts
		// enabling before any task or thread starts.
		if (fcfg.exists()) {
			try {
				cfg.load("klandhealer.cfg");
			}
			catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
		}
	
		boolean cfgNeedSave = false;
		if (cfg.get("factions-java-class-name") == null) {
			cfg.set("factions-java-class-name", "none");
			this.getLogger().info("1");
			cfgNeedSave = true;
		}
	
		if (cfg.get("damaged-threshold") == null) {
			cfg.set("damaged-threshold", 0.01);
			cfgNeedSave = true;
			this.getLogger().info("2");
		}
	
		if (cfg.get("blocks-per-regentick") == null) {
			cfg.set("blocks-per-regentick", 100);
			cfgNeedSave = true;
			this.getLogger().info("3");
		}
	
		if (cfg.get("enabled") == null) {
			cfg.set("enabled", false);
			cfgNeedSave = true;
			this.getLogger().info("4");
		}
		
		if (cfg.get("bypass-event-place") == null) {
			cfg.set("bypass-event-place", false);
			cfgNeedSave = true;
			this.getLogger().info("5");
		}
		
		if (cfg.get("world-list") == null) {
			cfg.set("world-list", Arrays.asList(new String[] {
					"world",
					"world_nether"
			}));
			cfgNeedSave = true;
		}
		
		if (cfg.get("backlog") == null) {
			cfg.set("backlog", 40);
			cfgNeedSave = true;
		}
		
		
		// Saves only when at least one default was added, leaving an existing complete file
		// untouched.
		if (cfgNeedSave) {
			try {
				cfg.save("klandhealer.cfg");
			} catch (IOException ex) {
				ex.printStackTrace();
				return;
			}
		}
		
		backLog = cfg.getInt("backlog");
		this.worldList = cfg.getStringList("world-list");
		this.dummyPlayer = new DummyPlayer(null, "[KLandHealer]");
		this.damagedThreshold = cfg.getDouble("damaged-threshold");
		this.regenTotalBlocks = cfg.getInt("blocks-per-regentick");
		this.bypassEventPlace = cfg.getBoolean("bypass-event-place");
		this.regenToggle = cfg.getBoolean("enabled");
		this.getLogger().info(String.format("regenToggle: %s", (regenToggle ? "ON" : "OFF")));
		
		// Any value starting with "none" disables the protection lookup; otherwise the named class
		// must expose a static field __ehook of type IFactionsProtection, and any failure stops
		// enabling.
		if (!cfg.getString("factions-java-class-name").startsWith("none"))
		{
			try {
				Class clazz = Class.forName(cfg.getString("factions-java-class-name"));
				this.ifprotection = (IFactionsProtection)clazz.getField("__ehook").get(null);
			} catch (ClassNotFoundException ex) {
				ex.printStackTrace();
				return;
			}
			catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
		}
		
		
		// Hands control to the regen thread once per run and waits for it to yield back
		this.getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
			public void run() {
				signalLock(regenSyncA);
				waitForLock(regenSyncB);
			}
		}, 40, 5);
		
		this.regenSyncA = new Semaphore(1);
		this.regenSyncB = new Semaphore(1);
		// A new Semaphore(1) holds one permit; draining it makes each acquire block until the
		// other side releases.
		this.regenSyncA.drainPermits();
		this.regenSyncB.drainPermits();
		this.regen = new Thread() {
			public void run() {
				// Parallel arrays indexed by backlog slot: generated chunk, live chunk, missing
				// fraction, missing count, budget share, filled-cell map and time of last change.
				Chunk hchunks[] = new Chunk[backLog];
				double hdiff[] = new double[hchunks.length];
				double hscale[] = new double[hchunks.length];
				org.bukkit.Chunk htarget[] = new org.bukkit.Chunk[hchunks.length];
				int hdiffc[] = new int[hchunks.length];
				byte fillmap[][] = new byte[hchunks.length][];
				long hlast[] = new long[hchunks.length];
				for (int i = 0; i < hchunks.length; i++) { 
					hchunks[i] = null;
					htarget[i] = null;
					hdiff[i] = 0.0;
					hscale[i] = 0.0;
				}
				
				Logger log = getServer().getLogger();
				while (true) {
					long ct = System.currentTimeMillis();
					waitForLock(regenSyncA);
					// When disabled the thread still answers every handshake so the server task
					// never blocks waiting on B.
					if (!regenToggle) {
						signalLock(regenSyncB);
						continue;
					}
					int cnt = 0;
					for (String wname : worldList) {
						World bw = getServer().getWorld(wname);
						if (bw == null)
							continue;
						cnt += bw.getLoadedChunks().length;
					}
					org.bukkit.Chunk chunks[] = new org.bukkit.Chunk[cnt];
					for (String wname : worldList) {
						World bw = getServer().getWorld(wname);
						if (bw == null)
							continue;
						for (org.bukkit.Chunk tc : bw.getLoadedChunks())
							chunks[--cnt] = tc;
					}
					World w = getServer().getWorld("world");
					chunks = (w == null) ? new org.bukkit.Chunk[0] : w.getLoadedChunks();
					if (chunks.length == 0) {
						signalLock(regenSyncB);
						continue;
					}
					org.bukkit.Chunk c = chunks[(int)(Math.random() * chunks.length)];
					int cx = c.getX(), cz = c.getZ();
					w = c.getWorld();
					Chunk nc = getChunkOriginalVersion(w, cx, cz);
					// The regenerated chunk is built before this check, but faction chunks are
					// dropped without entering the backlog.
					if ((ifprotection != null) && (ifprotection.isFactionChunk(w, cx, cz))) {
						signalLock(regenSyncB);
						continue;
					}
					signalLock(regenSyncB);
					int dc = 0;
					// Scans one x slice of 16*256 positions per handshake, so a full chunk
					// comparison spreads over 16 runs of the server task.
					for (int x = 0; x < 16; x++) {
						waitForLock(regenSyncA);
						for (int z = 0; z < 16; z++) {
							for (int y = 0; y < 256; y++) {
								// Counts positions that are air now but not air in the generated
								// chunk.
								if ((c.getBlock(x, y, z).getTypeId() == 0) && (c.getBlock(x, y, z).getTypeId() != nc.getTypeId(x, y, z)))
									dc++;
							}
						}
						signalLock(regenSyncB);
					}
					waitForLock(regenSyncA);
					// For example dc = 1310 gives 1310 / 65536, about 0.02, above the default
					// threshold.
					double pd = dc / (16.0 * 16.0 * 256.0);
					
					
					log.info(String.format("%d:%d damaged %f", c.getX() * 16, c.getZ() * 16, pd));
					if (pd > damagedThreshold) {
						// Calculate position in backlog to replace
						double ln = 1.0;
						int li = -1;
						// An empty slot is taken at once; otherwise the candidate is the last slot
						// that either has a lower diff than the best so far or has seen no change
						// for 60 seconds, so a stale slot can win despite a higher diff.
						for (int i = 0; i < hchunks.length; i++) {
							if ((hdiff[i] < ln) || (hchunks[i] == null) || ((ct - hlast[i]) > 60000)) {
								if (hchunks[i] == null) {
									li = i;
									ln = 0;
									break;
								}
									ln = hdiff[i];
									li = i;
								}
							}
						// The new chunk replaces the candidate only if it is more damaged; for
						// example pd 0.04 replaces a slot holding 0.02.
						if ((li > -1) && (pd > ln)) {
							if (hchunks[li] != null)
								log.info(String.format("replaced lowest of %d:%d:%f",hchunks[li].x, hchunks[li].z, hdiff[li]));
							hlast[li] = ct;
							hdiffc[li] = dc;
							hchunks[li] = nc;
							htarget[li] = c;
							hdiff[li] = pd;
							fillmap[li] = new byte[16 * 16 * 256];
							hscale[li] = 0.0;
						}
					}
					signalLock(regenSyncB);
					
					// Calculate scale of damage for each backlogged space
					double total = 0.0;
					for (int i = 0; i < hchunks.length; i++) {
						// hdiff goes negative once more positions are restored than were counted
						// missing, which frees the slot.
						if (hdiff[i] < 0.0)
							hchunks[i] = null;
						else {
							if (hchunks[i] != null)
								total += hdiff[i];
						}
					}
					// For two slots with diffs 0.03 and 0.01 the shares are 0.75 and 0.25, so with
					// 100 blocks they get 75 and 25 placements.
					for (int i = 0; i < hchunks.length; i++) {
						if (hchunks[i] != null)
							hscale[i] = hdiff[i] / total;
					}
					
					waitForLock(regenSyncA);
					for (int i = 0; i < hchunks.length; i++) {
						if (hchunks[i] == null)
							continue;
						int ncycles = (int)(hscale[i] * regenTotalBlocks);
						log.info(String.format("%d:%d ncycles:%d diff:%f",hchunks[i].x * 16, hchunks[i].z * 16, ncycles, hdiff[i]));
						for (int cc = 0; cc < ncycles; cc++) {
							// Random column 0..15 inside the chunk.
							int x = (int)(Math.random() * 15.9);
							int z = (int)(Math.random() * 15.9);
							int y = 256;
							while (true) {
								// Descend through air and liquids until a solid or already filled block is hit
								if (y > 0) {
									y--;
									int tid = htarget[i].getBlock(x, y, z).getTypeId();
									// The fillmap index x*4096 + z*256 + y covers 0..65535; a
									// marked cell is treated as solid so later placements stack on
									// top.
									if (fillmap[i][x * 16 * 256 + z * 256 + y] == 1) {
										if ((y + 1) < 256)
											y++;
									}
									else {
										// Ids 0 and 8 to 11 together with 162 and 163 are passable
										// and the drop continues down; anything else puts y back
										// on top of it.
										switch (tid) {
										case 0:
										case 162:
										case 163:
										case 9:
										case 8:
										case 11:
										case 10:
											continue;
										default:
											y++;
											break;
										}
									}
								}
								// Reaching y = 0 ends the walk and places at the bottom.
								if ((y - 1) <= -1)
									break;
								// Phase attempted migration
								int k = (int)(Math.random() * 3.9);
								int s;
								for (s = 0; s < 4; s++) {
									int _k = s +  k;
									_k = (_k > 3) ? _k - 4 : _k;
									int _x = (_k == 0) ? -1 : ((_k == 1) ? 1 : 0);
									int _z = (_k == 2) ? -1 : ((_k == 3) ? 1 : 0);
									int tid, tid2;
									
									if (((_x + x) >= 0) && ((_z + z) >= 0) && ((_x + x) <= 15) && ((_z + z) <= 15)) {
										tid = htarget[i].getBlock(x + _x, y, z + _z).getTypeId();
										tid2 = htarget[i].getBlock(x + _x, y - 1, z + _z).getTypeId();
										
										if (((tid == 0) || (tid == 162) || (tid == 163) || (tid == 8) || (tid == 9) || (tid == 10) || (tid == 11)) &&
											(fillmap[i][(x + _x) * 16 * 256 + (z + _z) * 256 + y] == 0) &&
											((tid2 == 0) || (tid2 == 162) || (tid2 == 163) || (tid2 == 8) || (tid2 == 9) || (tid2 == 10) || (tid2 == 11)) &&
											(fillmap[i][(x + _x) * 16 * 256 + (z + _z) * 256 + (y - 1)] == 0)) {
												
											x += _x;
											z += _z;
											y--;
											break;
										}
									}
								}
								// No neighbour accepted the move, so the block settles at the
								// current x, y, z.
								if (s >= 4)
									break;
							}
							
							
							
							
							// Type and data come from the generated chunk at the settled position.
							int tid = hchunks[i].getTypeId(x, y, z);
							int did = hchunks[i].getData(x, y, z);
							try {
							fillmap[i][x * 16 * 256 + z * 256 + y] = 1;
							}
							catch (Exception ex) {
								getLogger().info(String.format("x:%d y:%d z:%d", x, y, z));
								ex.printStackTrace();
							}
							boolean canPlace = true;
							if (!bypassEventPlace){
								dummyPlayer.world = w;
								// Event coordinates are world coordinates, chunk x times 16 plus
								// the local offset; a listener cancelling it skips the placement.
								Block block = new CraftBlock((CraftChunk)htarget[i], x + hchunks[i].x * 16, y, z + hchunks[i].z * 16);
								BlockPlaceEvent event = new BlockPlaceEvent(block,null,block,null,dummyPlayer,false);
								getServer().getPluginManager().callEvent(event);
								canPlace = !event.isCancelled();
							}
							if (canPlace) {
								// Only a real change lowers the missing count and refreshes the
								// slot's last-change time, keeping it from being treated as stale.
								if ((htarget[i].getBlock(x, y, z).getTypeId() != tid) || (htarget[i].getBlock(x, y, z).getData() != (byte)did)) {
									hdiffc[i]--;
									hdiff[i] = hdiffc[i] / (16.0 * 16.0 * 256.0);
									hlast[i] = ct;
								}
									htarget[i].getBlock(x, y, z).setTypeId(tid);
									htarget[i].getBlock(x, y, z).setData((byte)did);
							}
						}
					}
					signalLock(regenSyncB);
				}
			}  
		};
				
		this.regen.setName("REGEN");
		this.regen.start();
		
	}
	/**
	 * Returns false if interrupted while waiting, without holding a permit.
	 */
	public boolean waitForLock(Semaphore lock) {
		try {
			lock.acquire();
		} catch (InterruptedException ex) {
			return false;
		}
		return true;
	}
	
	public void signalLock(Semaphore lock) {
		lock.release();
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		Player p = null;
		// Players need op status; non-player senders pass without a check.
		if (sender instanceof Player) {
			p = (Player)sender;
			if (!p.isOp()) {
				p.sendMessage("[KLandHealer] You do not have access to this command.");
				return true;
			}
		}
		if (command.getName().equals("regen.toggle")) {
			if (regenToggle)
				regenToggle = false;
			else
				regenToggle = true;
			if (p != null)
				p.sendMessage(String.format("[KLandHealer] Turned %s", (regenToggle ? "ON" : "OFF")));
			return true;
		}
		if (command.getName().equals("regen.totalblocks")) {
			int v;
			try {
				// A missing or non-numeric first argument returns false.
				v = Integer.parseInt(args[0]);
			} catch (Exception ex) {
				return false;
			}
			regenTotalBlocks = v;
			if (p != null)
				p.sendMessage(String.format("[KLandHealer] Block count avalible per regen cycle is now %d", regenTotalBlocks));
			return true;
		}
		return false;
	}
}
