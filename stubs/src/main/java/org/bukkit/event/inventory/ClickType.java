// Stand-in for Bukkit's API (stubs/): the kinds of click the console can make.
package org.bukkit.event.inventory;

public enum ClickType {
    /**
     * Bukkit has more kinds, such as NUMBER_KEY, DROP and DOUBLE_CLICK; only these four exist
     * here.
     */
    LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT;

    public boolean isLeftClick() { return this == LEFT || this == SHIFT_LEFT; }
    public boolean isRightClick() { return this == RIGHT || this == SHIFT_RIGHT; }
    public boolean isShiftClick() { return this == SHIFT_LEFT || this == SHIFT_RIGHT; }
    public boolean isKeyboardClick() { return false; }
    public boolean isCreativeAction() { return false; }
}
