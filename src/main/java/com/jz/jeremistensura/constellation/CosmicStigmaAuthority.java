package com.jz.jeremistensura.constellation;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Records which Stigmas a player legitimately holds from their Constellation.
 */
public final class CosmicStigmaAuthority {
    private CosmicStigmaAuthority() {
    }

    public static void authorize(ServerPlayer player, ResourceLocation stigma) {
        throw new UnsupportedOperationException("not written yet");
    }
}
