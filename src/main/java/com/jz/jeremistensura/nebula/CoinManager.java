/*
 * Stores each player's coin balance as a long inside a nested compound of the player's persistent
 * data. Each read works on a copy of that compound, and each write puts the whole compound back.
 * set is the single write path for balance changes, and any increase passes through the banquet
 * tax. add, take, pay and distribute compute a target balance with the pure math helpers and then
 * call set for each player.
 */
package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.scenario.BanquetContractManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

public final class CoinManager {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String COINS = "JeremisCoins";
    /**
     * The cap sits below Long.MAX_VALUE, so CoinArithmetic's headroom checks have room to work.
     */
    public static final long MAX_COINS = 9_000_000_000_000_000L;

    private CoinManager() {
    }

    public static long balance(ServerPlayer player) {
        if (player == null) return 0L;
        // Negative or oversized stored values read back clamped, and a missing key reads as 0.
        return CoinArithmetic.clamp(persisted(player).getLong(COINS), MAX_COINS);
    }

    public static long set(ServerPlayer player, long amount) {
        if (player == null) return 0L;
        long clamped = CoinArithmetic.clamp(amount, MAX_COINS);
        long previous = balance(player);
        if (clamped > previous) {
            // Only the gain over the previous balance is taxed, so the stored and returned value
            // can be lower than the amount requested.
            long taxed = BanquetContractManager.taxCoinIncrease(player, clamped - previous);
            clamped = previous + taxed;
        }
        CompoundTag persisted = persisted(player);
        persisted.putLong(COINS, clamped);
        save(player, persisted);
        return clamped;
    }

    public static long add(ServerPlayer player, long amount) {
        // A zero amount or null player returns the current balance without writing; balance(null)
        // is 0.
        if (player == null || amount == 0L) return balance(player);
        return set(player, CoinArithmetic.apply(balance(player), amount, MAX_COINS));
    }

    public static boolean take(ServerPlayer player, long amount) {
        // A zero amount passes this check and rewrites the unchanged balance.
        if (amount < 0L || balance(player) < amount) return false;
        set(player, balance(player) - amount);
        return true;
    }

    public static boolean pay(ServerPlayer sender, ServerPlayer recipient, long amount) {
        if (sender == null || recipient == null || sender == recipient || amount <= 0L) return false;
        // Checking capacity before take keeps the sender from being debited when the recipient has
        // no room. The credit then goes through add, so the recipient's gain is taxed by set.
        if (!CoinArithmetic.canTransfer(balance(sender), balance(recipient), amount, MAX_COINS)) return false;
        if (!take(sender, amount)) return false;
        add(recipient, amount);
        return true;
    }

    public static boolean distribute(
            ServerPlayer sender,
            ServerPlayer first,
            long firstAmount,
            ServerPlayer second,
            long secondAmount) {
        if (sender == null || first == null || second == null) return false;
        // Keying by UUID merges repeated players, so a sender listed as a recipient has a single
        // balance in the preview.
        Map<UUID, Long> before = new HashMap<>();
        before.put(sender.getUUID(), balance(sender));
        before.put(first.getUUID(), balance(first));
        before.put(second.getUUID(), balance(second));
        Map<UUID, Long> after = CoinSplitTransferMath.preview(
                before,
                sender.getUUID(),
                first.getUUID(),
                firstAmount,
                second.getUUID(),
                secondAmount,
                MAX_COINS);
        if (after == null) return false;
        set(sender, after.get(sender.getUUID()));
        // Each distinct player is written once, with the previewed final balance. Recipient gains
        // still pass through set's tax.
        if (!first.getUUID().equals(sender.getUUID())) set(first, after.get(first.getUUID()));
        if (!second.getUUID().equals(sender.getUUID()) && !second.getUUID().equals(first.getUUID())) {
            set(second, after.get(second.getUUID()));
        }
        return true;
    }

    public static int scenarioReward(String rawGrade) {
        String grade = rawGrade == null ? "" : rawGrade.toLowerCase(Locale.ROOT);
        // Checks run in order, so a grade containing several keywords takes the first one that
        // matches. Single letters must match the whole grade: "S" gives 12, but "SS" gives 1.
        int multiplier = grade.contains("myth") ? 100
                : grade.contains("quasi") ? 60
                : grade.contains("narrative") || grade.contains("legend") ? 35
                : grade.contains("historical") ? 20
                : grade.equals("s") ? 12
                : grade.equals("a") ? 8
                : grade.equals("b") ? 5
                : grade.equals("c") ? 3
                : grade.equals("d") || grade.equals("e") ? 2
                : 1;
        // Multiplying as a long keeps the product from overflowing int before it is capped to
        // Integer.MAX_VALUE and floored at 0.
        long reward = (long) NebulaConfig.scenarioCoinBase() * multiplier;
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, reward));
    }

    /**
     * Writes the original's balance directly instead of calling set, so no tax applies to the
     * copy.
     */
    public static void copyAll(ServerPlayer original, ServerPlayer clone) {
        if (original == null || clone == null) return;
        CompoundTag persisted = persisted(clone);
        persisted.putLong(COINS, balance(original));
        save(clone, persisted);
    }

    /**
     * Returns a copy or a fresh compound, so changes only take effect once save puts it back into
     * the persistent data.
     */
    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        return root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)
                ? root.getCompound(PLAYER_PERSISTED).copy()
                : new CompoundTag();
    }

    private static void save(ServerPlayer player, CompoundTag persisted) {
        player.getPersistentData().put(PLAYER_PERSISTED, persisted);
    }
}
