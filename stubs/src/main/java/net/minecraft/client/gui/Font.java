// Stand-in for the host's text renderer, written from this project's callers.
package net.minecraft.client.gui;

/**
 * Has no methods here, unlike the host's font.
 */
public class Font {
}
