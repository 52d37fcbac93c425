/*
 * Each test writes a settings file, builds a new server, loads the plug-in from target/classes and
 * enables it, then digs craters and advances ticks to check how damaged chunks are restored. start
 * must run first, because it sets server and world, which crater and air read. Commands go through
 * the server as the console or as a player, and a registered listener watches place events.
 * Results are read as air counts in the dug boxes, as fields of the plug-in and from the saved
 * settings file.
 */
package com.dalsatec.KLandHealer;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.junit.AfterClass;
import org.junit.Test;
import org.yaml.snakeyaml.Yaml;

import com.dalsatec.KFactions.ClaimedChunks;

/** Part 001 on the stand-in server, loaded from its plugin.yml. */
public class PTest {
	private static final File CFG = new File("klandhealer.cfg");
	private final CommandSender console = System.out::println;
	private Server server;
	private CraftWorld world;

	private P start(String cfg) throws Exception {
		// Deleting first means a null cfg leaves no file, so the defaults must be written;
		// otherwise the file holds only the keys given.
		CFG.delete();
		if (cfg != null)
			Files.write(CFG.toPath(), cfg.getBytes("UTF-8"));
		// A new server has its own scheduler, so the tasks of a plug-in from an earlier start no
		// longer run.
		server = new Server();
		world = (CraftWorld) server.getWorld("world");
		return (P) server.loadPlugin(new File("target/classes"));
	}

	/** Digs the top four layers of chunk x,z: 1024 blocks, damage 0.0156. */
	private int[] crater(int x, int z) {
		// The box is minX, minY, minZ, maxX, maxY, maxZ in block coordinates: 16 by 16 by 4 is
		// 1024 of a chunk's 65536 positions, which is above the 0.01 default damaged-threshold.
		int[] box = { x * 16, 60, z * 16, x * 16 + 15, 63, z * 16 + 15 };
		world.dig(box[0], box[1], box[2], box[3], box[4], box[5]);
		return box;
	}

	private int air(int[] box) {
		return world.countAir(box[0], box[1], box[2], box[3], box[4], box[5]);
	}

	@AfterClass
	public static void removeCfg() {
		CFG.delete();
	}

	@Test
	public void enableWritesDefaultsThenTakesGivenSettings() throws Exception {
		P p = start(null);
		assertFalse(p.regenToggle);
		assertEquals(Arrays.asList("world", "world_nether"), p.worldList);
		// SnakeYAML loads into a LinkedHashMap, so toString keeps the written order, and the file
		// must hold exactly these keys.
		assertEquals("{factions-java-class-name=none, damaged-threshold=0.01, blocks-per-regentick=100, enabled=false, "
				+ "bypass-event-place=false, world-list=[world, world_nether], backlog=40}",
				new Yaml().load(new FileInputStream(CFG)).toString());
		p = start("enabled: true\nblocks-per-regentick: 7\nworld-list: [world]\n");
		assertTrue(p.regenToggle);
		assertEquals(7, p.regenTotalBlocks);
		assertEquals(Arrays.asList("world"), p.worldList);
	}

	@Test(timeout = 60000)
	public void regenRestoresCraterToOriginalAndLeavesUndamagedChunk() throws Exception {
		start("enabled: true\n");
		int[] box = crater(0, 0);
		// This digs 2 by 2 by 2 blocks in chunk 1,0: 8 of 65536 is about 0.00012, below the
		// threshold, so that chunk must stay dug.
		world.dig(16, 62, 0, 17, 63, 1);
		while (air(box) > 0)
			server.tick(5);
		// Every chunk is generated and populated the same way, so untouched chunk 5,5 shows what
		// chunk 0,0 held before the dig.
		Chunk healed = world.getChunkAt(0, 0), fresh = world.getChunkAt(5, 5);
		// x = i & 15, z = i >> 4 & 15, y = 60 + (i >> 8); for example, i = 300 gives 12, 2, 61.
		// Data is compared too, so the populated block with data 1 at 8,60,8 must come back.
		for (int i = 0; i < 1024; i++) {
			Block a = healed.getBlock(i & 15, 60 + (i >> 8), i >> 4 & 15), b = fresh.getBlock(i & 15, 60 + (i >> 8), i >> 4 & 15);
			assertEquals(b.getTypeId() + ":" + b.getData(), a.getTypeId() + ":" + a.getData());
		}
		assertEquals(8, world.countAir(16, 62, 0, 17, 63, 1));
	}

