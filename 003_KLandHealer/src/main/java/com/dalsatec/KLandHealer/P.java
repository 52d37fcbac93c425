/*
 * Slowly heals terrain on a Bukkit server by comparing loaded chunks against freshly generated
 * copies and putting back original blocks a few at a time. A background thread picks a random
 * loaded chunk (or a chunk set by command). It builds the generated version and counts blocks that
 * are now air but were not. The most damaged chunks are kept in a fixed backlog, and a per-cycle
 * block budget is split between them. World access is interleaved with the server thread through
 * two semaphores and a repeating sync task. Settings come from klandhealer.cfg, with missing keys
 * filled with defaults, and op commands adjust the target, debug output, the on/off switch and the
 * budget.
 */
package com.dalsatec.KLandHealer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.logging.Logger;

import net.minecraft.server.Chunk;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.CraftChunk;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.block.CraftBlock;
import org.bukkit.craftbukkit.util.LongHash;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.world.ChunkPopulateEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The fields are written on the server thread by onEnable and onCommand and read by the regen
 * thread, so a command takes effect on the thread's next pass.
 */
public class P extends JavaPlugin implements Listener {
	public boolean regenToggle = true;
	public int regenTotalBlocks;
	public Thread regen;
	/**
	 * regenSyncA lets the regen thread run; regenSyncB hands control back to the waiting sync
	 * task.
	 */
	public Semaphore regenSyncA, regenSyncB;
	public double damagedThreshold;
	public boolean bypassEventPlace;
	public DummyPlayer dummyPlayer;
	public List<String> worldList;
	/**
	 * Read only once, when the regen thread sizes its backlog arrays.
	 */
	public int backLog;
	public boolean regenTarget;
	public String regenTargetWorld;
	public int regenTargetX;
	public int regenTargetZ;
	public boolean regenDebug;
	/**
	 * True only while getChunkOriginalVersion has the live chunk swapped out.
	 */
	public boolean blockRepopulate;
	/**
	 * Zero or a negative value turns the per-chunk cap off.
	 */
	public int maxRegenPerChunk;

	/**
	 * Returns a newly generated and populated chunk for chunk coordinates x,z, leaving the
	 * server's chunk map holding the chunk it held before.
	 */
	public Chunk getChunkOriginalVersion(World w, int x, int z) {
		blockRepopulate = true;
		CraftWorld cw = (CraftWorld) w;
		net.minecraft.server.WorldServer ws = cw.getHandle();

		// existing chunk removed
		net.minecraft.server.Chunk chunkOld = ws.chunkProviderServer.chunks
				.get(LongHash.toLong(x, z));
		// The fresh chunk takes the live one's place in the map so that the population call below
		// finds it under these coordinates.
		ws.chunkProviderServer.chunks.remove(LongHash.toLong(x, z));

		// generate chunk
		net.minecraft.server.Chunk chunkNew = ws.chunkProviderServer.chunkProvider
				.getOrCreateChunk(x, z);
		if (chunkNew != null) {
			ws.chunkProviderServer.chunks.put(
					LongHash.toLong(x, z), chunkNew);
		}

		// population process
		ws.chunkProviderServer.chunkProvider.getChunkAt(
				ws.chunkProviderServer.chunkProvider, x, z);
		// Reads back what the map holds after population rather than reusing the reference from
		// generation.
		chunkNew = ws.chunkProviderServer.chunks.get(LongHash.toLong(x, z));
		// put the existing chunk back in place of the generated one
		if(chunkOld!=null){
			// When no chunk was cached before, the generated one stays in the map.
			ws.chunkProviderServer.chunks.put(
					LongHash.toLong(x, z), chunkOld);
		}
		blockRepopulate = false;
		return chunkNew;
	}
	
	/**
	 * Prints a stack trace for population events fired during getChunkOriginalVersion, showing
	 * which code triggered them.
	 */
	@EventHandler
    public void onChunkPopulate(ChunkPopulateEvent event) {
		if(blockRepopulate){
			Thread.dumpStack();
		}
    }

