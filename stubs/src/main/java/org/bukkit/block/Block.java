// Stand-in for the server API's block.
package org.bukkit.block;

public interface Block {
	int getX();

	int getY();

	int getZ();

	int getTypeId();

	byte getData();

	void setTypeId(int id);

	void setData(byte data);
}
