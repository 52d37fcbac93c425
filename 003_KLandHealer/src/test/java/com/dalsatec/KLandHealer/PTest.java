/*
 * Each test writes a settings file, builds a new server, loads the plug-in from target/classes and
 * enables it, then digs craters, sends commands and advances ticks to check how damaged chunks are
 * restored. start must run first, because it sets server and world and clears the log. A handler
 * on the root logger, added once for the class, copies every log message into log for the tests to
 * search. One test also swaps System.err to catch printed stack traces.
 */
package com.dalsatec.KLandHealer;

import static org.junit.Assert.*;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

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
import org.junit.BeforeClass;
import org.junit.Test;
import org.yaml.snakeyaml.Yaml;

/** Part 003 on the stand-in server, loaded from its plugin.yml. */
public class PTest {
	private static final File CFG = new File("klandhealer.cfg");
	/**
	 * log is static because the handler added once in keepLog outlives each test; a
	 * CopyOnWriteArrayList can be appended to while a test copies or searches it.
	 */
	private static final List<String> log = new CopyOnWriteArrayList<String>();
	private final CommandSender console = System.out::println;
	private Server server;
	private CraftWorld world;

	@BeforeClass
	public static void keepLog() {
		// Records from any logger reach the root's handlers by parent propagation; getMessage
		// keeps the raw text, before any parameters are filled in.
		Logger.getLogger("").addHandler(new Handler() {
			public void publish(LogRecord record) {
				log.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	@AfterClass
	public static void removeCfg() {
		CFG.delete();
	}

	private P start(String cfg) throws Exception {
		// Deleting first means a null cfg leaves no file, so the defaults must be written;
		// otherwise the file holds only the keys given.
		CFG.delete();
		if (cfg != null)
			Files.write(CFG.toPath(), cfg.getBytes("UTF-8"));
		server = new Server();
		world = (CraftWorld) server.getWorld("world");
		// The log is cleared after the new server is built and before enabling, so messages logged
		// on enable, such as regenToggle: OFF, are kept and those of earlier starts are not.
		log.clear();
		return (P) server.loadPlugin(new File("target/classes"));
	}

	/** Digs the top four layers of chunk x,z of world: 1024 blocks, damage 0.0156. */
	private int[] crater(int x, int z) {
		// The box is minX, minY, minZ, maxX, maxY, maxZ: 16 by 16 by 4 is 1024 of a chunk's 65536
		// positions, which is above the 0.01 default damaged-threshold.
		int[] box = { x * 16, 60, z * 16, x * 16 + 15, 63, z * 16 + 15 };
		world.dig(box[0], box[1], box[2], box[3], box[4], box[5]);
		return box;
	}

	private int air(int[] box) {
		return world.countAir(box[0], box[1], box[2], box[3], box[4], box[5]);
	}

	@Test
	public void enableWritesDefaultsThenTakesGivenSettings() throws Exception {
		P p = start(null);
		assertFalse(p.regenToggle);
		assertEquals(Arrays.asList("world", "world_nether"), p.worldList);
		// SnakeYAML loads into a LinkedHashMap, so toString keeps the written order, and the file
		// must hold exactly these keys.
		assertEquals("{max-regen-per-chunk=100, damaged-threshold=0.01, blocks-per-regentick=100, enabled=false, "
				+ "bypass-event-place=false, world-list=[world, world_nether], backlog=40}", new Yaml().load(new FileInputStream(CFG)).toString());
		assertTrue(log.contains("regenToggle: OFF"));
		p = start("enabled: true\nblocks-per-regentick: 7\nworld-list: [world]\n");
		assertTrue(p.regenToggle);
		assertEquals(7, p.regenTotalBlocks);
		assertEquals(Arrays.asList("world"), p.worldList);
	}

	@Test(timeout = 60000)
	public void regenRestoresCraterToOriginalAndLeavesUndamagedChunk() throws Exception {
		start("enabled: true\n");
		int[] box = crater(0, 0);
		// This digs 8 blocks in chunk 1,0: 8 of 65536 is about 0.00012, below the threshold, so
		// that chunk must stay dug.
		world.dig(16, 62, 0, 17, 63, 1);
		while (air(box) > 0)
			server.tick(5);
		// Every chunk is generated and populated the same way, so untouched chunk 5,5 shows what
		// chunk 0,0 held.
		Chunk healed = world.getChunkAt(0, 0), fresh = world.getChunkAt(5, 5);
		// x = i & 15, z = i >> 4 & 15, y = 60 + (i >> 8); for example, i = 300 gives 12, 2, 61.
		// Data is compared too, so the populated block at 8,60,8 must return with data 1.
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
		// enabled is left out, so regen starts off, and only world is listed.
		start("world-list: [world]\n");
		int[] box = crater(0, 0);
		server.dispatchCommand(console, "regen.toggle");
		server.tick(130);
		// 924 is 1024 less 100, the default blocks-per-regentick, restored within 130 ticks of
		// turning regen on.
		assertEquals(924, air(box));
		server.dispatchCommand(new CraftPlayer("alice", true, world), "regen.toggle");
		assertTrue(log.contains("[KLandHealer] Turned OFF"));
		server.tick(200);
		assertEquals(924, air(box));
	}

	@Test(timeout = 60000)
	public void totalBlocksLimitsEachCycle() throws Exception {
		start("enabled: true\nworld-list: [world]\n");
		int[] box = crater(0, 0);
		server.dispatchCommand(console, "regen.totalblocks 5");
		server.tick(200);
		assertEquals(1019, air(box));
	}

	@Test
	public void playerWhoIsNotOpIsRefused() throws Exception {
		P p = start(null);
		CraftPlayer bob = new CraftPlayer("bob", false, world);
		for (String command : new String[] { "regen.toggle", "regen.totalblocks 5", "regen.target world 0 0", "regen.debug" })
			server.dispatchCommand(bob, command);
		// There is one reply per command; the fourth, to regen.debug, must be the refusal, and no
		// flag or setting may change.
		assertEquals(4, bob.messages.size());
		assertEquals("[KLandHealer] You do not have access to this command.", bob.messages.get(3));
		assertFalse(p.regenToggle || p.regenTarget || p.regenDebug);
		assertEquals(100, p.regenTotalBlocks);
	}

	@Test(timeout = 60000)
	public void targetPullsTheNextCycleToItsChunk() throws Exception {
		start("enabled: true\nworld-list: [world_nether]\n");
		((CraftWorld) server.getWorld("world_nether")).getHandle().chunkProviderServer.chunks.remove(0, 0);
		// Chunk 2,1 of world is not in world-list, so its restore rests on the target.
		int[] box = crater(2, 1);
		// world_end is not a world of this server; block 40,20 lies in chunk 2,1, since 40 >> 4 =
		// 2 and 20 >> 4 = 1.
		server.dispatchCommand(console, "regen.target world_end 40 20");
		server.tick(130);
		server.dispatchCommand(console, "regen.target world 40 20");
		server.tick(130);
		assertEquals(924, air(box));
		assertTrue(log.contains("[KLandHealer] Target pulled."));
	}

	@Test(timeout = 60000)
	public void debugSwitchesCycleLogLines() throws Exception {
		start("enabled: true\nworld-list: [world]\n");
		server.dispatchCommand(console, "regen.debug");
		server.tick(130);
		// With debug on, a cycle logs chunk 0,0 as undamaged, its damage printed with six
		// decimals.
		assertTrue(log.contains("0:0 damaged 0.000000"));
		server.dispatchCommand(console, "regen.debug");
		// The log is cleared after switching debug off, so only lines from the next 95 ticks are
		// checked.
		log.clear();
		server.tick(95);
		assertFalse(log.toString().contains("damaged"));
	}

	@Test(timeout = 60000)
	public void maxRegenPerChunkCapsEachCycleUnlessZero() throws Exception {
		start("enabled: true\nworld-list: [world]\nmax-regen-per-chunk: 5\n");
		int[] box = crater(0, 0);
		server.tick(200);
		// A per-chunk cap of 5 lets only 5 blocks back in 200 ticks, leaving 1019, though
		// blocks-per-regentick is still 100.
		assertEquals(1019, air(box));
		start("enabled: true\nworld-list: [world]\nmax-regen-per-chunk: 0\n");
		box = crater(0, 0);
		server.tick(200);
		// With 0, the 100 default blocks-per-regentick applies instead: 1024 less 100 is 924, so 0
		// sets no cap.
		assertEquals(924, air(box));
	}

	@Test(timeout = 60000)
	public void populateDuringTheSwapPrintsStackTrace() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		// Printed stack traces now go into the buffer; autoflush pushes each println through at
		// once.
		System.setErr(new PrintStream(trace, true));
		try {
			start("enabled: true\nworld-list: [world]\n");
			// Loading chunk 3,3 generates and populates it, firing a populate event before any
			// tick, and no trace through onChunkPopulate may follow.
			world.getChunkAt(3, 3);
			assertFalse(trace.toString().contains("onChunkPopulate"));
			server.tick(40);
		} finally {
			// System.err is restored in finally, so later tests print to the real stderr even if
			// this one throws.
			System.setErr(err);
		}
		// This is checked after err is restored; the output caught during the 40 ticks must hold a
		// trace through P.getChunkOriginalVersion.
		assertTrue(trace.toString().contains("P.getChunkOriginalVersion"));
	}
}
