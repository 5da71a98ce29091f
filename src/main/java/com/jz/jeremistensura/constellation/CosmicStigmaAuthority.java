/*
 * Marks a Stigma as held legitimately by writing a true flag under the Stigma's id in a nested
 * compound of PlayerPersisted. Both compounds are created when missing, and authorizing the same
 * Stigma again leaves the data unchanged.
 */
package com.jz.jeremistensura.constellation;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Records which Stigmas a player legitimately holds from their Constellation, in PlayerPersisted
 * under AUTHORIZED, one true flag per Stigma id.
 */
public final class CosmicStigmaAuthority {
    private static final String AUTHORIZED = "JeremisAuthorizedStigmas";

    private CosmicStigmaAuthority() {
    }

    public static void authorize(ServerPlayer player, ResourceLocation stigma) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains("PlayerPersisted", Tag.TAG_COMPOUND)) root.put("PlayerPersisted", new CompoundTag());
        CompoundTag persisted = root.getCompound("PlayerPersisted");
        if (!persisted.contains(AUTHORIZED, Tag.TAG_COMPOUND)) persisted.put(AUTHORIZED, new CompoundTag());
        // The key is the full id, such as "ns:stigma", so Stigmas from different namespaces do not
        // collide.
        persisted.getCompound(AUTHORIZED).putBoolean(stigma.toString(), true);
    }
}
