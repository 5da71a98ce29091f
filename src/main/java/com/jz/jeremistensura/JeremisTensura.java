/*
 * Entry point of the mod, constructed by NeoForge with the mod's own event bus. The constructor
 * works in a fixed order. It loads config files first, then registers game rules, skills and
 * registries, then starts the network channels and feature managers, and injects races into the
 * reincarnation pools. It finishes by attaching listeners to the mod bus and to the game bus,
 * NeoForge.EVENT_BUS. Client-only renderers and keybind hooks are wired only on the physical
 * client. A common-setup listener runs the pool injection again and installs entity selector
 * filters and copy protection.
 */
package com.jz.jeremistensura;

import com.jz.jeremistensura.client.AwakeningAuraRenderer;
import com.jz.jeremistensura.client.ClientInit;
import com.jz.jeremistensura.client.DemonKingPlayerRenderer;
import com.jz.jeremistensura.client.StoryKeybind;
import com.jz.jeremistensura.command.ConstellationCommand;
import com.jz.jeremistensura.command.DecimalEpGameRuleCommand;
import com.jz.jeremistensura.command.DefaultUniqueGameRuleCommand;
import com.jz.jeremistensura.command.DokkaebiCommand;
import com.jz.jeremistensura.command.EntitySelectorFilters;
import com.jz.jeremistensura.command.JeremisCommand;
import com.jz.jeremistensura.command.KingTitleCommand;
import com.jz.jeremistensura.command.NebulaCommand;
import com.jz.jeremistensura.command.NpcSponsorCommand;
import com.jz.jeremistensura.command.ReaderCommand;
import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.command.ReturnerCommand;
import com.jz.jeremistensura.command.StoryCommand;
import com.jz.jeremistensura.config.ConstellationItemWhitelist;
import com.jz.jeremistensura.config.DomainConfig;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.config.OneForAllConfig;
import com.jz.jeremistensura.config.PlayerRaceConfig;
import com.jz.jeremistensura.config.RegressorConfig;
import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.config.StarStreamConfig;
import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.config.WorldScenarioRewardConfig;
import com.jz.jeremistensura.constellation.CosmicGuardEvents;
import com.jz.jeremistensura.constellation.FourTigerSuppressionManager;
import com.jz.jeremistensura.constellation.ProjectionManager;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.event.DecimalEpRuleEvents;
import com.jz.jeremistensura.event.JeremisTensuraEvents;
import com.jz.jeremistensura.network.AwakeningNetwork;
import com.jz.jeremistensura.network.DemonFormNetwork;
import com.jz.jeremistensura.network.HubNetwork;
import com.jz.jeremistensura.network.TranscendenceProgressNetwork;
import com.jz.jeremistensura.race.ReincarnationPoolInjector;
import com.jz.jeremistensura.registry.ModBlockEntities;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.registry.ModMenus;
import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.registry.ModSounds;
import com.jz.jeremistensura.rule.RuleManager;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.SubwayScenarioManager;
import com.jz.jeremistensura.skill.AbyssalAuthorityManager;
import com.jz.jeremistensura.skill.DawnOfCreationManager;
import com.jz.jeremistensura.skill.DeadlySentencingManager;
import com.jz.jeremistensura.skill.DemonKingTransformationSkill;
import com.jz.jeremistensura.skill.InsideBarrierManager;
import com.jz.jeremistensura.skill.JudgementManager;
import com.jz.jeremistensura.skill.LimiterManager;
import com.jz.jeremistensura.skill.OneForAllManager;
import com.jz.jeremistensura.skill.PatronageManager;
import com.jz.jeremistensura.skill.PossessedManager;
import com.jz.jeremistensura.skill.ReturnByDeathManager;
import com.jz.jeremistensura.skill.SalesmanManager;
import com.jz.jeremistensura.skill.ShatterCutManager;
import com.jz.jeremistensura.skill.SkillCopyRuleManager;
import com.jz.jeremistensura.skill.TemporalStasisManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

@Mod(JeremisTensura.MODID)
public final class JeremisTensura {

    public static final String MODID = "jeremis_tensura";

