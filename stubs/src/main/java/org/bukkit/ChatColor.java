// Stand-in for Bukkit's API (stubs/): the colours the plugin uses, as § codes.
package org.bukkit;

public enum ChatColor {
    GOLD('6'), GRAY('7'), DARK_GRAY('8'), GREEN('a'), AQUA('b'), RED('c'), YELLOW('e'), WHITE('f'), RESET('r');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "§" + code; }

    /** Drops every § and the character after it. */
    public static String stripColor(String text) {
        // Bukkit strips only valid codes; here any §-pair goes.
        return text == null ? null : text.replaceAll("§.", "");
    }
}
