/*
 * Runs a single-owner "Salesman" skill whose world-wide state lives in SalesmanSavedData: the
 * owner's UUID at the root plus "souls" (contracted entities keyed by UUID string), "books"
 * (issued contract receipts), "tokens" (stored skill copies) and "offlineDonorCooldowns". A player
 * becomes the owner through claim and then acts through press, which contracts a weaker mob or
 * issues a contract book, and through open, which builds list menus. Menu rows carry
 * pipe-separated action strings that come back through handle. Event hooks halve damage from owned
 * souls, block plundering, strip copied skills at death and route Connect chat. A tick hook
 * running every 20th server tick revokes ownership, refreshes snapshots and advances staking.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.constellation.CosmicGuardEvents;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.starstream.StarStreamManager;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.architectury.event.EventResult;
import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "jeremis_tensura")
public final class SalesmanManager {
    /**
     * Skill registry id that the unlock hook, the plunder hook and the self-archive listing
     * compare against to recognise the Salesman skill itself.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "salesman");
    /**
     * Fixed modifier id, so the tick sweep can add-or-replace and later remove the same
     * mastery-gain modifier without stacking copies.
     */
    private static final ResourceLocation LEARN = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "salesman_learning");
    /**
     * Tag key written by grantCopy on every copied skill; the death hook forgets temporary skills
     * that carry it.
     */
    private static final String COPIED = "SalesmanDeathCopy";
    /**
     * Rotating index into the soul list used by the tick's partial snapshot pass; it keeps
     * increasing across runs and is reduced with floorMod, so an overflow to a negative value
     * still gives a valid index.
     */
    private static int snapshotCursor;
    /**
     * Makes init idempotent, so calling it twice never registers the listeners twice.
     */
    private static boolean initialized;
    /**
     * Per-thread flag that is true only while the admin grant command calls learnSkill; the unlock
     * hook reads it to let that grant through.
     */
    private static final ThreadLocal<Boolean> COMMAND_GRANT = ThreadLocal.withInitial(() -> false);

    private SalesmanManager() {}

    /**
     * Registers the skill, damage, plunder and network listeners; the initialized guard makes
     * every call after the first return at once.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        // Unlock filter for the Salesman skill only: it passes on the client, refuses non-players
        // and temporary or sub-instances, refuses anyone other than an already recorded owner, and
        // otherwise requires either the command flag or a reason whose text, once lowercased,
        // equals "ability grant command".
        SkillEvents.UNLOCK_SKILL.register((skill, entity, reason) -> {
            if (!ID.equals(skill.getSkillId()) || entity.level().isClientSide()) return EventResult.pass();
            if (!(entity instanceof ServerPlayer player) || skill.isTemporarySkill() || skill.isSubInstance()) return EventResult.interruptFalse();
            SalesmanSavedData data = SalesmanSavedData.get(player.server);
            if (data.root.hasUUID("owner") && !data.root.getUUID("owner").equals(player.getUUID())) return EventResult.interruptFalse();
            // An absent or null reason becomes an empty string, which can never match the grant
            // reason, so only the command flag can then allow the unlock.
            String text = reason == null || reason.isEmpty() || reason.get() == null ? "" : reason.get().getString().toLowerCase(Locale.ROOT);
            if (!COMMAND_GRANT.get() && !text.equals("ability grant command")) return EventResult.interruptFalse();
            return EventResult.pass();
        });
        // Spiritual damage counterpart of the damage hook: the attacker is the source's entity, or
        // the base entity when no source is given, and damage dealt by an owned soul to the living
        // owner is halved, for example 40 becomes 20.
        TensuraEntityEvents.SPIRITUAL_HURT_EVENT.register((victim, base, original, cause, amount, source) -> {
            Entity responsible = source == null || source.isEmpty() || source.get() == null
                    ? base : source.get().getEntity();
            if (victim instanceof ServerPlayer player && owner(player) && responsible instanceof LivingEntity attacker && owns(player, attacker) && amount != null && !amount.isEmpty()) amount.set(amount.get() * 0.5F);
            return EventResult.pass();
        });
        // The Salesman skill itself can never be plundered; every other skill passes through
        // untouched.
        TensuraSkillEvents.SKILL_PLUNDER.register((victim, plunderer, steal, skill) ->
                skill != null && !skill.isEmpty() && skill.get() != null && ID.equals(skill.get().getRegistryName())
                        ? EventResult.interruptFalse() : EventResult.pass());
        // The handler is queued onto the server thread before it touches inventory and saved data;
        // packets whose sender is not a server player are dropped.
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, SignedContract.TYPE, SignedContract.CODEC, (payload, context) ->
                context.queue(() -> {
                    if (context.getPlayer() instanceof ServerPlayer signer) handleSignedContractPacket(signer, payload.slot());
                }));
    }

    /**
     * Sent by a client that signs the contract book in a hotbar or offhand slot.
     */
    public record SignedContract(int slot) implements CustomPacketPayload {
        /**
         * Payload id the client and server must share for SignedContract packets.
         */
        public static final CustomPacketPayload.Type<SignedContract> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "signed_contract"));
        /**
         * Wire format is just the slot index as a four-byte int; all validation happens on the
         * server in signingReceipt.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SignedContract> CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeInt(payload.slot()), buf -> new SignedContract(buf.readInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The first caller becomes the world's owner; later calls change nothing, so ownership only
     * moves after the tick sweep clears it.
     */
    public static void claim(ServerPlayer player) {
        SalesmanSavedData data = SalesmanSavedData.get(player.server);
        if (!data.root.hasUUID("owner")) { data.root.putUUID("owner", player.getUUID()); data.setDirty(); }
    }

    /**
     * Null when the player has not learned the skill; owner and the tick sweep both rely on that
     * null.
     */
    private static ManasSkillInstance skill(ServerPlayer player) { return SkillAPI.getSkillsFrom(player).getSkill(ID).orElse(null); }
    /**
     * True only for a living player who both holds the skill and matches the recorded owner UUID;
     * nearly every action starts with this check.
     */
    private static boolean owner(ServerPlayer player) {
        SalesmanSavedData data = SalesmanSavedData.get(player.server);
        return player.isAlive() && skill(player) != null && data.root.hasUUID("owner") && player.getUUID().equals(data.root.getUUID("owner"));
    }
    /**
     * The "souls" roster from the saved data, keyed by UUID string, with name, player flag, skill
     * snapshot and staking fields per entry.
     */
    private static CompoundTag souls(ServerPlayer player) { return SalesmanSavedData.get(player.server).section("souls"); }
    /**
     * The owner is never treated as their own soul, even if their UUID were present in the roster.
     */
    private static boolean owns(ServerPlayer player, LivingEntity entity) { return entity != player && souls(player).contains(entity.getUUID().toString()); }

    /**
     * Looks among online players first, then asks each loaded level; returns null for an entity
     * that is offline, unloaded or not living.
     */
    private static LivingEntity find(MinecraftServer server, UUID id) {
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player != null) return player;
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }

    /**
     * Deducts MP only when the cost is finite, not negative and fully covered; for example 500 MP
     * paying 400 leaves 100, while paying 600 shows the message and changes nothing.
     */
    private static boolean pay(ServerPlayer player, double cost) {
        if (!Double.isFinite(cost) || cost < 0) return false;
        var existence = TensuraStorages.getExistenceFrom(player);
        if (existence.getMagicule() < cost) { player.displayClientMessage(Component.literal("Not enough MP."), true); return false; }
        existence.setMagicule(existence.getMagicule() - cost);
        existence.markDirty();
        return true;
    }

    /**
     * A full inventory drops the stack at the player instead of losing it.
     */
    private static void give(ServerPlayer player, ItemStack stack) { if (!player.getInventory().add(stack)) player.drop(stack, false); }
    private static UUID receipt(ItemStack stack) { return SoulContractBook.receipt(stack); }
    private static void stamp(ItemStack stack, UUID id) { SoulContractBook.stamp(stack, id); }

    /**
     * Stores or overwrites the roster entry for the entity with its display name, whether it is a
     * player and a snapshot of its copyable skills.
     */
    private static void record(ServerPlayer player, LivingEntity entity) {
        CompoundTag soul = new CompoundTag();
        soul.putString("name", entity.getName().getString());
        soul.putBoolean("player", entity instanceof ServerPlayer);
        snapshot(soul, entity);
        souls(player).put(entity.getUUID().toString(), soul);
        SalesmanSavedData.get(player.server).setDirty();
    }

    /**
     * Builds an offline soul's skill archive from its saved player file, read with a 16 MiB NBT
     * size budget; a missing file or any read or parse error returns false and leaves the soul
     * untouched.
     */
    private static boolean offlineSnapshot(MinecraftServer server, UUID id, CompoundTag soul) {
        Path path = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(id.toString() + ".dat");
        if (!Files.isRegularFile(path)) return false;
        try {
            CompoundTag data = NbtIo.readCompressed(path, NbtAccounter.create(16 * 1024 * 1024));
            // Scan the saved player data for serialized skill instances.
            ListTag list = new ListTag();
            // Keeps each skill id once, so a skill saved in several places appears only once in
            // the archive.
            Set<ResourceLocation> found = new HashSet<>();
            collectSavedSkills(data, "", list, found, 0);
            soul.put("skills", list);
            // Success does not require any skills: a file with none still stores an empty list and
            // returns true.
            return true;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Depth-first walk of the player NBT that collects skill instances; it stops below depth 14 or
     * once 1024 skills are collected, and a compound is only tried as a skill when its lowercased
     * key path mentions skill, abilit or manas.
     */
    private static void collectSavedSkills(Tag tag, String path, ListTag result, Set<ResourceLocation> seen, int depth) {
        if (depth > 14 || result.size() >= 1024) return;
        if (tag instanceof CompoundTag compound) {
            // Keys are lowercased when the path is built, so a key such as "ManasCore" yields
            // "/manascore" and counts as a skill path.
            boolean skills = path.contains("skill") || path.contains("abilit") || path.contains("manas");
            if (skills) {
                try {
                    // Compounds that are not skill instances either throw or yield nothing; the
                    // exception is swallowed so the walk carries on.
                    ManasSkillInstance instance = ManasSkillInstance.fromNBT(compound);
                    ResourceLocation id = instance == null ? null : instance.getSkillId();
                    // Only copyable, still-registered skills not yet seen are added, as fresh NBT
                    // from the parsed instance.
                    if (copyable(instance) && id != null && SkillAPI.getSkillRegistry().get(id) != null && seen.add(id))
                        result.add(instance.toNBT());
                } catch (RuntimeException ignored) {}
            }
            // Children are visited even after a match, so nested skill containers under a matched
            // compound are still scanned.
            for (String key : compound.getAllKeys()) {
                String childPath = path + "/" + key.toLowerCase(Locale.ROOT);
                Tag child = compound.get(key);
                if (child != null) collectSavedSkills(child, childPath, result, seen, depth + 1);
            }
        } else if (tag instanceof ListTag list) {
            boolean skills = path.contains("skill") || path.contains("abilit") || path.contains("manas");
            // Each list contributes at most 4096 elements to the scan.
            for (int i = 0; i < list.size() && i < 4096; i++) {
                Tag child = list.get(i);
                if (skills && child instanceof CompoundTag compound) {
                    try {
                        ManasSkillInstance instance = ManasSkillInstance.fromNBT(compound);
                        ResourceLocation id = instance == null ? null : instance.getSkillId();
                        if (copyable(instance) && id != null && SkillAPI.getSkillRegistry().get(id) != null && seen.add(id))
                            result.add(instance.toNBT());
                    } catch (RuntimeException ignored) {}
                }
                // List elements keep the list's own path, so items in a "skills" list are parsed
                // as skills without an index segment in the path.
                if (child instanceof CompoundTag || child instanceof ListTag) collectSavedSkills(child, path, result, seen, depth + 1);
            }
        }
    }

    /**
     * Replaces the soul's whole skill list with the target's currently learned copyable skills, so
     * skills the target has lost also disappear from the archive.
     */
    private static void snapshot(CompoundTag soul, LivingEntity target) {
        ListTag list = new ListTag();
        for (ManasSkillInstance i : SkillAPI.getSkillsFrom(target).getLearnedSkills()) if (copyable(i)) list.add(i.toNBT());
        soul.put("skills", list);
    }

    /**
     * Adds 0.025 per contracted player soul, not per mob, and 0 for non-owners; for example 4
     * player souls and 3 mobs give 0.1.
     */
    public static double epGainBonus(ServerPlayer player) {
        if (!owner(player)) return 0;
        return 0.025 * souls(player).getAllKeys().stream().filter(id -> souls(player).getCompound(id).getBoolean("player")).count();
    }

    /**
     * Mode 0 either contracts a non-player entity within 8 blocks or, with no target or a player
     * target, issues a contract book; modes 2, 4 and 5 open menus and any other mode does nothing.
     */
    public static void press(ServerPlayer player, ManasSkillInstance instance, int mode) {
        if (!owner(player) || instance.onCoolDown(mode)) return;
        if (mode == 0) {
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 8, false);
            if (target != null && !(target instanceof Player)) {
                // The target must be alive, not already owned and at most half the owner's max EP;
                // with the owner at 10000 EP, a target at 6000 is refused and one at 5000 is
                // accepted.
                if (!target.isAlive() || owns(player, target) || EnergyHelper.getMaxEP(target) > EnergyHelper.getMaxEP(player) * 0.5) return;
                // Both mode 0 branches cost 40 percent of max MP, for example 400 of 1000, before
                // contractCost shrinks the owner's EP.
                if (!pay(player, EnergyHelper.getMaxMagicule(player) * 0.4)) return;
                contractCost(player);
                record(player, target);
            } else {
                if (!pay(player, EnergyHelper.getMaxMagicule(player) * 0.4)) return;
                contractCost(player);
                // The random receipt id is registered under "books" with the issuing owner, which
                // signing later checks against the current owner.
                UUID id = UUID.randomUUID();
                CompoundTag entry = new CompoundTag();
                entry.putUUID("owner", player.getUUID());
                SalesmanSavedData.get(player.server).section("books").put(id.toString(), entry);
                SalesmanSavedData.get(player.server).setDirty();
                ItemStack book = new ItemStack(Items.WRITABLE_BOOK);
                stamp(book, id);
                pages(book, player.getGameProfile().getName());
                give(player, book);
            }
            // The 30 cooldown and the mastery point are only reached after a successful contract
            // or book; every early return skips them.
            instance.setCoolDown(30, 0); instance.addMasteryPoint(player);
        } else if (mode == 2 || mode == 4 || mode == 5) open(player, mode);
    }

    /**
     * Each contract permanently lowers the owner's max EP by 5 percent, for example 10000 to 9500,
     * then clamps current MP and aura to the new maxima so they cannot exceed them.
     */
    private static void contractCost(ServerPlayer player) {
        EnergyHelper.multiplyMaxEP(player, .95);
        var existence = TensuraStorages.getExistenceFrom(player);
        existence.setMagicule(Math.min(existence.getMagicule(), EnergyHelper.getMaxMagicule(player)));
        existence.setAura(Math.min(existence.getAura(), EnergyHelper.getMaxAura(player)));
        existence.markDirty();

        // Records the reduced max EP in the player's story counter "LastEP".
        PlayerStoryData progress = PlayerStoryData.get(player);
        progress.setDoubleCounter("LastEP", EnergyHelper.getMaxEP(player));
        progress.save();
    }

    private static void pages(ItemStack book, String name) { SoulContractBook.writeInitialPages(book, name); }
    /**
     * Lets SoulContractBook decide for each book in every inventory slot whether it needs
     * migrating; inventory changes are only broadcast when at least one book changed, and the tick
     * sweep calls this for each online player.
     */
    public static boolean migrateLegacyContractBooks(ServerPlayer player) {
        if (player == null) return false;
        boolean changed = false;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if ((stack.is(Items.WRITABLE_BOOK) || stack.is(Items.WRITTEN_BOOK)) && SoulContractBook.migrateLegacyReceipt(stack))
                changed = true;
        }
        if (changed) {
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
        }
        return changed;
    }

    @SubscribeEvent
    public static void bookOpen(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack book = event.getItemStack();
        UUID id = receipt(book);
        if (book.is(Items.WRITABLE_BOOK) && id != null && SalesmanSavedData.get(player.server).section("books").contains(id.toString()))
            pages(book, player.getGameProfile().getName());
    }

    /** Returns the validated soul-receipt UUID for the specified quick-bar/offhand contract. */
    public static UUID signingReceipt(ServerPlayer signer, int slot) {
        // Only hotbar slots 0 to 8 and slot 40, the offhand, are accepted.
        if (!(slot >= 0 && slot <= 8 || slot == 40)) return null;
        ItemStack book = signer.getInventory().getItem(slot);
        UUID id = receipt(book);
        // The stack must still be an unsigned writable book carrying a receipt.
        if (id == null || !book.is(Items.WRITABLE_BOOK)) return null;
        // Signing removes the receipt from "books", so any later packet for the same receipt gets
        // null here and a receipt can only be signed once.
        return SalesmanSavedData.get(signer.server).section("books").contains(id.toString()) ? id : null;
    }

    /**
     * Performs server-side signature validation for a client packet slot.  The item itself is not
     * trusted: the slot must currently contain the unsigned contract bearing the collected receipt.
     */
    public static boolean handleSignedContractPacket(ServerPlayer signer, int slot) {
        // Returns false for any slot or book that fails the checks in signingReceipt.
        UUID id = signingReceipt(signer, slot);
        if (id == null) return false;
        completeSignedBook(signer, slot, id);
        return true;
    }

    /**
     * Re-checks the slot and receipt, then binds the signer only if the receipt's issuer is
     * someone else and is still the world's recorded owner; receipts from a former owner are
     * ignored.
     */
    public static void completeSignedBook(ServerPlayer signer, int slot, UUID id) {
        if (id == null || !(slot >= 0 && slot <= 8 || slot == 40)) return;
        SalesmanSavedData data = SalesmanSavedData.get(signer.server);
        CompoundTag issued = data.section("books");
        if (!issued.contains(id.toString())) return;
        CompoundTag entry = issued.getCompound(id.toString());
        if (!entry.hasUUID("owner")) return;
        UUID master = entry.getUUID("owner");
        if (master.equals(signer.getUUID()) || !data.root.hasUUID("owner") || !master.equals(data.root.getUUID("owner"))) return;
        // Signing a second receipt must not replace the recorded soul.
        if (data.section("souls").contains(signer.getUUID().toString())) {
            signer.displayClientMessage(Component.literal("Your soul is already bound."), true);
            return;
        }
        CompoundTag soul = new CompoundTag();
        soul.putString("name", signer.getGameProfile().getName());
        soul.putBoolean("player", true);
        snapshot(soul, signer);  // capture the signer's current skills
        data.section("souls").put(signer.getUUID().toString(), soul);
        // The receipt is removed only after the soul entry has been written, which stops a
        // repeated packet from reaching this method again.
        issued.remove(id.toString());
        ItemStack signedBook = signer.getInventory().getItem(slot);
        // Consumes one book only if the slot still holds a book; the soul stays bound either way.
        if (signedBook.is(Items.WRITTEN_BOOK) || signedBook.is(Items.WRITABLE_BOOK)) signedBook.shrink(1);
        signer.getInventory().setChanged();
        signer.inventoryMenu.broadcastChanges();
        data.setDirty();
        signer.sendSystemMessage(Component.literal("The contract disappears. Your soul belongs to your Master."));
    }

    /**
     * Channelled actions on an owned soul within 16 blocks: mode 1 drains it and mode 3 restores
     * it, and both act at most once per 20 game ticks, returning true between pulses without any
     * effect.
     */
    public static boolean held(ServerPlayer player, ManasSkillInstance instance, int ticks, int mode) {
        if ((mode != 1 && mode != 3) || !owner(player)) return false;
        long now = player.level().getGameTime();
        CompoundTag tag = instance.getOrCreateTag();
        // The rewardHeld timestamp shows whether the reward channel is still being held.
        if (mode == 3 && instance.onCoolDown(3) && tag.getLong("rewardHeld") < now - 2) return false;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 16, false);
        if (target == null || !target.isAlive() || !owns(player, target)) return false;
        // The reward timestamp is refreshed on every accepted call, which the tick sweep uses to
        // tell that the channel was released.
        if (mode == 3) tag.putLong("rewardHeld", now);
        // Mode 1 and mode 3 keep separate pulse timers under "pulse1" and "pulse3".
        if (tag.getLong("pulse" + mode) > now) return true;
        tag.putLong("pulse" + mode, now + 20);
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // All changes are fractions of the target's maxima; with 2000 max MP, a drain pulse
        // removes 50 and a reward pulse adds 20.
        double mp = EnergyHelper.getMaxMagicule(target), aura = EnergyHelper.getMaxAura(target), sp = target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        if (mode == 1) {
            // Respect Cosmic Guard before draining the owned soul.
            if (!CosmicGuardEvents.authorizeAttack(player, target)) return false;
            // Raises every mode of every learned skill of the target to at least 5 cooldown on
            // each drain pulse.
            cooldown(target, 5);
            existence.setMagicule(Math.max(0, existence.getMagicule() - mp * .025));
            existence.setAura(Math.max(0, existence.getAura() - aura * .025));
            existence.setSpiritualHealth(Math.max(0, existence.getSpiritualHealth() - sp * .025));
            // Each drain pulse applies slowness for 20 ticks at amplifier 2 and floors MP, aura
            // and spiritual health at zero.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 2));
        } else {
            // Each reward pulse costs the owner a flat 10000 MP, and the pulse fails when the
            // owner cannot pay.
            if (!pay(player, 10000)) return false;
            // Each restore is capped at the maximum, so a full target stays full.
            existence.setMagicule(Math.min(mp, existence.getMagicule() + mp * .01));
            existence.setAura(Math.min(aura, existence.getAura() + aura * .01));
            existence.setSpiritualHealth(Math.min(sp, existence.getSpiritualHealth() + sp * .01));
            target.heal(target.getMaxHealth() * .01f);
        }
        existence.markDirty();
        instance.markDirty();
        return true;
    }

    /**
     * Only raises cooldowns, so a longer existing cooldown on any mode is kept; non-Skill
     * instances are treated as having one mode.
     */
    private static void cooldown(LivingEntity entity, int sec) {
        for (ManasSkillInstance i : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            int modes = i.getSkill() instanceof Skill s ? s.getModes(i) : 1;
            for (int m = 0; m < modes; m++) i.setCoolDown(Math.max(sec, i.getCoolDown(m)), m);
            i.markDirty();
        }
    }

    /**
     * A skill counts as copyable only when it is non-null and has positive mastery; unmastered
     * skills never enter archives, tokens or copies.
     */
    private static boolean copyable(ManasSkillInstance instance) { return instance != null && instance.getMastery() > 0; }

    /**
     * Builds the menu for mode 2 (Soul Archive), 4 (Connect) or 5 (stake); a row's action string
     * is "archive_self|skill", "archive|uuid|skill", "connect|uuid" or "stake|uuid", and rows are
     * capped at 8000.
     */
    public static void open(ServerPlayer player, int mode) {
        if (!owner(player)) return;
        List<TensuraListMenu.Entry> rows = new ArrayList<>();
        if (mode == 2)
            for (ManasSkillInstance i : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
                // The owner's own copyable skills come first, excluding the Salesman skill itself.
                if (copyable(i) && !ID.equals(i.getSkillId())) rows.add(new TensuraListMenu.Entry(i.getDisplayName().getString(), "You — shareable skill", "archive_self|" + i.getSkillId()));
                if (rows.size() >= 8000) break;
            }
        for (String id : souls(player).getAllKeys()) {
            CompoundTag soul = souls(player).getCompound(id);
            // Looked up once per soul and also used for the "offline / unloaded" labels.
            LivingEntity target = find(player.server, UUID.fromString(id));
            if (mode == 2) {
                // Loaded souls are re-snapshotted while listing; an offline player with an empty
                // archive gets one attempt to read their skills from disk.
                if (target != null && target.isAlive()) snapshot(soul, target);
                else if (soul.getBoolean("player") && soul.getList("skills", Tag.TAG_COMPOUND).isEmpty() && offlineSnapshot(player.server, UUID.fromString(id), soul))
                    SalesmanSavedData.get(player.server).setDirty();
                // Malformed archive entries are skipped rather than aborting the menu.
                ListTag archived = soul.getList("skills", Tag.TAG_COMPOUND);
                for (int i = 0; i < archived.size(); i++) {
                    try {
                        ManasSkillInstance instance = ManasSkillInstance.fromNBT(archived.getCompound(i));
                        if (copyable(instance)) rows.add(new TensuraListMenu.Entry(instance.getDisplayName().getString(),
                                soul.getString("name") + (target == null ? " — offline / unloaded" : " — copied until death"),
                                "archive|" + id + "|" + instance.getSkillId()));
                    } catch (RuntimeException ignored) {}
                }
            }
            else if (mode == 5) rows.add(new TensuraListMenu.Entry(soul.getString("name"), target == null ? "Offline / unloaded" : "Soul contracted", "stake|" + id));
            else if (soul.getBoolean("player")) rows.add(new TensuraListMenu.Entry(soul.getString("name"), target == null ? "Offline / unloaded" : "Soul contracted", (mode == 4 ? "connect|" : "stake|") + id));
            // The cap is checked once per soul, so a single soul's archive can push the row count
            // past 8000.
            if (rows.size() >= 8000) break;
        }
        // Inserted at the top after the loop, so "All" is always the first Connect row.
        if (mode == 4) rows.add(0, new TensuraListMenu.Entry("All", "Speak through all connected souls", "connect|all"));
        String context = mode == 2 ? "soul_archive" : mode == 4 ? "connect" : "stake";
        TensuraListMenu.open(player, TensuraListMenu.Kind.SALESMAN, mode == 2 ? "Soul Archive" : mode == 4 ? "Connect" : "To stake one's soul", "Souls: " + souls(player).getAllKeys().size(), context, rows);
    }

    /**
     * Runs a menu action string split on "|" with limit -1, so empty trailing parts are kept; for
     * example "archive|uuid|ns:skill" has three parts and "connect|all" has two.
     */
    public static boolean handle(ServerPlayer player, String action) {
        if (!owner(player)) return false;
        String[] parts = action.split("\\|", -1);
        if (parts.length < 2) return false;
        ManasSkillInstance salesmanSkill = skill(player);
        SalesmanSavedData data = SalesmanSavedData.get(player.server);
        if (parts[0].equals("connect")) {
            // Selects every contracted player soul, or the one named, charges 500 MP and stores
            // the selection for routeConnect to use on the owner's next chat message; cooldown 5
            // is set on mode 4.
            if (salesmanSkill.onCoolDown(4)) return false;
            ListTag selected = new ListTag();
            for (String key : souls(player).getAllKeys()) if ((parts[1].equals("all") || key.equals(parts[1])) && souls(player).getCompound(key).getBoolean("player")) selected.add(StringTag.valueOf(key));
            if (selected.isEmpty() || !pay(player, 500)) return false;
            player.getPersistentData().put("SalesmanConnect", selected);
            salesmanSkill.setCoolDown(5, 4);
            player.closeContainer();
            return true;
        }
        // Copies one of the owner's own skills into a token; exactly two parts are required.
        if (parts[0].equals("archive_self") && parts.length == 2) {
            if (salesmanSkill.onCoolDown(2)) return false;
            ResourceLocation key = ResourceLocation.tryParse(parts[1]);
            if (key == null) return false;
            ManasSkillInstance donor = SkillAPI.getSkillsFrom(player).getSkill(key).orElse(null);
            return donor != null && copyable(donor) && createSoulToken(player, player, donor, salesmanSkill, data);
        }
        UUID id;
        // A malformed UUID rejects the action instead of throwing.
        try { id = UUID.fromString(parts[1]); } catch (IllegalArgumentException ex) { return false; }
        if (!souls(player).contains(id.toString())) return false;
        LivingEntity target = find(player.server, id);
        // A loaded donor gives its live skill; otherwise the stored archive is searched, after one
        // attempt to read it from disk if no skills list exists yet.
        if (parts[0].equals("archive") && parts.length == 3) {
            if (salesmanSkill.onCoolDown(2)) return false;
            ResourceLocation key = ResourceLocation.tryParse(parts[2]);
            if (key == null) return false;
            if (target != null && target.isAlive()) {
                ManasSkillInstance donor = SkillAPI.getSkillsFrom(target).getSkill(key).orElse(null);
                return donor != null && createSoulToken(player, target, donor, salesmanSkill, data);
            }
            CompoundTag soul = souls(player).getCompound(id.toString());
            if (!soul.contains("skills", Tag.TAG_LIST)) { offlineSnapshot(player.server, id, soul); data.setDirty(); }
            ListTag archived = soul.getList("skills", Tag.TAG_COMPOUND);
            for (int i = 0; i < archived.size(); i++) {
                try {
                    ManasSkillInstance donor = ManasSkillInstance.fromNBT(archived.getCompound(i));
                    if (copyable(donor) && key.equals(donor.getSkillId())) return createSoulToken(player, soul.getString("name"), id, donor, salesmanSkill, data);
                } catch (RuntimeException ignored) {}
            }
            player.displayClientMessage(Component.literal("That skill is not in the offline soul archive."), true);
            return false;
        }
        // Only stake remains at this point, and it needs the soul online or loaded.
        if (target == null || !target.isAlive()) { player.displayClientMessage(Component.literal("That soul must be online or loaded to use this action."), true); return false; }
        if (parts[0].equals("stake")) {
            CompoundTag soul = souls(player).getCompound(id.toString());
            if (soul.getBoolean("staking")) return false;
            // Staking cannot bypass Cosmic Guard protection.
            if (!CosmicGuardEvents.authorizeAttack(player, target)) return false;
            // The Master receives copies of the staked soul's skills.
            for (ManasSkillInstance i : SkillAPI.getSkillsFrom(target).getLearnedSkills()) if (copyable(i)) grantCopy(player, i);
            // Staking stores an elapsed-seconds counter and the soul's MP at this moment; the tick
            // sweep drains from these until the soul dies.
            soul.putBoolean("staking", true); soul.putInt("seconds", 0);
            soul.putDouble("initialMP", TensuraStorages.getExistenceFrom(target).getMagicule()); data.setDirty(); player.closeContainer(); return true;
        }
        return false;
    }

    /**
     * Live-donor token: costs the skill's default acquiring MP (0 for non-Skill types), snapshots
     * the donor's NBT before putting every donor mode on at least 300 cooldown, and puts Salesman
     * mode 2 on at least 120.
     */
    private static boolean createSoulToken(ServerPlayer player, LivingEntity donorEntity, ManasSkillInstance donor, ManasSkillInstance salesman, SalesmanSavedData data) {
        if (donor == null || !copyable(donor) || salesman == null || salesman.onCoolDown(2)) return false;
        double cost = donor.getSkill() instanceof Skill skill ? skill.getDefaultAcquiringMagiculeCost() : 0.0;
        if (!pay(player, cost)) return false;

        CompoundTag tokenData = donor.toNBT().copy();
        int modes = donor.getSkill() instanceof Skill typed ? typed.getModes(donor) : 1;
        for (int m = 0; m < modes; m++) donor.setCoolDown(Math.max(300, donor.getCoolDown(m)), m);
        donor.markDirty();

        UUID token = UUID.randomUUID();
        // The token's random id links the item stamp to the stored skill NBT; redeem looks it up
        // and removes it.
        data.section("tokens").put(token.toString(), tokenData);
        data.setDirty();
        ItemStack item = new ItemStack(ModItems.SOUL_TOKEN.get());
        stamp(item, token);
        item.set(DataComponents.CUSTOM_NAME, Component.literal(donorEntity.getName().getString() + "'s " + donor.getDisplayName().getString()));
        give(player, item);
        salesman.setCoolDown(Math.max(120, salesman.getCoolDown(2)), 2);
        salesman.markDirty();
        player.closeContainer();
        return true;
    }

    /**
     * Offline-donor variant: the same cost and token, but the donor's 300 cooldown is queued in
     * "offlineDonorCooldowns" under their UUID and skill id instead of being applied at once.
     */
    private static boolean createSoulToken(ServerPlayer player, String donorName, UUID donorId, ManasSkillInstance donor, ManasSkillInstance salesman, SalesmanSavedData data) {
        if (donor == null || !copyable(donor) || salesman == null || salesman.onCoolDown(2)) return false;
        double cost = donor.getSkill() instanceof Skill skill ? skill.getDefaultAcquiringMagiculeCost() : 0.0;
        if (!pay(player, cost)) return false;
        UUID token = UUID.randomUUID();
        data.section("tokens").put(token.toString(), donor.toNBT().copy());
        // The offline donor's cooldown is applied when they next log in.
        CompoundTag pending = data.section("offlineDonorCooldowns");
        // An absent entry reads as an empty compound, which is then filled and written back, so
        // queued skills for the same donor add up.
        CompoundTag donorCooldowns = pending.getCompound(donorId.toString());
        donorCooldowns.putInt(donor.getSkillId().toString(), 300);
        pending.put(donorId.toString(), donorCooldowns);
        data.setDirty();
        ItemStack item = new ItemStack(ModItems.SOUL_TOKEN.get());
        stamp(item, token);
        item.set(DataComponents.CUSTOM_NAME, Component.literal(donorName + "'s " + donor.getDisplayName().getString()));
        give(player, item);
        salesman.setCoolDown(Math.max(120, salesman.getCoolDown(2)), 2);
        salesman.markDirty();
        player.closeContainer();
        return true;
    }

    /**
     * Raises each queued skill's cooldown on every mode to at least the stored value, then drops
     * the donor's whole entry, including ids that no longer parse or are not learned; it runs at
     * login and in every tick sweep.
     */
    private static void applyPendingCooldown(ServerPlayer player, SalesmanSavedData data) {
        CompoundTag pending = data.section("offlineDonorCooldowns");
        String id = player.getUUID().toString();
        if (!pending.contains(id, Tag.TAG_COMPOUND)) return;
        CompoundTag cooldowns = pending.getCompound(id);
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (String skillId : cooldowns.getAllKeys()) {
            ResourceLocation key = ResourceLocation.tryParse(skillId);
            if (key == null) continue;
            ManasSkillInstance skill = storage.getSkill(key).orElse(null);
            if (skill == null) continue;
            int until = Math.max(0, cooldowns.getInt(skillId));
            int modes = skill.getSkill() instanceof Skill typed ? typed.getModes(skill) : 1;
            for (int mode = 0; mode < modes; mode++) skill.setCoolDown(Math.max(until, skill.getCoolDown(mode)), mode);
            skill.markDirty();
        }
        pending.remove(id);
        data.setDirty();
    }

    /**
     * Gives the receiver a fresh NBT copy of the donor's skill with all cooldowns zeroed; it
     * refuses when the receiver already has that skill id or the copy has no mastery, and returns
     * learnSkill's result.
     */
    private static boolean grantCopy(LivingEntity player, ManasSkillInstance donor) {
        if (!copyable(donor) || SkillAPI.getSkillsFrom(player).getSkill(donor.getSkillId()).isPresent()) return false;
        ManasSkillInstance copy = ManasSkillInstance.fromNBT(donor.toNBT().copy());
        if (copy == null || copy.getMastery() <= 0) return false;
        copy.getOrCreateTag().putBoolean(COPIED, true);
        // Keeps the copy temporary; the death hook removes it.
        copy.setRemoveTime(Integer.MAX_VALUE);
        int modes = copy.getSkill() instanceof Skill skill ? skill.getModes(copy) : 1;
        for (int m = 0; m < modes; m++) copy.setCoolDown(0, m);
        copy.markDirty();
        return SkillAPI.getSkillsFrom(player).learnSkill(copy, Component.literal("Salesman Soul Token"));
    }

    /**
     * The token entry and one item are consumed only after a successful grant, so a refused grant,
     * such as a skill the player already has, leaves the token usable.
     */
    public static boolean redeem(ServerPlayer player, ItemStack stack) {
        UUID id = receipt(stack);
        if (id == null) return false;
        SalesmanSavedData data = SalesmanSavedData.get(player.server);
        CompoundTag tokens = data.section("tokens");
        if (!tokens.contains(id.toString())) return false;
        ManasSkillInstance stored = ManasSkillInstance.fromNBT(tokens.getCompound(id.toString()));
        if (!grantCopy(player, stored)) return false;
        tokens.remove(id.toString()); data.setDirty(); stack.shrink(1); return true;
    }

    /**
     * Administratively forces an online or previously-seen offline player into the Master's
     * contract roster, or removes that player. The command is limited to the current Salesman
     * Master: the selected player must hold the permanent skill and be the recorded owner.
     */
    public static int administerContract(CommandSourceStack source, ServerPlayer master,
                                         GameProfile target, boolean force) {
        // Checked again here, besides the command tree's own requirement, so direct callers are
        // held to permission level 2 as well.
        if (!source.hasPermission(2)) {
            source.sendFailure(Component.literal("You need permission level 2 to manage Salesman contracts."));
            return 0;
        }
        SalesmanSavedData data = SalesmanSavedData.get(master.server);
        ManasSkillInstance skill = skill(master);
        if (skill == null || skill.isTemporarySkill() || skill.isSubInstance()
                || !data.root.hasUUID("owner") || !master.getUUID().equals(data.root.getUUID("owner"))) {
            source.sendFailure(Component.literal(master.getGameProfile().getName()
                    + " is not the world's current Salesman owner."));
            return 0;
        }
        // Refuses unresolved profiles and the master contracting their own soul.
        if (target.getId() == null || master.getUUID().equals(target.getId())) {
            source.sendFailure(Component.literal("A Salesman cannot contract their own soul or an unknown UUID."));
            return 0;
        }

        String id = target.getId().toString();
        // Falls back to the UUID string when the profile has no usable name.
        String name = target.getName() == null || target.getName().isBlank() ? id : target.getName();
        CompoundTag contracts = data.section("souls");
        boolean contracted = contracts.contains(id, Tag.TAG_COMPOUND);
        // Force adds a new contract from a live snapshot when the target is online, or from their
        // saved player file otherwise; a player who never joined has no file and is refused.
        if (force) {
            if (contracted) {
                source.sendFailure(Component.literal(name + " is already contracted to "
                        + master.getGameProfile().getName() + "."));
                return 0;
            }
            ServerPlayer online = master.server.getPlayerList().getPlayer(target.getId());
            if (online != null) {
                record(master, online);
            } else {
                CompoundTag soul = new CompoundTag();
                soul.putString("name", name);
                soul.putBoolean("player", true);
                if (!offlineSnapshot(master.server, target.getId(), soul)) {
                    source.sendFailure(Component.literal("No readable playerdata for offline player "
                            + name + ". They must join this server once before an offline contract can be added."));
                    return 0;
                }
                contracts.put(id, soul);
                data.setDirty();
            }
        } else {
            if (!contracted) {
                source.sendFailure(Component.literal(name + " is not contracted to "
                        + master.getGameProfile().getName() + "."));
                return 0;
            }
            // Removal also strips the soul from the master's pending Connect selection, and drops
            // the key entirely when nothing is left.
            contracts.remove(id);
            CompoundTag persistent = master.getPersistentData();
            ListTag pending = persistent.getList("SalesmanConnect", Tag.TAG_STRING);
            ListTag remaining = new ListTag();
            for (int i = 0; i < pending.size(); i++) if (!id.equals(pending.getString(i))) remaining.add(StringTag.valueOf(pending.getString(i)));
            if (remaining.isEmpty()) persistent.remove("SalesmanConnect");
            else persistent.put("SalesmanConnect", remaining);
            data.setDirty();
        }
        // The roster changed behind the menu's back; close it so the next open is fresh.
        if (master.containerMenu instanceof TensuraListMenu menu && menu.kind() == TensuraListMenu.Kind.SALESMAN)
            master.closeContainer();
        // The success text's "+2.5% EP gain" matches the per-player-soul rate in epGainBonus.
        String message = force
                ? "Contracted " + name + " to " + master.getGameProfile().getName() + " (+2.5% EP gain)."
                : "Released " + name + " from " + master.getGameProfile().getName() + ".";
        source.sendSuccess(() -> Component.literal(message), true);
        return 1;
    }

    /**
     * Builds "<name> <player with the skill> <target profile>"; a profile argument that resolves
     * to more or fewer than one profile is refused.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> contractCommand(String name, boolean force) {
        return Commands.literal(name)
                .then(Commands.argument("Playerwiththeskill", EntityArgument.player())
                        .then(Commands.argument("targetplayer", GameProfileArgument.gameProfile())
                                .executes(context -> {
                                    Collection<GameProfile> targets = GameProfileArgument.getGameProfiles(
                                            context, "targetplayer");
                                    if (targets.size() != 1) {
                                        context.getSource().sendFailure(Component.literal(
                                                "Specify exactly one target player or UUID."));
                                        return 0;
                                    }
                                    return administerContract(context.getSource(),
                                            EntityArgument.getPlayer(context, "Playerwiththeskill"),
                                            targets.iterator().next(), force);
                                })));
    }

    /**
     * Registers "/jeremistensura admin salesman force|remove" and "/jeremistensura admin Salesman
     * <player>"; Brigadier merges both registrations into one tree, and its literal matching is
     * case-sensitive, so "salesman" and "Salesman" are separate nodes.
     */
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Integrate into the existing /jeremistensura tree rather than displacing it.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("admin").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("salesman").requires(source -> source.hasPermission(2))
                                .then(contractCommand("force", true))
                                .then(contractCommand("remove", false)))));
        // COMMAND_GRANT lets this grant pass the unlock check.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(Commands.literal("admin").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("Salesman").then(Commands.argument("player", EntityArgument.player()).executes(context -> {
                            ServerPlayer player = EntityArgument.getPlayer(context, "player");
                            // Set just before learnSkill so the unlock hook, which checks the flag
                            // on this same thread, lets the grant through; the finally block
                            // clears it even if learning throws.
                            COMMAND_GRANT.set(true);
                            try {
                                TensuraSkillInstance skill = new TensuraSkillInstance(ModSkills.SALESMAN.get());
                                // Waive the acquisition MP cost for the admin grant.
                                skill.getOrCreateTag().putBoolean("NoMagiculeCost", true);
                                return SkillAPI.getSkillsFrom(player).learnSkill(skill, Component.literal("Admin command")) ? 1 : 0;
                            } finally {
                                COMMAND_GRANT.remove();
                            }
                        })))));
    }

    /**
     * Refreshes a contracted player's archive as they leave, so offline archive actions see their
     * latest skills.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) {
        SalesmanSavedData data = SalesmanSavedData.get(player.server);
        CompoundTag contracts = data.section("souls");
        if (!contracts.contains(player.getUUID().toString(), Tag.TAG_COMPOUND)) return;
        CompoundTag soul = contracts.getCompound(player.getUUID().toString());
        snapshot(soul, player); data.setDirty(); } }
    /**
     * Applies any cooldowns queued while this player was offline as a token donor.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) applyPendingCooldown(player, SalesmanSavedData.get(player.server));
    }

    /**
     * Halves ordinary damage that an owned soul deals to the living owner, mirroring the spiritual
     * damage hook in init.
     */
    @SubscribeEvent public static void damage(LivingDamageEvent.Pre event) { if (event.getEntity() instanceof ServerPlayer player && owner(player) && event.getSource().getEntity() instanceof LivingEntity attacker && owns(player, attacker)) event.setNewDamage(event.getNewDamage() * .5f); }

    /**
     * Runs at the lowest priority and skips cancelled deaths, so copies are only removed when the
     * death stands; ids are gathered first and forgotten afterwards to avoid changing the skill
     * list while iterating it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void death(LivingDeathEvent event) {
        if (event.isCanceled() || event.getEntity().level().isClientSide()) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(event.getEntity());
        List<ResourceLocation> remove = new ArrayList<>();
        for (ManasSkillInstance instance : storage.getLearnedSkills())
            if (instance.isTemporarySkill() && instance.getTag() != null && instance.getTag().getBoolean(COPIED)) remove.add(instance.getSkillId());
        for (ResourceLocation key : remove) storage.forgetSkill(key, Component.literal("Soul copy ends at death"));
        storage.markDirty();
        // Death also drops any pending Connect selection.
        event.getEntity().getPersistentData().remove("SalesmanConnect");
    }

    /**
     * Returns true when it has taken over the owner's chat message: the original is cancelled and
     * re-spoken under the name of each selected soul that is still contracted, online, alive, able
     * to share chat and not inside Mariana.
     */
    public static boolean routeConnect(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        CompoundTag persistentData = player.getPersistentData();
        // Without a pending selection, or when another handler already cancelled the message, chat
        // is left alone.
        if (!persistentData.contains("SalesmanConnect") || event.isCanceled()) return false;

        ListTag list = persistentData.getList("SalesmanConnect", Tag.TAG_STRING).copy();
        persistentData.remove("SalesmanConnect"); // consume the one-shot route before validation
        if (!owner(player)) return false;

        event.setCanceled(true);
        for (int i = 0; i < list.size(); i++) {
            String id = list.getString(i);
            if (!souls(player).contains(id)) continue;
            ServerPlayer speaker = player.server.getPlayerList().getPlayer(UUID.fromString(id));
            if (speaker == null || !speaker.isAlive() || !InsideBarrierManager.canShareChat(player, speaker)) continue;
            // Souls inside Mariana cannot be reached through Connect.
            if (DomainManager.isInsideMariana(speaker)) continue;
            // Broadcast directly while chat barriers are active or when StarStream did not route the message.
            if (InsideBarrierManager.hasChatBarriers()
                    || !StarStreamManager.routeChannelChat(speaker, event.getMessage())) {
                // The direct line reaches only recipients who can share chat with both the owner
                // and the speaking soul.
                Component line = Component.literal("<" + speaker.getGameProfile().getName() + "> ")
                        .append(event.getMessage());
                for (ServerPlayer recipient : player.server.getPlayerList().getPlayers())
                    if (InsideBarrierManager.canShareChat(player, recipient)
                            && InsideBarrierManager.canShareChat(speaker, recipient))
                        recipient.sendSystemMessage(line);
            }
        }
        // Also true when no selected soul could speak; the message is then cancelled and goes
        // nowhere.
        return true;
    }

    /**
     * Runs on every 20th server tick and holds all time-based Salesman state: ownership
     * revocation, per-player upkeep, reward-channel release, rolling snapshots and staking.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server.getTickCount() % 20 != 0) return;
        SalesmanSavedData data = SalesmanSavedData.get(server);
        // Ownership is only re-checked while the recorded owner is online; tokens and queued
        // offline cooldowns survive revocation.
        ServerPlayer master = data.root.hasUUID("owner") ? server.getPlayerList().getPlayer(data.root.getUUID("owner")) : null;
        if (master != null && skill(master) == null) {
            // The recorded owner no longer has the skill: clear ownership, contracts and issued books.
            data.root.remove("owner"); data.root.remove("souls"); data.root.remove("books");
            data.setDirty(); master = null;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Per online player: applies queued cooldowns, migrates legacy books and rewrites the
            // pages of every unsigned book whose receipt is still issued.
            applyPendingCooldown(player, data); migrateLegacyContractBooks(player); for (int i = 0; i < player.getInventory().getContainerSize(); i++) { ItemStack stack = player.getInventory().getItem(i); if (stack.is(Items.WRITABLE_BOOK) && receipt(stack) != null && data.section("books").contains(receipt(stack).toString())) pages(stack, player.getGameProfile().getName()); }
            AttributeInstance attr = player.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
            if (attr == null) continue;
            // Owners get a flat +20 ability mastery gain modifier, and everyone else has it
            // removed, so losing ownership ends the bonus on the next sweep.
            if (owner(player)) attr.addOrReplacePermanentModifier(new AttributeModifier(LEARN, 20.0, AttributeModifier.Operation.ADD_VALUE));
            else attr.removeModifier(LEARN);
        }
        if (master != null && owner(master)) {
            ManasSkillInstance instance = skill(master);
            CompoundTag tag = instance.getOrCreateTag(); long now = master.level().getGameTime();
            // A reward channel whose timestamp is more than 2 ticks old counts as released: mode 3
            // gets a 30 cooldown and the timestamp is cleared, which makes held refuse mode 3
            // until that cooldown ends.
            if (tag.contains("rewardHeld") && tag.getLong("rewardHeld") < now - 2) { instance.setCoolDown(30, 3); tag.remove("rewardHeld"); instance.markDirty(); }
        }
        // Re-snapshots at most 32 loaded souls per run in rotating order; with 50 souls one run
        // covers indices 0 to 31 and the next covers 32 to 49 and then 0 to 13.
        ArrayList<String> ids = new ArrayList<>(data.section("souls").getAllKeys());
        for (int i = 0; i < Math.min(32, ids.size()); i++) { String id = ids.get(Math.floorMod(snapshotCursor++, ids.size())); LivingEntity live = find(server, UUID.fromString(id)); if (live != null && live.isAlive()) { snapshot(data.section("souls").getCompound(id), live); data.setDirty(); } }
        CompoundTag souls = data.section("souls");
        // Keys are copied first because a finished stake removes its entry during the loop.
        for (String id : new ArrayList<>(souls.getAllKeys())) {
            CompoundTag soul = souls.getCompound(id);
            if (!soul.getBoolean("staking")) continue;
            LivingEntity target = find(server, UUID.fromString(id));
            // Offline or unloaded staked souls are skipped, which pauses their counter until they
            // are loaded again.
            if (target == null || !target.isAlive()) continue;
            // Each run sets MP to the lower of current minus 0.5 percent of the initial MP and
            // initial times (1 - seconds/200), floored at zero; with an initial 1000 at second 50
            // the cap is 750, so 900 drops to 750.
            int sec = soul.getInt("seconds") + 1; soul.putInt("seconds", sec);
            var existence = TensuraStorages.getExistenceFrom(target);
            existence.setMagicule(Math.max(0, Math.min(existence.getMagicule() - soul.getDouble("initialMP") * .005, soul.getDouble("initialMP") * (1 - sec / 200.0))));
            existence.markDirty();
            // At 200 seconds the soul leaves the roster and is killed with generic-kill damage of
            // Float.MAX_VALUE under a custom death message.
            if (sec >= 200) { souls.remove(id); target.hurt(new DamageSource(target.damageSources().genericKill().typeHolder()) {
                @Override public Component getLocalizedDeathMessage(LivingEntity living) { return Component.literal(living.getName().getString() + " had their soul ripped to shreads for their Master"); }
            }, Float.MAX_VALUE); }
            data.setDirty();
        }
    }
}