	@Test(timeout = 60000)
	public void regenSkipsListedWorldThatIsNotLoadedAndCycleWithNoLoadedChunk() throws Exception {
		start("enabled: true\nworld-list: [world, world_end]\n");
		// Chunk 0,0 leaves the provider's map before any tick, and world_end, also listed, is not
		// a world this server has.
		world.getHandle().chunkProviderServer.chunks.remove(0, 0);
		server.tick(130);
		int[] box = crater(0, 0);
		// There is no assertion: the JUnit timeout fails the test if no block is ever restored
		// after those cycles.
		while (air(box) == 1024)
			server.tick(5);
	}

	@Test(timeout = 60000)
	public void cancelledPlaceEventStopsRestoreUnlessBypassed() throws Exception {
		final List<String> seen = new ArrayList<String>();
		Listener cancelAll = new Listener() {
			@EventHandler
			public void onPlace(BlockPlaceEvent event) {
				Block block = event.getBlock();
				seen.add((block.getX() >> 4) + ":" + (block.getZ() >> 4) + " " + event.getPlayer().getName() + " "
						+ (event.getPlayer().getWorld() == world));
				event.setCancelled(true);
			}
		};
		start("enabled: true\n");
		server.getPluginManager().registerEvents(cancelAll, null);
		int[] box = crater(1, 1);
		while (seen.isEmpty())
			server.tick(5);
		server.tick(500);
		assertEquals(1024, air(box));
		// The set drops repeats: every event must be in chunk 1,1, by the player named
		// [KLandHealer], in this test's world.
		assertEquals(Collections.singleton("1:1 [KLandHealer] true"), new HashSet<String>(seen));

		start("enabled: true\nbypass-event-place: true\n");
		// start replaced the server, so the listener must be registered again on the new one.
		server.getPluginManager().registerEvents(cancelAll, null);
		seen.clear();
		box = crater(1, 1);
		while (air(box) == 1024)
			server.tick(5);
		// With bypass-event-place, no place event is fired while the blocks return.
		assertTrue(seen.isEmpty());
	}

	@Test(timeout = 60000)
	public void toggleTurnsRegenOnAndOff() throws Exception {
		start(null);
		int[] box = crater(0, 0);
		server.dispatchCommand(console, "regen.toggle");
		server.tick(130);
		// 924 is 1024 less 100, the default blocks-per-regentick, restored within 130 ticks of
		// turning regen on.
		assertEquals(924, air(box));
		CraftPlayer op = new CraftPlayer("alice", true, world);
		server.dispatchCommand(op, "regen.toggle");
		assertEquals(Arrays.asList("[KLandHealer] Turned OFF"), op.messages);
		server.tick(200);
		assertEquals(924, air(box));
	}

	@Test(timeout = 60000)
	public void totalBlocksLimitsEachCycle() throws Exception {
		start("enabled: true\n");
		int[] box = crater(0, 0);
		server.dispatchCommand(console, "regen.totalblocks 5");
		server.tick(200);
		// 5 replaces the 100 per cycle, leaving 1024 less 5.
		assertEquals(1019, air(box));
	}

	@Test
	public void playerWhoIsNotOpIsRefused() throws Exception {
		P p = start(null);
		CraftPlayer bob = new CraftPlayer("bob", false, world);
		server.dispatchCommand(bob, "regen.toggle");
		server.dispatchCommand(bob, "regen.totalblocks 5");
		String refusal = "[KLandHealer] You do not have access to this command.";
		assertEquals(Arrays.asList(refusal, refusal), bob.messages);
		assertFalse(p.regenToggle);
		assertEquals(100, p.regenTotalBlocks);
	}

	@Test(timeout = 60000)
	public void factionChunksAreSkipped() throws Exception {
		start("enabled: true\nfactions-java-class-name: com.dalsatec.KFactions.ClaimedChunks\n");
		ClaimedChunks.__ehook.claim(world, 0, 0);
		int[] claimed = crater(0, 0), free = crater(1, 0);
		// The loop ends once the free chunk has at least 124 blocks back (air at most 900); the
		// claimed chunk must still be fully dug.
		while (air(free) > 900)
			server.tick(5);
		assertEquals(1024, air(claimed));
	}

	@Test(timeout = 60000)
	public void missingFactionsClassStopsEnable() throws Exception {
		// no.such.Factions cannot be loaded, and the test expects enabling to leave regen null and
		// 300 ticks to restore nothing.
		P p = start("enabled: true\nfactions-java-class-name: no.such.Factions\n");
		int[] box = crater(0, 0);
		server.tick(300);
		assertNull(p.regen);
		assertEquals(1024, air(box));
	}
}
