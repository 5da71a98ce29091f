/*
 * Sends the Avatar menu's button actions, written as "kind|value", on to AvatarManager's
 * designation steps. It returns false for a malformed action, an unknown kind or a step that
 * refused.
 */
package com.jz.jeremistensura.avatar;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Actions of the Avatar menus.
 */
public final class AvatarMenus {
    private AvatarMenus() {
    }

    public static boolean handle(ServerPlayer player, String action) {
        // A limit of 2 keeps any further '|' inside the value.
        String[] parts = action.split("\\|", 2);
        if (parts.length < 2) return false;
        return switch (parts[0]) {
            case "appearance" -> {
                // The chosen appearance must still belong to an online player when the button is
                // clicked.
                ServerPlayer appearance = player.getServer().getPlayerList().getPlayer(UUID.fromString(parts[1]));
                yield appearance != null && AvatarManager.chooseAppearance(player, appearance.getGameProfile());
            }
            case "seal" -> {
                ResourceLocation id = ResourceLocation.tryParse(parts[1]);
                yield id != null && AvatarManager.seal(player, id);
            }
            default -> false;
        };
    }
}
