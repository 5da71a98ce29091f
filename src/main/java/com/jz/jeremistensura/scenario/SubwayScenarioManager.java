/*
 * Runs the subway scenario inside the shared scenario arena dimension. On first entry it places a
 * structure template; after that, `tick` drives a server-wide phase machine: idle, then gathering,
 * election, struggle and final, then back to a reset run. Shared state is split in two.
 * `SubwayScenarioData` holds the phase, station and participant state and marker timers. Each
 * player's own compound sits under PlayerPersisted/JeremisSubway; `playerData` returns a copy of
 * it, so every edit must be written back through `savePlayerData`. Event hooks (`usePortal`,
 * `rightClickBlock`, `interact`, `onIncomingDamage`, `onDeath`, `onLoginOrRespawn`) change the
 * same state between ticks. `init` must run once to register the skill listeners.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.item.DokkaebiMysteryBoxItem;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.skill.SkillFeedback;
import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;
import com.jz.jeremistensura.starstream.NpcDokkaebiManager;
import com.jz.jeremistensura.starstream.StarStreamManager;
import com.jz.jeremistensura.util.ConstellationDefenseHelper;
import com.mojang.logging.LogUtils;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.entity.MonsterEntityTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Static-only holder: the private constructor prevents instances, and all run state lives in
 * `SubwayScenarioData` or in entity and player persistent data.
 */
