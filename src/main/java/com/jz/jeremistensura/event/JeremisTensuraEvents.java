/*
 * Wires the mod's managers to server events: Architectury listeners handle per-tick work and the
 * player lifecycle, and NeoForge @SubscribeEvent handlers take events that can be cancelled or
 * need ordering. Most handlers ask one manager whether it claims the event and cancel the event
 * when the answer is true. Damage and death use paired handlers at HIGHEST and at normal or LOWEST
 * priority, so stopped time takes a hit or a death before the other hooks see it.
 * registerArchitecturyHooks must be called to install the first group, and the annotated methods
 * act only once the class is registered on an event bus.
 */
package com.jz.jeremistensura.event;

import com.jz.jeremistensura.avatar.AvatarManager;
import com.jz.jeremistensura.avatar.AvatarSavedData;
import com.jz.jeremistensura.gui.UnannouncedGuiGate;
import com.jz.jeremistensura.item.GuidebookItem;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.scenario.GlobalWorldReset;
import com.jz.jeremistensura.scenario.PlayerBossScenarioManager;
import com.jz.jeremistensura.scenario.ProofOfValueManager;
import com.jz.jeremistensura.scenario.SubwayScenarioManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.skill.DemonKingTransformationSkill;
import com.jz.jeremistensura.skill.ElectrificationTrainingManager;
import com.jz.jeremistensura.skill.InsideBarrierManager;
import com.jz.jeremistensura.skill.SalesmanManager;
import com.jz.jeremistensura.skill.TemporalStasisManager;
import com.jz.jeremistensura.starstream.BountyScenarioManager;
import com.jz.jeremistensura.starstream.CosmicAwakeningTrialManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.starstream.StarStreamManager;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.util.ConstellationDefenseHelper;

import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Joins the managers' tick, login, death, damage and interaction hooks to the host's events. Plain
 * notifications (ticks, joins, respawns, clones) come through Architectury; events that are
 * cancelled or need a priority are NeoForge handlers below.
 */
public final class JeremisTensuraEvents {
    private JeremisTensuraEvents() {
    }

    /**
     * Call once during setup: each register adds another listener, so a second call makes every
     * hook run twice.
     */
    public static void registerArchitecturyHooks() {
        // Runs after each server tick in this order, with stopped time updated first;
        // UnannouncedGuiGate, which holds menus queued by ScenarioTensuraMenus.queueOpen, is
        // ticked here alongside the managers.
        TickEvent.SERVER_POST.register(server -> {
            TemporalStasisManager.tick(server);
            SubwayScenarioManager.tick(server);
            ProofOfValueManager.tick(server);
            BountyScenarioManager.tick(server);
            PaidServiceManager.tick(server);
            UnannouncedGuiGate.tick(server);
            CosmicAwakeningTrialManager.tick(server);
            WorldScenarioManager.tick(server);
            PlayerBossScenarioManager.tick(server);
        });
        // The player tick passes Player objects; only ServerPlayer ones reach the sponsor tick,
        // and the rest are skipped.
        TickEvent.PLAYER_POST.register(player -> {
            if (player instanceof ServerPlayer serverPlayer) NpcSponsorManager.tick(serverPlayer);
        });
        // On every login, in this order: Paid Service state, Subway state, story effects, avatar
        // seals, then the first-join guidebook.
        PlayerEvent.PLAYER_JOIN.register(player -> {
            PaidServiceManager.onPlayerLogin(player);
            SubwayScenarioManager.onLoginOrRespawn(player);
            StoryEffectManager.reapply(player);
            AvatarManager.returnSeals(player);
            GuidebookItem.giveOnFirstJoin(player);
        });
        // After a respawn only the Subway state is restored; the login-only steps above are not
        // repeated.
        PlayerEvent.PLAYER_RESPAWN.register((player, conqueredEnd, removalReason) ->
                SubwayScenarioManager.onLoginOrRespawn(player));
        // Whenever a player object is replaced, Subway persistent data and all coins are copied
        // from the old object to the new one, whatever wonGame is.
        PlayerEvent.PLAYER_CLONE.register((original, clone, wonGame) -> {
            SubwayScenarioManager.copyPersistentOnClone(original, clone);
            CoinManager.copyAll(original, clone);
        });
    }

    /**
     * Star Stream commands stay dormant until the Paid Service begins.
     */
    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        // Only commands whose source entity is a ServerPlayer are checked, so console and
        // command-block input passes. The full typed string goes to censorCommand, and a true
        // answer cancels the command before it runs.
        if (event.getParseResults().getContext().getSource().getEntity() instanceof ServerPlayer player
                && PaidServiceManager.censorCommand(player, event.getParseResults().getReader().getString())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        GlobalWorldReset.onServerStopped(event.getServer());
    }

