// Stand-in for the server API's item stack; nothing here reads it.
package org.bukkit.inventory;

public class ItemStack {
}