	@SuppressWarnings({ "deprecation"})
	public void onEnable() {
		FileConfiguration cfg = getConfig();
		// The path is relative to the server's working directory; a failed load stops onEnable
		// before the regen thread starts.
		File configFile = new File("klandhealer.cfg");
		this.regenTarget = false;
		if (configFile.exists() == true) {
			try {
				cfg.load("klandhealer.cfg");
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
		}
		boolean cfgNeedSave = false;
		// Each missing key gets its default, and one save below writes them all.
		if (cfg.get("max-regen-per-chunk") == null) {
			cfg.set("max-regen-per-chunk",100);
			cfgNeedSave = true;
		}
		if (cfg.get("damaged-threshold") == null) {
			cfg.set("damaged-threshold", 0.01);
			cfgNeedSave = true;
		}
		if (cfg.get("blocks-per-regentick") == null) {
			cfg.set("blocks-per-regentick", 100);
			cfgNeedSave = true;
		}
		if (cfg.get("enabled") == null) {
			cfg.set("enabled", false);
			cfgNeedSave = true;
		}
		if (cfg.get("bypass-event-place") == null) {
			cfg.set("bypass-event-place", false);
			cfgNeedSave = true;
		}
		if (cfg.get("world-list") == null) {
			cfg.set("world-list", Arrays.asList(new String[] { "world", "world_nether" }));
			cfgNeedSave = true;
		}
		if (cfg.get("backlog") == null) {
			cfg.set("backlog", 40);
			cfgNeedSave = true;
		}
		if (cfgNeedSave == true) {
			try {
				cfg.save("klandhealer.cfg");
			} catch (IOException ex) {
				ex.printStackTrace();
				return;
			}
		}

		this.maxRegenPerChunk = cfg.getInt("max-regen-per-chunk");
		this.backLog = cfg.getInt("backlog");
		this.worldList = cfg.getStringList("world-list");
		// Used as the placing player in the BlockPlaceEvents fired before each restore.
		this.dummyPlayer = new DummyPlayer(null, "[KLandHealer]");
		this.damagedThreshold = cfg.getDouble("damaged-threshold");
		this.regenTotalBlocks = cfg.getInt("blocks-per-regentick");
		this.bypassEventPlace = cfg.getBoolean("bypass-event-place");
		this.regenToggle = cfg.getBoolean("enabled");
		this.getLogger().info(
				String.format("regenToggle: %s",
						(this.regenToggle ? "ON" : "OFF")));
		this.getServer().getPluginManager().registerEvents(this, this);
		// hand control to the regen thread once per task run and wait until it yields back
		this.getServer()
				.getScheduler()
				.scheduleSyncRepeatingTask(this, new Runnable() {
					public void run() {
						signalLock(regenSyncA);
						waitForLock(regenSyncB);
					}
				}, 40, 5);
		// Draining leaves zero permits, so each acquire blocks until the other side releases.
		this.regenSyncA = new Semaphore(1);
		this.regenSyncB = new Semaphore(1);
		this.regenSyncA.drainPermits();
		this.regenSyncB.drainPermits();
		this.regen = new Thread() {
			@Override
			public void run() {
				// Parallel arrays indexed by backlog slot: generated chunk, damage share, budget
				// share, live chunk, remaining changed-block count, filled-cell map and
				// last-progress time.
				Chunk[] hchunks = new Chunk[backLog];
				double[] hdiff = new double[hchunks.length];
				double[] hscale = new double[hchunks.length];
				org.bukkit.Chunk[] htarget = new org.bukkit.Chunk[hchunks.length];
				int[] hdiffc = new int[hchunks.length];
				byte[][] hfillmap = new byte[hchunks.length][];
				long[] hlast=new long[hchunks.length];
				for (int i = 0; i < hchunks.length; i++) {
					hchunks[i] = null;
					htarget[i] = null;
					hdiff[i] = 0;
					hscale[i] = 0;
				}
				Logger log = getServer().getLogger();
				
				while (true) {
					long ct=System.currentTimeMillis();
					// Each waitForLock(regenSyncA) to signalLock(regenSyncB) span runs while the
					// main thread is blocked inside the scheduled task, so world access stays in
					// those spans. The damage-share loops before the restore span touch only local
					// arrays and run unsynchronised.
					waitForLock(regenSyncA);
					// While disabled, control is still handed straight back on every task run.
					if (regenToggle == false) {
						signalLock(regenSyncB);
						continue;
					}
					int cnt = 0;
					for (String wname : worldList) {
						World w = getServer().getWorld(wname);
						if (w == null) {
							continue;
						}
						cnt += w.getLoadedChunks().length;
					}
					// Counting first sizes the array; filling from the end with --cnt brings cnt
					// back to zero.
					org.bukkit.Chunk[] chunks = new org.bukkit.Chunk[cnt];
					for (String wname : worldList) {
						World w = getServer().getWorld(wname);
						if (w == null) {
							continue;
						}
						for (org.bukkit.Chunk tc : w.getLoadedChunks()) {
							chunks[--cnt] = tc;
						}
					}
					// With no loaded chunk only a target gives this cycle its chunk.
					if ((chunks.length == 0) && (regenTarget == false)) {
						signalLock(regenSyncB);
						continue;
					}
					// A pending command target replaces the random pick and is consumed here.
					org.bukkit.Chunk c = (chunks.length == 0) ? null : chunks[(int) (Math.random() * chunks.length)];
					if(regenTarget==true){
						regenTarget=false;
						World w=getServer().getWorld(regenTargetWorld);					
						// Block coordinates become chunk coordinates, e.g. x=-17 gives chunk -2.
						c=w.getChunkAt(regenTargetX>>4,regenTargetZ>>4);
						getLogger().info("[KLandHealer] Target pulled.");
					}
					int cx = c.getX();
					int cz = c.getZ();

					World w = c.getWorld();
					Chunk originalChunk = getChunkOriginalVersion(w,
							cx, cz);
					// Control goes back to the server thread after generation and before the scan.
					signalLock(regenSyncB);
					int x, y, z, dc = 0;
					// Each x slice is scanned in its own span, so the server thread regains
					// control 16 times per scan.
					for (x = 0; x < 16; x++) {
						waitForLock(regenSyncA);
						for (z = 0; z < 16; z++) {
							for (y = 0; y < 256; y++) {
								// Counts cells that are air now but not air in the generated
								// chunk.
								if (c.getBlock(x, y, z).getTypeId() == 0) {
									if (c.getBlock(x, y, z).getTypeId() != originalChunk
											.getTypeId(x, y, z)) {
										dc++;
									}
								}
							}
						}
						signalLock(regenSyncB);
					}
					waitForLock(regenSyncA);
					// Damage share over all 65536 cells: 656 holes give about 0.01001, just above
					// the default threshold of 0.01, while 655 give 0.00999.
					double pd = (double) dc / (1024 * 64);
					if (regenDebug == true) {
						log.info(String.format("%d:%d damaged %f",
								(c.getX() * 16), (c.getZ() * 16), pd));

					}
					if (pd > damagedThreshold) {
						double ln = 1.0;
						int li = -1;
						for (int i = 0; i < hchunks.length; i++) {
							// An empty slot is taken at once. Otherwise the last slot whose share
							// is below the running minimum, or whose last progress was over 60
							// seconds ago, becomes the candidate.
							if ((hdiff[i] < ln)||(hchunks[i]==null)||((ct-hlast[i])>60000)) {
								if (hchunks[i] == null) {
									li = i;
									ln = 0;
									break;
								}
								ln = hdiff[i];
								li = i;
							}
						}
						// The chunk replaces the candidate only when it is more damaged than the
						// candidate's share.
						if ((li > -1) && (pd > ln)) {
							if ((hchunks[li] != null) && (regenDebug == true)) {
								log.info(String.format(
										"replaced lowest of %d:%d:%f",
										hchunks[li].x, hchunks[li].z,
										hdiff[li]));
							}
							hlast[li]=ct;
							
							hdiffc[li] = dc;
							hchunks[li] = originalChunk;
							htarget[li] = c;
							hdiff[li] = pd;
							// A new fill map starts all zero, so no cell of the new chunk counts
							// as refilled yet.
							hfillmap[li] = new byte[1024 * 64];
							hscale[li] = 0;
						}
					}
					signalLock(regenSyncB);

					double total = 0;
					for (int i = 0; i < hchunks.length; i++) {
						// A slot whose remaining count went below zero is released; the rest add
						// to the total used for shares.
						if(hdiff[i]<0){						
							hchunks[i] = null;
						}else{
							if (hchunks[i] != null) {
								total += hdiff[i];
							}
						}
					}
					for (int i = 0; i < hchunks.length; i++) {
						if (hchunks[i] != null) {
							// E.g. shares 0.03 and 0.01 give scales 0.75 and 0.25.
							hscale[i] = hdiff[i] / total;
						}
					}
					waitForLock(regenSyncA);
					for (int i = 0; i < hchunks.length; i++) {
						if (hchunks[i] != null) {
							// With a budget of 100, those scales give 75 and 25 cycles, before the
							// cap.
							int ncycles = (int) (hscale[i] * regenTotalBlocks);
							if((maxRegenPerChunk>0)&&(ncycles>maxRegenPerChunk)){
								ncycles=maxRegenPerChunk;
							}
							if (regenDebug == true) {
								log.info(String.format(
										"%d:%d ncycles:%d diff:%f",
										hchunks[i].x * 16, hchunks[i].z * 16,
										ncycles,hdiff[i]));
							}
							for (int cc = 0; cc < ncycles; cc++) {

								// Picks a column from 0 to 15 on both axes.
								x = (int) (Math.random() * 15.9);
								z = (int) (Math.random() * 15.9);
								y = 256;
								// sink through air and fluids, sliding sideways into open columns,
								// until resting on something solid or already refilled
								while (true) {
									// Drops one cell at a time from the top. The ids 0, 8–11, 162
									// and 163 count as open, and a refilled cell or any other id
									// moves y back up to rest above it.
									if (y > 0) {
										--y;
										int tid = htarget[i].getBlock(x, y, z)
												.getTypeId();
										// Fill map index is x*4096 + z*256 + y, e.g. x=2, z=3,
										// y=64 gives 9024.
										if (hfillmap[i][(x * 16 * 256) + (z * 256)
												+ y] == 1) {
											if ((y + 1) < 256) {
												y++;
											}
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
									// Stops at the bottom layer.
									if ((y - 1) <= -1) {
										break;
									}
									// Tries the four side neighbours, starting from a random one,
									// and slides into the first whose cell and the cell below are
									// open and unfilled, then keeps sinking.
									int k = (int) (Math.random() * 3.9);
									int _x, _z;
									int s;
									for (s = 0; s < 4; s++) {
										int _k = s + k;
										_k = _k > 3 ? _k - 4 : _k;
										_x = (_k == 0 ? -1 : (_k == 1 ? 1 : 0));
										_z = (_k == 2 ? -1 : (_k == 3 ? 1 : 0));
										if (((_x + x) < 0)||((_z + z) < 0)
												|| ((_x + x) > 15)
												|| ((_z + z) > 15)) {
											continue;
										}
										int tid = htarget[i].getBlock(x + _x, y,
												z + _z).getTypeId();
										int tid2 = htarget[i].getBlock(x + _x,
												y - 1, z + _z).getTypeId();
										if (((tid == 0) || (tid == 162)
												|| (tid == 163) || (tid == 8)
												|| (tid == 9) || (tid == 10) || (tid == 11))
												&& (hfillmap[i][((x + _x) * 16 * 256)
														+ ((z + _z) * 256) + y] == 0)
												&& ((tid2 == 0) || (tid2 == 162)
														|| (tid2 == 163)
														|| (tid2 == 8)
														|| (tid2 == 9)
														|| (tid2 == 10) || (tid2 == 11))
												&& (hfillmap[i][((x + _x) * 16 * 256)
														+ ((z + _z) * 256) + (y - 1)] == 0)) {
											x += _x;
											z += _z;
											y--;
											break;
										}
									}
									// No neighbour to slide into, so the current cell is where a
									// block is restored.
									if (s >= 4) {
										break;
									}
								}
								// The block to restore is the generated chunk's type and data at
								// the resting cell.
								int tid = hchunks[i].getTypeId(x,y,z);
								int did = hchunks[i].getData(x,y,z);
								try{
									hfillmap[i][(x * 16 * 256) + (z * 256) + y] = 1;
								}catch(Exception ex){
									getLogger().info(String.format("x:%d y:%d z:%d",x,y,z));
									ex.printStackTrace();
								}
								boolean canPlace;
								// Other plugins can cancel the restore by cancelling this event.
								if (bypassEventPlace == false) {
									dummyPlayer.world = htarget[i].getWorld();
									Block block = new CraftBlock(
											(CraftChunk) htarget[i], x
													+ (hchunks[i].x * 16), y, z
													+ (hchunks[i].z * 16));
									BlockPlaceEvent event = new BlockPlaceEvent(
											block, null, block, null,
											dummyPlayer, false);
									getServer().getPluginManager().callEvent(
											event);
									if (event.isCancelled() == true) {
										canPlace = false;
									} else {
										canPlace = true;
									}
								} else {
									canPlace = true;
								}
								if (canPlace == true) {
									// Only a change to the live block lowers the remaining count
									// and refreshes the progress time that keeps the slot from
									// being treated as stale.
									if ((htarget[i].getBlock(x, y, z)
											.getTypeId() != tid)||(htarget[i].getBlock(x,y,z).getData()!=(byte)did)) {
										hdiffc[i]--;
										hdiff[i] = (double) hdiffc[i] / (1024 * 64);
										hlast[i]=ct;
									}
									htarget[i].getBlock(x, y, z).setTypeId(tid);
									htarget[i].getBlock(x,y,z).setData((byte) did);
								}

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
	 * Returns false instead of blocking further when the thread is interrupted.
	 */
	public boolean waitForLock(Semaphore semaphore) {
		try {
			semaphore.acquire();
		} catch (InterruptedException ex) {
			return false;
		}
		return true;
	}

	public void signalLock(Semaphore semaphore) {
		semaphore.release();
	}

	/**
	 * Players must be op; the console passes without a check.
	 */
	public boolean onCommand(CommandSender sender, Command command,
			String label, String[] args) {
		Player p = null;
		if (sender instanceof Player) {
			p = (Player) sender;
			if (p.isOp() == false) {
				p.sendMessage("[KLandHealer] You do not have access to this command.");
				return true;
			}
		}
		if (command.getName().equals("regen.target")) {
			// Expects a world name and block x and z; an unknown world returns false.
			if (this.getServer().getWorld(args[0]) == null) {
				return false;
			}
			regenTargetWorld=args[0];
			regenTargetX=Integer.parseInt(args[1]);
			regenTargetZ=Integer.parseInt(args[2]);
			regenTarget=true;
			this.getLogger().info("Ok, target accepted.");
			return true;
		}
		if (command.getName().equals("regen.debug")) {
			if ( this.regenDebug == true) {
				this.regenDebug = false;
				this.getLogger().info("debugging output is now off");
			} else {
				this.regenDebug = true;
				this.getLogger().info("debugging output is now on");
			}
			return true;
		}
		if (command.getName().equals("regen.toggle")) {
			if (this.regenToggle == true) {
				this.regenToggle = false;
			} else {
				this.regenToggle = true;
			}
			this.getLogger().info(
					String.format("[KLandHealer] Turned %s",
							(this.regenToggle == true ? "ON" : "OFF")));
			return true;
		}
		if (command.getName().equals("regen.totalblocks")) {
			// A value that does not parse returns false and leaves the budget unchanged.
			int v;
			try {
				v = Integer.parseInt(args[0]);
			} catch (Exception ex) {
				return false;
			}
			this.regenTotalBlocks = v;
			this.getLogger().info(
					String.format(
							"[KLandHealer] Block count avalible per regen cycle is now %d",
							this.regenTotalBlocks));
			return true;
		}
		return false;
	}
}
