/*
 * Builds the J terminal's list menus and routes their clicked action strings back to managers and
 * other menus. openPlayer and openAdmin fill TensuraListMenu entries whose third field is the
 * action string, and handlePlayer and handleAdmin turn those strings into calls. An action is a
 * plain name, or a name and an argument joined by '|', and popups wrap a hub action as
 * 'hub|<action>'. Both handlers call PaidServiceManager.requireActive before features that need
 * the Paid Service, and handleAdmin also checks permission on every call.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.command.NebulaCommand;
import com.jz.jeremistensura.command.ReturnerCommand;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.returner.ReturnerManager;
import com.jz.jeremistensura.scenario.BanquetAdminBridge;
import com.jz.jeremistensura.scenario.GreenZoneScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioShop;
import com.jz.jeremistensura.scenario.TheatreDungeonManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.skill.ElectrificationTrainingManager;
import com.jz.jeremistensura.skill.RegressorSkill;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The J terminal: the player hub and the Admin Console. Each entry opens a menu or view that the
 * mod already has; the hub runs no command strings.
 */
public final class HubMenus {
    private HubMenus() {
    }

    /**
     * Returns 1 as a command result; the list is mutable so the RETURNER row can be appended after
     * the fixed eight.
     */
    public static int openPlayer(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>(List.of(
                new TensuraListMenu.Entry("SCENARIOS", "Offered and active scenarios.", "scenario_menu"),
                new TensuraListMenu.Entry("SCENARIO CATALOG", "Every scenario the Star Stream can offer.", "scenario_catalog"),
                new TensuraListMenu.Entry("STORY ARCHIVE", "Your Stories.", "story"),
                new TensuraListMenu.Entry("SHOP", "Spend Coins.", "shop"),
                new TensuraListMenu.Entry("NPC SPONSORS", "Your Sponsor, offers and sponsor scenario.", "sponsor_menu"),
                new TensuraListMenu.Entry("NEBULA", "Your Nebula.", "nebula"),
                new TensuraListMenu.Entry("DOMAIN", "Domain and Cursed Energy status.", "domain"),
                new TensuraListMenu.Entry("REGRESSION", "The Regressor archive.", "regression")));
        // The Returner section appears only for a Returner.
        if (ReturnerManager.hasReturner(player)) entries.add(new TensuraListMenu.Entry("RETURNER", "Your Otherworld cell.", "returner"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "JEREMI'S TENSURA", "Player Menu", entries);
        return 1;
    }

    /**
     * Each action string here must match a case in handleAdmin; a name missing there returns false
     * and does nothing.
     */
    public static int openAdmin(ServerPlayer player) {
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADMIN_HUB, "ADMIN CONSOLE", "Server Controls", List.of(
                new TensuraListMenu.Entry("PAID SERVICE STATUS", "Countdown and state.", "paid_service_status"),
                new TensuraListMenu.Entry("START PAID SERVICE", "Begin the Paid Service now.", "paid_service_start"),
                new TensuraListMenu.Entry("WORLD SCENARIO STATUS", "The active World Scenario.", "world_scenario_status"),
                new TensuraListMenu.Entry("BANQUET STATUS", "The Constellation Banquet.", "banquet_status"),
                new TensuraListMenu.Entry("START BANQUET", "Invite eligible players to the Banquet.", "banquet_start"),
                new TensuraListMenu.Entry("GREEN ZONE", "Start Main Scenario #3 here.", "green_zone_start"),
                new TensuraListMenu.Entry("THEATRE DUNGEON", "Begin the Theatre Dungeon for yourself.", "theatre_start"),
                new TensuraListMenu.Entry("KYRGIOS TRAINING", "Begin Kyrgios Energy Training for yourself.", "training_start")));
        return 1;
    }

