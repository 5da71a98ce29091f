/*
 * Computes the balances that would result if one sender pays two amounts out of a balance map,
 * leaving the input map unchanged. CoinManager.distribute writes the result to each player.
 */
package com.jz.jeremistensura.nebula;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Pure transaction math for a single sender dividing an exact amount between
 * two recipients. A null result means the complete transaction must abort.
 */
public final class CoinSplitTransferMath {
    private CoinSplitTransferMath() {
    }

    public static Map<UUID, Long> preview(Map<UUID, Long> balances, UUID sender, UUID first,
                                          long firstAmount, UUID second, long secondAmount,
                                          long walletCap) {
        // The last test rejects any pair whose sum would overflow a long before total is computed.
        if (balances == null || sender == null || first == null || second == null
                || walletCap <= 0L || firstAmount < 0L || secondAmount < 0L
                || firstAmount > walletCap || secondAmount > walletCap
                || firstAmount > Long.MAX_VALUE - secondAmount) {
            return null;
        }
        long total = firstAmount + secondAmount;
        // A zero total is rejected, and the sender and both recipients must already have balances
        // in the map.
        if (total <= 0L || total > walletCap
                || !balances.containsKey(sender)
                || !balances.containsKey(first)
                || !balances.containsKey(second)) return null;
        Map<UUID, Long> next = new HashMap<>();
        // Every balance is copied and clamped to the cap, and a null key or value anywhere aborts
        // the whole preview.
        for (Map.Entry<UUID, Long> entry : balances.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) return null;
            next.put(entry.getKey(), CoinArithmetic.clamp(entry.getValue(), walletCap));
        }
        long current = next.get(sender);
        if (current < total) return null;
        // The debit happens before the credits, so a sender who is also a recipient gets their own
        // share back. For example, a sender with 50 paying 20 to themselves and 10 to another ends
        // at 40.
        next.put(sender, current - total);
        if (!credit(next, first, firstAmount, walletCap)) return null;
        if (!credit(next, second, secondAmount, walletCap)) return null;
        // The returned map is unmodifiable.
        return Map.copyOf(next);
    }

    private static boolean credit(Map<UUID, Long> balances, UUID id, long amount,
                                  long walletCap) {
        long current = balances.get(id);
        // Comparing with walletCap - current avoids overflow and aborts when the credit would
        // exceed the cap.
        if (amount > walletCap - current) return false;
        balances.put(id, current + amount);
        return true;
    }
}
