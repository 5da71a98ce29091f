// Stand-in for Tensura's reset scroll, written from this project's callers. Its two static methods are
// mixin targets: each runs the mod's head hooks first.
package io.github.manasmods.tensura.item.misc;

import net.minecraft.server.level.ServerPlayer;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public class ResetScrollItem {
    /** Resets the player's character: race, skills and energy. */
    public static void resetEverything(ServerPlayer player) {
        CallbackInfo ci = new CallbackInfo("resetEverything", true);
        host.Mixins.head(ResetScrollItem.class, "resetEverything", ci, player);
        if (ci.isCancelled()) return;
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the scroll's use on the player is a full reset. */
    public static boolean isFullReset(ServerPlayer player) {
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("isFullReset", true);
        host.Mixins.head(ResetScrollItem.class, "isFullReset", cir, player);
        if (cir.isCancelled()) return cir.getReturnValue();
        throw new UnsupportedOperationException("not written yet");
    }
}