    /**
     * A Salesman's connected souls speak first; otherwise a channel member's line goes to the
     * channel alone, unless barriers split the chat.
     */
    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        // Evaluated left to right: when routeConnect returns true, or any chat barrier exists,
        // channel routing is skipped and this handler leaves the message alone. Only a message the
        // channel claims is cancelled here, which stops its normal broadcast.
        if (!SalesmanManager.routeConnect(event) && !InsideBarrierManager.hasChatBarriers()
                && StarStreamManager.routeChannelChat(event.getPlayer(), event.getMessage())) {
            event.setCanceled(true);
        }
    }

    /**
     * Natural mobs are rejected in the World Scenario dimension; only actors of the current Subway
     * run may spawn there.
     */
    @SubscribeEvent
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        Mob mob = event.getEntity();
        // Only NATURAL spawns are filtered; spawners, commands and other spawn types are not
        // checked here.
        if (event.getSpawnType() == MobSpawnType.NATURAL && SubwayScenarioManager.isSubwayLevel(mob.level())
                && !SubwayScenarioManager.allowScenarioArenaEntity(mob)) {
            event.setCanceled(true);
        }
    }

    /**
     * Damage to an entity held in stopped time is queued until its release.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void queueFrozenDamage(LivingIncomingDamageEvent event) {
        // HIGHEST priority queues the raw amount before onIncomingDamage changes it. A cancelled
        // event then skips onIncomingDamage, which doesn't ask for cancelled events.
        if (event.getEntity() instanceof LivingEntity target
                && TemporalStasisManager.queueDamageIfFrozen(target, event.getSource(), event.getAmount())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof LivingEntity target)) return;
        // The amount passes through three steps in order: Demon King scaling of the whole event,
        // then constellation defence of that result, then the Subway check on the final figure.
        event.setAmount(DemonKingTransformationSkill.modifyOutgoingDamage(event));
        Entity attacker = event.getSource().getEntity();
        // attacker is the source's causing entity and is null for damage with no causing entity,
        // such as a fall; it is passed on as is.
        event.setAmount(ConstellationDefenseHelper.defend(target, attacker, event.getAmount()));
        // A true answer from the Subway cancels the hit and skips recording it as an attack.
        if (SubwayScenarioManager.onIncomingDamage(target, attacker, event.getAmount())) {
            event.setCanceled(true);
            return;
        }
        SubwayScenarioManager.recordPassiveAttacked(target, attacker);
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Pre event) {
        ElectrificationTrainingManager.onDamage(event);
    }

    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        // Healing on a frozen entity is queued by the manager and cancelled now, in the same way
        // as damage.
        if (TemporalStasisManager.queueHealingIfFrozen(event.getEntity(), event.getAmount())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onKnockBack(LivingKnockBackEvent event) {
        // The manager changes the event itself; this hook never cancels it directly.
        TemporalStasisManager.queueKnockbackIfFrozen(event);
    }

    /**
     * A death in stopped time waits for the release, and the King of No Killing resurrects its
     * holder; either cancels the death before the other handlers see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventDeath(LivingDeathEvent event) {
        // && binds tighter than ||, so the King's resurrection is tried only for a server player
        // and only when stopped time has not already taken the death.
        if (TemporalStasisManager.interceptDeathWhileFrozen(event.getEntity(), event.getSource())
                || event.getEntity() instanceof ServerPlayer player && SubwayScenarioManager.tryKingResurrection(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onActualDeath(LivingDeathEvent event) {
        // LOWEST priority runs after preventDeath and the other handlers, so this sees only deaths
        // that stand; client-side deaths are skipped.
        if (event.isCanceled() || event.getEntity().level().isClientSide()) return;
        Entity attacker = event.getSource().getEntity();
        // Every dying entity, player or not, goes to the three scenario managers, with a null
        // attacker when no entity caused the death.
        SubwayScenarioManager.onDeath(event.getEntity(), attacker);
        WorldScenarioManager.onDeath(event.getEntity(), attacker);
        PlayerBossScenarioManager.onDeath(event.getEntity(), attacker);
        // Kill credit uses the causing entity, so a player who fired an arrow counts as the
        // killer.
        if (attacker instanceof ServerPlayer killer) {
            NpcSponsorManager.onKill(killer, event.getEntity());
            ProofOfValueManager.onKill(killer, event.getEntity());
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            NpcSponsorManager.onDeath(player);
            // Advances the player's avatar record once per real death, keyed by UUID.
            AvatarSavedData.get(player.getServer()).advance(player.getUUID());
            ProofOfValueManager.onActualDeath(player);
            // Bounty gets the direct entity, e.g. the projectile itself, not the causing entity
            // used above.
            BountyScenarioManager.onActualDeath(player, event.getSource().getDirectEntity());
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // The sneak state is passed so the Subway can tell a sneaking click from a plain one; a
        // true result cancels the vanilla interaction.
        if (event.getEntity() instanceof ServerPlayer player
                && SubwayScenarioManager.interact(player, event.getTarget(), player.isShiftKeyDown())) {
            event.setCanceled(true);
        }
    }

    /**
     * Using a Soul Token redeems the skill copy it stands for.
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // Only Soul Token stacks are offered to redeem; the item's normal use is cancelled only
        // when redemption succeeds.
        if (event.getEntity() instanceof ServerPlayer player && event.getItemStack().is(ModItems.SOUL_TOKEN.get())
                && SalesmanManager.redeem(player, event.getItemStack())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && SubwayScenarioManager.rightClickBlock(player, event.getPos())) {
            event.setCanceled(true);
        }
    }

    /**
     * The Subway Station Flag can't be thrown away; a cancelled toss puts it back in the inventory.
     */
    @SubscribeEvent
    public static void onToss(ItemTossEvent event) {
        ItemStack stack = event.getEntity().getItem();
        // event.getEntity() is the dropped item entity; after the toss is cancelled its stack is
        // added back to the player's inventory.
        if (event.getPlayer() instanceof ServerPlayer player && SubwayScenarioManager.preventFlagToss(player, stack)) {
            event.setCanceled(true);
            player.getInventory().add(stack);
        }
    }

    @SubscribeEvent
    public static void onBreakBlock(BlockEvent.BreakEvent event) {
        // Checked for any breaker, using the breaking player's level and the block position.
        if (SubwayScenarioManager.protectsBlock(event.getPlayer().level(), event.getPos())) event.setCanceled(true);
    }
}