    /**
     * Returns false when the Paid Service gate refuses, for unknown actions, and for piped actions
     * whose callee reports zero; any matched plain action returns true whatever its view does.
     */
    public static boolean handlePlayer(ServerPlayer player, String action) {
        // The entries whose commands wait for the Paid Service wait for it here too.
        String feature = action.startsWith("sponsor") ? "The NPC Sponsor menu" : switch (action) {
            case "scenario_menu" -> "The Scenario menu";
            case "scenario_catalog" -> "The Scenario Catalog";
            case "story" -> "The Story Archive";
            case "shop" -> "The Shop";
            case "regression" -> "The Regressor archive";
            default -> null;
        };
        // The gate comes first: 'sponsor_accept|x' starts with 'sponsor', so it needs the Paid
        // Service, while 'nebula' and 'domain' map to null and pass without it.
        if (feature != null && !PaidServiceManager.requireActive(player, feature)) return false;
        switch (action) {
            case "menu" -> openPlayer(player);
            case "scenario_menu" -> ScenarioTensuraMenus.openInbox(player);
            case "scenario_catalog" -> ScenarioTensuraMenus.openCatalog(player);
            case "story" -> StoryArchiveMenus.open(player);
            case "shop" -> ScenarioShop.open(player);
            // The NPC Sponsors submenu is built inline; its RETURN row sends 'menu', which reopens
            // the player hub.
            case "sponsor_menu" -> TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "NPC SPONSORS", "", List.of(
                    new TensuraListMenu.Entry("STATUS", "Your Sponsor and Favor.", "sponsor_status"),
                    new TensuraListMenu.Entry("OFFERS", "Constellations offering a contract.", "sponsor_offers"),
                    new TensuraListMenu.Entry("SPONSOR SCENARIO", "Your sponsor scenario.", "sponsor_scenario"),
                    new TensuraListMenu.Entry("RETURN", "Back to the player menu.", "menu", "minecraft:arrow")));
            case "sponsor_status" -> NpcSponsorManager.status(player);
            case "sponsor_offers" -> openSponsorOffers(player);
            case "sponsor_scenario" -> NpcSponsorManager.viewScenario(player);
            case "nebula" -> NebulaCommand.open(player);
            case "domain" -> DomainManager.status(player);
            case "regression" -> RegressorSkill.openInitialArchive(player);
            case "returner" -> ReturnerCommand.openReturn(player);
            // Unmatched actions are tried as 'verb|argument', split at the first '|' only, so the
            // argument keeps any later '|'.
            default -> {
                String[] parts = action.split("\\|", 2);
                if (parts.length == 2) switch (parts[0]) {
                    // These three return their callee's count as a boolean and never reach the
                    // hub| check below.
                    case "sponsor_view" -> { return openSponsorOffer(player, parts[1]) > 0; }
                    case "sponsor_accept" -> { return NpcSponsorManager.acceptOffer(player, parts[1]) > 0; }
                    case "sponsor_decline" -> { return NpcSponsorManager.declineOffer(player, parts[1]) > 0; }
                    default -> { }
                }
                // Popups send their RETURN buttons here as "hub|<action>".
                return action.startsWith("hub|") && handlePlayer(player, action.substring(4));
            }
        }
        return true;
    }

    /**
     * Sponsors & Constellations: the pending Sponsor offers, each opening its own card.
     */
    public static int openSponsorOffers(ServerPlayer player) {
        // A count of zero or less from listOffers is returned unchanged and no menu opens.
        int count = NpcSponsorManager.listOffers(player);
        if (count <= 0) return count;
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (NpcConstellation offer : NpcSponsorManager.pendingOffers(player)) {
            // Each row carries the constellation id as 'sponsor_view|<id>', which handlePlayer
            // splits and passes to openSponsorOffer.
            entries.add(new TensuraListMenu.Entry(offer.displayName(), offer.grade().display(), "sponsor_view|" + offer.id()));
        }
        entries.add(new TensuraListMenu.Entry("RETURN", "Back to NPC Sponsors.", "sponsor_menu", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "SPONSORS & CONSTELLATIONS", "Sponsor offers", entries);
        return count;
    }

    /**
     * One pending offer with its grade and preferred objectives, to accept or decline.
     */
    public static int openSponsorOffer(ServerPlayer player, String id) {
        // A zero from viewOffer stops here, with no card.
        if (NpcSponsorManager.viewOffer(player, id) <= 0) return 0;
        // orElseThrow throws if byIdOrName finds nothing for an id that viewOffer accepted. The
        // buttons use offer.id(), so an offer opened by name still accepts or declines by id.
        NpcConstellation offer = NpcConstellation.byIdOrName(id).orElseThrow();
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, offer.displayName(), offer.grade().display() + " constellation", List.of(
                new TensuraListMenu.Entry("Preferences", String.join(", ", offer.preferences()), "noop", "minecraft:paper"),
                new TensuraListMenu.Entry("ACCEPT", "A permanent contract.", "sponsor_accept|" + offer.id(), "minecraft:lime_dye"),
                new TensuraListMenu.Entry("DECLINE", "This offer will not return.", "sponsor_decline|" + offer.id(), "minecraft:red_dye"),
                new TensuraListMenu.Entry("RETURN", "Back to the offers.", "sponsor_offers", "minecraft:arrow")));
        return 1;
    }

    /**
     * The Admin Console's menu opens only through the permission-checked command, but its actions are
     * checked again, since they arrive from the player's client.
     */
    public static boolean handleAdmin(ServerPlayer player, String action) {
        // Level 2 is checked on every click, so a menu opened earlier stops working for a player
        // who has since lost the permission.
        if (!player.hasPermissions(2)) {
            player.sendSystemMessage(Component.literal("The Admin Console requires permission level 2."));
            return false;
        }
        // All but the Paid Service's own status and start wait for it, as their commands do.
        String feature = switch (action) {
            case "world_scenario_status" -> "The World Scenario";
            case "banquet_status", "banquet_start" -> "The Constellation Banquet";
            case "green_zone_start" -> "Main Scenario #3";
            case "theatre_start" -> "The Theatre Dungeon";
            case "training_start" -> "Kyrgios Energy Training";
            default -> null;
        };
        // paid_service_status and paid_service_start map to null above and are never gated, so the
        // service can be started from here.
        if (feature != null && !PaidServiceManager.requireActive(player, feature)) return false;
        // Command-style methods take this source built from the player, while the green zone and
        // theatre starts take the player directly.
        CommandSourceStack source = player.createCommandSourceStack();
        switch (action) {
            case "paid_service_status" -> PaidServiceManager.status(source);
            case "paid_service_start" -> PaidServiceManager.startCommand(source);
            case "world_scenario_status" -> WorldScenarioManager.adminStatus(source);
            case "banquet_status" -> BanquetAdminBridge.status(source);
            case "banquet_start" -> BanquetAdminBridge.start(source);
            case "green_zone_start" -> GreenZoneScenarioManager.start(player);
            case "theatre_start" -> TheatreDungeonManager.start(player);
            case "training_start" -> ElectrificationTrainingManager.startAdmin(source, player);
            // An unknown action sends no message and returns false.
            default -> {
                return false;
            }
        }
        return true;
    }
}
