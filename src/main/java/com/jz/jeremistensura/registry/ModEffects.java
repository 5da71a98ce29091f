/*
 * Registers the mod's status effects under the jeremis_tensura namespace through one deferred
 * register, so each effect object is built only when the game fires the mob-effect registry event.
 * Each public holder is a handle that other code reads after registration. init must attach the
 * register to the mod event bus during mod construction, or no holder is ever filled. Several
 * entries share JudicialStatusEffect or BellStatusEffect and differ only in the arguments given to
 * their constructors.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.effect.BellStatusEffect;
import com.jz.jeremistensura.effect.DomainBurnoutEffect;
import com.jz.jeremistensura.effect.JackpotEffect;
import com.jz.jeremistensura.effect.JudicialStatusEffect;
import com.jz.jeremistensura.effect.RegressionRecoveryEffect;
import com.jz.jeremistensura.effect.TimeStopVisualEffect;
import com.jz.jeremistensura.effect.WitchScentEffect;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEffects {
    private ModEffects() {
    }

    /**
     * Every register call below adds an entry to this one list, and that list is handed to the bus
     * only in init, so a new effect needs just one more field here.
     */
    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "jeremis_tensura");

    /**
     * The string is the registry id that saved worlds and commands use. Renaming it leaves
     * existing effect instances pointing at an unknown id, so the Java field name can change but
     * the string should not.
     */
    public static final DeferredHolder<MobEffect, RegressionRecoveryEffect> REGRESSION_RECOVERY =
            EFFECTS.register("regression_recovery", RegressionRecoveryEffect::new);

    public static final DeferredHolder<MobEffect, TimeStopVisualEffect> TIME_STOP_VISUAL =
            EFFECTS.register("time_stop_visual", TimeStopVisualEffect::new);

    public static final DeferredHolder<MobEffect, WitchScentEffect> WITCH_SCENT =
            EFFECTS.register("witch_scent", WitchScentEffect::new);

    public static final DeferredHolder<MobEffect, JackpotEffect> JACKPOT =
            EFFECTS.register("jackpot", JackpotEffect::new);

    public static final DeferredHolder<MobEffect, DomainBurnoutEffect> DOMAIN_BURNOUT =
            EFFECTS.register("domain_burnout", DomainBurnoutEffect::new);

    /**
     * The supplier runs once, at registration time, so each holder has its own
     * JudicialStatusEffect instance even though four more holders use the same class.
     */
    public static final DeferredHolder<MobEffect, JudicialStatusEffect> DEATH_PENALTY =
            EFFECTS.register("death_penalty", () -> new JudicialStatusEffect(MobEffectCategory.HARMFUL, 0x8B0000));

    public static final DeferredHolder<MobEffect, JudicialStatusEffect> JUDICIAL_CONFISCATION =
            EFFECTS.register("judicial_confiscation", () -> new JudicialStatusEffect(MobEffectCategory.HARMFUL, 0xD4AF37));

    public static final DeferredHolder<MobEffect, JudicialStatusEffect> RECENTLY_RETRIED =
            EFFECTS.register("recently_retried", () -> new JudicialStatusEffect(MobEffectCategory.HARMFUL, 0x5A3A79));

    public static final DeferredHolder<MobEffect, JudicialStatusEffect> JUDICIAL_REGENERATION =
            EFFECTS.register("judicial_regeneration", () -> new JudicialStatusEffect(MobEffectCategory.BENEFICIAL, 0xF6D365));

    /**
     * The two numbers go unchanged to the BellStatusEffect constructor, whose code decides what
     * they mean; the four bell entries differ only in these values.
     */
    public static final DeferredHolder<MobEffect, BellStatusEffect> BELL_ANTI_MAGIC =
            EFFECTS.register("bell_anti_magic", () -> new BellStatusEffect(0x3958A7, 0.0D));

    public static final DeferredHolder<MobEffect, BellStatusEffect> BELL_ANTI_SKILL =
            EFFECTS.register("bell_anti_skill", () -> new BellStatusEffect(0x6F4CA8, 0.0D));

    /**
     * The registered id here is bell_unlimited_imprisonment, which differs from the field name.
     * Code that looks the effect up by id must use this string.
     */
    public static final DeferredHolder<MobEffect, BellStatusEffect> BELL_IMPRISONMENT =
            EFFECTS.register("bell_unlimited_imprisonment", () -> new BellStatusEffect(0x222755, -1.0D));

    public static final DeferredHolder<MobEffect, BellStatusEffect> BELL_BURDEN =
            EFFECTS.register("bell_burden", () -> new BellStatusEffect(0x7B4C35, -0.55D));
    public static final DeferredHolder<MobEffect, JudicialStatusEffect> POSSESSED_VISION =
            EFFECTS.register("possessed_vision", () -> new JudicialStatusEffect(MobEffectCategory.HARMFUL, 0x990000));

    public static final DeferredHolder<MobEffect, JudicialStatusEffect> SOUL_POSSESSION =
            EFFECTS.register("soul_possession", () -> new JudicialStatusEffect(MobEffectCategory.HARMFUL, 0x310033));
    /**
     * Call this once from the mod constructor with the mod event bus. A second call would try to
     * register the same deferred register twice.
     */
    public static void init(IEventBus modEventBus) {
        EFFECTS.register(modEventBus);
    }
}
