package com.jz.jeremistensura.util;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sponsor-bestowed abilities: granted directly by exact namespaced id, with no EP or Magicule
 * acquisition cost.
 */
public final class SponsorAbilityGrantHelper {
    private SponsorAbilityGrantHelper() {
    }

    /**
     * True only when the ability was newly learned.
     */
    public static boolean grantPermanent(ServerPlayer player, ResourceLocation id) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Optional<ResourceLocation> resolve(String query) {
        throw new UnsupportedOperationException("not written yet");
    }
}
