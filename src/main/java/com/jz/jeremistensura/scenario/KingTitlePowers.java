/*
 * Applies the powers and restrictions of the subway scenario's king titles to players. The current
 * title is read from SubwayScenarioManager on every check. Per-player state is kept in the tag
 * returned by kingData and is written back with saveKingData after each change. Damage passes
 * through three handlers: incoming (Vengeance debuff, doppelganger cancel, Sacrifice redirect),
 * then outgoing (Vengeance rule, Solitude and Sacrifice bonuses, combat multiplier), then
 * damageConfirmed (Vengeance provocation). A once-per-second tick enforces the Solitude and
 * Conquest rules and expires the Hypocrisy decoy, and scenario code calls the public methods when
 * titles change, for appraisals and for decoys.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.avatar.AvatarEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.skill.AbyssalAuthorityManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "jeremis_tensura")
public final class KingTitlePowers {
    /**
     * Persistent-data key that holds the owner's UUID on a doppelganger. While present, the entity
     * counts as disguised and incoming cancels any damage it deals.
     */
    public static final String DOPPELGANGER_OWNER = "JeremisKingDoppelgangerOwner";
    /**
     * Holds protectors whose redirected Sacrifice hit is in progress. Each entry is added just
     * before that hurt call and removed in a finally block, so the nested incoming event for the
     * protector is not redirected again.
     */
    private static final Set<UUID> SACRIFICE_REDIRECT = new HashSet<>();
    /**
     * 5 * 60 * 20 = 6000 ticks, five minutes at 20 ticks per second. It serves as both the
     * Vengeance provocation window and the Conquest capture time.
     */
    private static final long PROVOKED_TICKS = 5 * 60 * 20;
    private KingTitlePowers() {
    }
    private static String title(ServerPlayer player) {
        return SubwayScenarioManager.kingTitle(player);
    }
    /**
     * The literal is compared against the title, so a null title simply fails to match.
     */
    private static boolean has(ServerPlayer player, String name) {
        return name.equals(title(player));
    }
    /**
     * All expiry timestamps stored in king data are game times of the player's current level.
     */
    private static long now(ServerPlayer player) {
        return player.serverLevel().getGameTime();
    }
    /**
     * && binds tighter than ||: a Hypocrisy player, or any entity carrying the owner key, even
     * when that owner is offline.
     */
    private static boolean disguised(Entity entity) {
        return entity instanceof ServerPlayer player && has(player, "King of Hypocrisy")
                || entity.getPersistentData().hasUUID(DOPPELGANGER_OWNER);
    }
    // Disguised entities get this neutral appraisal instead of their real one; others get null.
    public static String appraisalFor(Entity target) {
        if (!disguised(target)) {
            return null;
        }
        // The owner is the player itself, or else the online player whose UUID is stored; it is
        // null when there is no server or that owner is offline.
        ServerPlayer owner = target instanceof ServerPlayer player ? player
                : target.getServer() == null ? null
                : target.getServer().getPlayerList().getPlayer(
                target.getPersistentData().getUUID(DOPPELGANGER_OWNER));
        // Fallback for a doppelganger whose owner is not online.
        if (owner == null) {
            return "HP 100/100 | MP 100000 | EP 1000000 | Skills: Unknown";
        }
        CompoundTag data = SubwayScenarioManager.kingData(owner);
        // getString yields an empty string for a missing key, so an unset appraisal also falls
        // back to the default text.
        return data.getString("KingFakeAppraisal").isBlank()
                ? "HP 100/100 | SHP 100 | MP 100000 | Aura 100000 | EP 1000000 | Skills: None"
                : data.getString("KingFakeAppraisal");
    }
    public static void setFakeAppraisal(ServerPlayer player, String text) {
        if (!has(player, "King of Hypocrisy")) {
            return;
        }
        CompoundTag tag = SubwayScenarioManager.kingData(player);
        // Only the first 300 characters are kept; a 450-character text stores characters 0 to 299.
        tag.putString("KingFakeAppraisal", text.substring(0, Math.min(300, text.length())));
        SubwayScenarioManager.saveKingData(player, tag);
    }
    public static void onTitleReceived(ServerPlayer player, String title,
                                       SubwayScenarioData scenario) {
        if (!"King of Solitude".equals(title)) {
            return;
        }
        SubwayScenarioData.PlayerState own = scenario.players().get(player.getUUID());
        if (own == null) {
            return;
        }
        SubwayScenarioData.StationState ownStation = scenario.stations().get(own.station);
        if (ownStation == null) {
            return;
        }
        // Stations that share this ownerStation value form one group, and the player's own station
        // is part of it.
        int myOwner = ownStation.ownerStation;
        // Solitude first kills its current station members, then NPCs of the same owner station.
        for (SubwayScenarioData.PlayerState member
                : new ArrayList<>(scenario.players().values())) {
            if (member.player.equals(player.getUUID())) {
                continue;
            }
            SubwayScenarioData.StationState station = scenario.stations().get(member.station);
            if (station == null || station.ownerStation != myOwner) {
                continue;
            }
            ServerPlayer teammate = player.getServer().getPlayerList().getPlayer(member.player);
            // Only teammates who are online, alive and inside the subway are killed; the others
            // are skipped silently.
            if (teammate != null && teammate.isAlive()
                    && SubwayScenarioManager.isInsideSubway(teammate)) {
                teammate.hurt(teammate.damageSources().genericKill(), Float.MAX_VALUE);
            }
        }
        // NPCs are searched only in the player's level, within 950 blocks of its bounding box, and
        // must carry the subway NPC flag. A missing station tag reads as 0.
        for (NpcIncarnationEntity npc : player.serverLevel().getEntitiesOfClass(
                NpcIncarnationEntity.class, player.getBoundingBox().inflate(950.0),
                entity -> entity.isAlive()
                        && entity.getPersistentData().getBoolean("JeremisSubwayNpc"))) {
            SubwayScenarioData.StationState station = scenario.stations().get(
                    npc.getPersistentData().getInt("JeremisSubwayStation"));
            if (station != null && station.ownerStation == myOwner) {
                npc.hurt(npc.damageSources().genericKill(), Float.MAX_VALUE);
            }
        }
        player.sendSystemMessage(Component.literal("King of Solitude: your former station companions have been eliminated.")
                .withStyle(ChatFormatting.RED));
    }
    public static void onTitleLost(ServerPlayer player, String lost) {
        if ("King of Hypocrisy".equals(lost)) {
            // The decoy goes only when Hypocrisy is lost, but Conquest progress and the fake
            // appraisal are cleared for any lost title.
            CompoundTag old = SubwayScenarioManager.kingData(player);
            if (old.hasUUID("KingDecoyUUID")) {
                removeDecoy(player, old.getUUID("KingDecoyUUID"));
            }
        }
        // Read again after removeDecoy before the keys are removed and saved.
        CompoundTag data = SubwayScenarioManager.kingData(player);
        data.remove("KingConquestTarget"); data.remove("KingConquestStart");
        data.remove("KingFakeAppraisal");
        SubwayScenarioManager.saveKingData(player, data);
    }
    public static boolean isStationProtected(MinecraftServer server, SubwayScenarioData data,
                                             int stationNumber) {
        // Protected when a living, online Solitude holder's home station shares the ownerStation
        // of the queried station. For example, stations 3 and 7 both owned by 1, with a Solitude
        // king homed at 7, protect station 3.
        SubwayScenarioData.StationState station = data.stations().get(stationNumber);
        if (station == null) {
            return false;
        }
        for (SubwayScenarioData.PlayerState owner : data.players().values()) {
            SubwayScenarioData.StationState home = data.stations().get(owner.station);
            if (home == null || home.ownerStation != station.ownerStation) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(owner.player);
            if (player != null && player.isAlive() && has(player, "King of Solitude")) {
                return true;
            }
        }
        return false;
    }
    private static boolean enemy(ServerPlayer player, LivingEntity e) {
        // Counts monsters implementing Enemy, any other player, and any mob targeting this player,
        // but never allies (checked both ways), dead entities or the player itself.
        return e != player && e.isAlive() && !e.isAlliedTo(player) && !player.isAlliedTo(e)
                && (e instanceof Enemy || e instanceof ServerPlayer
                || e instanceof Mob mob && mob.getTarget() == player);
    }
    private static int nearbyEnemies(ServerPlayer player) {
        int count = 0;
        for (LivingEntity e : player.serverLevel().getEntitiesOfClass(
                LivingEntity.class, player.getBoundingBox().inflate(16.0),
                candidate -> enemy(player, candidate))) {
            // The box is searched fully and only the returned count is capped, at 50.
            if (++count >= 50) {
                break;
            }
        }
        return count;
    }
    public static double combatEpMultiplier(ServerPlayer player) {
        if (has(player, "King of Sacrifice")) {
            // The 1.0E-6 keeps exact tenths from flooring one step low. Max health is floored at 1
            // to avoid dividing by zero. At 7 of 20 health: 1 - 0.35 = 0.65, giving 6.5, which
            // floors to 6, so the result is 1 + 6 * 0.05 = 1.30.
            int missingSteps = (int) Math.floor(10.0 * Math.max(0.0, 1.0
                    - player.getHealth() / Math.max(1.0F, player.getMaxHealth())) + 1.0E-6);
            return 1 + Math.min(10, missingSteps) * 0.05;
        }
        // Conquest gains 10% only inside a claimed territory other than its home; unclaimed ground
        // (0) gives 1.0.
        if (has(player, "King of Conquest")
                && SubwayScenarioManager.territoryAt(player) > 0
                && SubwayScenarioManager.territoryAt(player)
                != SubwayScenarioManager.homeTerritory(player)) {
            return 1.10;
        }
        // Vengeance gains 5% while engaged, that is, within 100 ticks of its last permitted hit.
        if (has(player, "King of Vengeance")
                && SubwayScenarioManager.kingData(player).getLong("KingVengeanceEngagedUntil")
                > now(player)) {
            return 1.05;
        }
        return 1.0;
    }
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void incoming(LivingIncomingDamageEvent event) {
        // LOWEST priority lets this run after other listeners have set the amount; client events
        // and zero damage are ignored.
        if (event.getEntity().level().isClientSide() || event.getAmount() <= 0) {
            return;
        }
        Entity source = event.getSource().getEntity();
        // Sources under the Vengeance debuff deal 5% less damage.
        if (source instanceof LivingEntity aggressor
                && aggressor.getPersistentData().getLong("KingVengeanceEpDebuffUntil")
                > aggressor.level().getGameTime()) {
            event.setAmount(event.getAmount() * 0.95F);
        }
        // Runs after the debuff scaling, so any hit from a doppelganger is cancelled whatever its
        // amount.
        if (source != null
                && source.getPersistentData().hasUUID(DOPPELGANGER_OWNER)) {
            event.setCanceled(true);
            return;
        }
        // A protector that is already absorbing a redirected hit takes it itself instead of
        // passing it on.
        if (!(event.getEntity() instanceof ServerPlayer target)
                || SACRIFICE_REDIRECT.contains(target.getUUID())) {
            return;
        }
        ServerPlayer protector = null;
        double nearest = Double.POSITIVE_INFINITY;
        for (ServerPlayer player : target.serverLevel().players()) {
            // A protector that is itself the attacker is excluded, so it cannot shield a target
            // from its own hit.
            if (player != target && has(player, "King of Sacrifice") && player.isAlive()
                    && source != player && allies(player, target)) {
                double distance = player.distanceToSqr(target);
                // 12 * 12 = 144, the squared distance for 12 blocks. Among all qualifiers, the
                // nearest one is chosen.
                if (distance <= 12 * 12 && distance < nearest) {
                    nearest = distance;
                    protector = player;
                }
            }
        }
        if (protector == null) {
            return;
        }
        event.setCanceled(true);
        // The protector takes the original source halved; the recursion guard prevents loops.
        SACRIFICE_REDIRECT.add(protector.getUUID());
        try {
            // For example, a 10-damage hit on the target is cancelled and the protector takes 5
            // from the same source. That hit passes through these handlers again, minus the
            // redirect.
            protector.hurt(event.getSource(), Math.max(0, event.getAmount() * 0.5F));
        } finally {
            SACRIFICE_REDIRECT.remove(protector.getUUID());
        }
    }
    private static boolean allies(ServerPlayer protector, ServerPlayer target) {
        // Team alliance in either direction is enough. Otherwise both players need the same
        // nonzero home territory and must both be inside the subway.
        if (protector.isAlliedTo(target) || target.isAlliedTo(protector)) {
            return true;
        }
        return SubwayScenarioManager.homeTerritory(protector) != 0
                && SubwayScenarioManager.homeTerritory(protector)
                == SubwayScenarioManager.homeTerritory(target)
                && SubwayScenarioManager.isInsideSubway(protector)
                && SubwayScenarioManager.isInsideSubway(target);
    }
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void outgoing(LivingDamageEvent.Pre event) {
        // getEntity is the responsible entity, so a player's projectiles pass this check too; the
        // direct-hit bonuses are filtered further down.
        if (event.getNewDamage() <= 0
                || !(event.getSource().getEntity() instanceof ServerPlayer attacker)
                || attacker.level().isClientSide()
                || event.getEntity() == attacker) {
            return;
        }
        float amount = event.getNewDamage();
        if (has(attacker, "King of Vengeance")) {
            CompoundTag data = SubwayScenarioManager.kingData(attacker);
            // There is one key per target UUID. A missing key reads as 0, so a hit on anyone who
            // never struck first is set to 0 damage and the title is revoked.
            long until = data.getLong("KingVengeanceProvoked_"
                    + event.getEntity().getUUID());
            // Vengeance may only attack opponents who struck first.
            if (until <= now(attacker)) {
                SubwayScenarioManager.revokeKingTitle(attacker,
                        "You attacked an opponent who had not struck you first.");
                event.setNewDamage(0);
                return;
            }
            // Engagement lasts 100 ticks (five seconds) for combatEpMultiplier. Strength amplifier
            // 1 lasts 600 ticks.
            data.putLong("KingVengeanceEngagedUntil", now(attacker) + 100);
            SubwayScenarioManager.saveKingData(attacker, data);
            attacker.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST,
                    30 * 20, 1, false, false, true));
        }
        // Projectiles and other indirect damage have a different direct entity and get no flat
        // bonuses.
        if (event.getSource().getDirectEntity() == attacker) {
            // These bonuses apply only to direct hits.
            if (has(attacker, "King of Solitude")) {
                // Hostile mobs, players and mobs that target the player all count.
                amount *= 1 + Math.min(50, nearbyEnemies(attacker)) * 0.02F;
            }
            if (has(attacker, "King of Sacrifice")) {
                int missing = (int) Math.floor(10.0 * (1.0 - attacker.getHealth()
                        / Math.max(1.0F, attacker.getMaxHealth())) + 1.0E-6);
                // Five flat damage per missing tenth of health, at most 50. At 7 of 20 health this
                // adds 30, and the result is then scaled by 1.30 below.
                amount += Math.min(10, Math.max(0, missing)) * 5.0F;
            }
        }
        // Only these three titles can have a multiplier other than 1.0. The multiplier applies to
        // indirect hits as well.
        if (has(attacker, "King of Conquest") || has(attacker, "King of Vengeance")
                || has(attacker, "King of Sacrifice")) {
            amount *= (float) combatEpMultiplier(attacker);
        }
        event.setNewDamage(amount);
    }
    @SubscribeEvent
    public static void damageConfirmed(LivingDamageEvent.Post event) {
        // Post fires once damage has been dealt, and only player victims are handled.
        if (event.getEntity().level().isClientSide() || event.getNewDamage() <= 0
                || !(event.getEntity() instanceof ServerPlayer victim)) {
            return;
        }
        Entity source = event.getSource().getEntity();
        if (source == null || source == victim) {
            return;
        }
        if (has(victim, "King of Vengeance")) {
            CompoundTag data = SubwayScenarioManager.kingData(victim);
            // A confirmed hit gives five minutes to strike back at the attacker and weakens it.
            data.putLong("KingVengeanceProvoked_" + source.getUUID(),
                    now(victim) + PROVOKED_TICKS);
            SubwayScenarioManager.saveKingData(victim, data);
            if (source instanceof LivingEntity living) {
                living.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30 * 20, 1, false, false, true));
                // The until-time makes incoming cut this entity's outgoing damage by 5% for 600
                // ticks.
                living.getPersistentData().putLong("KingVengeanceEpDebuffUntil", now(victim) + 30 * 20);
                living.getPersistentData().putDouble("KingVengeanceEpDebuff", 0.05);
            }
        }
    }
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Work runs only when tickCount is a multiple of 20, about once a second per player.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) {
            return;
        }
        String king = title(player);
        if (king.isBlank()) {
            return;
        }
        if (king.equals("King of Solitude")) {
            // hasFollowers scans every entity in every level, and a single obedient NPC anywhere
            // revokes the title.
            if (!AbyssalAuthorityManager.subordinates(player).isEmpty()
                    || hasFollowers(player)) {
                SubwayScenarioManager.revokeKingTitle(player, "You acquired a subordinate.");
                return;
            }
            int enemies = nearbyEnemies(player);
            if (enemies >= 5) {
                player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 42,
                        Math.min(9, enemies / 5 - 1), true, false, true));
            }
            if (enemies >= 10) {
                // Ten enemies give amplifier 0 and 35 give 2, with a cap of 4.
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 42,
                        Math.min(4, enemies / 10 - 1), true, false, true));
            }
        } else if (king.equals("King of Conquest")) {
            tickConquest(player);
        } else if (king.equals("King of Hypocrisy")) {
            tickDecoy(player);
        }
    }
    private static boolean hasFollowers(ServerPlayer player) {
        if (player.getServer() == null) {
            return false;
        }
        for (var level : player.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof NpcIncarnationEntity npc
                        && npc.getPersistentData().hasUUID("JeremisSubwayObedientOwner")
                        && player.getUUID().equals(npc.getPersistentData()
                        .getUUID("JeremisSubwayObedientOwner"))) {
                    return true;
                }
            }
        }
        return false;
    }
    private static void tickConquest(ServerPlayer player) {
        int area = SubwayScenarioManager.territoryAt(player);
        CompoundTag data = SubwayScenarioManager.kingData(player);
        long now = now(player);
        int home = SubwayScenarioManager.homeTerritory(player);
        // Standing in home territory revokes the title only once the stored grace time has passed.
        // A missing grace key reads as 0.
        if (area != 0 && area == home && now > data.getLong("KingConquestGrace")) {
            SubwayScenarioManager.revokeKingTitle(player, "You entered your own territory.");
            return;
        }
        // Unclaimed ground, having no home, or being at home resets any capture in progress.
        if (area == 0 || home == 0 || area == home) {
            data.remove("KingConquestTarget"); data.remove("KingConquestStart");
        } else {
            SubwayScenarioData scenario = SubwayScenarioData.get(player.getServer());
            SubwayScenarioData.StationState own = scenario.stations().get(home);
            SubwayScenarioData.StationState target = scenario.stations().get(area);
            // Capture is also reset for stations in the king's own ownerStation group and for
            // stations a Solitude king protects.
            if (own == null || target == null || own.ownerStation == target.ownerStation
                    || isStationProtected(player.getServer(), scenario, area)) {
                data.remove("KingConquestTarget"); data.remove("KingConquestStart");
            } else if (data.getInt("KingConquestTarget") != area
                    || !data.contains("KingConquestStart")) {
                data.putInt("KingConquestTarget", area); data.putLong("KingConquestStart", now);
            } else if (now - data.getLong("KingConquestStart") >= PROVOKED_TICKS) {
                data.remove("KingConquestTarget"); data.remove("KingConquestStart");
                // Saved first and read again after: the capture may start the final, which writes
                // the same data.
                SubwayScenarioManager.saveKingData(player, data);
                if (SubwayScenarioManager.conquerTerritory(player, area)) {
                    player.sendSystemMessage(Component.literal("King of Conquest: Territory captured without a flag.")
                            .withStyle(ChatFormatting.GOLD));
                }
                data = SubwayScenarioManager.kingData(player);
            }
            if (area != home) {
                // Resistance amplifier 1 for 45 ticks, renewed each second while in a foreign
                // territory.
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 45, 1, true, false, true));
            }
        }
        // Writes back the updates from every branch, including the data read again after a
        // capture.
        SubwayScenarioManager.saveKingData(player, data);
    }
    private static void tickDecoy(ServerPlayer player) {
        CompoundTag data = SubwayScenarioManager.kingData(player);
        if (!data.hasUUID("KingDecoyUUID")) {
            return;
        }
        Entity entity = findDecoy(player, data.getUUID("KingDecoyUUID"));
        // The decoy is dropped when it is missing, in another level, dead or past its expiry, or
        // when the owner is dead. The expiry and cooldown keys are left in place.
        if (!(entity instanceof AvatarEntity decoy) || decoy.level() != player.level()
                || !decoy.isAlive() || now(player) >= data.getLong("KingDecoyExpires")
                || !player.isAlive()) {
            removeDecoy(player, data.getUUID("KingDecoyUUID"));
            data.remove("KingDecoyUUID");
            SubwayScenarioManager.saveKingData(player, data);
        }
    }
    /**
     * Returns 1 on success and 0 on any refusal. An existing decoy is replaced, and the cooldown
     * applies only after a successful spawn.
     */
    public static int summonDecoy(ServerPlayer player) {
        if (!has(player, "King of Hypocrisy")) {
            return 0;
        }
        CompoundTag data = SubwayScenarioManager.kingData(player);
        if (now(player) < data.getLong("KingDecoyCooldown")) {
            return 0;
        }
        if (data.hasUUID("KingDecoyUUID")) {
            removeDecoy(player, data.getUUID("KingDecoyUUID"));
        }
        AvatarEntity npc = ModEntities.AVATAR.get().create(player.serverLevel());
        if (npc == null) {
            return 0;
        }
        npc.configureKingDoppelganger(player, 20 * 60);
        // The decoy spawns 1.5 blocks off the player on both X and Z, with the player's yaw.
        npc.moveTo(player.getX() + 1.5, player.getY(), player.getZ() + 1.5, player.getYRot(), 0);
        if (!player.serverLevel().addFreshEntity(npc)) {
            return 0;
        }
        data.putUUID("KingDecoyUUID", npc.getUUID());
        // The lifetime is 1200 ticks (one minute), and the next summon is allowed 2400 ticks (two
        // minutes) from now.
        data.putLong("KingDecoyExpires", now(player) + 20 * 60);
        data.putLong("KingDecoyCooldown", now(player) + 20 * 120);
        SubwayScenarioManager.saveKingData(player, data);
        return 1;
    }
    private static Entity findDecoy(ServerPlayer owner, UUID id) {
        if (owner.getServer() == null) {
            return null;
        }
        for (var level : owner.getServer().getAllLevels()) {
            // The UUID is looked up level by level, and the first match is returned.
            Entity candidate = level.getEntity(id);
            if (candidate != null) {
                return candidate;
            }
        }
        return null;
    }
    private static void removeDecoy(ServerPlayer owner, UUID id) {
        Entity candidate = findDecoy(owner, id);
        // Avatars go through discardManaged; any other entity found under that UUID is discarded
        // plainly.
        if (candidate instanceof AvatarEntity avatar) {
            avatar.discardManaged();
        } else if (candidate != null) {
            candidate.discard();
        }
    }
    public static void onEntityDeath(LivingEntity victim) {
        // Once the key is removed, the dead doppelganger no longer counts as disguised and its
        // damage is no longer cancelled.
        if (victim.getPersistentData().hasUUID(DOPPELGANGER_OWNER)) {
            victim.getPersistentData().remove(DOPPELGANGER_OWNER);
        }
    }
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The decoy is removed on logout so it does not remain in the world while its owner is
            // offline.
            CompoundTag data = SubwayScenarioManager.kingData(player);
            if (data.hasUUID("KingDecoyUUID")) {
                removeDecoy(player, data.getUUID("KingDecoyUUID"));
                data.remove("KingDecoyUUID");
                SubwayScenarioManager.saveKingData(player, data);
            }
        }
    }
}
