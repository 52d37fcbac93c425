/*
 * Slowly restores damaged terrain. A background thread samples loaded chunks in the configured
 * worlds and compares each one with a freshly loaded or generated copy from the chunk provider. It
 * keeps the most damaged chunks in a fixed-size backlog. Each cycle it spends a block budget
 * across that backlog in proportion to damage, finding a resting spot from the top of a random
 * column and copying the original type and data there. The thread reads and writes the world only
 * while a repeating server task hands it a permit and waits for one back, and operator commands
 * change its target, toggle and budget.
 */
package com.dalsatec.KLandHealer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.logging.Logger;

import net.minecraft.server.Chunk;
import net.minecraft.server.WorldServer;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.util.LongHash;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds the settings read at enable time and the flags the commands change, which the regen thread
 * reads on each cycle.
 */
public class P extends JavaPlugin {

	public boolean regenToggle = true;
	public int regenTotalBlocks;
	public Thread regen;
	/**
	 * Handshake pair: the server task releases A to let the regen thread run, then blocks on B
	 * until the thread releases it.
	 */
	public Semaphore regenSyncA, regenSyncB;
	public com.dalsatec.KFactions.IFactionsProtection ifprotection;
	/**
	 * Fraction of a chunk's 65536 blocks that must be air where the original had something before
	 * the chunk may enter the backlog; the default 0.01 needs at least 656 such blocks.
	 */
	public double damagedThreshold;
	public boolean bypassEventPlace;
	public DummyPlayer dummyPlayer;
	public List<String> worldList;
	/**
	 * Number of backlog slots; fixes the size of the regen thread's per-slot arrays when it
	 * starts.
	 */
	public int backLog;

	/*
	 * Temporarily takes the loaded chunk out of the provider's map so that
	 * the chunk provider hands back the version stored on disk/generated,
	 * then puts the loaded chunk back.
	 */
	public Chunk getChunkOriginalVersion(World w, int x, int z) {
		org.bukkit.craftbukkit.CraftWorld cw = (org.bukkit.craftbukkit.CraftWorld) w;
		WorldServer ws = cw.getHandle();
		// Every lookup, removal and put here uses LongHash.toLong(x, z), the packed key of the
		// loaded-chunk map.
		Chunk chunkOld = ws.chunkProviderServer.chunks.get(LongHash
				.toLong(x, z));
		ws.chunkProviderServer.chunks.remove(LongHash.toLong(x, z));
		// With the entry gone, the underlying provider is asked directly, so the chunk held in
		// memory is not what comes back.
		Chunk chunkNew = ws.chunkProviderServer.chunkProvider.getOrCreateChunk(
				x, z);
		if (chunkNew != null)
			ws.chunkProviderServer.chunks.put(LongHash.toLong(x, z), chunkNew);
		// This call runs while the new copy sits in the map, so any lookup of x, z during it
		// reaches the copy rather than the live chunk; the copy is then read back from the map.
		ws.chunkProviderServer.chunkProvider.getChunkAt(
				ws.chunkProviderServer.chunkProvider, x, z);
		chunkNew = ws.chunkProviderServer.chunks.get(LongHash.toLong(
				x, z));
		// When a live chunk existed it goes back into the map, replacing the copy.
		if (chunkOld != null)
			ws.chunkProviderServer.chunks.put(LongHash.toLong(x, z), chunkOld);
		return chunkNew;
	}

	/**
	 * Set by regen.target and cleared by the regen thread once it uses it; the coordinates are
	 * block coordinates.
	 */
	public boolean regenTarget = false;
	public String regenTargetWorld;
	public int regenTargetX;
	public int regenTargetZ;
	public boolean regenDebug = false;
	public boolean isTekkit;

