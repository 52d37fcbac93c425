// Stand-in for the mod loader's common handler, as on a server with no mods installed.
package cpw.mods.fml.common;

public class FMLCommonHandler {
	private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();

	public static FMLCommonHandler instance() {
		return INSTANCE;
	}

	/** Runs the installed mods' world generators on chunk x,z; with no mods there are none. */
	public void handleWorldGeneration(int chunkX, int chunkZ, long worldSeed, Object... data) {
	}
}
