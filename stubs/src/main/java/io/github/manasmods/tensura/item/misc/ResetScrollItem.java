// Stand-in for Tensura's Character Reset Scroll, written from this project's callers. Its two static methods
// are mixin targets: each runs the mod's head hooks first.
package io.github.manasmods.tensura.item.misc;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public class ResetScrollItem extends Item {
    public static final Item CHARACTER_RESET_SCROLL = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("tensura", "character_reset_scroll"), new ResetScrollItem(new Item.Properties().stacksTo(16)));
    /** How often each race was completed by a full reset, in the player's attached data. */
    private static final String RACE_COUNTER = "tensura:race_counter";

    public ResetScrollItem(Item.Properties properties) {
        super(properties);
    }

    /** Reading the scroll: a full reset counts the player's race as completed, then the character is reset. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        if (isFullReset(serverPlayer)) {
            CompoundTag counter = serverPlayer.hostAttachments().getCompound(RACE_COUNTER);
            String race = RaceAPI.getRaceFrom(serverPlayer).getRace().orElseThrow().getRaceId().toString();
            counter.putInt(race, counter.getInt(race) + 1);
            serverPlayer.hostAttachments().put(RACE_COUNTER, counter);
        }
        resetEverything(serverPlayer);
        ItemStack stack = player.getItemInHand(hand);
        stack.setCount(stack.getCount() - 1);
        return InteractionResult.PASS;
    }

    /** Resets the player's character: no race, no skills and no energy, as a fresh character. */
    public static void resetEverything(ServerPlayer player) {
        CallbackInfo ci = new CallbackInfo("resetEverything", true);
        host.Mixins.head(ResetScrollItem.class, "resetEverything", ci, player);
        if (ci.isCancelled()) return;
        player.hostAttachments().remove("manascore:race");
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        for (ManasSkillInstance skill : skills.getLearnedSkills()) skills.forgetSkill(skill.getSkillId());
        player.hostAttachments().remove("tensura:existence");
    }

    /** Whether the scroll's use on the player is a full reset: one that has a race to count. */
    public static boolean isFullReset(ServerPlayer player) {
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("isFullReset", true);
        host.Mixins.head(ResetScrollItem.class, "isFullReset", cir, player);
        if (cir.isCancelled()) return cir.getReturnValue();
        return RaceAPI.getRaceFrom(player).getRace().isPresent();
    }
}
