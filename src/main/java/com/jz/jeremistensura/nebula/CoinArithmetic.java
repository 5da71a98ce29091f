/*
 * Saturating arithmetic that keeps coin balances inside the range 0 to max and avoids long
 * overflow.
 */
package com.jz.jeremistensura.nebula;

public final class CoinArithmetic {
    private CoinArithmetic() {
    }

    public static long clamp(long value, long max) {
        return Math.max(0L, Math.min(max, value));
    }

    public static boolean canTransfer(long senderBalance, long recipientBalance, long amount, long max) {
        if (max <= 0L || amount <= 0L || amount > max) {
            return false;
        }
        long sender = clamp(senderBalance, max);
        long recipient = clamp(recipientBalance, max);
        // Testing against max - amount instead of recipient + amount avoids overflow; for example,
        // with max 100 and amount 30, any recipient balance up to 70 passes.
        return sender >= amount && recipient <= max - amount;
    }

    public static long apply(long balance, long delta, long max) {
        if (max <= 0L) {
            return 0L;
        }
        long clamped = clamp(balance, max);
        // Comparing delta with the remaining headroom avoids overflowing clamped + delta; for
        // example, max 100, balance 90, delta 15 returns 100.
        if (delta > 0L && delta >= max - clamped) {
            return max;
        }
        if (delta < 0L && delta <= -clamped) {
            return 0L;
        }
        return clamped + delta;
    }
}
