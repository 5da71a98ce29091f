/*
 * Checks the pure coin arithmetic behind balances: clamping a change into the range from zero to a
 * cap without overflow, whether a single transfer fits both the payer's balance and the payee's
 * cap, and a two-recipient split preview that returns the new balances or null.
 */
package com.jz.jeremistensura.nebula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class CoinArithmeticTest {
    private static final UUID A = UUID.randomUUID(), B = UUID.randomUUID(), C = UUID.randomUUID();

    @Test
    void applyClampsAndNeverOverflows() {
        assertEquals(10L, CoinArithmetic.apply(-40L, 10L, 100L));
        // Adding Long.MAX_VALUE to 90 would overflow a long, yet the expected result is the cap of
        // 100; Long.MIN_VALUE likewise gives 0, and a cap of 0 forces 0.
        assertEquals(100L, CoinArithmetic.apply(90L, Long.MAX_VALUE, 100L));
        assertEquals(0L, CoinArithmetic.apply(90L, Long.MIN_VALUE, 100L));
        assertEquals(0L, CoinArithmetic.apply(50L, 5L, 0L));
        assertEquals(Long.MAX_VALUE, CoinArithmetic.apply(Long.MAX_VALUE - 1, 5L, Long.MAX_VALUE));
    }

    @Test
    void transfersThatWouldBreakTheCapOrTheBalanceAreRefused() {
        assertTrue(CoinArithmetic.canTransfer(4L, 6L, 4L, 10L));
        assertFalse(CoinArithmetic.canTransfer(4L, 7L, 4L, 10L));
        assertFalse(CoinArithmetic.canTransfer(3L, 0L, 4L, 10L));
        assertFalse(CoinArithmetic.canTransfer(50L, 0L, 0L, 10L));
        assertTrue(CoinArithmetic.canTransfer(Long.MAX_VALUE, -5L, Long.MAX_VALUE, Long.MAX_VALUE));
    }

    @Test
    void splitTransferDebitsFirstAndAbortsWhole() {
        Map<UUID, Long> balances = Map.of(A, 100L, B, 0L, C, 95L);
        // Paying A's own 30 and B's 20 from A's 100 debits 50 first and then credits 30 back,
        // giving 80; the other four cases must return null, and the last line checks the input map
        // is left as it was.
        assertEquals(Map.of(A, 80L, B, 20L, C, 95L), CoinSplitTransferMath.preview(balances, A, A, 30L, B, 20L, 100L));
        assertNull(CoinSplitTransferMath.preview(balances, A, B, 10L, C, 10L, 100L), "C would pass the cap");
        assertNull(CoinSplitTransferMath.preview(balances, A, B, Long.MAX_VALUE, C, 1L, Long.MAX_VALUE));
        assertNull(CoinSplitTransferMath.preview(balances, A, B, 0L, C, 0L, 100L));
        assertNull(CoinSplitTransferMath.preview(balances, B, A, 1L, C, 0L, 100L), "B cannot pay");
        assertEquals(Map.of(A, 100L, B, 0L, C, 95L), balances);
    }
}
