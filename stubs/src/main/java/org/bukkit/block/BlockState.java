// Stand-in for the server API's block state; nothing here reads it.
package org.bukkit.block;

public interface BlockState {
}