public final class SubwayScenarioManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The dimension is shared with `WorldScenarioManager`, so membership checks combine this key
     * with `SUBWAY_BOUNDS` instead of relying on the dimension alone.
     */
    public static final ResourceKey<Level> DIMENSION = WorldScenarioManager.WORLD_SCENARIO_ARENA;
    private static final ResourceLocation SUBWAY_TEMPLATE = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "subway_main");
    /**
     * Every relative position below is turned into a world position through `world()`, which adds
     * this origin.
     */
    public static final BlockPos SUBWAY_ORIGIN = new BlockPos(8192, 32, 8192);
    private static final int SIZE_X = 572, SIZE_Y = 71, SIZE_Z = 841;
    /**
     * Bounds are padded by 2 blocks on each side of the template size. For example, X runs from
     * 8192 - 2 = 8190 to 8192 + 572 + 2 = 8766. Both entity containment and block protection use
     * this box.
     */
    private static final AABB SUBWAY_BOUNDS = new AABB(SUBWAY_ORIGIN.getX() - 2, SUBWAY_ORIGIN.getY() - 2, SUBWAY_ORIGIN.getZ() - 2,
        SUBWAY_ORIGIN.getX() + SIZE_X + 2, SUBWAY_ORIGIN.getY() + SIZE_Y + 2, SUBWAY_ORIGIN.getZ() + SIZE_Z + 2);
    /**
     * Tick counts compared against overworld game time at 20 ticks per second: 6000 is 5 minutes
     * of gathering, 600 is a 30-second flag hold, 144000 is 2 hours of struggle, 36000 is the
     * 30-minute capture checkpoint, 24000 is the 20-minute final, and 240 * 20 = 4800 ticks is the
     * marker respawn delay.
     */
    private static final long GATHER_TIME = 6000L, FLAG_HOLD_TIME = 600L, STRUGGLE_TIME = 144000L, KING_CHECKPOINT = 36000L, FINAL_TIME = 24000L, MARKER_RESPAWN = 240L * 20L;
    private static final int STATION_NPC_COUNT = 5;
    /**
     * Squared distances, so the radii are 5 blocks to spawn a marker group and 15 blocks to
     * despawn one. The gap between them stops a group from flickering when a player stands near
     * one edge.
     */
    private static final double MARKER_SPAWN_DISTANCE_SQ = 25.0D, MARKER_DESPAWN_DISTANCE_SQ = 225.0D;
    /**
     * Relative position of the loot chest; `initializeSubwayLoot` fills slots 12 and 13 of it once
     * per run data.
     */
    private static final BlockPos SUBWAY_LOOT_CHEST = new BlockPos(445, 2, 7);
    /**
     * Keys written into entity persistent data; cleanup, damage filtering and arena admission all
     * select entities by these tags.
     */
    public static final String TAG_SUBWAY_NPC = "JeremisSubwayNpc", TAG_SUBWAY_ENEMY = "JeremisSubwayEnemy", TAG_SUBWAY_MARKER = "JeremisSubwayMarker";
    public static final String TAG_STATION = "JeremisSubwayStation", TAG_RUN = "JeremisSubwayRun", TAG_BEHAVIOR = "JeremisSubwayBehavior", TAG_FLAG = "JeremisSubwayFlag", TAG_FINAL_BOSS = "JeremisSubwayFinalBoss", TAG_OBEDIENT_OWNER = "JeremisSubwayObedientOwner";
    /**
     * The player's subway data is nested two levels deep, under PLAYER_PERSISTED and then
     * PLAYER_DATA.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted", PLAYER_DATA = "JeremisSubway";
    private static final String ACTIVE = "Active", RETURN_DIMENSION = "ReturnDimension", PORTAL_COOLDOWN = "PortalCooldown";
    private static final String HOLDING_STATION = "HoldingStation", HOLDING_SINCE = "HoldingSince", HOLDING_DAMAGE = "HoldingDamage";
    private static final String HAD_MAYFLY = "HadMayfly";
    /**
     * Station N uses index N - 1 in both this list and `STATION_SPAWNS`, so the two lists must
     * stay in the same order. The flag banner sits one block above each centre, and a click on
     * either the centre or that block counts as the flagpole.
     */
    private static final List<BlockPos> STATION_CENTERS = List.of(
        new BlockPos(259, 47, 246), new BlockPos(51, 47, 463), new BlockPos(264, 47, 540),
        new BlockPos(459, 47, 788), new BlockPos(559, 47, 532), new BlockPos(433, 47, 344));
    /**
     * Players are teleported 3 blocks above these positions, both on entry and when they are
     * pulled back after leaving the bounds.
     */
    private static final List<BlockPos> STATION_SPAWNS = List.of(
        new BlockPos(289, 48, 246), new BlockPos(18, 48, 462), new BlockPos(264, 48, 552),
        new BlockPos(458, 48, 755), new BlockPos(560, 48, 562), new BlockPos(433, 48, 344));

    /**
     * A marker's index in its list forms its key, such as "redstone:4". That key is stored in the
     * respawn timers and in spawned entities' tags, so reordering a list changes which timer each
     * position uses.
     */
    private static final List<BlockPos> GOLD_MARKERS = List.of(new BlockPos(451, 1, 11));
    private static final List<BlockPos> REDSTONE_MARKERS = List.of(new BlockPos(56, 43, 433),
        new BlockPos(158, 43, 269), new BlockPos(158, 43, 433), new BlockPos(163, 43, 614),
        new BlockPos(243, 43, 614), new BlockPos(244, 43, 424), new BlockPos(431, 43, 619),
        new BlockPos(435, 43, 817), new BlockPos(452, 43, 418), new BlockPos(454, 43, 88),
        new BlockPos(454, 43, 129), new BlockPos(454, 43, 160), new BlockPos(454, 43, 185),
        new BlockPos(454, 43, 224), new BlockPos(454, 43, 271), new BlockPos(535, 43, 268),
        new BlockPos(538, 43, 562));
    private static final List<BlockPos> COPPER_MARKERS = List.of(new BlockPos(105, 43, 433),
        new BlockPos(158, 43, 320), new BlockPos(158, 43, 352), new BlockPos(158, 43, 393),
        new BlockPos(158, 43, 459), new BlockPos(158, 43, 493), new BlockPos(158, 43, 534),
        new BlockPos(158, 43, 575), new BlockPos(184, 43, 267), new BlockPos(200, 43, 267),
        new BlockPos(240, 43, 267), new BlockPos(241, 43, 469), new BlockPos(242, 43, 559),
        new BlockPos(272, 43, 267), new BlockPos(284, 43, 421), new BlockPos(292, 43, 617),
        new BlockPos(298, 43, 267), new BlockPos(321, 43, 420), new BlockPos(334, 43, 617),
        new BlockPos(337, 43, 267), new BlockPos(358, 43, 617), new BlockPos(363, 43, 421),
        new BlockPos(364, 43, 267), new BlockPos(389, 43, 267), new BlockPos(391, 43, 617),
        new BlockPos(404, 43, 421), new BlockPos(413, 43, 267), new BlockPos(435, 43, 676),
        new BlockPos(435, 43, 726), new BlockPos(435, 43, 777), new BlockPos(454, 43, 305),
        new BlockPos(454, 43, 363), new BlockPos(505, 43, 267), new BlockPos(538, 43, 303),
        new BlockPos(538, 43, 344), new BlockPos(538, 43, 399), new BlockPos(538, 43, 469),
        new BlockPos(538, 43, 521));
    private static final List<BlockPos> COAL_MARKERS = List.of(new BlockPos(449, 3, 81),
        new BlockPos(451, 4, 112), new BlockPos(450, 5, 96), new BlockPos(459, 5, 89),
        new BlockPos(465, 5, 75), new BlockPos(467, 5, 106), new BlockPos(470, 5, 86),
        new BlockPos(437, 6, 61), new BlockPos(443, 6, 73), new BlockPos(437, 7, 30),
        new BlockPos(438, 7, 45), new BlockPos(462, 7, 67), new BlockPos(461, 8, 53),
        new BlockPos(462, 8, 34), new BlockPos(469, 8, 100));
    /**
     * The list order sets the menu order. Each title's lowercase, underscore-joined form is the
     * token that `handlePopup` matches against.
     */
    private static final List<String> KING_TITLES = List.of(
        "King of No Killing", "King of Solitude", "King of Vengeance",
        "King of Sacrifice", "King of Hypocrisy", "King of Conquest"
    );

    /**
     * `initialized` keeps listeners from being registered twice. `generating` rejects a nested
     * generation call while placement is in progress and is cleared in a finally block.
     */
    private static boolean initialized, generating;

    private SubwayScenarioManager() {}

    /**
     * Idempotent: repeated calls after the first return before registering anything.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        SkillEvents.ACTIVATE_SKILL.register(SubwayScenarioManager::blockUltimateActivation);
        SkillEvents.TOGGLE_SKILL.register(SubwayScenarioManager::blockUltimateToggle);
        TensuraSkillEvents.SKILL_GRIEF_PRE.register(SubwayScenarioManager::blockSubwaySkillGrief);
    }

    /**
     * Adapts the activation event signature to the shared ultimate check; the hold time and mode
     * are not consulted.
     */
    private static EventResult blockUltimateActivation(Changeable<ManasSkillInstance> selected, LivingEntity actor, int heldTicks, int mode) {
        return denyUltimate(selected, actor);
    }

    private static EventResult blockUltimateToggle(Changeable<ManasSkillInstance> selected, LivingEntity actor) {
        return denyUltimate(selected, actor);
    }

    /**
     * Interrupts any skill's block griefing whose target point falls inside the protected subway
     * box, whichever entity caused it.
     */
    private static EventResult blockSubwaySkillGrief(ManasSkillInstance skill, Level level, Entity actor, double x, double y, double z) {
        return protectsBlock(level, BlockPos.containing(x, y, z)) ? EventResult.interruptFalse() : EventResult.pass();
    }

    /**
     * Only active participants are restricted, and every other actor passes through. An
     * Ultimate-type skill gets an action-bar notice and interruptFalse, which cancels the
     * activation or toggle.
     */
    private static EventResult denyUltimate(Changeable<ManasSkillInstance> selected, LivingEntity actor) {
        if (!(actor instanceof ServerPlayer player) || !isActiveParticipant(player) || selected == null || selected.isEmpty()) return EventResult.pass();
        ManasSkillInstance instance = selected.get();
        if (instance.getSkill() instanceof Skill skill && skill.getType() == Skill.SkillType.ULTIMATE) {
            player.displayClientMessage(Component.literal("Ultimate Skills are sealed inside Main Scenario #4.").withStyle(ChatFormatting.RED), true);
            return EventResult.interruptFalse();
        }
        return EventResult.pass();
    }

    public static boolean isSubwayLevel(Level level) { return level != null && level.dimension().equals(DIMENSION); }

    /**
     * Every phase other than "idle" and "complete" counts as a live run.
     */
    public static boolean hasActive(MinecraftServer server) {
        if (server == null) return false;
        String phase = SubwayScenarioData.get(server).phase();
        return !"idle".equals(phase) && !"complete".equals(phase);
    }


    /** Reopens the current player-specific scenario card without auto-entry and without granting a scenario flag. */
    public static int status(ServerPlayer player) {
        // Returns 0 when no run is live. Returns 1 once a message or card has been shown,
        // including the non-participant notice.
        if (player == null || player.getServer() == null || !hasActive(player.getServer())) return 0;
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        SubwayScenarioData.PlayerState state = data.players().get(player.getUUID());
        if (state == null) {
            player.sendSystemMessage(Component.literal("Main Scenario #4 is active, but you are not a participant.").withStyle(ChatFormatting.GRAY));
            return 1;
        }
        // During the struggle, a station that still lacks a representative is in its own election,
        // so its members see the election card rather than the struggle card.
        switch (data.phase()) {
            case "gathering", "election" -> openElectionCard(player, state.station);
            case "struggle" -> {
                refreshStationTargets(data);
                SubwayScenarioData.StationState representing = data.station(state.station);
                if (representing.representative == null) openElectionCard(player, state.station);
                else openStruggleCard(player, state.station);
            }
            case "final" -> openFinalCard(player, player.getServer().isSingleplayer());
            // Unknown phases open nothing and report 0, so callers can tell that no card was
            // shown.
            default -> { return 0; }
        }
        return 1;
    }

    public static boolean isInsideSubway(Entity entity) { return entity != null && isSubwayLevel(entity.level()) && SUBWAY_BOUNDS.contains(entity.position()); }

    /**
     * Both conditions are needed. The personal ACTIVE flag survives until `returnToEntrance`
     * clears it, while `onDeath` removes the player from the server map first, so a dead
     * participant awaiting return fails here.
     */
    public static boolean isActiveParticipant(ServerPlayer player) {
        if (player == null || !ScenarioRules.enabled(player)) return false;
        return playerData(player).getBoolean(ACTIVE) && SubwayScenarioData.get(player.getServer()).players().containsKey(player.getUUID());
    }

    /**
     * Active participants report a fixed level 3; everyone else reports -1.
     */
    public static int currentDifficultyLevel(ServerPlayer player) { return isActiveParticipant(player) ? 3 : -1; }

    /**
     * The forfeit marker is set before the kill so death handling can see it; `onDeath` removes it
     * again once the participant has been dropped from the run.
     */
    private static void exitBeforeCompletion(ServerPlayer player, SubwayScenarioData data) {
        if (player == null || data == null) return;
        player.getPersistentData().putBoolean("JeremisSubwayPortalForfeit", true);
        player.displayClientMessage(Component.literal("You abandoned Main Scenario #4 before completion. The scenario will execute you and remove you from the Subway.").withStyle(ChatFormatting.RED), true);
        player.kill();
    }

    /**
     * NPCs are permitted only after the structure exists and while a run is live.
     */
    public static boolean permitsSubwayNpc(ServerLevel level) {
        if (level == null || !isSubwayLevel(level)) return false;
        SubwayScenarioData data = SubwayScenarioData.get(level.getServer());
        return data.subwayGenerated() && !"idle".equals(data.phase()) && !"complete".equals(data.phase());
    }

    /** Allows only current Subway run entities inside the protected Subway container. */
    public static boolean allowScenarioArenaEntity(Entity entity) {
        // Final-boss entities are admitted anywhere only if they belong to the current run.
        // Everything else must be inside the subway box and either carry the current run's NPC or
        // enemy tag, or be an incarnation whose scenario id equals the run id.
        if (entity == null || !(entity.level() instanceof ServerLevel level) || !permitsSubwayNpc(level)) return false;
        CompoundTag tags = entity.getPersistentData();
        SubwayScenarioData data = SubwayScenarioData.get(level.getServer());
        boolean currentRun = data.runId() != null && tags.hasUUID(TAG_RUN) && data.runId().equals(tags.getUUID(TAG_RUN));
        if (tags.getBoolean(TAG_FINAL_BOSS)) return currentRun;
        if (!isInsideSubway(entity)) return false;
        if (currentRun && (tags.getBoolean(TAG_SUBWAY_NPC) || tags.getBoolean(TAG_SUBWAY_ENEMY))) return true;
        return entity instanceof NpcIncarnationEntity npc && data.runId() != null
            && npc.scenarioId().filter(data.runId()::equals).isPresent();
    }

    /**
     * The cooldown is stored as an absolute overworld time and saved before any branching, so
     * repeated portal contacts within 60 ticks do nothing. Inside the subway, a live participant
     * forfeits and is killed, while anyone else is simply sent back. Outside, only the overworld
     * connects.
     */
    public static void usePortal(ServerPlayer player, BlockPos portalPos) {
        if (player == null || portalPos == null || player.getServer() == null) return;
        CompoundTag personal = playerData(player);
        long now = player.getServer().overworld().getGameTime();
        if (personal.getLong(PORTAL_COOLDOWN) > now) return;
        personal.putLong(PORTAL_COOLDOWN, now + 60L);
        savePlayerData(player, personal);
        if (isInsideSubway(player)) {
            SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
            String phase = data.phase();
            if (isActiveParticipant(player) && !"idle".equals(phase) && !"complete".equals(phase)) exitBeforeCompletion(player, data);
            else returnToEntrance(player);
            return;
        }
        if (!player.level().dimension().equals(Level.OVERWORLD)) {
            player.displayClientMessage(Component.literal("This subway entrance is disconnected from the surface line.").withStyle(ChatFormatting.RED), true);
            return;
        }
        enter(player, portalPos);
    }

    /**
     * The checks run in order: rules enabled, no pending reset, dimension loaded, structure
     * present, not death-locked, not in the final. Each refusal sends a message and leaves the
     * player's data untouched.
     */
    private static void enter(ServerPlayer player, BlockPos portalPos) {
        if (!ScenarioRules.requireEnabled(player)) return;
        if (GlobalWorldReset.isPending(player.getServer())) {
            player.sendSystemMessage(Component.literal("The scenario world is queued for regeneration. Please wait for the next server restart.").withStyle(ChatFormatting.RED));
            return;
        }
        ServerLevel subway = player.getServer().getLevel(DIMENSION);
        if (subway == null) {
            player.sendSystemMessage(Component.literal("The World Scenario dimension is unavailable.").withStyle(ChatFormatting.RED));
            return;
        }
        if (!generateSubway(subway)) {
            player.sendSystemMessage(Component.literal("The subway structure could not be generated.").withStyle(ChatFormatting.RED));
            return;
        }
        SubwayScenarioData state = SubwayScenarioData.get(player.getServer());
        if (ScenarioCancellationManager.isSubwayDeathLocked(player, state)) {
            player.sendSystemMessage(Component.literal("You cannot re-enter Main Scenario #4 until the current run ends.").withStyle(ChatFormatting.RED));
            return;
        }
        if ("final".equals(state.phase())) {
            player.sendSystemMessage(Component.literal("Main Scenario #4 is in its final battle; new participants cannot enter.").withStyle(ChatFormatting.RED));
            return;
        }
        CompoundTag personal = playerData(player);
        // The return point and prior flight permission are captured only when the player is not
        // already ACTIVE, so a second entry does not overwrite the original surface position.
        if (!personal.getBoolean(ACTIVE)) {
            personal.putString(RETURN_DIMENSION, player.level().dimension().location().toString());
            personal.putDouble("ReturnX", player.getX());
            personal.putDouble("ReturnY", player.getY());
            personal.putDouble("ReturnZ", player.getZ());
            personal.putFloat("ReturnYaw", player.getYRot());
            personal.putFloat("ReturnPitch", player.getXRot());
            personal.putBoolean(HAD_MAYFLY, player.getAbilities().mayfly);
        }
        personal.putBoolean(ACTIVE, true); savePlayerData(player, personal);
        // A station from 1 to 6 is rolled, but the station held by the returned PlayerState is
        // what is used, so a player already registered keeps that station.
        int station = 1 + subway.getRandom().nextInt(6);
        SubwayScenarioData.PlayerState playerState = state.player(player.getUUID(), station);
        station = playerState.station;
        BlockPos spawn = world(STATION_SPAWNS.get(station - 1));
        player.teleportTo(subway, spawn.getX() + 0.5D, spawn.getY() + 3.0D, spawn.getZ() + 0.5D, Set.of(), player.getYRot(), 0.0F);
        long now = player.getServer().overworld().getGameTime();
        // Entry into an idle or finished run starts a new one. It clears leftover actors, resets
        // the run, and registers this player again after the reset. Gathering then ends after 1
        // tick in singleplayer, or after `GATHER_TIME` otherwise.
        if ("idle".equals(state.phase()) || "complete".equals(state.phase())) {
            cleanupSubwayActors(subway);
            state.resetRun();
            state.player(player.getUUID(), station);
            state.begin("gathering", now + (player.getServer().isSingleplayer() ? 1L : GATHER_TIME));
        }
        player.sendSystemMessage(Component.literal("You entered Station " + station + (player.getServer().isSingleplayer() ? ". The scenario is beginning." : ". Main Scenario #4 begins after the five-minute gathering period.")).withStyle(ChatFormatting.AQUA));
        bringDokkaebi(player);
    }

    /**
     * Synchronized, and `generating` guards against re-entry while placement runs. Once the
     * structure exists, this still calls `initializeSubwayLoot`, so a loot fill that failed
     * earlier is retried on later entries.
     */
    private static synchronized boolean generateSubway(ServerLevel level) {
        SubwayScenarioData data = SubwayScenarioData.get(level.getServer());
        if (data.subwayGenerated()) { initializeSubwayLoot(level, data); return true; }
        if (generating) return false;
        generating = true;
        try {
            StructureTemplate template = level.getStructureManager().get(SUBWAY_TEMPLATE).orElse(null);
            if (template == null) {
                LOGGER.error("Missing subway structure template {}", SUBWAY_TEMPLATE);
                return false;
            }
            StructurePlaceSettings settings = new StructurePlaceSettings().setMirror(Mirror.NONE).setRotation(Rotation.NONE).setIgnoreEntities(false);
            // The final argument 2 is `Block.UPDATE_CLIENTS`. A failed placement leaves the
            // generated flag false, so the next entry tries again.
            boolean placed = template.placeInWorld(level, SUBWAY_ORIGIN, SUBWAY_ORIGIN, settings, level.getRandom(), 2);
            if (!placed) return false;
            level.setBlock(world(STATION_CENTERS.get(2)), Blocks.EMERALD_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
            data.setSubwayGenerated(true); initializeSubwayLoot(level, data);
            LOGGER.info("Generated Main Scenario #4 subway at {} on first entry", SUBWAY_ORIGIN);
            return true;
        } finally { generating = false; }
    }

    /**
     * The chest's chunk is loaded first so its block entity can be found. If no container is
     * there, the method returns without setting `lootInitialized`, which lets a later call retry.
     */
    private static void initializeSubwayLoot(ServerLevel level, SubwayScenarioData data) {
        if (data.lootInitialized()) return;
        BlockPos chestPos = world(SUBWAY_LOOT_CHEST);
        level.getChunk(chestPos.getX() >> 4, chestPos.getZ() >> 4);
        if (!(level.getBlockEntity(chestPos) instanceof Container container)) return;
        container.setItem(12, randomLootBox(level.getRandom()));
        container.setItem(13, randomLootBox(level.getRandom()));
        container.setChanged(); data.setLootInitialized(true);
    }

    /**
     * Picks one of six box types uniformly; `nextInt(6)` returns 0 to 5, and the default branch
     * covers 5.
     */
    private static ItemStack randomLootBox(RandomSource random) {
        DokkaebiMysteryBoxItem item = switch (random.nextInt(6)) {
            case 0 -> ModItems.SWORD_MYSTERY_BOX.get();
            case 1 -> ModItems.AXE_MYSTERY_BOX.get();
            case 2 -> ModItems.PICKAXE_MYSTERY_BOX.get();
            case 3 -> ModItems.SHOVEL_MYSTERY_BOX.get();
            case 4 -> ModItems.HOE_MYSTERY_BOX.get();
            default -> ModItems.SCYTHE_MYSTERY_BOX.get();
        };
        return new ItemStack(item);
    }

    /**
     * A player who already has a stream channel has that channel's dokkaebi called. Otherwise a
     * new one is spawned nearby and joined with fixed contract terms; if spawning fails, the
     * player simply enters without a stream.
     */
    private static void bringDokkaebi(ServerPlayer player) {
        UUID owner = StarStreamManager.channelOwner(player);
        if (owner != null) {
            NpcDokkaebiManager.callDokkaebi(player);
            return;
        }
        NpcDokkaebiEntity dokkaebi = NpcDokkaebiManager.spawnNear(player);
        if (dokkaebi == null) return;
        StarStreamManager.joinNpcDokkaebiChannel(player, dokkaebi, new StarStreamManager.ContractTerms(false, 50, true, true, false));
        player.sendSystemMessage(Component.literal(dokkaebi.dokkaebiName() + " opened a channel to stream your subway scenario.").withStyle(ChatFormatting.AQUA));
    }

    /**
     * For example, station 1's centre (259, 47, 246) becomes (8451, 79, 8438).
     */
    private static BlockPos world(BlockPos relative) { return SUBWAY_ORIGIN.offset(relative); }

    /** Main dimension tick hook. Keeps participants, stations, NPCs and final boss enforcement active. */
    public static void tick(MinecraftServer server) {
        // Follower and King-bonus upkeep runs in every phase, participant restrictions run every
        // tick, and phase logic runs only on ticks divisible by 20. The phase is read again after
        // the switch, so a run that moves from election to struggle within this tick also gets
        // marker and NPC processing.
        if (server == null) return;
        long now = server.overworld().getGameTime();
        if (!ScenarioRules.enabled(server)) {
            evacuateDisabled(server);
            return;
        }
        tickObedientFollowers(server);
        if (now % 20L == 0L) enforceKingBonuses(server);
        SubwayScenarioData data = SubwayScenarioData.get(server);
        if ("idle".equals(data.phase()) || "complete".equals(data.phase())) return;
        ServerLevel level = server.getLevel(DIMENSION);
        if (level == null || !data.subwayGenerated()) return;
        // The participant map is copied because teleports and the calls they trigger may change it
        // during the loop.
        for (SubwayScenarioData.PlayerState participant : new ArrayList<>(data.players().values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player == null || !playerData(player).getBoolean(ACTIVE)) continue;
            enforceParticipantRestrictions(player, participant);
        }
        if (now % 20L != 0L) return;
        switch (data.phase()) {
            case "gathering" -> { showGatheringStatus(server, data, now); if (now >= data.phaseEnds()) beginElection(server, level, data, now); }
            case "election" -> tickRepresentativeSelections(server, level, data, now);
            case "struggle" -> { refreshStationTargets(data); tickRepresentativeSelections(server, level, data, now); tickStruggle(server, level, data, now); }
            case "final" -> tickFinal(server, level, data, now);
            default -> {}
        }
        if ("election".equals(data.phase()) || "struggle".equals(data.phase())) { tickMarkerSpawns(server, level, data, now); tickStationNpcAi(server, level, data); }
    }

    /** Whether any online player is currently in the scenario dimension. */
    public static boolean hasParticipants(MinecraftServer server) {
        if (server == null) return false;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level().dimension().equals(DIMENSION)) return true;
        }
        return false;
    }

    /**
     * The station is clamped to 1 through 6 before indexing, so a corrupt value cannot index
     * outside the spawn list.
     */
    private static void enforceParticipantRestrictions(ServerPlayer player, SubwayScenarioData.PlayerState state) {
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        // Outside the final, participants who leave the subway are sent back to their station spawn.
        if (!"final".equals(data.phase()) && (!player.level().dimension().equals(DIMENSION) || !SUBWAY_BOUNDS.contains(player.position()))) {
            BlockPos spawn = world(STATION_SPAWNS.get(Math.max(1, Math.min(6, state.station)) - 1));
            player.teleportTo(player.getServer().getLevel(DIMENSION), spawn.getX() + 0.5D, spawn.getY() + 3.0D, spawn.getZ() + 0.5D, Set.of(), player.getYRot(), 0.0F);
        }
        // Flight is removed each tick for survival and adventure players. The ability update is
        // sent only when something actually changed, to avoid a packet every tick.
        if (!player.isCreative() && !player.isSpectator()) {
            boolean changed = player.getAbilities().flying || player.getAbilities().mayfly;
            player.getAbilities().flying = false;
            player.getAbilities().mayfly = false;
            if (changed) player.onUpdateAbilities();
        }
    }

    private static void showGatheringStatus(MinecraftServer server, SubwayScenarioData data, long now) {
        // Rounds remaining seconds up. For example, 21 ticks left gives (21 + 19) / 20 = 2
        // seconds, and the result never drops below 0.
        long seconds = Math.max(0L, (data.phaseEnds() - now + 19L) / 20L);
        Component line = Component.literal("Main Scenario #4 • Gathering participants • " + formatTime(seconds)).withStyle(ChatFormatting.AQUA);
        for (UUID id : new ArrayList<>(data.players().keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) SkillFeedback.status(player, line);
        }
    }

    /**
     * Minutes are unpadded and seconds are zero-padded: 125 seconds formats as "2:05".
     */
    private static String formatTime(long seconds) { return (seconds / 60L) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60L); }

    /** Ends a live run. Returns 1 only when a live run existed. */
    public static int stop(MinecraftServer server) {
        if (server == null || !hasActive(server)) return 0;
        evacuateDisabled(server);
        return 1;
    }

    /**
     * Used both by `stop` and when scenario rules are disabled. Online participants are returned,
     * tagged actors and banners are removed, and the run data is reset; offline participants are
     * handled by `onLoginOrRespawn` later.
     */
    private static void evacuateDisabled(MinecraftServer server) {
        SubwayScenarioData data = SubwayScenarioData.get(server);
        if ("idle".equals(data.phase()) || "complete".equals(data.phase())) return;
        for (UUID id : new ArrayList<>(data.players().keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) returnToEntrance(player);
        }
        ServerLevel level = server.getLevel(DIMENSION);
        if (level != null) cleanupSubwayActors(level);
        data.resetRun();
    }

    private static void cleanupSubwayActors(ServerLevel level) {
        if (level == null) return;
        // The search box is 32 blocks wider than the subway. The final boss is searched around the
        // world origin instead, because the final arena is set up around (0, 8, 0).
        level.getEntities((Entity) null, SUBWAY_BOUNDS.inflate(32.0D), entity -> entity.getPersistentData().getBoolean(TAG_SUBWAY_NPC) || entity.getPersistentData().getBoolean(TAG_SUBWAY_ENEMY) || entity.getPersistentData().getBoolean(TAG_FLAG)).forEach(Entity::discard);
        level.getEntities((Entity) null, new AABB(-64.0D, 0.0D, -64.0D, 64.0D, 128.0D, 64.0D), entity -> entity.getPersistentData().getBoolean(TAG_FINAL_BOSS)).forEach(Entity::discard);
        for (int station = 1; station <= 6; station++) removeFlagBlock(level, station);
    }

    /**
     * The election has no deadline, so phaseEnds is 0. Every station starts as its own owner with
     * no target, representative or holder. Clearing `npcRosterInitialized` makes
     * `ensureStationContent` top up and re-tag the roster.
     */
    private static void beginElection(MinecraftServer server, ServerLevel level, SubwayScenarioData data, long now) {
        data.begin("election", 0L);
        for (int station = 1; station <= 6; station++) {
            SubwayScenarioData.StationState state = data.station(station);
            state.ownerStation = station; state.targetStation = SubwayStationTargeting.NO_TARGET;
            state.representative = null; state.representativeNpc = false;
            state.flagHolder = null; state.flagHolderNpc = false; state.flagHoldStarted = 0L;
            state.npcRosterInitialized = false; ensureStationContent(level, data, station);
        }
        data.changed();
        for (SubwayScenarioData.PlayerState participant : new ArrayList<>(data.players().values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player != null) { int station = participant.station; ScenarioTensuraMenus.queueOpen(player, current -> openElectionCard(current, station)); }
        }
    }

    /**
     * Existing NPCs are sorted by UUID string so any extras beyond five are trimmed in a stable
     * order. Once a roster is initialized, later calls only restore the banner when nobody holds
     * or owns the flag.
     */
    private static void ensureStationContent(ServerLevel level, SubwayScenarioData data, int station) {
        BlockPos center = world(STATION_CENTERS.get(station - 1));
        SubwayScenarioData.StationState stationState = data.station(station);
        List<NpcIncarnationEntity> existing = level.getEntitiesOfClass(NpcIncarnationEntity.class, SUBWAY_BOUNDS,
            npc -> npc.getPersistentData().getBoolean(TAG_SUBWAY_NPC)
                && npc.getPersistentData().getInt(TAG_STATION) == station && npc.isAlive());
        existing.sort(Comparator.comparing(npc -> npc.getUUID().toString()));
        while (existing.size() > STATION_NPC_COUNT) existing.remove(existing.size() - 1).discard();
        if (stationState.npcRosterInitialized) {
            if (stationState.representative == null && stationState.flagHolder == null) ensureFlag(level, station);
            return;
        }
        removeLegacyFlagDisplays(level, station);
        // New NPCs fill the remaining points of a five-point circle of radius 4 around the centre.
        // With 2 existing, the three new ones sit at 2/5, 3/5 and 4/5 of a full turn. Each spawns
        // 4 blocks above the centre's height.
        int missing = Math.max(0, STATION_NPC_COUNT - existing.size());
        for (int i = 0; i < missing; i++) {
            double angle = (Math.PI * 2.0D) * (existing.size() + i) / STATION_NPC_COUNT;
            BlockPos spawn = center.offset((int) Math.round(Math.cos(angle) * 4.0D), 1, (int) Math.round(Math.sin(angle) * 4.0D));
            NpcIncarnationEntity npc = NpcIncarnationManager.spawn(level, spawn.above(3), WorldScenarioManager.Grade.C, NpcIncarnationData.ScenarioScope.PERSONAL, data.runId());
            if (npc == null) continue;
            npc.getPersistentData().putBoolean(TAG_SUBWAY_NPC, true);
            npc.getPersistentData().putInt(TAG_STATION, station);
            if (data.runId() != null) npc.getPersistentData().putUUID(TAG_RUN, data.runId());
            npc.getPersistentData().putString(TAG_BEHAVIOR, "defend");
            // The first NPC spawned in this call always plans to claim the flag, and the others do
            // so with even odds. The claim becomes possible 100 to 1599 ticks after spawning,
            // since `nextInt(1500)` yields 0 to 1499.
            npc.getPersistentData().putBoolean("JeremisSubwayWillClaim", i == 0 || level.getRandom().nextBoolean());
            npc.getPersistentData().putLong("JeremisSubwayClaimAt", level.getGameTime() + 100L + level.getRandom().nextInt(1500));
            npc.setPersistenceRequired();
            enrollStationNpcInChannel(level.getServer(), data, station, npc);
        }
        // Survivors from earlier are stamped with the current run id so `allowScenarioArenaEntity`
        // keeps admitting them.
        for (NpcIncarnationEntity npc : existing) {
            if (data.runId() != null) npc.getPersistentData().putUUID(TAG_RUN, data.runId());
            npc.setPersistenceRequired();
        }
        stationState.npcRosterInitialized = true; data.changed();
        if (stationState.representative == null && stationState.flagHolder == null) ensureFlag(level, station);
    }

    /**
     * The NPC joins the dokkaebi channel of each participant at this station who has one. If
     * several qualify, the stored channel tag ends up naming the last one visited.
     */
    private static void enrollStationNpcInChannel(MinecraftServer server, SubwayScenarioData data, int station, NpcIncarnationEntity npc) {
        for (SubwayScenarioData.PlayerState participant : new ArrayList<>(data.players().values())) {
            if (participant.station != station) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            UUID ownerId = player == null ? null : StarStreamManager.channelOwner(player);
            NpcDokkaebiEntity dokkaebi = ownerId == null ? null : NpcDokkaebiManager.find(server, ownerId);
            if (dokkaebi == null) continue;
            dokkaebi.addMember(npc.getUUID());
            npc.getPersistentData().putUUID("JeremisSubwayChannelDokkaebi", dokkaebi.getUUID());
        }
    }

    /**
     * The banner is placed only when missing, so calling this every second does not cause block
     * updates.
     */
    private static void ensureFlag(ServerLevel level, int station) {
        BlockPos center = world(STATION_CENTERS.get(station - 1));
        BlockPos flagPos = center.above();
        if (!level.getBlockState(flagPos).is(Blocks.WHITE_BANNER)) level.setBlock(flagPos, Blocks.WHITE_BANNER.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Removes tagged armor stands within a 2 by 4 by 2 inflation of the centre block.
     */
    private static void removeLegacyFlagDisplays(ServerLevel level, int station) {
        BlockPos center = world(STATION_CENTERS.get(station - 1));
        level.getEntitiesOfClass(ArmorStand.class, new AABB(center).inflate(2.0D, 4.0D, 2.0D), stand -> stand.getPersistentData().getBoolean(TAG_FLAG)).forEach(Entity::discard);
    }

    private static void removeFlagBlock(ServerLevel level, int station) {
        BlockPos flagPos = world(STATION_CENTERS.get(station - 1)).above();
        if (level.getBlockState(flagPos).is(Blocks.WHITE_BANNER)) level.setBlock(flagPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public static boolean isSubwayFlag(ItemStack stack) { return stack != null && stack.is(ModItems.SUBWAY_FLAG.get()); }

    private static boolean hasFlagInHand(LivingEntity entity) { return isSubwayFlag(entity.getMainHandItem()) || isSubwayFlag(entity.getOffhandItem()); }

    /**
     * Players have their whole inventory scanned; other entities only have their two hand slots
     * cleared.
     */
    private static void removeScenarioFlags(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) if (isSubwayFlag(player.getInventory().getItem(slot))) player.getInventory().setItem(slot, ItemStack.EMPTY);
        }
        if (isSubwayFlag(entity.getMainHandItem())) entity.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        if (isSubwayFlag(entity.getOffhandItem())) entity.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    /**
     * Leaves exactly one fresh flag in hand. The hand that already held a flag is kept, with the
     * main hand preferred. Otherwise the flag goes to an empty main hand, then an empty off hand,
     * or else displaces the main-hand item into the inventory, dropping it if the inventory is
     * full. Because all flags are removed first, calling this every second never stacks flags.
     */
    private static void giveFlagToPlayer(ServerPlayer player) {
        boolean keepMain = isSubwayFlag(player.getMainHandItem()), keepOffhand = !keepMain && isSubwayFlag(player.getOffhandItem());
        removeScenarioFlags(player);
        if (keepMain) { player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SUBWAY_FLAG.get())); return; }
        if (keepOffhand) { player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.SUBWAY_FLAG.get())); return; }
        if (player.getMainHandItem().isEmpty()) { player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SUBWAY_FLAG.get())); return; }
        if (player.getOffhandItem().isEmpty()) { player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.SUBWAY_FLAG.get())); return; }
        ItemStack displaced = player.getMainHandItem().copy();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SUBWAY_FLAG.get()));
        if (!player.getInventory().add(displaced)) player.drop(displaced, false);
    }

    /**
     * Does nothing if either hand already holds a flag. Otherwise the flag goes to the main hand
     * when it is empty, or to the off hand.
     */
    private static void giveFlagToNpc(LivingEntity npc) {
        if (hasFlagInHand(npc)) return;
        removeScenarioFlags(npc);
        if (npc.getMainHandItem().isEmpty()) npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.SUBWAY_FLAG.get()));
        else npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(ModItems.SUBWAY_FLAG.get()));
    }

    /**
     * The holder may be null (offline or unloaded), in which case only the station fields are
     * cleared. A player holder also has the holding keys removed from their saved subway data.
     */
    private static void clearFlagHolder(SubwayScenarioData data, int station, LivingEntity holder) {
        SubwayScenarioData.StationState state = data.station(station);
        if (holder != null) {
            holder.getPersistentData().remove(HOLDING_STATION); holder.getPersistentData().remove(HOLDING_SINCE); removeScenarioFlags(holder);
            if (holder instanceof ServerPlayer player) { CompoundTag personal = playerData(player); personal.remove(HOLDING_STATION); personal.remove(HOLDING_SINCE); personal.remove(HOLDING_DAMAGE); savePlayerData(player, personal); }
        }
        state.flagHolder = null; state.flagHolderNpc = false; state.flagHoldStarted = 0L; data.changed();
    }

    /** Prevents players from discarding the scenario flag into the world. */
    public static boolean preventFlagToss(ServerPlayer player, ItemStack stack) {
        if (!isSubwayFlag(stack)) return false;
        if (player != null) player.displayClientMessage(Component.literal("The Subway Station Flag must remain in your hand.").withStyle(ChatFormatting.RED), true);
        return true;
    }

    private static void openElectionCard(ServerPlayer player, int station) {
        List<TensuraListMenu.Entry> entries = List.of(
            info("CATEGORY", "Sub"), info("DIFFICULTY", "C"),
            info("CLEAR CONDITIONS", "Take the white flag installed in the centre of Station " + station + " and hold it for 30 seconds."),
            info("TIME LIMIT", "30-second uninterrupted hold; no global station wait"),
            info("REWARD", "10,000 Coins • Station " + station + " Representative"), info("FAILURE", "—"),
            info("AUTHORITY", "The representative can exercise strong control over station members."));
        // The card is informational and grants nothing; the flag is claimed only through
        // `rightClickBlock`.
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP, "SUB SCENARIO — ELECT A REPRESENTATIVE", "", "subway_election", entries);
    }

    /**
     * Entries carry a "noop" action, so clicking them triggers nothing in `handlePopup`.
     */
    private static TensuraListMenu.Entry info(String label, String detail) {
        return new TensuraListMenu.Entry(label, detail, "noop", "minecraft:paper");
    }

    public static boolean interact(ServerPlayer player, Entity target, boolean sneaking) {
        if (player == null || target == null || !isActiveParticipant(player)) return false;
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        // Only a station's recorded representative can change that station's NPCs. Sneak-clicks
        // cycle stay, defend, attack and back to stay. Any other stored value moves to "stay".
        if (sneaking && target instanceof NpcIncarnationEntity npc && npc.getPersistentData().getBoolean(TAG_SUBWAY_NPC)) {
            int station = npc.getPersistentData().getInt(TAG_STATION);
            // Uses `stations().get` instead of `station()`, so a bad station tag never creates a
            // new entry.
            SubwayScenarioData.StationState stationState = data.stations().get(station);
            if (stationState == null || !player.getUUID().equals(stationState.representative)) return false;
            String current = npc.getPersistentData().getString(TAG_BEHAVIOR);
            String next = "stay".equals(current) ? "defend" : "defend".equals(current) ? "attack" : "stay";
            npc.getPersistentData().putString(TAG_BEHAVIOR, next);
            // The current target is cleared so the new behaviour takes effect on the next AI pass
            // rather than continuing an old fight.
            npc.setTarget(null);
            player.displayClientMessage(Component.literal(npc.getName().getString() + " behavior: " + next.toUpperCase(Locale.ROOT)).withStyle(ChatFormatting.AQUA), true);
            return true;
        }
        return false;
    }

    /**
     * Refused if the station already has a representative or holder, or if the player is already
     * recorded as holding some station's flag. The start time is stored both in station state and
     * in the player's data, which `onIncomingDamage` reads to fail the hold.
     */
    private static void beginHoldingFlag(ServerPlayer player, int station) {
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        SubwayScenarioData.StationState state = data.station(station);
        if (state.representative != null || state.flagHolder != null) return;
        CompoundTag personal = playerData(player);
        if (personal.getInt(HOLDING_STATION) > 0) return;
        long now = player.getServer().overworld().getGameTime();
        state.flagHolder = player.getUUID(); state.flagHolderNpc = false; state.flagHoldStarted = now;
        personal.putInt(HOLDING_STATION, station); personal.putLong(HOLDING_SINCE, now); savePlayerData(player, personal);
        giveFlagToPlayer(player); removeFlagBlock(player.serverLevel(), station); data.changed();
        player.sendSystemMessage(Component.literal("Hold the flag for 30 seconds. Any hit makes you drop it.").withStyle(ChatFormatting.WHITE));
    }

    private static void tickRepresentativeSelections(MinecraftServer server, ServerLevel level, SubwayScenarioData data, long now) {
        Map<Integer, List<NpcIncarnationEntity>> stationNpcs = new HashMap<>();
        // NPCs are grouped by station tag once per call so each station's candidate list is built
        // without a separate search.
        for (NpcIncarnationEntity npc : level.getEntitiesOfClass(NpcIncarnationEntity.class, SUBWAY_BOUNDS, value -> value.isAlive() && value.getPersistentData().getBoolean(TAG_SUBWAY_NPC))) stationNpcs.computeIfAbsent(npc.getPersistentData().getInt(TAG_STATION), key -> new ArrayList<>()).add(npc);
        for (int station = 1; station <= 6; station++) {
            SubwayScenarioData.StationState stationState = data.station(station);
            // Stations added late, or whose roster was reset, are filled before their election is
            // evaluated.
            if (!stationState.npcRosterInitialized) ensureStationContent(level, data, station);
            if (stationState.representative != null) continue;
            if (stationState.flagHolder != null) {
                LivingEntity holder = resolveFlagHolder(server, level, stationState);
                // A holder that resolves to nothing or is dead loses the hold, and the banner
                // returns to the pole.
                if (holder == null || !holder.isAlive()) { clearFlagHolder(data, station, holder); ensureFlag(level, station); }
                else {
                    // Elapsed time is measured from the stored start. For example, a start at 1000
                    // and a check at 1400 gives 400 elapsed and (600 - 400 + 19) / 20 = 10 seconds
                    // remaining; at 600 elapsed the holder is elected.
                    long elapsed = Math.max(0L, now - stationState.flagHoldStarted);
                    long remaining = Math.max(0L, (FLAG_HOLD_TIME - elapsed + 19L) / 20L);
                    if (holder instanceof ServerPlayer player) { giveFlagToPlayer(player); player.displayClientMessage(Component.literal("Claiming Station " + station + " • " + remaining + "s remaining").withStyle(ChatFormatting.WHITE), true); } else giveFlagToNpc(holder);
                    if (elapsed >= FLAG_HOLD_TIME) electRepresentative(server, level, data, station, holder, holder instanceof NpcIncarnationEntity);
                }
            } else {
                ensureFlag(level, station);
                List<NpcIncarnationEntity> candidates = stationNpcs.getOrDefault(station, List.of());
                // If no NPC at the station intends to claim, the first candidate is made to claim
                // 100 ticks later, so an unattended station still elects someone.
                if (!candidates.isEmpty() && candidates.stream().noneMatch(npc -> npc.getPersistentData().getBoolean("JeremisSubwayWillClaim"))) {
                    NpcIncarnationEntity fallback = candidates.get(0); fallback.getPersistentData().putBoolean("JeremisSubwayWillClaim", true); fallback.getPersistentData().putLong("JeremisSubwayClaimAt", now + 100L);
                }
                NpcIncarnationEntity claimant = candidates.stream().filter(npc -> npc.getPersistentData().getBoolean("JeremisSubwayWillClaim") && now >= npc.getPersistentData().getLong("JeremisSubwayClaimAt")).findFirst().orElse(null);
                if (claimant != null) beginNpcHolding(level, data, claimant, station);
            }
        }
        Component status = Component.literal("Elect a Representative • Hold your station flag for 30 seconds").withStyle(ChatFormatting.AQUA);
        // The prompt goes only to participants whose station is still electing and who are not the
        // current holder, since the holder sees a countdown instead.
        new ArrayList<>(data.players().keySet()).forEach(id -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            SubwayScenarioData.PlayerState participant = data.players().get(id);
            SubwayScenarioData.StationState stationState = participant == null ? null : data.stations().get(participant.station);
            boolean holdingFlag = stationState != null && id.equals(stationState.flagHolder);
            if (player != null && stationState != null && stationState.representative == null && !holdingFlag) SkillFeedback.status(player, status);
        });
    }

    /**
     * A player holder counts only while online, registered to this same station and still an
     * active participant. An NPC holder counts only if it is loaded in this level with a matching
     * station tag. Anything else returns null and the hold is dropped.
     */
    private static LivingEntity resolveFlagHolder(MinecraftServer server, ServerLevel level, SubwayScenarioData.StationState state) {
        if (state.flagHolder == null) return null;
        if (!state.flagHolderNpc) {
            ServerPlayer player = server.getPlayerList().getPlayer(state.flagHolder);
            SubwayScenarioData.PlayerState participant = SubwayScenarioData.get(server).players().get(state.flagHolder);
            return player != null && participant != null && participant.station == state.number && isActiveParticipant(player) ? player : null;
        }
        Entity entity = level.getEntity(state.flagHolder);
        return entity instanceof NpcIncarnationEntity npc && npc.getPersistentData().getInt(TAG_STATION) == state.number ? npc : null;
    }

    /**
     * Same refusal rule as the player version. The start time comes from this level's game time
     * and is also written into the NPC's tags so damage can cancel the hold.
     */
    private static void beginNpcHolding(ServerLevel level, SubwayScenarioData data, NpcIncarnationEntity npc, int station) {
        SubwayScenarioData.StationState state = data.station(station); if (state.representative != null || state.flagHolder != null) return;
        state.flagHolder = npc.getUUID(); state.flagHolderNpc = true; state.flagHoldStarted = level.getGameTime();
        npc.getPersistentData().putInt(HOLDING_STATION, station); npc.getPersistentData().putLong(HOLDING_SINCE, level.getGameTime());
        giveFlagToNpc(npc); removeFlagBlock(level, station); data.changed();
    }

    /**
     * Ignored if a representative already exists, so a late second call cannot replace one. Player
     * winners receive 10,000 coins and a result card. The first election moves the whole run into
     * the struggle; later elections during the struggle only activate that one station.
     */
    private static void electRepresentative(MinecraftServer server, ServerLevel level, SubwayScenarioData data, int station, LivingEntity winner, boolean npc) {
        SubwayScenarioData.StationState state = data.station(station);
        if (state.representative != null || winner == null) return;
        state.representative = winner.getUUID(); state.representativeNpc = npc; state.flagHolder = null; state.flagHolderNpc = false; state.flagHoldStarted = 0L;
        winner.getPersistentData().remove(HOLDING_STATION); winner.getPersistentData().remove(HOLDING_SINCE);
        if (winner instanceof ServerPlayer player) {
            CompoundTag personal = playerData(player); personal.remove(HOLDING_STATION); personal.remove(HOLDING_SINCE); savePlayerData(player, personal);
            CoinManager.add(player, 10_000L);
            ScenarioTensuraMenus.queueResult(player, true, "Elect a Representative", "C", "Hold Station " + station + "'s white flag", "Representative elected", "10,000 Coins • Station " + station + " Representative", "—");
        }
        if (winner instanceof ServerPlayer player) giveFlagToPlayer(player); else giveFlagToNpc(winner); removeFlagBlock(level, station); data.changed();
        if ("election".equals(data.phase())) startStruggle(server, level, data, level.getGameTime());
        else if ("struggle".equals(data.phase())) activateStationForStruggle(server, level, data, station, winner);
    }

    /**
     * Prefers a random living online player of the station and falls back to a random live station
     * NPC. Returns null when both lists are empty.
     */
    private static LivingEntity randomStationMember(MinecraftServer server, ServerLevel level, SubwayScenarioData data, int station) {
        List<LivingEntity> players = new ArrayList<>();
        for (SubwayScenarioData.PlayerState participant : new ArrayList<>(data.players().values())) {
            if (participant.station != station) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player != null && player.isAlive()) players.add(player);
        }
        if (!players.isEmpty()) return players.get(level.getRandom().nextInt(players.size()));
        List<LivingEntity> candidates = new ArrayList<>(level.getEntitiesOfClass(NpcIncarnationEntity.class, SUBWAY_BOUNDS,
            npc -> npc.isAlive() && npc.getPersistentData().getBoolean(TAG_SUBWAY_NPC) && npc.getPersistentData().getInt(TAG_STATION) == station));
        return candidates.isEmpty() ? null : candidates.get(level.getRandom().nextInt(candidates.size()));
    }

    /**
     * Runs only from the election phase, so a second election cannot reshuffle targets.
     */
    private static void startStruggle(MinecraftServer server, ServerLevel level, SubwayScenarioData data, long now) {
        if (!"election".equals(data.phase())) return;
        List<Integer> order = new ArrayList<>(List.of(1, 2, 3, 4, 5, 6));
        RandomSource random = level.getRandom();
        // Fisher–Yates shuffle of the six stations. Each station then targets the next one in
        // shuffled order, wrapping around, so all targets form one cycle. For example, [3, 1, 5,
        // 2, 6, 4] gives 3→1, 1→5, 5→2, 2→6, 6→4 and 4→3.
        for (int i = order.size() - 1; i > 0; i--) { int other = random.nextInt(i + 1), value = order.get(i); order.set(i, order.get(other)); order.set(other, value); }
        data.begin("struggle", now + STRUGGLE_TIME);
        for (int i = 0; i < order.size(); i++) {
            int station = order.get(i), target = order.get((i + 1) % order.size()); data.station(station).targetStation = target;
            LivingEntity representative = resolveRepresentative(server, level, data.station(station)); ensureFlag(level, station);
            // Only stations that already have a representative are activated here. The rest keep
            // electing through `tickRepresentativeSelections`, which calls `electRepresentative`
            // and then activates them.
            if (representative != null) activateStationForStruggle(server, level, data, station, representative);
        }
        data.changed();
    }

    /**
     * Only acts during the struggle. `data.station` ensures the entry exists before targets are
     * recomputed.
     */
    private static void activateStationForStruggle(MinecraftServer server, ServerLevel level, SubwayScenarioData data, int station, LivingEntity representative) {
        if (representative == null || !"struggle".equals(data.phase())) return;
        data.station(station); refreshStationTargets(data);
        if (representative instanceof ServerPlayer player) giveFlagToPlayer(player); else giveFlagToNpc(representative);
        representative.getPersistentData().putLong("JeremisSubwayScenarioStarted", level.getGameTime()); ensureFlag(level, station); assignInitialNpcBehaviors(level, station);
        for (SubwayScenarioData.PlayerState participant : new ArrayList<>(data.players().values())) {
            if (participant.station != station) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player != null) openStruggleCard(player, station);
        }
        data.changed();
    }

    /**
     * A representative NPC and the first half of the list attack, and the rest defend. Integer
     * division means 5 NPCs give indices 0 and 1 as attackers.
     */
    private static void assignInitialNpcBehaviors(ServerLevel level, int station) {
        UUID representative = SubwayScenarioData.get(level.getServer()).station(station).representative;
        List<NpcIncarnationEntity> npcs = level.getEntitiesOfClass(NpcIncarnationEntity.class, SUBWAY_BOUNDS,
            npc -> npc.isAlive() && npc.getPersistentData().getBoolean(TAG_SUBWAY_NPC) && npc.getPersistentData().getInt(TAG_STATION) == station);
        for (int i = 0; i < npcs.size(); i++) {
            NpcIncarnationEntity npc = npcs.get(i); boolean leadsAttack = representative != null && representative.equals(npc.getUUID());
            npc.getPersistentData().putLong("JeremisSubwayScenarioStarted", level.getGameTime());
            npc.getPersistentData().putString(TAG_BEHAVIOR, leadsAttack || i < npcs.size() / 2 ? "attack" : "defend");
        }
    }

    /**
     * An online player with the stored UUID is checked first, then any living entity in the subway
     * level.
     */
    private static LivingEntity resolveRepresentative(MinecraftServer server, ServerLevel level, SubwayScenarioData.StationState station) {
        if (station.representative == null) return null;
        ServerPlayer player = server.getPlayerList().getPlayer(station.representative); if (player != null) return player;
        Entity entity = level.getEntity(station.representative); return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * The card is built when the queued open runs, so it shows the target as recomputed at that
     * moment rather than when it was queued.
     */
    private static void openStruggleCard(ServerPlayer player, int station) {
        ScenarioTensuraMenus.queueOpen(player, current -> {
            SubwayScenarioData data = SubwayScenarioData.get(current.getServer());
            refreshStationTargets(data);
            SubwayScenarioData.StationState stationState = data.stations().get(station);
            int target = stationState == null ? SubwayStationTargeting.NO_TARGET : stationState.targetStation;
            String targetText = SubwayStationTargeting.validStation(target) ? "Station " + target : "All stations captured — no enemy station remains";
            List<TensuraListMenu.Entry> entries = List.of(
                info("CATEGORY", "Main"), info("DIFFICULTY", "C"),
                info("CLEAR CONDITIONS", "Protect your flag. Only representatives may carry flags. Occupy another station by placing your flag on its emerald flagpole."),
                info("TARGET STATION", targetText), info("TIME LIMIT", "2 hours"), info("REWARD", "100,000 Coins"), info("FAILURE", "???"),
                info("COMMAND", "As Station " + station + "'s representative, sneak-right-click station NPCs to cycle Stay, Defend and Attack."));
            TensuraListMenu.open(current, TensuraListMenu.Kind.SCENARIO_POPUP, "MAIN SCENARIO #4 — STRUGGLE FOR THE FLAG", "", "subway_struggle", entries);
        });
    }

    /** Returns true when the click was handled as a station flagpole interaction. */
    public static boolean rightClickBlock(ServerPlayer player, BlockPos pos) {
        // Returns true whenever the click was on a flagpole and produced a message or action.
        // Returns false for other blocks, non-participants, or cases outside both flows, so the
        // caller can handle those normally.
        if (player == null || pos == null || !isActiveParticipant(player)) return false;
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        int targetStation = stationAtFlagpole(pos);
        if (targetStation == 0) return false;
        SubwayScenarioData.PlayerState participant = data.players().get(player.getUUID());
        if (participant == null) return false;
        SubwayScenarioData.StationState stationState = data.station(targetStation);
        // The && binds tighter than ||. A pole is in "selecting" mode either during the election
        // or, during the struggle, only for the clicker's own station, and in both cases only
        // while that station has no representative.
        boolean stationStillSelecting = stationState.representative == null && ("election".equals(data.phase()) || "struggle".equals(data.phase()) && participant.station == targetStation);
        if (stationStillSelecting) {
            if (participant.station != targetStation) {
                player.displayClientMessage(Component.literal("Only Station " + targetStation + " members may contest this flag.").withStyle(ChatFormatting.RED), true);
                return true;
            }
            if (stationState.flagHolder != null && !player.getUUID().equals(stationState.flagHolder)) {
                player.displayClientMessage(Component.literal("Someone is already holding this station's flag.").withStyle(ChatFormatting.RED), true);
                return true;
            }
            beginHoldingFlag(player, targetStation);
            return true;
        }
        // From here on, the capture flow: the clicker must be the home representative, hold the
        // flag, have a valid target, click exactly that target, and find it unprotected by a King.
        if (!"struggle".equals(data.phase())) return false;
        SubwayScenarioData.StationState home = data.stations().get(participant.station);
        if (home == null || !player.getUUID().equals(home.representative)) {
            player.displayClientMessage(Component.literal("Only your station's representative has authority over its flag.").withStyle(ChatFormatting.RED), true);
            return true;
        }
        if (!hasFlagInHand(player)) {
            player.displayClientMessage(Component.literal("Carry your station's white flag to occupy a flagpole.").withStyle(ChatFormatting.RED), true);
            return true;
        }
        refreshStationTargets(data);
        if (!SubwayStationTargeting.validStation(home.targetStation)) {
            player.displayClientMessage(Component.literal("All six stations belong to your faction. No enemy station remains to capture.").withStyle(ChatFormatting.GOLD), true);
            return true;
        }
        if (targetStation != home.targetStation) {
            player.displayClientMessage(Component.literal("Your assigned target is Station " + home.targetStation + ".").withStyle(ChatFormatting.RED), true);
            return true;
        }
        if (KingTitlePowers.isStationProtected(player.getServer(), data, targetStation)) {
            player.displayClientMessage(Component.literal("The King of Solitude holds this station. Defeat the King before inserting your flag.").withStyle(ChatFormatting.RED), true);
            return true;
        }
        captureStation(player, targetStation);
        return true;
    }


    /** Station whose centre lies within 20 blocks of the player, or 0. */
    public static int territoryAt(ServerPlayer player) {
        // Stations are checked in list order within a 20-block radius (400 squared). Where radii
        // overlap, the lower station number wins.
        if (player == null || !isInsideSubway(player)) return 0;
        for (int i = 0; i < STATION_CENTERS.size(); i++) if (player.blockPosition().distSqr(world(STATION_CENTERS.get(i))) <= 20.0D * 20.0D) return i + 1;
        return 0;
    }

    public static int homeTerritory(ServerPlayer player) {
        if (player == null || player.getServer() == null) return 0;
        // Returns 0 for players not registered in the current run.
        SubwayScenarioData.PlayerState state = SubwayScenarioData.get(player.getServer()).players().get(player.getUUID());
        return state == null ? 0 : state.station;
    }

    /** Lets a King of Conquest take over a station owned by another faction. */
    public static boolean conquerTerritory(ServerPlayer player, int targetStation) {
        // Only the King of Conquest title qualifies, and only during the struggle against a
        // station with a different owner that is not King-protected.
        if (player == null || player.getServer() == null || !"King of Conquest".equals(kingTitle(player))) return false;
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        SubwayScenarioData.PlayerState winner = data.players().get(player.getUUID());
        if (winner == null || !"struggle".equals(data.phase()) || !SubwayStationTargeting.validStation(targetStation)) return false;
        SubwayScenarioData.StationState origin = data.stations().get(winner.station), target = data.stations().get(targetStation);
        if (origin == null || target == null || origin.ownerStation == target.ownerStation || KingTitlePowers.isStationProtected(player.getServer(), data, targetStation)) return false;
        // The defeated group is collected before ownership changes, so it still includes the
        // target. The conqueror is exempt from the executions, and the target's representative
        // becomes the conqueror.
        Set<Integer> defeatedGroup = stationGroup(data, target.ownerStation);
        target.ownerStation = origin.ownerStation; target.representative = player.getUUID(); target.representativeNpc = false;
        eliminateStationGroup(player.getServer(), defeatedGroup, player.getUUID()); winner.captures++; winner.lastCaptureTick = player.serverLevel().getGameTime(); refreshStationTargets(data); data.changed();
        CoinManager.add(player, 100_000L); checkKingsRoad(player, data);
        player.getServer().getPlayerList().broadcastSystemMessage(Component.literal(player.getName().getString() + " conquered Station " + targetStation + " after occupying it for five minutes!").withStyle(ChatFormatting.GOLD), false);
        checkFinalTrigger(player.getServer(), data); return true;
    }

    /**
     * Either the centre block or the banner block above it counts as the pole; 0 means no station.
     */
    private static int stationAtFlagpole(BlockPos pos) {
        for (int i = 0; i < STATION_CENTERS.size(); i++) {
            BlockPos center = world(STATION_CENTERS.get(i));
            if (pos.equals(center) || pos.equals(center.above())) return i + 1;
        }
        return 0;
    }

    /**
     * All stations that share the loser's owner are collected before the change. Only the target
     * switches to the winner's owner and representative. Members of every station in the losing
     * group, except the capturer, are executed.
     */
    private static void captureStation(ServerPlayer representative, int targetStation) {
        MinecraftServer server = representative.getServer(); SubwayScenarioData data = SubwayScenarioData.get(server);
        SubwayScenarioData.PlayerState winner = data.players().get(representative.getUUID()); if (winner == null) return;
        SubwayScenarioData.StationState attacking = data.station(winner.station), target = data.station(targetStation);
        int winningOwner = attacking.ownerStation, losingOwner = target.ownerStation; if (winningOwner == losingOwner) return;
        if (KingTitlePowers.isStationProtected(server, data, targetStation)) return;
        Set<Integer> losingStations = stationGroup(data, losingOwner);
        target.ownerStation = winningOwner; target.representative = attacking.representative; target.representativeNpc = attacking.representativeNpc;
        // The flag is handed back after the capture so the representative keeps carrying it toward
        // the next target that `refreshStationTargets` just picked.
        eliminateStationGroup(server, losingStations, representative.getUUID()); winner.captures++; winner.lastCaptureTick = server.overworld().getGameTime(); refreshStationTargets(data); giveFlagToPlayer(representative); data.changed();
        CoinManager.add(representative, 100_000L); ScenarioTensuraMenus.queueResult(representative, true, "Struggle for the Flag", "C", "Occupy Station " + targetStation, "Station captured", "100,000 Coins", "???");
        // The hidden King's Road card appears only on a player's first capture; later captures
        // only re-check its completion.
        if (winner.captures == 1) openKingsRoad(representative);
        checkKingsRoad(representative, data);
        server.getPlayerList().broadcastSystemMessage(Component.literal("Station " + targetStation + " was occupied by Station " + winner.station + "!").withStyle(ChatFormatting.GOLD), false);
        checkFinalTrigger(server, data);
    }

    /**
     * Ensures stations 1 to 6 exist and drops invalid keys. A station is retargeted when its
     * target is invalid, itself, missing, or already owned by the same faction. Data is marked
     * changed only when something moved.
     */
    private static void refreshStationTargets(SubwayScenarioData data) {
        boolean changed = false;
        // Make sure all six stations exist and drop any invalid station entries.
        for (int number = 1; number <= 6; number++) if (!data.stations().containsKey(number)) { data.station(number); changed = true; }
        if (data.stations().keySet().removeIf(id -> !SubwayStationTargeting.validStation(id))) changed = true;
        for (int number = 1; number <= 6; number++) {
            SubwayScenarioData.StationState home = data.stations().get(number); if (home == null) continue;
            int targetNumber = home.targetStation; SubwayScenarioData.StationState target = data.stations().get(targetNumber);
            if (!SubwayStationTargeting.validStation(targetNumber) || targetNumber == number || target == null || target.ownerStation == home.ownerStation) {
                int replacement = nextEnemyStation(data, home.ownerStation, number);
                if (targetNumber != replacement) { home.targetStation = replacement; changed = true; }
            }
        }
        if (changed) data.changed();
    }

    /**
     * Stations absent from the map report owner 0 to the search.
     */
    private static int nextEnemyStation(SubwayScenarioData data, int owner, int afterStation) {
        return SubwayStationTargeting.findNextEnemy(owner, afterStation, number -> {
            SubwayScenarioData.StationState state = data.stations().get(number);
            return state == null ? 0 : state.ownerStation;
        });
    }

    /**
     * Only acts for the station's current NPC representative standing at its assigned target. If
     * both already share an owner, it just retargets. Unlike the player capture, there are no
     * coins or King's Road progress.
     */
    private static void captureStationNpc(MinecraftServer server, SubwayScenarioData data, NpcIncarnationEntity representative, int stationNumber, int targetStation) {
        SubwayScenarioData.StationState attacking = data.stations().get(stationNumber), target = data.stations().get(targetStation);
        if (attacking == null || target == null || attacking.targetStation != targetStation || !representative.getUUID().equals(attacking.representative)) return;
        int winningOwner = attacking.ownerStation, losingOwner = target.ownerStation; if (winningOwner == losingOwner) { refreshStationTargets(data); return; }
        if (KingTitlePowers.isStationProtected(server, data, targetStation)) return;
        Set<Integer> losingStations = stationGroup(data, losingOwner);
        target.ownerStation = winningOwner; target.representative = attacking.representative; target.representativeNpc = true;
        eliminateStationGroup(server, losingStations, representative.getUUID()); refreshStationTargets(data);
        giveFlagToNpc(representative); data.changed();
        server.getPlayerList().broadcastSystemMessage(Component.literal("Station " + targetStation + " was occupied by Station " + stationNumber + "!").withStyle(ChatFormatting.GOLD), false);
        checkFinalTrigger(server, data);
    }

    /**
     * Station numbers whose `ownerStation` equals the given owner, with a station's own number
     * included when it owns itself.
     */
    private static Set<Integer> stationGroup(SubwayScenarioData data, int ownerStation) {
        Set<Integer> stations = new HashSet<>();
        for (Map.Entry<Integer, SubwayScenarioData.StationState> entry : data.stations().entrySet()) if (entry.getValue().ownerStation == ownerStation) stations.add(entry.getKey());
        return stations;
    }

    /**
     * The Executed marker is set before the lethal damage so `onDeath` skips representative
     * transfer for these deaths. The exempt UUID may be null, and then nobody is spared.
     */
    private static void eliminateStationGroup(MinecraftServer server, Set<Integer> stationNumbers, UUID exempt) {
        SubwayScenarioData data = SubwayScenarioData.get(server);
        for (SubwayScenarioData.PlayerState member : new ArrayList<>(data.players().values())) {
            if (!stationNumbers.contains(member.station) || member.player.equals(exempt)) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(member.player);
            if (player != null && player.isAlive()) { player.getPersistentData().putBoolean("JeremisSubwayExecuted", true); player.hurt(player.damageSources().genericKill(), Float.MAX_VALUE); }
        }
        ServerLevel level = server.getLevel(DIMENSION); if (level == null) return;
        // The NPC search uses bounds 2 blocks wider than the protected box.
        AABB bounds = SUBWAY_BOUNDS.inflate(2.0D);
        for (NpcIncarnationEntity npc : level.getEntitiesOfClass(NpcIncarnationEntity.class, bounds, value -> value.getPersistentData().getBoolean(TAG_SUBWAY_NPC) && value.isAlive())) {
            int stationNumber = npc.getPersistentData().getInt(TAG_STATION);
            if (stationNumbers.contains(stationNumber) && !npc.getUUID().equals(exempt)) { npc.getPersistentData().putBoolean("JeremisSubwayExecuted", true); npc.hurt(npc.damageSources().genericKill(), Float.MAX_VALUE); }
        }
    }

    private static void openKingsRoad(ServerPlayer player) {
        // Informational card; progress is tracked by `checkKingsRoad` from captures and kills.
        List<TensuraListMenu.Entry> entries = List.of(info("CATEGORY", "Hidden"), info("DIFFICULTY", "A"), info("CLEAR CONDITIONS", "Take over at least 3 stations and defeat 25 entities inside the subway."), info("TIME LIMIT", "2 hours"), info("REWARD", "The attribute of a King"), info("FAILURE", "If you fail to take over one station per 30 minutes, you and your group die."));
        ScenarioTensuraMenus.queueOpen(player, current -> TensuraListMenu.open(current, TensuraListMenu.Kind.SCENARIO_POPUP, "HIDDEN SCENARIO — KING'S ROAD", "", "subway_kings_road", entries));
    }

    /**
     * Completes once, when a player has at least 3 captures and 25 kills. It then queues the title
     * picker, which lists whatever titles are still unclaimed when it opens.
     */
    private static void checkKingsRoad(ServerPlayer player, SubwayScenarioData data) {
        SubwayScenarioData.PlayerState state = data.players().get(player.getUUID());
        if (state == null || state.kingsRoadComplete || state.captures < 3 || state.kills < 25) return;
        state.kingsRoadComplete = true; data.changed(); ScenarioTensuraMenus.queueOpen(player, current -> openKingTitleChoice(current, data));
    }

    /**
     * Titles already claimed anywhere in this run are hidden. If none remain, a single info row is
     * shown instead of an empty menu.
     */
    private static void openKingTitleChoice(ServerPlayer player, SubwayScenarioData data) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (String title : KING_TITLES) {
            if (data.claimedKingTitles().contains(title)) continue;
            String details=switch(title){case "King of No Killing"->"Earn Karma by saving the innocent; resurrect at 100 Karma.";case "King of Hypocrisy"->"Fake appraisal data and summon a harmless replica.";
                case "King of Solitude"->"Alone against crowds; protect your station until death.";case "King of Sacrifice"->"Redirect allied damage; grow stronger when injured.";
                case "King of Conquest"->"Never revisit home; conquer enemy flags by occupying them.";case "King of Vengeance"->"Never strike first; punish and overpower aggressors.";default->"Globally unique King attribute.";};
            entries.add(new TensuraListMenu.Entry(title, details, "subway_title|" + title.toLowerCase(Locale.ROOT).replace(' ', '_'), "minecraft:golden_helmet"));
        }
        if (entries.isEmpty()) entries.add(info("NO TITLES REMAIN", "Every King attribute has already been claimed."));
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP, "KING'S ROAD CLEARED — CHOOSE YOUR ATTRIBUTE", "", "subway_title", entries);
    }

    /**
     * Returns false for actions that are not title picks, so other popup handlers can take them.
     * It also returns false when the player has not completed King's Road or already has a title
     * in the run data.
     */
    public static boolean handlePopup(ServerPlayer player, String action) {
        if (player == null || action == null || !action.startsWith("subway_title|")) return false;
        String token = action.substring("subway_title|".length());
        String selected = KING_TITLES.stream().filter(title -> title.toLowerCase(Locale.ROOT).replace(' ', '_').equals(token)).findFirst().orElse(null);
        if (selected == null) return false;
        if (!kingTitle(player).isBlank()) {
            player.sendSystemMessage(Component.literal("You already possess a King title; one player cannot hold multiple crowns.").withStyle(ChatFormatting.RED));
            return true;
        }
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        SubwayScenarioData.PlayerState state = data.players().get(player.getUUID());
        if (state == null || !state.kingsRoadComplete || (state.kingTitle != null && !state.kingTitle.isBlank())) return false;
        // `claimKingTitle` arbitrates between players. The loser of a race is told and gets a
        // refreshed picker without the taken title.
        if (!data.claimKingTitle(selected)) {
            player.sendSystemMessage(Component.literal("That King attribute was claimed first by someone else.").withStyle(ChatFormatting.RED));
            openKingTitleChoice(player, data);
            return true;
        }
        state.kingTitle = selected; data.changed();
        CompoundTag personal = playerData(player); personal.putString("KingTitle", selected);
        // No Killing starts at 100 karma, enough for one resurrection. Conquest gets 200 ticks of
        // grace from the current level time.
        if ("King of No Killing".equals(selected)) personal.putInt("KingKarma", 100);
        if ("King of Conquest".equals(selected)) personal.putLong("KingConquestGrace", player.serverLevel().getGameTime() + 200L);
        savePlayerData(player, personal);
        KingTitlePowers.onTitleReceived(player, selected, data);
        player.sendSystemMessage(Component.literal("You received the attribute: " + selected).withStyle(ChatFormatting.GOLD));
        // Receiving a title can complete the pair of Kings that starts the multiplayer final.
        checkFinalTrigger(player.getServer(), data);
        return true;
    }

    private static void tickStruggle(MinecraftServer server, ServerLevel level, SubwayScenarioData data, long now) {
        // When time runs out, every living online participant takes lethal damage. Anyone who
        // survives it is returned to the entrance directly, and all get a failure card before
        // actors are cleared and the run is reset.
        if (now >= data.phaseEnds()) {
            for (SubwayScenarioData.PlayerState participant : new ArrayList<>(data.players().values())) {
                ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
                if (player != null && player.isAlive()) {
                    player.hurt(player.damageSources().genericKill(), Float.MAX_VALUE);
                    if (player.isAlive()) returnToEntrance(player);
                    ScenarioTensuraMenus.queueResult(player, false, "Struggle for the Flag", "C", "Occupy the assigned station", "Time expired", "—", "Death");
                }
            }
            cleanupSubwayActors(level); data.resetRun(); return;
        }
        for (SubwayScenarioData.PlayerState participant : new ArrayList<>(data.players().values())) {
            // Captures and executions during this loop can end the phase or remove participants,
            // so the phase and the map identity are re-checked before using this entry.
            if (!"struggle".equals(data.phase())) return;
            if (data.players().get(participant.player) != participant) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player == null) continue;
            SubwayScenarioData.StationState homeStation = data.stations().get(participant.station);
            if (homeStation == null || homeStation.representative == null) {
                // While the home station still lacks a representative, only its current holder may
                // keep a flag; anyone else carrying one loses it.
                if (homeStation != null && player.getUUID().equals(homeStation.flagHolder)) giveFlagToPlayer(player);
                else if (hasFlagInHand(player)) removeScenarioFlags(player);
                continue;
            }
            if (homeStation != null && player.getUUID().equals(homeStation.representative)) giveFlagToPlayer(player);
            else if (hasFlagInHand(player)) removeScenarioFlags(player);
            // A group that goes too long without a capture before clearing King's Road is executed.
            if (participant.captures > 0 && !participant.kingsRoadComplete && now - participant.lastCaptureTick > KING_CHECKPOINT) {
                int owner = data.station(participant.station).ownerStation; eliminateStationGroup(server, stationGroup(data, owner), null);
                participant.lastCaptureTick = now; data.changed(); continue;
            }
            checkKingsRoad(player, data);
            if (!"struggle".equals(data.phase())) return;
            if (data.players().get(participant.player) != participant) continue;
            // Seconds round down here, unlike the rounded-up gathering countdown.
            long seconds = Math.max(0L, (data.phaseEnds() - now) / 20L);
            int targetNumber = data.station(participant.station).targetStation;
            String targetText = SubwayStationTargeting.validStation(targetNumber) ? "Station " + targetNumber : "All enemy stations captured";
            player.displayClientMessage(Component.literal("Struggle for the Flag • Station " + participant.station + " → " + targetText + " • " + participant.captures + " captures • " + participant.kills + "/25 subway defeats • " + formatTime(seconds)).withStyle(ChatFormatting.GOLD), true);
        }
        checkFinalTrigger(server, data);
    }

    /**
     * Only alive, active participants in the subway level count toward spawn and despawn
     * distances. With none present, all timers are left unchanged.
     */
    private static void tickMarkerSpawns(MinecraftServer server, ServerLevel level, SubwayScenarioData data, long now) {
        List<ServerPlayer> participants = new ArrayList<>();
        for (UUID id : new ArrayList<>(data.players().keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null && player.level() == level && player.isAlive() && isActiveParticipant(player)) participants.add(player);
        }
        if (participants.isEmpty()) return;

        Map<String, List<Entity>> activeByMarker = new HashMap<>();
        for (Entity entity : level.getEntities((Entity) null, SUBWAY_BOUNDS, value -> value.isAlive() && !value.getPersistentData().getString(TAG_SUBWAY_MARKER).isBlank())) {
            activeByMarker.computeIfAbsent(entity.getPersistentData().getString(TAG_SUBWAY_MARKER), key -> new ArrayList<>()).add(entity);
        }
        tickMarkers(level, data, now, "gold", GOLD_MARKERS, participants, activeByMarker);
        tickMarkers(level, data, now, "redstone", REDSTONE_MARKERS, participants, activeByMarker);
        tickMarkers(level, data, now, "copper", COPPER_MARKERS, participants, activeByMarker);
        tickMarkers(level, data, now, "coal", COAL_MARKERS, participants, activeByMarker);
    }

    /** Number of enemies one marker group spawns. */
    public static int expectedMarkerCount(String kind) {
        if (kind == null) return 0;
        return switch (kind) {
            case "gold" -> 1; case "redstone" -> 5; case "copper" -> 6; case "coal" -> 5; default -> 0;
        };
    }

    /**
     * Per-marker timer states: Long.MAX_VALUE means a group is out, a time means the earliest
     * respawn, and 0 means ready. A live group is discarded and made ready again once every
     * participant is 15 or more blocks away.
     */
    private static void tickMarkers(ServerLevel level, SubwayScenarioData data, long now, String kind, List<BlockPos> markers, List<ServerPlayer> participants, Map<String, List<Entity>> activeByMarker) {
        for (int i = 0; i < markers.size(); i++) {
            BlockPos marker = world(markers.get(i));
            // The marker's chunk is loaded so its entities and spawn position are available even
            // when no player is nearby.
            level.getChunk(marker.getX() >> 4, marker.getZ() >> 4);
            String key = kind + ":" + i; Vec3 center = Vec3.atCenterOf(marker);
            double nearestDistanceSq = participants.stream().mapToDouble(player -> player.distanceToSqr(center)).min().orElse(Double.MAX_VALUE);
            List<Entity> active = activeByMarker.getOrDefault(key, List.of());
            if (!active.isEmpty()) {
                if (nearestDistanceSq >= MARKER_DESPAWN_DISTANCE_SQ) { active.forEach(Entity::discard); data.markerRespawn(key, 0L); }
                else if (data.markerRespawn(key) != Long.MAX_VALUE) data.markerRespawn(key, Long.MAX_VALUE);
                continue;
            }

            long respawn = data.markerRespawn(key);
            // A timer still at MAX with no live members means the group disappeared without
            // `recordMarkerDefeat`. If players are far away it becomes ready at once; otherwise
            // the normal 4800-tick delay starts.
            if (respawn == Long.MAX_VALUE) {
                data.markerRespawn(key, nearestDistanceSq >= MARKER_DESPAWN_DISTANCE_SQ ? 0L : now + MARKER_RESPAWN);
                continue;
            }
            if (respawn > now || nearestDistanceSq > MARKER_SPAWN_DISTANCE_SQ) continue;

            BlockPos spawn = marker.above(2);
            // The timer goes to MAX only after a complete group spawned. A failed attempt leaves
            // the timer ready, so it retries on the next second.
            if (spawnMarkerGroup(level, data, kind, key, spawn) > 0) data.markerRespawn(key, Long.MAX_VALUE);
        }
    }

    /**
     * All or nothing. The spawned count must equal the expected count and the tagged entities
     * found must match it too; otherwise every member already created is discarded and 0 is
     * returned.
     */
    private static int spawnMarkerGroup(ServerLevel level, SubwayScenarioData data, String kind, String key, BlockPos spawn) {
        level.getChunkAt(spawn);
        int expected = expectedMarkerCount(kind); if (expected <= 0) return 0;
        int spawned = switch (kind) {
            case "gold" -> spawnHistoricalConstellation(level, key, spawn) ? 1 : 0;
            case "redstone" -> {
                int count = 0;
                for (int i = 0; i < expected; i++) if (spawnStrongNeutralIncarnation(level, data, key, spawn, i)) count++;
                yield count;
            }
            // Two wasps, one armorsaurus and three serpents make up the 6 expected for copper.
            case "copper" -> {
                int count = 0;
                if (spawnPackMob(level, key, spawn, MonsterEntityTypes.ARMY_WASP.get(), 0, expected)) count++;
                if (spawnPackMob(level, key, spawn, MonsterEntityTypes.ARMY_WASP.get(), 1, expected)) count++;
                if (spawnPackMob(level, key, spawn, MonsterEntityTypes.ARMORSAURUS.get(), 2, expected)) count++;
                for (int i = 0; i < 3; i++) if (spawnPackMob(level, key, spawn, MonsterEntityTypes.TEMPEST_SERPENT.get(), 3 + i, expected)) count++;
                yield count;
            }
            case "coal" -> {
                int count = 0;
                for (int i = 0; i < expected; i++) if (spawnPackMob(level, key, spawn, MonsterEntityTypes.DIREWOLF.get(), i, expected)) count++;
                yield count;
            }
            default -> 0;
        };
        List<Entity> group = level.getEntities((Entity) null, SUBWAY_BOUNDS, entity -> key.equals(entity.getPersistentData().getString(TAG_SUBWAY_MARKER)));
        if (spawned == expected && group.size() == expected) return spawned;
        group.forEach(Entity::discard); return 0;
    }

    private static boolean spawnHistoricalConstellation(ServerLevel level, String key, BlockPos spawn) {
        ConstellationManifestationEntity entity = ModEntities.CONSTELLATION_MANIFESTATION.get().create(level); if (entity == null) return false;
        NpcConstellation constellation = NpcConstellation.GORYEOS_FIRST_SWORD; entity.setConstellationId(constellation.id());
        entity.moveTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, level.getRandom().nextFloat() * 360.0F, 0.0F);
        entity.setCustomName(Component.literal("Historical Constellation: " + constellation.displayName()).withStyle(ChatFormatting.GOLD));
        entity.setCustomNameVisible(true); tagMarkerEntity(entity, key);
        // Attributes are set before the entity joins the world, and energy storage after. Health
        // is refilled last so it matches the raised maximum.
        setAttribute(entity, Attributes.MAX_HEALTH, 2000.0D); setAttribute(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, 5000.0D); setAttribute(entity, Attributes.ARMOR, 26.0D); setAttribute(entity, Attributes.ARMOR_TOUGHNESS, 16.0D); setAttribute(entity, Attributes.MOVEMENT_SPEED, 0.38D); setAttribute(entity, Attributes.FOLLOW_RANGE, 96.0D);
        if (!level.addFreshEntity(entity)) return false;
        ManifestationManager.prepareExternalConstellation(entity, constellation);
        ConstellationDefenseHelper.applyGradeSpiritualDefense(entity, NpcConstellation.Grade.HISTORICAL);
        EnergyHelper.setBaseMaxEP(entity, 10_000_000.0D);
        EnergyHelper.setMaxMagicule(entity, 20_000_000.0D);
        IExistence existence=TensuraStorages.getExistenceFrom(entity);
        existence.setEP(10_000_000.0D); existence.setMagicule(20_000_000.0D); existence.setSpiritualHealth(5000.0D);
        existence.setSkippingEPDrop(true); existence.markDirty(); entity.setHealth(entity.getMaxHealth());
        return true;
    }

    /**
     * Up to three spawn attempts. Health is raised to at least 500 but never lowered, and attack
     * and armor are set to fixed values.
     */
    private static boolean spawnStrongNeutralIncarnation(ServerLevel level, SubwayScenarioData data, String key, BlockPos spawn, int index) {
        NpcIncarnationEntity npc = null;
        for (int attempt = 0; attempt < 3 && npc == null; attempt++) {
            npc = NpcIncarnationManager.spawn(level, spawn, WorldScenarioManager.Grade.A, NpcIncarnationData.ScenarioScope.PERSONAL, data.runId());
        }
        if (npc == null) return false;
        tagMarkerEntity(npc, key); npc.getPersistentData().putBoolean("JeremisSubwayNeutral", true);
        setAttribute(npc, Attributes.MAX_HEALTH, Math.max(500.0D, npc.getMaxHealth())); setAttribute(npc, Attributes.ATTACK_DAMAGE, 75.0D); setAttribute(npc, Attributes.ARMOR, 24.0D); npc.setHealth(npc.getMaxHealth());
        return true;
    }

    private static boolean spawnPackMob(ServerLevel level, String key, BlockPos spawn, EntityType<?> type, int index, int packSize) {
        // Creation is tried up to three times. Anything that is not a Mob is rejected, since
        // targeting and persistence need a Mob.
        Entity created = null; for (int attempt = 0; attempt < 3 && created == null; attempt++) created = type.create(level);
        if (!(created instanceof Mob mob)) return false;
        mob.moveTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, level.getRandom().nextFloat() * 360.0F, 0.0F);
        tagMarkerEntity(mob, key); mob.setPersistenceRequired();
        return level.addFreshEntity(mob);
    }

    /**
     * Marker entities are tagged as enemies with their marker key and the current run id when a
     * server is present, and Mobs are kept from despawning naturally.
     */
    private static void tagMarkerEntity(Entity entity, String key) {
        entity.getPersistentData().putBoolean(TAG_SUBWAY_ENEMY, true); entity.getPersistentData().putString(TAG_SUBWAY_MARKER, key);
        MinecraftServer server = entity.getServer(); UUID runId = server == null ? null : SubwayScenarioData.get(server).runId();
        if (runId != null) entity.getPersistentData().putUUID(TAG_RUN, runId);
        if (entity instanceof Mob mob) mob.setPersistenceRequired();
    }

    private static void tickStationNpcAi(MinecraftServer server, ServerLevel level, SubwayScenarioData data) {
        // During the struggle, any station whose roster is not yet initialized is filled and given
        // its banner before NPC behaviour runs.
        if ("struggle".equals(data.phase())) for (int stationNumber = 1; stationNumber <= 6; stationNumber++) {
            SubwayScenarioData.StationState state = data.station(stationNumber); if (!state.npcRosterInitialized) { ensureStationContent(level, data, stationNumber); ensureFlag(level, stationNumber); }
        }
        boolean removedInvalidSubwayNpc = false;
        for (NpcIncarnationEntity npc : level.getEntitiesOfClass(NpcIncarnationEntity.class, SUBWAY_BOUNDS, value -> value.isAlive() && value.getPersistentData().getBoolean(TAG_SUBWAY_NPC))) {
            int stationNumber = npc.getPersistentData().getInt(TAG_STATION);
            // NPCs with an invalid station tag are discarded. Rosters are then topped up once
            // after the loop.
            if (!SubwayStationTargeting.validStation(stationNumber)) { npc.discard(); removedInvalidSubwayNpc = true; continue; }
            SubwayScenarioData.StationState station = data.stations().get(stationNumber); if (station == null) continue;
            String behavior = npc.getPersistentData().getString(TAG_BEHAVIOR);
            boolean npcRepresentative = station.representative != null && station.representative.equals(npc.getUUID());
            // A station's NPC representative is forced to attack while its target is an enemy.
            // Within 3 blocks (9 squared) of the target banner, it captures and skips the rest of
            // its AI this pass.
            if ("struggle".equals(data.phase()) && npcRepresentative && SubwayStationTargeting.validStation(station.targetStation)) {
                SubwayScenarioData.StationState targetState = data.stations().get(station.targetStation);
                if (targetState != null && targetState.ownerStation != station.ownerStation) {
                    behavior = "attack"; npc.getPersistentData().putString(TAG_BEHAVIOR, behavior); giveFlagToNpc(npc);
                    BlockPos flagpole = world(STATION_CENTERS.get(station.targetStation - 1)).above();
                    if (npc.distanceToSqr(Vec3.atCenterOf(flagpole)) <= 9.0D) {
                        captureStationNpc(server, data, npc, stationNumber, station.targetStation); continue;
                    }
                }
            }
            // "stay" halts movement and clears the target. Defenders look for enemies within 14
            // blocks and others within 36; attackers with no enemy in range walk to their
            // station's target banner.
            if ("stay".equals(behavior)) { npc.getNavigation().stop(); npc.setTarget(null); continue; }
            LivingEntity enemy = nearestStationEnemy(server, level, data, npc, station.ownerStation, "defend".equals(behavior) ? 14.0D : 36.0D);
            if (enemy != null) npc.setTarget(enemy);
            else if ("attack".equals(behavior)) {
                SubwayScenarioData.StationState home = data.stations().get(stationNumber);
                int targetNumber = home == null ? 0 : home.targetStation;
                if (SubwayStationTargeting.validStation(targetNumber)) { BlockPos target = world(STATION_CENTERS.get(targetNumber - 1)).above(); npc.getNavigation().moveTo(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, 1.15D); }
            }
        }
        if (removedInvalidSubwayNpc) for (int number = 1; number <= 6; number++) ensureStationContent(level, data, number);
        // Marker enemies are pointed at the nearest participant or station NPC within 24 blocks.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, SUBWAY_BOUNDS, value -> value.isAlive() && value.getPersistentData().getBoolean(TAG_SUBWAY_ENEMY))) {
            LivingEntity target = nearestScenarioParticipant(server, level, data, mob); if (target != null) mob.setTarget(target);
        }
    }

    /**
     * Candidates are online participants in this level from stations with a different owner, plus
     * station NPCs whose station has a different owner, all within range. The nearest one is
     * returned.
     */
    private static LivingEntity nearestStationEnemy(MinecraftServer server, ServerLevel level, SubwayScenarioData data, LivingEntity origin, int ownerStation, double range) {
        List<LivingEntity> candidates = new ArrayList<>();
        for (SubwayScenarioData.PlayerState participant : new ArrayList<>(data.players().values())) {
            SubwayScenarioData.StationState theirStation = data.stations().get(participant.station);
            if (theirStation != null && theirStation.ownerStation != ownerStation) { ServerPlayer player=server.getPlayerList().getPlayer(participant.player); if(player!=null&&player.level()==level&&player.isAlive()&&player.distanceToSqr(origin)<=range*range)candidates.add(player); }
        }
        candidates.addAll(level.getEntitiesOfClass(NpcIncarnationEntity.class, origin.getBoundingBox().inflate(range), npc -> npc.isAlive() && npc.getPersistentData().getBoolean(TAG_SUBWAY_NPC) && stationOwner(data,npc.getPersistentData().getInt(TAG_STATION))!=ownerStation));
        return candidates.stream().min(Comparator.comparingDouble(origin::distanceToSqr)).orElse(null);
    }

    /**
     * Unlike station AI, this ignores ownership: any participant or station NPC within 24 blocks
     * is a target.
     */
    private static LivingEntity nearestScenarioParticipant(MinecraftServer server, ServerLevel level, SubwayScenarioData data, LivingEntity origin) {
        List<LivingEntity> candidates=new ArrayList<>(); for(UUID id:new ArrayList<>(data.players().keySet())){ServerPlayer p=server.getPlayerList().getPlayer(id);if(p!=null&&p.level()==level&&p.isAlive()&&p.distanceToSqr(origin)<=24*24)candidates.add(p);}
        candidates.addAll(level.getEntitiesOfClass(NpcIncarnationEntity.class,origin.getBoundingBox().inflate(24),npc->npc.isAlive()&&npc.getPersistentData().getBoolean(TAG_SUBWAY_NPC)));
        return candidates.stream().min(Comparator.comparingDouble(origin::distanceToSqr)).orElse(null);
    }

    /**
     * A station missing from the map is treated as owning itself.
     */
    private static int stationOwner(SubwayScenarioData data,int station){ SubwayScenarioData.StationState state=data.stations().get(station); return state == null ? station : state.ownerStation; }

    /**
     * Sets the base value only; entities without the attribute are left unchanged.
     */
    private static void setAttribute(LivingEntity entity, Holder<Attribute> attribute, double value) { AttributeInstance instance = entity.getAttribute(attribute); if (instance != null) instance.setBaseValue(value); }

    /**
     * Only evaluated during the struggle. Kings must have cleared King's Road, hold a non-blank
     * title and be online.
     */
    private static void checkFinalTrigger(MinecraftServer server, SubwayScenarioData data) {
        if (!"struggle".equals(data.phase())) return;
        List<SubwayScenarioData.PlayerState> kings = new ArrayList<>(data.players().values()).stream()
            .filter(value -> value.kingsRoadComplete && value.kingTitle != null && !value.kingTitle.isBlank())
            .filter(value -> server.getPlayerList().getPlayer(value.player) != null).toList();
        // In singleplayer the final starts once one faction owns all six stations.
        if (server.isSingleplayer()) {
            // Singleplayer requires all six stations to exist with one shared owner. The finalist
            // is the first participant registered to that owning station; if there is none,
            // nothing starts.
            if (data.stations().size() < 6) return;
            Set<Integer> owners=new HashSet<>(); data.stations().values().forEach(value->owners.add(value.ownerStation));
            if(owners.size()!=1)return; int owner=owners.iterator().next();
            SubwayScenarioData.PlayerState solo=new ArrayList<>(data.players().values()).stream().filter(value->value.station==owner).findFirst().orElse(null);
            if(solo != null) startFinal(server,data,List.of(solo));
            return;
        }
        // In multiplayer, the final starts as soon as two qualifying Kings are online, and all
        // such Kings enter.
        if (kings.size() >= 2) startFinal(server, data, kings);
    }

    /**
     * Every online participant gets a Finalist flag, true or false, and non-finalists are
     * returned. Finalists are spread on a radius-12 circle around (0.5, 8, 0.5): with two, they
     * land at x = 12.5 and x = -11.5.
     */
    private static void startFinal(MinecraftServer server, SubwayScenarioData data, List<SubwayScenarioData.PlayerState> kings) {
        if (!"struggle".equals(data.phase()) || kings.isEmpty()) return;
        ServerLevel arena = server.getLevel(DIMENSION); if (arena == null) return;
        long now = server.overworld().getGameTime();
        Set<UUID> finalistIds = new LinkedHashSet<>(); for(SubwayScenarioData.PlayerState king:kings)finalistIds.add(king.player);
        for (SubwayScenarioData.PlayerState participant : new ArrayList<>(data.players().values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player); if (player == null) continue;
            CompoundTag personal = playerData(player); personal.putBoolean("Finalist", finalistIds.contains(player.getUUID())); savePlayerData(player, personal);
            if (!finalistIds.contains(player.getUUID())) returnToEntrance(player);
        }
        int index = 0;
        for (UUID id : finalistIds) {
            ServerPlayer player = server.getPlayerList().getPlayer(id); if (player == null) continue;
            double angle=(Math.PI*2.0D)*index++/Math.max(1,finalistIds.size());
            player.teleportTo(arena, Math.cos(angle)*12.0D + 0.5D, 8.0D, Math.sin(angle)*12.0D + 0.5D, Set.of(), 0.0F, 0.0F);
            openFinalCard(player, server.isSingleplayer());
        }
        // Only singleplayer gets a boss opponent, aimed at the single finalist.
        if(server.isSingleplayer())spawnNarrativeFinalOpponent(arena,finalistIds.iterator().next());
        // The phase change comes last, so `checkFinalTrigger` cannot fire twice within the same
        // struggle.
        data.begin("final", now + FINAL_TIME);
    }

    private static void openFinalCard(ServerPlayer player, boolean singleplayer) {
        List<TensuraListMenu.Entry> entries = List.of(info("CATEGORY", "Main"), info("DIFFICULTY", "A"), info("CLEAR CONDITIONS", singleplayer ? "Bring the Narrative-grade Constellation to 5% health." : "Bring every other King to 5% health."), info("TIME LIMIT", "20 minutes"), info("REWARD", "100,000 Coins • Ultimate King"), info("FAILURE", "—"), info("ENTRY", "Only challengers who completed King's Road may participate."));
        ScenarioTensuraMenus.queueOpen(player, current -> TensuraListMenu.open(current, TensuraListMenu.Kind.SCENARIO_POPUP, "MAIN SCENARIO #4 — THE KING'S QUALIFICATIONS", "", "subway_final", entries));
    }

    /** Singleplayer final opponent: the Queen of the Darkest Spring Constellation at boss scale. */
    private static void spawnNarrativeFinalOpponent(ServerLevel level, UUID targetId) {
        ConstellationManifestationEntity entity=ModEntities.CONSTELLATION_MANIFESTATION.get().create(level); if(entity==null)return;
        NpcConstellation constellation=NpcConstellation.QUEEN_OF_THE_DARKEST_SPRING; entity.setConstellationId(constellation.id());
        entity.moveTo(10.5D,8.0D,0.5D,180.0F,0.0F); entity.setCustomName(Component.literal("Narrative Constellation: "+constellation.displayName()).withStyle(ChatFormatting.DARK_PURPLE)); entity.setCustomNameVisible(true);
        entity.getPersistentData().putBoolean(TAG_FINAL_BOSS,true); UUID runId=SubwayScenarioData.get(level.getServer()).runId(); if(runId!=null)entity.getPersistentData().putUUID(TAG_RUN,runId);
        entity.getPersistentData().putUUID("JeremisSubwayFinalTarget",targetId); entity.setPersistenceRequired();
        // Same ordering as the historical spawn: attributes before joining the world, energy
        // storage after, then health refilled to the new maximum.
        setAttribute(entity,Attributes.MAX_HEALTH,4000.0D);setAttribute(entity,TensuraAttributes.MAX_SPIRITUAL_HEALTH,7500.0D);setAttribute(entity,Attributes.ARMOR,26.0D);setAttribute(entity,Attributes.ARMOR_TOUGHNESS,14.0D);setAttribute(entity,Attributes.MOVEMENT_SPEED,0.42D);setAttribute(entity,Attributes.FOLLOW_RANGE,128.0D);
        if(!level.addFreshEntity(entity))return;
        ManifestationManager.prepareExternalConstellation(entity,constellation);ConstellationDefenseHelper.applyGradeSpiritualDefense(entity,NpcConstellation.Grade.NARRATIVE);EnergyHelper.setBaseMaxEP(entity,50_000_000.0D);EnergyHelper.setMaxMagicule(entity,100_000_000.0D);IExistence existence=TensuraStorages.getExistenceFrom(entity);existence.setEP(50_000_000.0D);existence.setMagicule(100_000_000.0D);existence.setSpiritualHealth(7500.0D);existence.setSkippingEPDrop(true);existence.markDirty();entity.setHealth(entity.getMaxHealth());
        ServerPlayer target=level.getServer().getPlayerList().getPlayer(targetId);if(target!=null)entity.setTarget(target);
    }

    /**
     * At timeout only finalists are returned, and then actors and run data are cleared.
     */
    private static void tickFinal(MinecraftServer server, ServerLevel level, SubwayScenarioData data, long now) {
        if (now >= data.phaseEnds()) {
            for (SubwayScenarioData.PlayerState participant : new ArrayList<>(data.players().values())) {
                ServerPlayer player = server.getPlayerList().getPlayer(participant.player); if (player != null && playerData(player).getBoolean("Finalist")) returnToEntrance(player);
            }
            cleanupSubwayActors(level); data.resetRun(); return;
        }
        long seconds = Math.max(0L, (data.phaseEnds() - now) / 20L);
        for (SubwayScenarioData.PlayerState participant : new ArrayList<>(data.players().values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player != null && playerData(player).getBoolean("Finalist")) player.displayClientMessage(Component.literal("The King's Qualifications • " + formatTime(seconds)).withStyle(ChatFormatting.GOLD), true);
        }
    }

    /**
     * Returns true for hits between friendly subway entities and for a finishing blow in the
     * final, and false otherwise. Any positive hit on a flag holder, player or NPC, makes them
     * drop the flag first.
     */
    public static boolean onIncomingDamage(LivingEntity target, Entity attacker, float amount) {
        if (target == null || target.level().isClientSide()) return false;
        if (friendlySubwayDamage(target, attacker)) return true;
        if (target instanceof ServerPlayer player && isActiveParticipant(player)) {
            CompoundTag personal = playerData(player); int station = personal.getInt(HOLDING_STATION);
            if (station > 0 && amount > 0.0F) failFlagHold(player, station);
        } else if (target instanceof NpcIncarnationEntity npc && npc.getPersistentData().getInt(HOLDING_STATION) > 0 && amount > 0.0F) {
            int station = npc.getPersistentData().getInt(HOLDING_STATION); failNpcFlagHold(npc, station, attacker);
        }
        SubwayScenarioData data = SubwayScenarioData.get(target.level().getServer());
        if (!"final".equals(data.phase()) || amount <= 0.0F) return false;
        // The final ends when a finalist's hit would leave another finalist or the boss at or
        // below 5% of max health. For example, with a max of 4000 the threshold is 200, so a boss
        // at 350 taking 160 reaches 190 and the final completes.
        ServerPlayer winner = attacker instanceof ServerPlayer player && playerData(player).getBoolean("Finalist") ? player : null;
        if (winner == null) return false;
        boolean finalistTarget = target instanceof ServerPlayer player && playerData(player).getBoolean("Finalist") || target.getPersistentData().getBoolean(TAG_FINAL_BOSS);
        if (finalistTarget && target.getHealth() - amount <= target.getMaxHealth() * 0.05F) { completeFinal(winner); return true; }
        return false;
    }

    /**
     * Marker enemies never count each other's hits as hostile. Station NPCs are friendly when
     * their stations share an owner, so captured stations' NPCs join the winner's side.
     */
    private static boolean friendlySubwayDamage(LivingEntity target, Entity attacker) {
        if (!(attacker instanceof LivingEntity source)) return false;
        if (target.getPersistentData().getBoolean(TAG_SUBWAY_ENEMY) && source.getPersistentData().getBoolean(TAG_SUBWAY_ENEMY)) return true;
        if (target.getPersistentData().getBoolean(TAG_SUBWAY_NPC) && source.getPersistentData().getBoolean(TAG_SUBWAY_NPC)) {
            MinecraftServer server = target.level().getServer(); SubwayScenarioData data = SubwayScenarioData.get(server);
            int left = stationOwner(data, target.getPersistentData().getInt(TAG_STATION)),
                right = stationOwner(data, source.getPersistentData().getInt(TAG_STATION));
            return left == right; // Different territories fight each other; the same territory is friendly.
        }
        return false;
    }

    /**
     * Ignored unless this player is the station's current holder, so leftover holding keys cannot
     * clear someone else's hold.
     */
    private static void failFlagHold(ServerPlayer player, int station) {
        if (!SubwayStationTargeting.validStation(station)) return;
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer()); SubwayScenarioData.StationState state = data.station(station); if (!player.getUUID().equals(state.flagHolder)) return;
        clearFlagHolder(data, station, player); ensureFlag(player.serverLevel(), station); player.sendSystemMessage(Component.literal("You were hit and dropped Station " + station + "'s flag.").withStyle(ChatFormatting.RED));
    }

    /**
     * The NPC gives up its plan to claim, and with even odds it turns on a living attacker.
     */
    private static void failNpcFlagHold(NpcIncarnationEntity npc, int station, Entity attacker) {
        if (!SubwayStationTargeting.validStation(station)) return;
        SubwayScenarioData data = SubwayScenarioData.get(npc.level().getServer()); SubwayScenarioData.StationState state = data.station(station); if (!npc.getUUID().equals(state.flagHolder)) return;
        npc.getPersistentData().putBoolean("JeremisSubwayWillClaim", false); clearFlagHolder(data, station, npc); ensureFlag((ServerLevel) npc.level(), station);
        if (attacker instanceof LivingEntity living && npc.getRandom().nextBoolean()) npc.setTarget(living);
    }

    /**
     * Order matters. Marker bookkeeping runs first. A final-boss death ends the final and returns
     * early. Kill credit comes next, then representative transfer and participant removal, and the
     * karma and title hooks run last.
     */
    public static void onDeath(LivingEntity victim, Entity attacker) {
        if (victim == null || victim.level().isClientSide() || victim.getServer() == null) return;
        MinecraftServer server = victim.getServer(); SubwayScenarioData data = SubwayScenarioData.get(server);
        recordMarkerDefeat(victim, data);
        if (victim.getPersistentData().getBoolean(TAG_FINAL_BOSS)) {
            // Falls back to the boss's stored target when the killer was not a player.
            ServerPlayer winner = attacker instanceof ServerPlayer player ? player : server.getPlayerList().getPlayer(victim.getPersistentData().getUUID("JeremisSubwayFinalTarget"));
            if (winner != null) completeFinal(winner); return;
        }
        // Kills count only for registered participants, and only when the victim was inside the
        // subway or carried a station or enemy tag.
        if (attacker instanceof ServerPlayer killer && data.players().containsKey(killer.getUUID()) && (isInsideSubway(victim) || victim.getPersistentData().getBoolean(TAG_SUBWAY_NPC) || victim.getPersistentData().getBoolean(TAG_SUBWAY_ENEMY))) {
            SubwayScenarioData.PlayerState state = data.players().get(killer.getUUID()); state.kills++; data.changed(); checkKingsRoad(killer, data);
        }
        if (victim instanceof NpcIncarnationEntity npc && npc.getPersistentData().getBoolean(TAG_SUBWAY_NPC) && !npc.getPersistentData().getBoolean("JeremisSubwayExecuted")) {
            transferRepresentativeAfterDeath(server, data, npc, npc.getPersistentData().getInt(TAG_STATION));
        } else if (victim instanceof ServerPlayer defeated && data.players().containsKey(defeated.getUUID())) {
            SubwayScenarioData.PlayerState participant = data.players().get(defeated.getUUID());
            // The death is recorded with the run id and phase end, which `enter` checks through
            // `isSubwayDeathLocked`.
            ScenarioCancellationManager.markSubwayDeath(defeated, data.runId(), data.phaseEnds());
            // An executed loser's station already went to the capturing representative.
            if (!defeated.getPersistentData().getBoolean("JeremisSubwayExecuted")) transferRepresentativeAfterDeath(server, data, defeated, participant.station);
            SubwayScenarioData.StationState station = data.stations().get(participant.station);
            // A dying holder releases the hold and the banner is restored.
            // `ReturnAfterScenarioDeath` makes the next respawn go straight to the entrance before
            // the player is dropped from the run.
            if (station != null && defeated.getUUID().equals(station.flagHolder)) { clearFlagHolder(data, participant.station, defeated); ServerLevel subway = server.getLevel(DIMENSION); if (subway != null) ensureFlag(subway, participant.station); }
            removeScenarioFlags(defeated); CompoundTag exitData = playerData(defeated); exitData.putBoolean("ReturnAfterScenarioDeath", true); savePlayerData(defeated, exitData);
            data.players().remove(defeated.getUUID()); data.changed();
            defeated.getPersistentData().remove("JeremisSubwayPortalForfeit");
        }
        updateKingKarmaOnKill(attacker, victim);
        KingTitlePowers.onEntityDeath(victim);
    }

    /**
     * Only tracked during election and struggle. The respawn cooldown starts when the last living
     * member of a marker group dies.
     */
    private static void recordMarkerDefeat(LivingEntity victim, SubwayScenarioData data) {
        if (!(victim.level() instanceof ServerLevel level) || !("election".equals(data.phase()) || "struggle".equals(data.phase()))) return;
        String marker = victim.getPersistentData().getString(TAG_SUBWAY_MARKER); if (marker.isBlank()) return;
        boolean groupStillAlive = !level.getEntities((Entity) null, SUBWAY_BOUNDS,
            entity -> entity != victim && entity.isAlive() && marker.equals(entity.getPersistentData().getString(TAG_SUBWAY_MARKER))).isEmpty();
        if (!groupStillAlive) data.markerRespawn(marker, level.getGameTime() + MARKER_RESPAWN);
    }

    /**
     * Only acts if the dead entity was the station's representative. With no member left, the
     * station returns to having no representative, and `tickRepresentativeSelections` runs its
     * election again.
     */
    private static void transferRepresentativeAfterDeath(MinecraftServer server, SubwayScenarioData data, LivingEntity dead, int stationNumber) {
        SubwayScenarioData.StationState station = data.stations().get(stationNumber);
        if (station == null || !dead.getUUID().equals(station.representative)) return;
        ServerLevel level = server.getLevel(DIMENSION); LivingEntity replacement = level == null ? null : randomStationMember(server, level, data, stationNumber);
        station.representative = replacement == null ? null : replacement.getUUID(); station.representativeNpc = replacement instanceof NpcIncarnationEntity;
        if (replacement instanceof ServerPlayer player) giveFlagToPlayer(player); else if (replacement != null) giveFlagToNpc(replacement);
        data.changed();
    }

    /**
     * The final-phase guard, together with the reset at the end, means only the first call pays
     * out. Followers are moved before `resetRun` because `transferFollowers` needs the winner's
     * run entry.
     */
    private static void completeFinal(ServerPlayer winner) {
        if (winner == null || winner.getServer() == null) return;
        MinecraftServer server = winner.getServer();
        SubwayScenarioData data = SubwayScenarioData.get(server); if (!"final".equals(data.phase())) return;
        CoinManager.add(winner, 100_000L); transferFollowers(winner, data);
        for (SubwayScenarioData.PlayerState participant : new ArrayList<>(data.players().values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(participant.player);
            if (player == null) continue;
            boolean won = player.getUUID().equals(winner.getUUID());
            returnToEntrance(player);
            ScenarioTensuraMenus.queueResult(player, won, "The King's Qualifications", "A", "Bring every other King to 5% health", won ? "Ultimate King" : "Defeated", won ? "100,000 Coins • obedient station Incarnations" : "—", "—");
        }
        ServerLevel level = server.getLevel(DIMENSION);
        if (level != null) level.getEntitiesOfClass(ConstellationManifestationEntity.class, new AABB(-64, 0, -64, 64, 128, 64),
            entity -> entity.getPersistentData().getBoolean(TAG_FINAL_BOSS)).forEach(Entity::discard);
        if (level != null) cleanupSubwayActors(level);
        data.resetRun();
    }

    /**
     * Teleports every live station NPC whose station shares the winner's owner to the winner's
     * saved return point, in rows of three. Indices 0 to 2 land at z + 2 and 3 to 5 at z + 3, each
     * at x + 2 to x + 4. They are tagged with the winner as obedient owner.
     */
    private static void transferFollowers(ServerPlayer winner, SubwayScenarioData data) {
        ServerLevel subway = winner.getServer().getLevel(DIMENSION); CompoundTag personal = playerData(winner);
        ResourceLocation returnId = ResourceLocation.tryParse(personal.getString(RETURN_DIMENSION));
        ServerLevel destination = returnId == null ? winner.getServer().overworld() : winner.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, returnId));
        if (subway == null || destination == null) return;
        SubwayScenarioData.PlayerState playerState = data.players().get(winner.getUUID());
        if (playerState == null) return;
        int owner = stationOwner(data, playerState.station);
        int index = 0;
        for (NpcIncarnationEntity npc : subway.getEntitiesOfClass(NpcIncarnationEntity.class, SUBWAY_BOUNDS,
            value -> value.isAlive() && value.getPersistentData().getBoolean(TAG_SUBWAY_NPC))) {
            if (stationOwner(data, npc.getPersistentData().getInt(TAG_STATION)) != owner) continue;
            npc.getPersistentData().putUUID(TAG_OBEDIENT_OWNER, winner.getUUID());
            double x = personal.getDouble("ReturnX") + 2.0D + index % 3, z = personal.getDouble("ReturnZ") + 2.0D + index / 3;
            npc.teleportTo(destination, x, personal.getDouble("ReturnY"), z, Set.of(), winner.getYRot(), 0.0F); index++;
        }
    }

    /**
     * Runs every 20 ticks over NPCs within 96 blocks of each online owner. Each NPC targets
     * whatever the owner last hit, or else whoever last hit the owner. It walks to the owner
     * beyond 8 blocks and teleports beside the owner beyond 64.
     */
    private static void tickObedientFollowers(MinecraftServer server) {
        if (server.overworld().getGameTime() % 20L != 0L) return;
        for (ServerPlayer owner : server.getPlayerList().getPlayers()) {
            for (NpcIncarnationEntity npc : owner.serverLevel().getEntitiesOfClass(NpcIncarnationEntity.class, owner.getBoundingBox().inflate(96.0),
                value -> value.isAlive() && value.getPersistentData().hasUUID(TAG_OBEDIENT_OWNER) && owner.getUUID().equals(value.getPersistentData().getUUID(TAG_OBEDIENT_OWNER)))) {
                // Follow passively, but defend their owner when the owner enters combat.
                LivingEntity target = owner.getLastHurtMob(); if (target == null || !target.isAlive()) target = owner.getLastHurtByMob();
                if (target != null && target != npc) npc.setTarget(target);
                else if (npc.distanceToSqr(owner) > 8.0D * 8.0D) npc.getNavigation().moveTo(owner, 1.15D);
                if (npc.distanceToSqr(owner) > 64.0D * 64.0D) npc.teleportTo(owner.getX()+2.0D, owner.getY(), owner.getZ()+2.0D);
            }
        }
    }

    /**
     * Needs the No Killing title and at least 100 karma, and spends 100. It heals fully and raises
     * max magicules by 5%, to at least 1. For example, 2000 becomes 2100, and that value is stored
     * as a floor.
     */
    public static boolean tryKingResurrection(ServerPlayer player) {
        if (player == null) return false;
        CompoundTag data = playerData(player);
        if (!"King of No Killing".equals(data.getString("KingTitle")) || data.getInt("KingKarma") < 100) return false;
        player.setHealth(player.getMaxHealth()); data.putInt("KingKarma", data.getInt("KingKarma") - 100);
        double maximum = Math.max(1.0D, EnergyHelper.getMaxMagicule(player) * 1.05D);
        EnergyHelper.setMaxMagicule(player, maximum);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setMagicule(maximum); existence.markDirty();
        data.putDouble("KingNoKillMinimumMp", Math.max(maximum, data.getDouble("KingNoKillMinimumMp"))); savePlayerData(player, data);
        player.sendSystemMessage(Component.literal("King of No Killing resurrected you and permanently increased maximum Magicules by 5%.").withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * Restores max magicules to the stored No Killing floor for any online player whose maximum
     * has dropped below it.
     */
    private static void enforceKingBonuses(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            CompoundTag data = playerData(player); double minimum = data.getDouble("KingNoKillMinimumMp");
            if (minimum > 0.0D && EnergyHelper.getMaxMagicule(player) < minimum) EnergyHelper.setMaxMagicule(player, minimum);
        }
    }

    /**
     * Marks an attacker that hit a non-Enemy victim, when the attacker is an Enemy or a Mob
     * targeting that victim. The marks feed the karma reward when the attacker is later killed.
     */
    public static void recordPassiveAttacked(LivingEntity victim, Entity attacker) {
        if (victim == null || attacker == null || victim instanceof Enemy || !(attacker instanceof Enemy || attacker instanceof Mob mob && mob.getTarget() == victim)) return;
        attacker.getPersistentData().putBoolean("JeremisSubwayAttackedPassive", true);
        attacker.getPersistentData().putUUID("JeremisSubwayPassiveVictim", victim.getUUID());
        attacker.getPersistentData().putLong("JeremisSubwayPassiveHitAt", victim.level().getGameTime());
    }

    /**
     * For a No Killing holder, killing the same race costs the title. Karma rises by 1 when the
     * victim had hit a passive entity within the last 1200 ticks and that entity is still alive.
     * Karma falls by 1 when the victim is neither an Enemy nor a Mob with a target. Going below 0
     * loses the title.
     */
    private static void updateKingKarmaOnKill(Entity attacker, LivingEntity victim) {
        if (!(attacker instanceof ServerPlayer player)) return;
        CompoundTag data = playerData(player);
        if (!"King of No Killing".equals(data.getString("KingTitle"))) return;
        if (sameRace(player, victim)) { loseKingTitle(player, data, "You killed one of your own species."); return; }
        int karma = data.getInt("KingKarma");
        if (victim.getPersistentData().hasUUID("JeremisSubwayPassiveVictim")
            && victim.level() instanceof ServerLevel level) {
            Entity saved = level.getEntity(victim.getPersistentData().getUUID("JeremisSubwayPassiveVictim"));
            if (saved instanceof LivingEntity passive && passive.isAlive() && level.getGameTime() - victim.getPersistentData().getLong("JeremisSubwayPassiveHitAt") <= 1200L) karma++;
        }
        if (!(victim instanceof Enemy) && !(victim instanceof Mob mob && mob.getTarget() != null)) karma--;
        data.putInt("KingKarma", karma);
        if (karma < 0) loseKingTitle(player, data, "Your karma fell below zero.");
        else savePlayerData(player, data);
    }

    /**
     * Entities without a race never match, and any runtime failure from the race lookup counts as
     * no match.
     */
    private static boolean sameRace(LivingEntity left, LivingEntity right) {
        try {
            ResourceLocation a = RaceAPI.getRaceFrom(left).getRace().map(value -> value.getRaceId()).orElse(null);
            ResourceLocation b = RaceAPI.getRaceFrom(right).getRace().map(value -> value.getRaceId()).orElse(null);
            return a != null && a.equals(b);
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * An empty string means no title, and callers check with `isBlank`.
     */
    public static String kingTitle(ServerPlayer player) { return player == null ? "" : playerData(player).getString("KingTitle"); }

    /** Exposes the player's subway data to the King title powers. */
    public static CompoundTag kingData(ServerPlayer player) { return playerData(player); }

    public static void saveKingData(ServerPlayer player, CompoundTag data) { savePlayerData(player, data); }

    public static void revokeKingTitle(ServerPlayer player, String reason) {
        if (player == null || kingTitle(player).isBlank()) return;
        loseKingTitle(player, playerData(player), reason);
    }

    /**
     * Removes the title and karma from the player's saved data before notifying the powers, so
     * `KingTitlePowers` sees the title as already gone.
     */
    private static void loseKingTitle(ServerPlayer player, CompoundTag data, String reason) {
        String lost=data.getString("KingTitle");
        data.remove("KingTitle"); data.remove("KingKarma"); savePlayerData(player, data);
        KingTitlePowers.onTitleLost(player, lost);
        player.sendSystemMessage(Component.literal("You lost " + lost + ". " + reason).withStyle(ChatFormatting.RED));
    }

    /** Protects every block inside the subway bounds of the scenario dimension. */
    public static boolean protectsBlock(Level level, BlockPos pos) {
        // Containment is tested at the block centre, and only in the subway dimension.
        if (level == null || pos == null || !isSubwayLevel(level)) return false;
        return SUBWAY_BOUNDS.contains(Vec3.atCenterOf(pos));

    }

    /**
     * Players are exempt; every other entity is blocked from griefing blocks inside the subway.
     */
    public static boolean blocksEntityGriefing(Entity entity, Level level, BlockPos pos) {
        return entity != null && !(entity instanceof ServerPlayer) && protectsBlock(level, pos);
    }

    public static void copyPersistentOnClone(ServerPlayer original, ServerPlayer clone) {
        if (original == null || clone == null) return;
        CompoundTag previous = playerData(original);
        // Nothing is copied unless the old data holds an active run, a pending return, a title or
        // a magicule floor. Otherwise the old data is merged into the clone's own.
        if (!previous.getBoolean(ACTIVE) && !previous.getBoolean("ReturnAfterScenarioDeath") && previous.getString("KingTitle").isBlank() && previous.getDouble("KingNoKillMinimumMp") <= 0.0D) return;
        CompoundTag current = playerData(clone); current.merge(previous); savePlayerData(clone, current);
    }

    public static void onLoginOrRespawn(ServerPlayer player) {
        if (player == null) return;
        CompoundTag personal = playerData(player); SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        // Checks run in order. A pending post-death return wins. Being in the subway dimension
        // without an active, registered status sends the player out. Inactive players elsewhere
        // are left alone.
        if (personal.getBoolean("ReturnAfterScenarioDeath")) { personal.remove("ReturnAfterScenarioDeath"); savePlayerData(player, personal); returnToEntrance(player); return; }
        if (isSubwayLevel(player.level()) && (!personal.getBoolean(ACTIVE) || !data.players().containsKey(player.getUUID()))) { returnToEntrance(player); return; }
        if (!personal.getBoolean(ACTIVE)) return;
        // A registered, non-executed participant in a live run stays if inside the subway, or
        // anywhere during the final. They keep a flag only if they represent or hold some station;
        // otherwise flags and holding keys are cleared. All other active players are returned.
        if (!"idle".equals(data.phase()) && !"complete".equals(data.phase()) && data.players().containsKey(player.getUUID()) && !player.getPersistentData().getBoolean("JeremisSubwayExecuted")
            && ("final".equals(data.phase()) || isInsideSubway(player))) {
            boolean authorized = data.stations().values().stream().anyMatch(station -> player.getUUID().equals(station.representative) || player.getUUID().equals(station.flagHolder));
            if (authorized) giveFlagToPlayer(player);
            else { removeScenarioFlags(player); personal.remove(HOLDING_STATION); personal.remove(HOLDING_SINCE); personal.remove(HOLDING_DAMAGE); savePlayerData(player, personal); }
            return;
        }
        player.getPersistentData().remove("JeremisSubwayExecuted"); returnToEntrance(player);
    }

    /**
     * Falls back to the overworld and its shared spawn when the saved dimension or coordinates are
     * missing. Run keys are cleared and an 80-tick portal cooldown is set so arriving on a portal
     * does not send the player back in. Flight permission is restored for non-creative players who
     * had it before entering.
     */
    public static void returnToEntrance(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        CompoundTag personal = playerData(player); ResourceLocation id = ResourceLocation.tryParse(personal.getString(RETURN_DIMENSION));
        ServerLevel destination = id == null ? player.getServer().overworld() : player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (destination == null) destination = player.getServer().overworld();
        double x = personal.contains("ReturnX", Tag.TAG_DOUBLE) ? personal.getDouble("ReturnX") : destination.getSharedSpawnPos().getX() + 0.5D;
        double y = personal.contains("ReturnY", Tag.TAG_DOUBLE) ? personal.getDouble("ReturnY") : destination.getSharedSpawnPos().getY();
        double z = personal.contains("ReturnZ", Tag.TAG_DOUBLE) ? personal.getDouble("ReturnZ") : destination.getSharedSpawnPos().getZ() + 0.5D;
        float yaw = personal.getFloat("ReturnYaw"), pitch = personal.getFloat("ReturnPitch");
        boolean restoreMayfly = personal.getBoolean(HAD_MAYFLY);
        personal.remove(ACTIVE); personal.remove("Finalist"); personal.remove(HOLDING_STATION); personal.remove(HOLDING_SINCE); personal.remove(HOLDING_DAMAGE); personal.putLong(PORTAL_COOLDOWN, player.getServer().overworld().getGameTime() + 80L); savePlayerData(player, personal);
        removeScenarioFlags(player);
        player.teleportTo(destination, x, y, z, Set.of(), yaw, pitch);
        if (!player.isCreative() && restoreMayfly) {
            player.getAbilities().mayfly = true;
            player.onUpdateAbilities();
        }

    }

    /**
     * Always returns a detached copy, or a new empty tag, so changes have no effect until
     * `savePlayerData` writes them back.
     */
    private static CompoundTag playerData(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND) ? root.getCompound(PLAYER_PERSISTED) : new CompoundTag();
        return persisted.contains(PLAYER_DATA, Tag.TAG_COMPOUND) ? persisted.getCompound(PLAYER_DATA).copy() : new CompoundTag();
    }

    /**
     * Replaces the whole subway compound with the given tag, so callers must pass a tag read
     * through `playerData` and then edited, or other keys are lost.
     */
    private static void savePlayerData(ServerPlayer player, CompoundTag data) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND) ? root.getCompound(PLAYER_PERSISTED).copy() : new CompoundTag();
        persisted.put(PLAYER_DATA, data); root.put(PLAYER_PERSISTED, persisted);
    }
}
