/*
 * Registers the reader and oldest subcommands, which share one builder, plus obtain, under the
 * jeremistensura root; Brigadier merges this literal with the same one registered by the other
 * command classes. A bare reader or oldest reports which of the two skills the executing player
 * holds and sums up their Character Comprehension. The operator-only cc branch reads or changes
 * one stored value. Both paths go through the comprehension(ServerPlayer) accessor. It builds,
 * when missing, a map from target UUID string to a double inside the player's persistent data and
 * returns the stored tag, so any write through it is kept.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.registry.ModSkills;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.math.BigDecimal;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /jeremistensura reader and its equivalent /jeremistensura oldest (Reader and Character
 * Comprehension, with the operator-only cc branch), and /jeremistensura obtain &lt;name&gt;, the
 * evolution checklist of EvolutionProgress.
 */
public final class ReaderCommand {
    /**
     * Key of the per-target map nested inside the PlayerPersisted compound.
     */
    private static final String COMPREHENSION = "JeremisCharacterComprehension";

    private ReaderCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // getPlayerOrException makes reader, oldest and obtain fail for sources that aren't
        // players. greedyString lets the obtain name contain spaces, and the whole remainder is
        // passed to EvolutionProgress.show.
        event.getDispatcher().register(Commands.literal("jeremistensura")
                .then(reader("reader"))
                .then(reader("oldest"))
                .then(Commands.literal("obtain")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> EvolutionProgress.show(ctx.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(ctx, "name"))))));
    }

    /**
     * Character Comprehension: "cc &lt;player&gt; get|set|add &lt;entity&gt; [amount]". The target
     * must resolve to a real loaded entity.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> reader(String literal) {
        // The bare literal runs status. set only accepts amounts of zero or more, while add takes
        // any double, negatives included, and comprehension clamps the result.
        return Commands.literal(literal)
                .executes(ctx -> status(ctx.getSource().getPlayerOrException()))
                .then(Commands.literal("cc").requires(source -> source.hasPermission(2))
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.literal("get")
                                        .then(Commands.argument("target", EntityArgument.entity())
                                                .executes(ctx -> comprehension(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"),
                                                        EntityArgument.getEntity(ctx, "target"), "get", 0.0D))))
                                .then(Commands.literal("set")
                                        .then(Commands.argument("target", EntityArgument.entity())
                                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0D))
                                                        .executes(ctx -> comprehension(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"),
                                                                EntityArgument.getEntity(ctx, "target"), "set",
                                                                DoubleArgumentType.getDouble(ctx, "amount"))))))
                                .then(Commands.literal("add")
                                        .then(Commands.argument("target", EntityArgument.entity())
                                                .then(Commands.argument("amount", DoubleArgumentType.doubleArg())
                                                        .executes(ctx -> comprehension(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"),
                                                                EntityArgument.getEntity(ctx, "target"), "add",
                                                                DoubleArgumentType.getDouble(ctx, "amount"))))))));
    }

    private static int status(ServerPlayer player) {
        // Optional.or prefers The Oldest Dream and only looks up Reader when it is absent, so a
        // player holding both sees The Oldest Dream's name.
        Optional<ManasSkillInstance> skill = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.THE_OLDEST_DREAM.get())
                .or(() -> SkillAPI.getSkillsFrom(player).getSkill(ModSkills.READER.get()));
        if (skill.isEmpty()) {
            player.sendSystemMessage(Component.literal("You do not hold Reader or The Oldest Dream.").withStyle(ChatFormatting.RED));
            return 0;
        }
        CompoundTag comprehension = comprehension(player);
        // Sums every stored value; with entries 1.5 and 2 the message reads 2 targets, 3.5 CC in
        // total.
        double total = comprehension.getAllKeys().stream().mapToDouble(comprehension::getDouble).sum();
        player.sendSystemMessage(Component.literal(skill.get().getDisplayName().getString() + " | Character Comprehension: "
                + comprehension.size() + " targets, " + format(total) + " CC in total").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    private static int comprehension(CommandSourceStack source, ServerPlayer reader, Entity target, String operation, double amount) {
        // Non-living entities are rejected before the reader's data is read or created.
        if (!(target instanceof LivingEntity)) {
            source.sendFailure(Component.literal("Character Comprehension targets must be loaded living entities."));
            return 0;
        }
        CompoundTag comprehension = comprehension(reader);
        String key = target.getStringUUID();
        double value = switch (operation) {
            case "set" -> amount;
            // add never lets the value go below zero: stored 5 plus -8 gives 0, and a target with
            // no entry counts as 0 before adding.
            case "add" -> Math.max(0.0D, comprehension.getDouble(key) + amount);
            default -> comprehension.getDouble(key);
        };
        // Only set and add write; get leaves the map unchanged, and the same test decides whether
        // the success message is also broadcast to operators.
        if (!operation.equals("get")) comprehension.putDouble(key, value);
        source.sendSuccess(() -> Component.literal(reader.getGameProfile().getName() + "'s Character Comprehension of "
                + target.getName().getString() + ": " + format(value)), !operation.equals("get"));
        // The command result truncates the value, so 3.7 returns 3.
        return (int) value;
    }

    /**
     * Per target UUID, in the reader's PlayerPersisted data, so it carries into The Oldest Dream.
     */
    private static CompoundTag comprehension(ServerPlayer reader) {
        // Creates PlayerPersisted and the nested map when missing, so the returned tag is the
        // stored instance and writes through it persist.
        CompoundTag root = reader.getPersistentData();
        if (!root.contains("PlayerPersisted", Tag.TAG_COMPOUND)) root.put("PlayerPersisted", new CompoundTag());
        CompoundTag persisted = root.getCompound("PlayerPersisted");
        if (!persisted.contains(COMPREHENSION, Tag.TAG_COMPOUND)) persisted.put(COMPREHENSION, new CompoundTag());
        return persisted.getCompound(COMPREHENSION);
    }

    private static String format(double value) {
        // Prints without trailing zeros or exponent notation: 3.50 becomes 3.5, and 100.0 becomes
        // 100 rather than 1E+2.
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
