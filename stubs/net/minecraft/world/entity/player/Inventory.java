// Stand-in for Minecraft's player Inventory: the 36 main slots, a selected hotbar slot and the stack limit of 99.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public final class Inventory {
    private final ItemStack[] items = new ItemStack[36];
    public int selected;

    public Inventory() { Arrays.fill(items, ItemStack.EMPTY); }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack stack) { items[slot] = stack; }
    public ItemStack getSelectedItem() { return items[selected]; }
    public int getMaxStackSize() { return 99; }
    public void setChanged() {}

    /** Puts the stack into matching stacks first, then empty slots; the stack keeps what did not fit. */
    public boolean add(ItemStack stack) {
        int limit = Math.min(stack.getMaxStackSize(), getMaxStackSize());
        for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < items.length && !stack.isEmpty(); i++) {
                boolean fits = pass == 0 ? ItemStack.isSameItemSameComponents(items[i], stack) : items[i].isEmpty();
                if (!fits) continue;
                if (pass == 1) items[i] = new ItemStack(stack.getItem(), 0);
                int n = Math.min(stack.getCount(), limit - items[i].getCount());
                items[i].grow(n);
                stack.shrink(n);
            }
        return stack.isEmpty();
    }
}
