// Stand-in for the Bukkit API (no registry serves it): the colours the plugin names, and the
// '&' / section-sign code handling.
package org.bukkit;

public enum ChatColor {
    /**
     * Only three of Bukkit's colours exist here.
     */
    GREEN('a'), RED('c'), GRAY('7');

    public static final char COLOR_CHAR = '\u00A7';
    private static final String ALL_CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && ALL_CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    public static String stripColor(String input) {
        // Matches lowercase codes only, so a section sign before 'A' stays, unlike Bukkit, whose
        // pattern ignores case.
        return input == null ? null : input.replaceAll(COLOR_CHAR + "[0-9a-fk-orx]", "");
    }

    @Override
    public String toString() {
        return new String(new char[] {COLOR_CHAR, code});
    }
}
