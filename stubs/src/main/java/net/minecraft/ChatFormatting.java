// Stand-in for the host's chat formatting codes, written from this project's callers.
package net.minecraft;

public enum ChatFormatting {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'), GOLD('6'),
    GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'),
    WHITE('f'), OBFUSCATED('k'), BOLD('l'), STRIKETHROUGH('m'), UNDERLINE('n'), ITALIC('o'), RESET('r');

    /**
     * Keeps only each letter code; the host enum also holds names and RGB colours.
     */
    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    public char getChar() { return code; }

    public boolean isColor() { return ordinal() <= WHITE.ordinal(); }

    @Override
    public String toString() { return "\u00a7" + code; }
}
