/*
 * Routes banquet admin commands to a swappable handler, falling back to
 * BanquetSessionController.INSTANCE when none is installed. Install and uninstall change the
 * handler, and each command method resolves it at call time.
 */
package com.jz.jeremistensura.scenario;

import java.util.Objects;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** Stable command-facing boundary; real banquet controllers may replace the never-null default. */
public final class BanquetAdminBridge {
    /**
     * Volatile so an install on one thread is seen by command threads; null means the fallback
     * serves commands.
     */
    private static volatile Handler handler;
    private static final Handler RECEPTION_FALLBACK = BanquetSessionController.INSTANCE;

    private BanquetAdminBridge() {
    }

    public static void install(Handler banquet) {
        handler = Objects.requireNonNull(banquet, "banquet");
    }

    /** Restore the scenario-owned fallback only if {@code banquet} still owns the command seam. */
    public static void uninstall(Handler banquet) {
        // This is an identity check, so a stale uninstall after another handler was installed
        // leaves the newer handler in place.
        if (handler == banquet) {
            handler = null;
        }
    }

    /**
     * This is always true, since current() substitutes the fallback for null.
     */
    public static boolean available() {
        return true;
    }

    private static Handler current() {
        // The handler is resolved per call, so a swap applies from the next command onward.
        return handler == null ? RECEPTION_FALLBACK : handler;
    }

    public static int start(CommandSourceStack source) {
        return current().start(source);
    }

    public static int force(CommandSourceStack source, ServerPlayer player) {
        return current().force(source, player);
    }

    public static int stop(CommandSourceStack source) {
        return current().stop(source);
    }

    public static int status(CommandSourceStack source) {
        return current().status(source);
    }

    public interface Handler {
        int start(CommandSourceStack source);
        int force(CommandSourceStack source, ServerPlayer player);
        int stop(CommandSourceStack source);
        int status(CommandSourceStack source);
    }
}