    /**
     * NeoForge passes the mod-specific bus here; registry and lifecycle listeners go on it, while
     * gameplay and command handlers go on NeoForge.EVENT_BUS further down.
     */
    public JeremisTensura(IEventBus modEventBus) {
        // Load config files before any hook that reads them
        FeatureConfig.load();
        // These three calls sit between FeatureConfig.load and the remaining config loads, so they
        // run after feature flags exist but before the other config files are read.
        FeatureConfig.initSkillGuards();
        TemporalStasisManager.init();
        DeadlySentencingManager.initConfiscation();
        HostingConfig.load();
        ConstellationItemWhitelist.load();
        DomainConfig.load();
        StoryConfig.load();
        ReturnerConfig.load();
        PlayerRaceConfig.load();
        RegressorConfig.load();
        NebulaConfig.load();
        OneForAllConfig.load();
        StarStreamConfig.load();
        WorldScenarioRewardConfig.load();

        // Register gamerules
        ModGameRules.init();

        // Register skills
        ModSkills.init(modEventBus);
        PaidServiceManager.init();

        // The block, block entity, race, item, menu, sound, entity and effect registries are each
        // handed the mod bus. The network and manager inits that follow take no bus argument.
        ModBlocks.init(modEventBus);
        ModBlockEntities.init(modEventBus);
        ModRaces.init(modEventBus);
        ModItems.init(modEventBus);
        ModMenus.init(modEventBus);
        ModSounds.init(modEventBus);
        ModEntities.init(modEventBus);
        ModEffects.init(modEventBus);
        HubNetwork.init();
        DemonFormNetwork.init();
        TranscendenceProgressNetwork.init();
        AwakeningNetwork.init();
        ScenarioManager.init();
        SubwayScenarioManager.init();
        RuleManager.init();
        ReturnByDeathManager.init();
        DawnOfCreationManager.init();
        JudgementManager.init();
        DeadlySentencingManager.init();
        AbyssalAuthorityManager.init();
        InsideBarrierManager.init();
        OneForAllManager.init();
        SalesmanManager.init();
        // Registering a Class object on the game bus subscribes only its static @SubscribeEvent
        // methods, so these classes need no instance.
        NeoForge.EVENT_BUS.register(PatronageManager.class);
        NeoForge.EVENT_BUS.register(DemonKingTransformationSkill.class);
        LimiterManager.init();
        FourTigerSuppressionManager.init();
        PossessedManager.init();
        SkillCopyRuleManager.init();
        DomainManager.init();
        ProjectionManager.init();

        // Add the mod's races to the reincarnation candidate pools
        ReincarnationPoolInjector.inject();

        // The pool injection done just above is repeated inside onCommonSetup. The pools are
        // therefore filled both during construction and again once common setup runs.
        modEventBus.addListener(JeremisTensura::onCommonSetup);
        JeremisTensuraEvents.registerArchitecturyHooks();

        // FMLEnvironment.dist is the physical side. On a dedicated server this whole block is
        // skipped, so the client renderer and keybind classes are never loaded there.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            AwakeningAuraRenderer.init();
            DemonKingPlayerRenderer.init();
            // These mod-bus listeners cover client setup, menu screen binding, model layer
            // definitions and entity renderers, plus key mapping registration for StoryKeybind.
            modEventBus.addListener(ClientInit::onClientSetup);
            modEventBus.addListener(ClientInit::onRegisterMenuScreens);
            modEventBus.addListener(ClientInit::onRegisterLayerDefinitions);
            modEventBus.addListener(ClientInit::onRegisterRenderers);
            modEventBus.addListener(StoryKeybind::register);
            // StoryKeybind appears twice: its register method is a mod-bus listener, and the class
            // is also put on the game bus for its static in-game handlers.
            NeoForge.EVENT_BUS.register(StoryKeybind.class);
        }
        
        // Every class registered from here on joins the game bus through its static handlers. That
        // includes every command class listed.
        NeoForge.EVENT_BUS.register(JeremisTensuraEvents.class);
        NeoForge.EVENT_BUS.register(DefaultUniqueGameRuleCommand.class);
        NeoForge.EVENT_BUS.register(DecimalEpGameRuleCommand.class);
        NeoForge.EVENT_BUS.register(DecimalEpRuleEvents.class);
        NeoForge.EVENT_BUS.register(CosmicGuardEvents.class);
        NeoForge.EVENT_BUS.register(ReaderCommand.class);
        NeoForge.EVENT_BUS.register(RegressorCommand.class);
        NeoForge.EVENT_BUS.register(ConstellationCommand.class);
        NeoForge.EVENT_BUS.register(NpcSponsorCommand.class);
        NeoForge.EVENT_BUS.register(JeremisCommand.class);
        NeoForge.EVENT_BUS.register(DokkaebiCommand.class);
        NeoForge.EVENT_BUS.register(StoryCommand.class);
        NeoForge.EVENT_BUS.register(ReturnerCommand.class);
        NeoForge.EVENT_BUS.register(KingTitleCommand.class);
        NeoForge.EVENT_BUS.register(NebulaCommand.class);
    }

    /**
     * FMLCommonSetupEvent listeners of different mods may run in parallel. enqueueWork defers the
     * lambda to the main thread after that parallel phase, so the pool, selector and
     * copy-protection changes are not made concurrently.
     */
    private static void onCommonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            ReincarnationPoolInjector.inject();
            EntitySelectorFilters.register();
            ShatterCutManager.installCopyProtection();
        });
    }
}
