/*
 * Runs the Avatar skill's bodies on the server. createAvatar spawns an unconscious body beside the
 * owner. openDesignation, chooseAppearance and seal form a three-click menu flow that seals one of
 * the owner's skills into that body and awakens it. useOrder and useHarem send bodies at the
 * entity the owner is looking at. DESIGNATING and APPEARANCES carry each owner's half-finished
 * designation between clicks, and TRACKED indexes the loaded bodies per original owner. Sealed
 * skills are kept in AvatarSavedData, where release and onAvatarSkillForgotten mark them free and
 * returnSeals hands them back.
 */
package com.jz.jeremistensura.avatar;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.skill.AvatarSkill;
import com.jz.jeremistensura.skill.NewSkillSupport;
import com.mojang.authlib.GameProfile;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The Avatar skill's bodies: creation, designation, orders and their release.
 */
public final class AvatarManager {
    /**
     * Skills whose removal hooks would corrupt ownership or progression are never sealed.
     */
    private static final List<String> UNSEALABLE = List.of("avatar", "return_by_death", "returner", "regressor",
            "the_oldest_dream", "dawn_of_creation");
    /**
     * seal compares owner.getRandom().nextDouble() against this, so one designation in a thousand
     * sets rogue to true.
     */
    private static final double SENTIENCE_CHANCE = 0.001D;
    private static final int CREATE_COOLDOWN = 10;
    /**
     * The Harem bodies are spread evenly on a circle, so four bodies sit 90 degrees apart.
     */
    private static final int HAREM_COUNT = 4;
    private static final int HAREM_TICKS = 200;
    private static final int HAREM_COOLDOWN = 60;
    /**
     * The reach of every target lookup here; useOrder uses a separate 48-block radius to choose
     * which bodies obey.
     */
    private static final double RANGE = 32.0D;
    /**
     * Keyed by originalOwner. The LinkedHashSet keeps insertion order and ignores a body added
     * twice; the map lives only in memory and holds just the bodies passed to trackLoaded and not
     * yet untracked.
     */
    private static final Map<UUID, Set<AvatarEntity>> TRACKED = new HashMap<>();
    /**
     * The body each owner is designating, and the appearance chosen for it.
     */
    private static final Map<UUID, UUID> DESIGNATING = new HashMap<>();
    /**
     * openDesignation clears this, so a choice left over from an earlier, abandoned flow is never
     * reused by seal.
     */
    private static final Map<UUID, GameProfile> APPEARANCES = new HashMap<>();

    private AvatarManager() {
    }

    /**
     * The generation is stamped on the body so it can later be compared with the owner's current
     * generation in AvatarSavedData.
     */
    public static void createAvatar(ManasSkillInstance instance, ServerPlayer owner) {
        AvatarEntity avatar = ModEntities.AVATAR.get().create(owner.serverLevel());
        avatar.configureBody(owner, AvatarSavedData.get(owner.getServer()).generation(owner.getUUID()));
        Vec3 look = owner.getLookAngle();
        // Only the horizontal look components are used, so the body stands two blocks ahead at the
        // owner's feet height (look.x 0.6 gives an X offset of 1.2), turned 180 degrees to face
        // the owner.
        avatar.moveTo(owner.getX() + look.x * 2.0D, owner.getY(), owner.getZ() + look.z * 2.0D, owner.getYRot() + 180.0F, 0.0F);
        // The body holds exactly ten percent of the owner's current EP and copies of every Resistance.
        double ep = TensuraStorages.getExistenceFrom(owner).getEP() * 0.1D;
        TensuraStorages.getExistenceFrom(avatar).setEP(ep);
        // Base max EP gets the same value, so the body starts full: an owner with 5000 EP gives a
        // body with 500 EP out of 500.
        EnergyHelper.setBaseMaxEP(avatar, ep);
        SkillStorage bodySkills = SkillAPI.getSkillsFrom(avatar);
        // Each Resistance is learned as a fresh default instance, not as the owner's own instance.
        for (ManasSkillInstance owned : SkillAPI.getSkillsFrom(owner).getLearnedSkills()) {
            if (owned.getSkill() instanceof ResistSkill) bodySkills.learnSkill(owned.getSkill().createDefaultInstance(), Component.literal("Avatar body"));
        }
        owner.serverLevel().addFreshEntity(avatar);
        // Tracked as soon as it spawns, so useOrder and onAvatarSkillForgotten can reach it at
        // once.
        trackLoaded(avatar);
        instance.setCoolDown(CREATE_COOLDOWN, AvatarSkill.MODE_CREATE_AVATAR);
        instance.addMasteryPoint(owner);
        instance.markDirty();
        NewSkillSupport.send(owner, "An Avatar body forms before you (" + avatar.getUUID() + ").", ChatFormatting.GOLD);
    }

