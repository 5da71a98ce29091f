/*
 * An item whose use opens the guidebook screen client-side and always reports success.
 * giveOnFirstJoin hands out a single copy and records that under a flag in the player's persistent
 * data.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.client.GuidebookScreen;
import com.jz.jeremistensura.registry.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The guidebook: using it opens the guidebook screen on the client. A player is given one copy when
 * they first join.
 */
public final class GuidebookItem extends Item {
    private static final String GIVEN = "JeremisGuidebookGiven";

    public GuidebookItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only the client opens the screen; the server just returns SUCCESS so the use still
        // counts on both sides.
        if (level.isClientSide()) GuidebookScreen.open();
        return InteractionResult.SUCCESS;
    }

    /** Gives the guidebook on the player's first join only, marked under PlayerPersisted. */
    public static void giveOnFirstJoin(ServerPlayer player) {
        // getCompound yields an empty tag when none exists, so a new player reads the flag as
        // false.
        CompoundTag data = player.getPersistentData().getCompound("PlayerPersisted");
        if (data.getBoolean(GIVEN)) return;
        data.putBoolean(GIVEN, true);
        // Putting the compound back is needed because a missing PlayerPersisted tag came back as a
        // detached empty one.
        player.getPersistentData().put("PlayerPersisted", data);
        ItemStack guidebook = new ItemStack(ModItems.GUIDEBOOK.get());
        // With a full inventory the book is dropped at the player rather than discarded.
        if (!player.getInventory().add(guidebook)) player.drop(guidebook, false);
    }
}