	@Override
	public void onEnable() {
		org.bukkit.configuration.file.FileConfiguration cfg = getConfig();
		// Settings come from klandhealer.cfg in the working directory; a load failure returns
		// before the task and thread are set up.
		java.io.File fcfg = new java.io.File("klandhealer.cfg");
		regenTarget = false;
		if (fcfg.exists() == true)
			try {
				cfg.load("klandhealer.cfg");
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		// Each missing key gets a default and marks the file for saving, so the first run writes a
		// complete file.
		boolean cfgNeedSave = false;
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
			cfg.set("world-list", java.util.Arrays.asList(new String[] { "world", "world_nether" }));
			cfgNeedSave = true;
		}
		if (cfg.get("backlog") == null) {
			cfg.set("backlog", 40);
			cfgNeedSave = true;
		}
		if (cfgNeedSave)
			try {
				cfg.save("klandhealer.cfg");
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		backLog = cfg.getInt("backlog");
		worldList = cfg.getStringList("world-list");
		// Acting player named on the place events fired for restored blocks.
		dummyPlayer = new DummyPlayer(null, "[KLandHealer]");

		damagedThreshold = cfg.getDouble("damaged-threshold");
		regenTotalBlocks = cfg.getInt("blocks-per-regentick");
		bypassEventPlace = cfg.getBoolean("bypass-event-place");
		regenToggle = cfg.getBoolean("enabled");
		getLogger().info(
				String.format("regenToggle: %s", regenToggle ? "ON" : "OFF"));

		// hands control to the regen thread once per scheduled tick and waits
		// until it yields back, so world access happens on the server thread's turn
		getServer().getScheduler().scheduleSyncRepeatingTask(this,
				new Runnable() {
					@Override
					public void run() {
						// The first run comes 40 ticks after enabling, then one every 5 ticks;
						// each run lets through one locked stretch of the regen thread.
						signalLock(regenSyncA);
						waitForLock(regenSyncB);
					}
				}, 40, 5);

		regenSyncA = new Semaphore(1);
		regenSyncB = new Semaphore(1);
		// drainPermits leaves both semaphores at zero, so the first acquire on either blocks until
		// the other side releases.
		regenSyncA.drainPermits();
		regenSyncB.drainPermits();
		regen = new Thread() {

			@Override
			public void run() {
				// Parallel arrays indexed by backlog slot: original copy, live chunk, damage
				// fraction and count, share of the budget, restored-position map and time of the
				// last useful change.
				Chunk[] hchunks = new Chunk[backLog];
				double[] hdiff = new double[hchunks.length];
				double[] hscale = new double[hchunks.length];
				org.bukkit.Chunk[] htarget = new org.bukkit.Chunk[hchunks.length];
				int[] hdiffc = new int[hchunks.length];
				byte[][] hfillmap = new byte[hchunks.length][];
				long[] hlast = new long[hchunks.length];
				for (int i = 0; i < hchunks.length; i++) {
					hchunks[i] = null;
					htarget[i] = null;
					hdiff[i] = 0.00;
					hscale[i] = 0.00;
				}
				Logger log = getServer().getLogger();
				// A full cycle takes 19 handshakes (one to pick and load, sixteen for the scan,
				// one to update the backlog and one to restore), so 95 ticks at one run per 5
				// ticks.
				do {
					long ct = System.currentTimeMillis();

					waitForLock(regenSyncA);
					// Disabled cycles still release B so the server task does not stay blocked.
					if (!regenToggle) {
						signalLock(regenSyncB);
						continue;
					}
					// Chunks of all listed worlds are counted first to size the array, then stored
					// from the end down to index 0.
					int cnt = 0;
					for (String wname : worldList) {
						World w = getServer().getWorld(wname);
						if (w == null)
							continue;
						cnt += w.getLoadedChunks().length;
					}
					org.bukkit.Chunk[] chunks = new org.bukkit.Chunk[cnt];
					for (String wname : worldList) {
						World w = getServer().getWorld(wname);
						if (w == null)
							continue;
						for (org.bukkit.Chunk tc : w.getLoadedChunks()) {
							cnt--;
							chunks[cnt] = tc;
						}
					}
					// With no loaded chunk only a target gives this cycle its chunk.
					if (chunks.length == 0 && !regenTarget) {
						signalLock(regenSyncB);
						continue;
					}
					org.bukkit.Chunk c = chunks.length == 0 ? null : chunks[(int) (Math.random() * chunks.length)];
					// A target overrides the random pick; shifting by 4 turns block coordinates
					// into chunk coordinates, so x = 100 gives chunk 6 and x = -1 gives chunk -1.
					if (regenTarget) {
						regenTarget = false;
						World w = getServer().getWorld(regenTargetWorld);
						c = w.getChunkAt(regenTargetX >> 4, regenTargetZ >> 4);
						getLogger().info("[KLandHealer] Target pulled.");
					}
					int cx = c.getX();
					int cz = c.getZ();
					World w = c.getWorld();
					Chunk nc = getChunkOriginalVersion(w, cx, cz);
					signalLock(regenSyncB);
					// count blocks that are air now but were not air originally
					int dc = 0;
					int x;
					for (x = 0; x < 16; x++) {

						// The lock is held one x-slice at a time, so each 16 x 256 slice is read
						// during its own server task run.
						waitForLock(regenSyncA);
						for (int z = 0; z < 16; z++)
							for (int y = 0; y < 256; y++) {
								if (c.getBlock(x, y, z).getTypeId() == 0
										&& c.getBlock(x, y, z).getTypeId() != nc
												.getTypeId(x, y, z))
									dc++;
							}
						signalLock(regenSyncB);
					}
					waitForLock(regenSyncA);
					// 65536 is 16 x 16 x 256, the block count of a chunk, so pd is the damaged
					// fraction.
					double pd = dc / 65536.0;
					if (regenDebug == true)
						log.info(String.format("%d:%d damaged %f", c.getX() * 16,
								c.getZ() * 16, pd));
					if (pd > damagedThreshold) {
						// pick a free slot, or the least damaged / stale one
						double ln = 1;
						int li = -1;
						for (int i = 0; i < hchunks.length; i++) {
							if (hdiff[i] >= ln && hchunks[i] != null
									&& ct - hlast[i] <= 60000)
								continue;
							if (hchunks[i] == null) {
								li = i;
								ln = 0;
								break;
							}
							ln = hdiff[i];
							li = i;
						}
						if (li > -1 && pd > ln) {
							if (hchunks[li] != null && regenDebug)
								log.info(String.format(
										"replaced lowest of %d:%d:%f",
										hchunks[li].x, hchunks[li].z,
										hdiff[li]));
							hlast[li] = ct;
							hdiffc[li] = dc;
							hchunks[li] = nc;
							htarget[li] = c;
							hdiff[li] = pd;
							// The new slot starts with an empty fill map, one byte per block, and
							// no share until the scales are recomputed.
							hfillmap[li] = new byte[65536];
							hscale[li] = 0;
						}
					}
					signalLock(regenSyncB);

					// Runs without the lock because it touches only the thread's own arrays. A
					// slot whose damage went below zero is dropped; the others get shares in
					// proportion to damage, so 0.03 and 0.01 give 0.75 and 0.25.
					double total = 0;
					for (int i = 0; i < hchunks.length; i++) {
						if (hdiff[i] < 0) {
							hchunks[i] = null;
							continue;
						}
						if (hchunks[i] == null)
							continue;
						total += hdiff[i];
					}
					for (int i = 0; i < hchunks.length; i++) {
						if (hchunks[i] == null)
							continue;
						hscale[i] = hdiff[i] / total;
					}

					waitForLock(regenSyncA);

					for (int i = 0; i < hchunks.length; i++) {
						if (hchunks[i] == null)
							continue;

						// With a budget of 100, a 0.75 share gives 75 placements; the cast
						// truncates, so a share under 1/budget places nothing.
						int ncycles = (int) (hscale[i] * regenTotalBlocks);
						if (regenDebug == true)
							log.info(String
									.format("%d:%d ncycles:%d diff:%f",
											hchunks[i].x * 16,
											hchunks[i].z * 16, ncycles,
											hdiff[i]));
						while (ncycles > 0) {
							ncycles--;
							// Truncating Math.random() times 15.9, or 3.9 below, gives 0..15 for
							// the column and 0..3 for the start direction.
							x = (int) (Math.random() * 15.9);
							int z = (int) (Math.random() * 15.9);
							int y = 256;

							// drop down through air/liquid until resting on a solid
							// or already restored block, then try to slide sideways and down
							while (true) {
								// Ids 0, 8 to 11, 162 and 163 are passable here and in the slide
								// test. The drop stops one above the first other block, or one
								// above a spot already restored in this slot unless that would
								// reach 256.
								if (y > 0) {
									y--;
									int tid = htarget[i].getBlock(x, y, z)
											.getTypeId();

									if (hfillmap[i][x * 16 * 256 + z * 256 + y] == 1) {
										if (y + 1 < 256)
											y++;
									} else {
										switch (tid) {
										case 0:
										case 8:
										case 9:
										case 10:
										case 11:
										case 162:
										case 163:
											continue;
										default:
											y++;
											break;
										}
									}
								}
								if (y - 1 <= -1)
									break;
								// Directions are tried in rotation from a random start. A move
								// needs the neighbour at this height and one below to be passable
								// and unrestored, lands one lower, and the drop then resumes; with
								// no such neighbour the block rests here.
								int k = (int) (Math.random() * 3.9);
								int s;
								for (s = 0; s < 4; s++) {
									int _k = s + k;
									_k = _k > 3 ? _k - 4 : _k; // wrap direction index into 0..3
									int _x = _k == 0 ? -1 : _k == 1 ? 1 : 0;
									int _z = _k == 2 ? -1 : _k == 3 ? 1 : 0;
									if (_x + x < 0 || _z + z < 0
											|| _x + x > 15 || _z + z > 15)
										continue;
									int tid = htarget[i].getBlock(x + _x, y,
											z + _z).getTypeId();
									int tid2 = htarget[i]
											.getBlock(x + _x, y - 1, z + _z)
											.getTypeId();
									if (!(tid == 0 || tid == 162
											|| tid == 163 || tid == 8
											|| tid == 9 || tid == 10 || tid == 11)
											|| hfillmap[i][(x + _x) * 16
													* 256 + (z + _z) * 256
													+ y] == 1)
										continue;
									if (!(tid2 == 0 || tid2 == 162
											|| tid2 == 163 || tid2 == 8
											|| tid2 == 9 || tid2 == 10 || tid2 == 11)
											|| hfillmap[i][(x + _x) * 16
													* 256 + (z + _z) * 256
													+ (y - 1)] == 1)
										continue;
									x += _x;
									z += _z;
									y -= 1;
									break;
								}
								if (s >= 4)
									break;
							}

							// The spot is marked restored before the placement check, so it is not
							// picked again even if the event is cancelled.
							int tid = hchunks[i].getTypeId(x, y, z);
							int did = hchunks[i].getData(x, y, z);
							try {
								hfillmap[i][x * 16 * 256 + z * 256 + y] = 1;
							} catch (Exception e) {
								getLogger().info(
										String.format("x:%d y:%d z:%d", x, y,
												z));
								e.printStackTrace();
							}
							boolean canPlace;
							// Unless bypassed, a BlockPlaceEvent at the world position (chunk x
							// times 16 plus x) lets other plugins cancel the placement.
							if (!bypassEventPlace) {
								dummyPlayer.world = htarget[i].getWorld();
								Block block = new org.bukkit.craftbukkit.block.CraftBlock(
										(org.bukkit.craftbukkit.CraftChunk) htarget[i],
										x + hchunks[i].x * 16, y, z
												+ hchunks[i].z * 16);
								BlockPlaceEvent event = new BlockPlaceEvent(
										block, null, block, null, dummyPlayer,
										false);
								getServer().getPluginManager().callEvent(event);
								canPlace = !event.isCancelled();
							} else {
								canPlace = true;
							}
							if (canPlace) {
								// Only a real change lowers the damage count and refreshes the
								// timestamp; a slot whose blocks already match keeps its old time
								// and goes stale after 60 seconds, letting a new chunk take it.
								if (!(htarget[i].getBlock(x, y, z).getTypeId() == tid && htarget[i]
										.getBlock(x, y, z).getData() == (byte) did)) {
									hdiffc[i] -= 1;
									hdiff[i] = hdiffc[i] / 65536.0;
									hlast[i] = ct;
								}
								htarget[i].getBlock(x, y, z).setTypeId(tid);
								htarget[i].getBlock(x, y, z).setData((byte) did);

							}

						}
					}
					signalLock(regenSyncB);
				} while (true);
			}
		};
		regen.setName("REGEN");
		regen.start();
	}

	/**
	 * Blocks until a permit is free; returns false instead of throwing if the thread is
	 * interrupted while waiting.
	 */
	public boolean waitForLock(Semaphore semaphore) {
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}

	public void signalLock(Semaphore semaphore) {
		semaphore.release();
	}

	/**
	 * Players need operator status, while other senders such as the console pass; returning false
	 * makes Bukkit show the command's usage.
	 */
	public boolean onCommand(CommandSender sender, Command command,
			String label, String[] args) {
		Player p = null;
		if (sender instanceof Player) {
			p = (Player) sender;
			if (!p.isOp()) {
				p.sendMessage("[KLandHealer] You do not have access to this command.");
				return true;
			}
		}
		// Expects a world name and block x and z; an unknown world is rejected before any field
		// changes, and the flag is set last, after the coordinates.
		if (command.getName().equals("regen.target")) {
			if (getServer().getWorld(args[0]) == null)
				return false;
			regenTargetWorld = args[0];
			regenTargetX = Integer.parseInt(args[1]);
			regenTargetZ = Integer.parseInt(args[2]);
			regenTarget = true;
			getLogger().info("Ok, target accepted.");
			return true;
		} else if (command.getName().equals("regen.debug")) {
			if (regenDebug == true) {
				regenDebug = false;
				getLogger().info("debugging output is now off");
			} else {
				regenDebug = true;
				getLogger().info("debugging output is now on");
			}
			return true;
		} else if (command.getName().equals("regen.toggle")) {
			if (regenToggle)
				regenToggle = false;
			else
				regenToggle = true;
			getLogger().info(
					String.format("[KLandHealer] Turned %s",
							regenToggle ? "ON" : "OFF"));
			return true;
		} else if (command.getName().equals("regen.totalblocks")) {
			int v;
			try {
				v = Integer.parseInt(args[0]);
			} catch (Exception e) {
				return false;
			}
			regenTotalBlocks = v;
			getLogger().info(
					String.format(
							"[KLandHealer] Block count avalible per regen cycle is now %d",
							regenTotalBlocks));
			return true;
		}
		return false;
	}
}