    public static void openDesignation(ServerPlayer owner) {
        // Only the owner's own body that is still unconscious qualifies; a conscious body has
        // already been designated.
        if (!(NewSkillSupport.target(owner, RANGE) instanceof AvatarEntity avatar) || !avatar.controlledBy(owner) || avatar.isConscious()) {
            NewSkillSupport.send(owner, "Look at one of your unconscious Avatar bodies.", ChatFormatting.RED);
            return;
        }
        // One designation per owner at a time: opening a new one replaces the body recorded by an
        // earlier one.
        DESIGNATING.put(owner.getUUID(), avatar.getUUID());
        APPEARANCES.remove(owner.getUUID());
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // Every online player, including the owner, is offered as an appearance; the action string
        // returns through AvatarMenus.handle.
        for (ServerPlayer online : owner.getServer().getPlayerList().getPlayers()) {
            entries.add(new TensuraListMenu.Entry(online.getGameProfile().getName(), "Appearance", "appearance|" + online.getUUID()));
        }
        TensuraListMenu.open(owner, TensuraListMenu.Kind.AVATAR, "Designate Consciousness", "Choose the Avatar's appearance", entries);
    }

    /**
     * The second step of the designation: the owner's sealable skills.
     */
    static boolean chooseAppearance(ServerPlayer owner, GameProfile appearance) {
        // Without an open designation the click is rejected, and the caller gets false.
        if (!DESIGNATING.containsKey(owner.getUUID())) return false;
        APPEARANCES.put(owner.getUUID(), appearance);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(owner).getLearnedSkills()) {
            // Each entry's action, "seal|" plus the skill id, is parsed back in
            // AvatarMenus.handle.
            if (sealable(skill)) entries.add(new TensuraListMenu.Entry(skill.getDisplayName().getString(), "Seal", "seal|" + skill.getSkillId()));
        }
        TensuraListMenu.open(owner, TensuraListMenu.Kind.AVATAR, "Designate Consciousness",
                "Appearance: " + appearance.getName() + " | Choose a Skill to seal", entries);
        return true;
    }

    /**
     * Needs both earlier steps: a body from openDesignation and an appearance from
     * chooseAppearance.
     */
    static boolean seal(ServerPlayer owner, ResourceLocation skillId) {
        UUID avatarId = DESIGNATING.get(owner.getUUID());
        GameProfile appearance = APPEARANCES.get(owner.getUUID());
        // The skill is fetched again and filtered by sealable at click time, so a skill the owner
        // lost after the menu opened is refused.
        ManasSkillInstance skill = SkillAPI.getSkillsFrom(owner).getSkill(skillId).filter(AvatarManager::sealable).orElse(null);
        if (avatarId == null || appearance == null || skill == null) return false;
        // The pending state is cleared before the body is checked, so a vanished body still ends
        // the flow; true is returned in that case because the click was handled.
        DESIGNATING.remove(owner.getUUID());
        APPEARANCES.remove(owner.getUUID());
        owner.closeContainer();
        if (!(owner.serverLevel().getEntity(avatarId) instanceof AvatarEntity avatar) || avatar.isConscious() || !avatar.controlledBy(owner)) {
            NewSkillSupport.send(owner, "That Avatar body is gone.", ChatFormatting.RED);
            return true;
        }
        // The skill's NBT is stored before forgetSkill runs, so the saved copy is taken while the
        // owner still holds it.
        AvatarSavedData.get(owner.getServer()).seal(avatarId, owner.getUUID(), skill.toNBT());
        SkillAPI.getSkillsFrom(owner).forgetSkill(skillId, Component.literal("Sealed in an Avatar"));
        boolean rogue = owner.getRandom().nextDouble() < SENTIENCE_CHANCE;
        avatar.awaken(appearance, rogue);
        NewSkillSupport.send(owner, rogue ? "Your Avatar gained sentience and fled to begin its own story."
                : "Your Avatar awakens as " + appearance.getName() + ", holding " + skill.getDisplayName().getString() + ".",
                rogue ? ChatFormatting.RED : ChatFormatting.GREEN);
        return true;
    }

    /**
     * Only the path is compared, so a skill with a listed name or a "stigma_" prefix is excluded
     * whatever its namespace.
     */
    private static boolean sealable(ManasSkillInstance skill) {
        String path = skill.getSkillId().getPath();
        return !skill.isTemporarySkill() && !skill.isSubInstance() && !path.startsWith("stigma_") && !UNSEALABLE.contains(path);
    }

    public static void useOrder(ManasSkillInstance instance, ServerPlayer owner) {
        LivingEntity target = NewSkillSupport.target(owner, RANGE);
        // The owner's own bodies are refused as targets so they are never ordered to attack each
        // other.
        if (target == null || target instanceof AvatarEntity body && body.controlledBy(owner)) {
            NewSkillSupport.send(owner, "Look at the target your Avatars should attack.", ChatFormatting.RED);
            return;
        }
        int ordered = 0;
        // tracked returns a copy, so the set can change during the loop without breaking it.
        for (AvatarEntity avatar : tracked(owner.getUUID())) {
            // A body obeys only if it is conscious, still controlled by the owner, not a Harem
            // body, in the same level and within 48 blocks (a squared distance of 2304).
            if (avatar.isConscious() && avatar.controlledBy(owner) && !avatar.isHaremAvatar() && avatar.level() == owner.level()
                    && avatar.distanceToSqr(owner) <= 48.0D * 48.0D) {
                avatar.setTarget(target);
                ordered++;
            }
        }
        NewSkillSupport.send(owner, ordered == 0 ? "No conscious Avatar is near enough to obey."
                : ordered + " Avatar(s) sent after " + target.getName().getString() + ".", ordered == 0 ? ChatFormatting.RED : ChatFormatting.GOLD);
    }

    public static void useHarem(ManasSkillInstance instance, ServerPlayer owner) {
        // The cooldown is checked before targeting, so a player on cooldown is not asked to aim.
        if (instance.onCoolDown(AvatarSkill.MODE_HAREM)) {
            NewSkillSupport.send(owner, "Harem is on cooldown.", ChatFormatting.RED);
            return;
        }
        LivingEntity target = NewSkillSupport.target(owner, RANGE);
        if (target == null || target instanceof AvatarEntity body && body.controlledBy(owner)) {
            NewSkillSupport.send(owner, "Look at the enemy your Harem should surround.", ChatFormatting.RED);
            return;
        }
        int generation = AvatarSavedData.get(owner.getServer()).generation(owner.getUUID());
        for (int i = 0; i < HAREM_COUNT; i++) {
            // For i = 0..3 the angle is 0, 90, 180 and 270 degrees, placing bodies at +X, +Z, -X
            // and -Z, each 1.5 blocks from the target. Harem bodies are not passed to trackLoaded
            // here.
            double angle = Math.PI * 2.0D * i / HAREM_COUNT;
            AvatarEntity body = ModEntities.AVATAR.get().create(owner.serverLevel());
            body.configureHarem(owner, generation, target, HAREM_TICKS);
            body.moveTo(target.getX() + Math.cos(angle) * 1.5D, target.getY(), target.getZ() + Math.sin(angle) * 1.5D, 0.0F, 0.0F);
            owner.serverLevel().addFreshEntity(body);
        }
        instance.setCoolDown(HAREM_COOLDOWN, AvatarSkill.MODE_HAREM);
        instance.addMasteryPoint(owner);
        instance.markDirty();
        NewSkillSupport.send(owner, "Your Harem surrounds " + target.getName().getString() + ".", ChatFormatting.LIGHT_PURPLE);
    }

    /**
     * Every body of the owner goes, and every sealed skill comes back.
     */
    public static void onAvatarSkillForgotten(ServerPlayer owner) {
        tracked(owner.getUUID()).forEach(AvatarEntity::discardManaged);
        AvatarSavedData data = AvatarSavedData.get(owner.getServer());
        // Bodies in unloaded chunks expire when they load.
        data.advance(owner.getUUID());
        // Passing null for the avatar frees every seal of this owner; returnSeals right after
        // hands them back, because the owner is online.
        data.free(null, owner.getUUID());
        returnSeals(owner);
    }

    /**
     * Gives the owner back the skills freed from their Avatars, also those freed while they were offline.
     */
    public static void returnSeals(ServerPlayer owner) {
        // takeFree removes the seals from saved data before learnSkill runs. A skill whose
        // learnSkill returns false gets no message, and its seal is not kept.
        for (CompoundTag skill : AvatarSavedData.get(owner.getServer()).takeFree(owner.getUUID())) {
            ManasSkillInstance instance = ManasSkillInstance.fromNBT(skill);
            if (SkillAPI.getSkillsFrom(owner).learnSkill(instance, Component.literal("Avatar seal released"))) {
                NewSkillSupport.send(owner, instance.getDisplayName().getString() + " returns from your Avatar.", ChatFormatting.GREEN);
            }
        }
    }

    /**
     * Frees only this body's seal. If the original owner is offline, the seal stays free in saved
     * data until returnSeals runs for them.
     */
    private static void release(AvatarEntity avatar) {
        MinecraftServer server = avatar.getServer();
        AvatarSavedData.get(server).free(avatar.getUUID(), null);
        ServerPlayer owner = server.getPlayerList().getPlayer(avatar.originalOwner());
        if (owner != null) returnSeals(owner);
    }

    private static List<AvatarEntity> tracked(UUID owner) {
        // A copy, or an empty list for an owner with no tracked bodies.
        return new ArrayList<>(TRACKED.getOrDefault(owner, Set.of()));
    }

    public static void trackLoaded(AvatarEntity avatar) {
        // Bodies with no original owner are never indexed.
        if (avatar.originalOwner() != null) TRACKED.computeIfAbsent(avatar.originalOwner(), id -> new LinkedHashSet<>()).add(avatar);
    }

    public static void expireAfterOwnerDeath(AvatarEntity avatar) {
        // The body is removed before its seal is freed; an ownerless body is only discarded.
        avatar.discardManaged();
        if (avatar.originalOwner() != null) release(avatar);
    }

    public static void untrack(AvatarEntity avatar) {
        Set<AvatarEntity> bodies = TRACKED.get(avatar.originalOwner());
        if (bodies != null) bodies.remove(avatar);
    }

    /**
     * A body that died or was killed: its chosen name gets a death message and its sealed skill returns.
     */
    public static void onUnexpectedRemoval(AvatarEntity avatar) {
        // The broadcast uses the body's current name, which is the chosen appearance once it has
        // awakened.
        avatar.getServer().getPlayerList().broadcastSystemMessage(Component.literal(avatar.getName().getString() + " died"), false);
        if (avatar.originalOwner() != null) release(avatar);
    }
}
