// Stand-in for the server's chunk: a type id and a data value for each of 16 x 256 x 16 positions.
package net.minecraft.server;

public class Chunk {
	public final int x, z;
	private final byte[] types = new byte[65536];
	private final byte[] data = new byte[65536];

	public Chunk(int x, int z) {
		this.x = x;
		this.z = z;
	}

	public int getTypeId(int x, int y, int z) {
		return types[index(x, y, z)] & 0xff;
	}

	public int getData(int x, int y, int z) {
		return data[index(x, y, z)];
	}

	public void setTypeId(int x, int y, int z, int id) {
		types[index(x, y, z)] = (byte) id;
	}

	public void setData(int x, int y, int z, int value) {
		data[index(x, y, z)] = (byte) value;
	}

	private static int index(int x, int y, int z) {
		return x << 12 | z << 8 | y;
	}
}
