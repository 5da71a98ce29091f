/*
 * Enforces a single world owner for Return by Death and performs the return itself. init hooks
 * three events once. The unlock event checks and claims ownership in the Owner saved data, a
 * player tick records a position every 20 ticks into a rolling history in persistent data, and a
 * highest-priority death listener cancels the owner's death, sends them to the oldest recorded
 * position and restores them, subject to a cooldown kept in the same data. Owner.get releases the
 * claim when the online owner no longer has the skill, and adminRelease clears it by command.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModEffects;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.TickEvent;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Return by Death, the world-exclusive Unique: one owner per world, and fatal damage returns the
 * owner to an earlier safe position.
 */
public final class ReturnByDeathManager {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "return_by_death");
    private static final String HISTORY = "JeremisReturnByDeathHistory";
    /**
     * Game time of the last successful return, used for the cooldown.
     */
    private static final String LAST_RETURN = "JeremisReturnByDeathLastReturn";
    /** The persistent cooldown of 200 seconds, in game ticks. */
    private static final long COOLDOWN_TICKS = 4000L;
    /** One position a second, so the oldest of them is about twenty seconds old. */
    private static final int HISTORY_SIZE = 20;
    /**
     * Guards against registering the handlers twice when init is called again.
     */
    private static boolean initialized;

    private ReturnByDeathManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        SkillEvents.UNLOCK_SKILL.register(ReturnByDeathManager::onUnlock);
        // A return cancels the death before the other death handlers see it.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ReturnByDeathManager::onDeath);
        TickEvent.PLAYER_POST.register(player -> {
            // tickCount % 20 gives one sample per second of that player's ticks.
            if (player instanceof ServerPlayer serverPlayer && player.tickCount % 20 == 0) recordHistory(serverPlayer);
        });
    }

    /**
     * Only one UUID may own the skill in a world.
     */
    private static EventResult onUnlock(ManasSkillInstance skill, LivingEntity entity, Changeable<MutableComponent> reason) {
        // Other skills and client-side unlocks pass untouched.
        if (!ID.equals(skill.getSkillId()) || entity.level().isClientSide()) return EventResult.pass();
        Owner owner = Owner.get(entity.getServer());
        // Owner.get has already released a claim whose online owner lost the skill, so only a live
        // claim by another UUID refuses the unlock.
        if (owner.id != null && !owner.id.equals(entity.getUUID())) {
            MutableComponent refusal = Component.literal("Return by Death is currently owned by another existence in this world.")
                    .withStyle(ChatFormatting.RED);
            reason.set(refusal);
            if (entity instanceof ServerPlayer player) player.sendSystemMessage(refusal);
            // interruptFalse stops the unlock, and the refusal is also put into the unlock reason.
            return EventResult.interruptFalse();
        }
        // The unlocking entity claims ownership, or keeps it, before the unlock goes on.
        owner.set(entity.getUUID());
        return EventResult.pass();
    }

    private static void recordHistory(ServerPlayer player) {
        // Nothing is recorded without the skill or while dying, so the death moment never enters
        // the history.
        if (SkillAPI.getSkillsFrom(player).getSkill(ID).isEmpty() || player.isDeadOrDying()) return;
        CompoundTag data = data(player);
        ListTag history = data.getList(HISTORY, Tag.TAG_COMPOUND);
        CompoundTag point = new CompoundTag();
        point.putString("Dimension", player.level().dimension().location().toString());
        point.putDouble("X", player.getX());
        point.putDouble("Y", player.getY());
        point.putDouble("Z", player.getZ());
        history.add(point);
        while (history.size() > HISTORY_SIZE) history.remove(0);
        // Put back because getList returns a detached list when the key is absent.
        data.put(HISTORY, history);
    }

    private static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide() || SkillAPI.getSkillsFrom(entity).getSkill(ID).isEmpty()) return;
        // Non-player holders of the skill die normally.
        if (!(entity instanceof ServerPlayer player)) return;
        CompoundTag data = data(player);
        long now = player.level().getGameTime();
        // With a last return at game time 10,000, a death at 13,999 (3,999 ticks later) is real,
        // while one at 14,000 returns. With no recorded return there is no cooldown.
        if (data.contains(LAST_RETURN) && now - data.getLong(LAST_RETURN) < COOLDOWN_TICKS) {
            player.sendSystemMessage(Component.literal("Return by Death is still recovering. This death is real.")
                    .withStyle(ChatFormatting.DARK_RED));
            return;
        }
        // Cancelling the event keeps the player alive, and the highest priority lets this run
        // before other death handlers.
        event.setCanceled(true);
        data.putLong(LAST_RETURN, now);
        ListTag history = data.getList(HISTORY, Tag.TAG_COMPOUND);
        if (!history.isEmpty()) {
            // Uses the oldest point; with an empty history, or a dimension that no longer
            // resolves, the player revives in place.
            CompoundTag point = history.getCompound(0);
            ServerLevel level = player.server.getLevel(ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse(point.getString("Dimension"))));
            if (level != null) player.teleportTo(level, point.getDouble("X"), point.getDouble("Y"), point.getDouble("Z"),
                    Set.of(), player.getYRot(), player.getXRot());
        }
        // Cleared so the next return uses only positions recorded after this one.
        data.remove(HISTORY);
        player.setHealth(player.getMaxHealth());
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Restores spiritual health, MP and Aura to their maximums, then markDirty records the
        // change.
        existence.setSpiritualHealth(player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        existence.setMagicule(EnergyHelper.getMaxMagicule(player));
        existence.setAura(EnergyHelper.getMaxAura(player));
        existence.markDirty();
        // Only harmful effects are removed; beneficial and neutral ones stay.
        player.getActiveEffects().stream().filter(effect -> effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL)
                .forEach(effect -> player.removeEffect(effect.getEffect()));
        // 60 ticks of Resistance at amplifier 4, then Witch Scent for 600 ticks.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 4));
        player.addEffect(new MobEffectInstance(ModEffects.WITCH_SCENT, 600, 0));
        // Enemy mobs within 8 blocks of the player's bounding box get 60 ticks of Slowness at
        // amplifier 9.
        for (Mob mob : player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(8.0D), mob -> mob instanceof Enemy)) {
            mob.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 9));
        }
        // Every successful return adds mastery to the skill.
        SkillAPI.getSkillsFrom(player).getSkill(ID).ifPresent(instance -> instance.addMasteryPoint(player));
        player.sendSystemMessage(Component.literal("You returned by death to a moment about twenty seconds ago.")
                .withStyle(ChatFormatting.DARK_PURPLE));
    }

    /**
     * Whether the player may obtain the skill: no other existence in this world owns it.
     */
    public static boolean isAuthorityAvailableFor(ServerPlayer player) {
        // Owner.get may release a stale claim first, so a former owner still online who lost the
        // skill does not block anyone.
        UUID owner = Owner.get(player.server).id;
        return owner == null || owner.equals(player.getUUID());
    }

    /**
     * Releases the world owner so another player may obtain the skill.
     */
    public static int adminRelease(CommandSourceStack source) {
        Owner owner = Owner.get(source.getServer());
        if (owner.id == null) {
            source.sendFailure(Component.literal("Return by Death has no world owner to release."));
            return 0;
        }
        ServerPlayer online = source.getServer().getPlayerList().getPlayer(owner.id);
        // Shows the owner's name when online, otherwise the UUID string.
        String released = online == null ? owner.id.toString() : online.getGameProfile().getName();
        // set marks the data dirty, and save then leaves out the Owner key.
        owner.set(null);
        source.sendSuccess(() -> Component.literal("Released Return by Death's world owner " + released + ".")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static CompoundTag data(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains("PlayerPersisted", Tag.TAG_COMPOUND)) root.put("PlayerPersisted", new CompoundTag());
        return root.getCompound("PlayerPersisted");
    }

    /**
     * The world owner, kept in the overworld's data storage.
     */
    private static final class Owner extends SavedData {
        private static final Factory<Owner> FACTORY = new Factory<>(Owner::new, Owner::load);
        /**
         * Null means no one owns the skill in this world.
         */
        private UUID id;

        /**
         * An online owner who no longer holds the skill lost it, which releases the world owner.
         */
        static Owner get(MinecraftServer server) {
            Owner owner = server.overworld().getDataStorage().computeIfAbsent(FACTORY, "jeremis_tensura_return_by_death");
            // Only an online owner can be checked, so an offline owner keeps the claim until a
            // lookup runs while they are online or an admin releases it.
            ServerPlayer online = owner.id == null ? null : server.getPlayerList().getPlayer(owner.id);
            if (online != null && SkillAPI.getSkillsFrom(online).getSkill(ID).isEmpty()) owner.set(null);
            return owner;
        }

        void set(UUID id) {
            this.id = id;
            setDirty();
        }

        private static Owner load(CompoundTag tag, HolderLookup.Provider registries) {
            Owner owner = new Owner();
            if (tag.hasUUID("Owner")) owner.id = tag.getUUID("Owner");
            return owner;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // A null id writes nothing, so load leaves id null.
            if (id != null) tag.putUUID("Owner", id);
            return tag;
        }
    }
}
