/*
 * Opens the scenario inbox, catalog, preview cards and clear or fail popups as TensuraListMenu
 * lists, and routes their clicked actions. handle serves the inbox and catalog, handlePopup serves
 * the popups, and both split an action at the first '|' into a verb and an argument. Result
 * notices go either to chat or to a deferred popup, chosen by a per-player flag that is stored in
 * the player's persistent data and flipped from the inbox.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.scenario.ProofOfValueManager;
import com.jz.jeremistensura.scenario.ScenarioCatalog;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.SubwayScenarioManager;
import com.jz.jeremistensura.starstream.BountyScenarioManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Scenario terminal, catalog, cards and result popups.
 */
public final class ScenarioTensuraMenus {
    /**
     * The notice flag is stored inside a nested compound under this key, not at the top of the
     * persistent data.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String CHAT_NOTIFICATIONS = "JeremisScenarioChatNotifications";

    private ScenarioTensuraMenus() {
    }

    /**
     * The player's own offered and active scenarios, then the running ones of the other families,
     * the catalog and the notice setting.
     */
    public static int openInbox(ServerPlayer player) {
        // Copied into an ArrayList so the rows below can be appended whatever kind of list
        // inboxEntries returns.
        List<TensuraListMenu.Entry> entries = new ArrayList<>(ScenarioManager.inboxEntries(player));
        if (NpcSponsorManager.hasScenario(player)) entries.add(new TensuraListMenu.Entry("Sponsor Scenario",
                NpcSponsorManager.isActiveScenario(player) ? "Active" : "Offered", "sponsor", "minecraft:nether_star"));
        if (BountyScenarioManager.isParticipant(player)) entries.add(new TensuraListMenu.Entry("Bounty Scenario",
                "Dokkaebi Channel Bounty", "bounty", "minecraft:iron_sword"));
        if (ProofOfValueManager.isActive(player)) entries.add(new TensuraListMenu.Entry("Main Scenario #1 — Prove Your Value",
                "Active", "main_1", "minecraft:paper"));
        if (SubwayScenarioManager.isActiveParticipant(player)) entries.add(new TensuraListMenu.Entry("Main Scenario #4 — Subway",
                "Active", "subway", "minecraft:rail"));
        // The placeholder is decided before the catalog and notification rows are added, so it
        // shows only when no scenario rows exist.
        if (entries.isEmpty()) entries.add(new TensuraListMenu.Entry("No offered or active scenarios", "", "noop", "minecraft:barrier"));
        entries.add(new TensuraListMenu.Entry("Scenario Catalog", ScenarioCatalog.all().size() + " previews", "catalog", "minecraft:book"));
        entries.add(new TensuraListMenu.Entry("Chat notifications: " + (chatNotificationsEnabled(player) ? "ON" : "OFF"),
                "Scenario notices in chat instead of menus.", "chat_notifications", "minecraft:writable_book"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO, "SCENARIOS", "", "scenario_inbox", entries);
        return 1;
    }

    public static int openCatalog(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (ScenarioCatalog.Preview preview : ScenarioCatalog.all()) {
            entries.add(new TensuraListMenu.Entry(preview.title(), preview.category() + " • " + preview.difficulty(),
                    "view|" + preview.id(), "minecraft:paper"));
        }
        entries.add(new TensuraListMenu.Entry("RETURN", "Back to active scenarios.", "inbox", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO, "SCENARIO CATALOG", "", "scenario_catalog", entries);
        return 1;
    }

    /**
     * The player's own scenario of that name, else the catalog preview with that id.
     */
    public static int openScenario(ServerPlayer player, String id) {
        // The player's own scenario wins over a catalog preview that has the same id.
        if (ScenarioManager.openCard(player, id)) return 1;
        ScenarioCatalog.Preview preview = ScenarioCatalog.get(id).orElse(null);
        if (preview == null) {
            player.sendSystemMessage(Component.literal("Unknown scenario: " + id + ".").withStyle(ChatFormatting.RED));
            return 0;
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP, preview.title().toUpperCase(Locale.ROOT), "",
                "scenario_preview", List.of(
                        info("CATEGORY", preview.category().toUpperCase(Locale.ROOT)),
                        info("DIFFICULTY", preview.difficulty()),
                        info("TIME LIMIT", preview.timeLimit()),
                        info("CLEAR CONDITION", preview.clearConditions()),
                        info("REWARD", preview.reward()),
                        info("PENALTY FOR FAILURE", preview.failure()),
                        info("SOURCE", preview.source()),
                        new TensuraListMenu.Entry("RETURN", "Back to active scenarios.", "hub|scenario_menu", "minecraft:arrow")));
        return 1;
    }

    /**
     * The card opens later, not from inside the caller.
     */
    public static void queueOpen(ServerPlayer player, Consumer<ServerPlayer> opener) {
        // The opener gets a ServerPlayer when it runs, and the lambdas here open on that object
        // rather than on the one passed in.
        UnannouncedGuiGate.queue(player, opener);
    }

    public static void queueResult(ServerPlayer player, boolean success, String title, String difficulty,
                                   String clearCondition, String outcome, String reward, String failure) {
        // Chat mode sends one line and returns with no popup, e.g. a clear gives '[SCENARIO
        // CLEARED] <title> — <outcome> • Reward: <reward>' in gold; the penalty is added only on
        // failure.
        if (chatNotificationsEnabled(player)) {
            player.sendSystemMessage(Component.literal((success ? "[SCENARIO CLEARED] " : "[SCENARIO FAILED] ") + title
                    + " — " + outcome + " • Reward: " + reward + (success ? "" : " • Penalty: " + failure))
                    .withStyle(success ? ChatFormatting.GOLD : ChatFormatting.RED));
            return;
        }
        // Popup mode shows every field, including the penalty, whether the scenario was cleared or
        // failed.
        queueOpen(player, current -> TensuraListMenu.open(current, TensuraListMenu.Kind.SCENARIO_POPUP,
                success ? "SCENARIO CLEARED" : "SCENARIO FAILED", title, "scenario_result", List.of(
                        info("SCENARIO", title),
                        info("DIFFICULTY", difficulty),
                        info("CLEAR CONDITION", clearCondition),
                        info("RESULT", outcome),
                        info("REWARD", reward),
                        info("PENALTY FOR FAILURE", failure),
                        new TensuraListMenu.Entry("RETURN", "Back to active scenarios.", "hub|scenario_menu", "minecraft:arrow"))));
    }

    /**
     * True when the player takes scenario notices in chat; otherwise they come as menus.
     */
    public static boolean chatNotificationsEnabled(ServerPlayer player) {
        // A missing compound or key reads as false, so players who never toggled get menus.
        return player.getPersistentData().getCompound(PLAYER_PERSISTED).getBoolean(CHAT_NOTIFICATIONS);
    }

    public static boolean handle(ServerPlayer player, String action) {
        // The limit of 2 keeps any later '|' inside the argument.
        String[] parts = action.split("\\|", 2);
        return switch (parts[0]) {
            case "noop" -> true;
            case "inbox" -> openInbox(player) > 0;
            case "catalog" -> openCatalog(player) > 0;
            // A 'view' action with no id returns false.
            case "view" -> parts.length > 1 && openScenario(player, parts[1]) > 0;
            case "sponsor" -> NpcSponsorManager.viewScenario(player) > 0;
            case "bounty" -> BountyScenarioManager.openScenarioCard(player) > 0;
            case "main_1" -> ProofOfValueManager.status(player) > 0;
            case "subway" -> SubwayScenarioManager.status(player) > 0;
            case "chat_notifications" -> {
                // Works on a copy and writes it back, since getCompound returns a detached empty
                // compound when the key is missing and writes into it would be lost.
                CompoundTag persisted = player.getPersistentData().getCompound(PLAYER_PERSISTED).copy();
                persisted.putBoolean(CHAT_NOTIFICATIONS, !persisted.getBoolean(CHAT_NOTIFICATIONS));
                player.getPersistentData().put(PLAYER_PERSISTED, persisted);
                yield openInbox(player) > 0;
            }
            default -> false;
        };
    }

    public static boolean handlePopup(ServerPlayer player, String action) {
        // Subway title actions get the whole string before any split.
        if (action.startsWith("subway_title|")) return SubwayScenarioManager.handlePopup(player, action);
        String[] parts = action.split("\\|", 2);
        return switch (parts[0]) {
            case "noop" -> true;
            // The full action, 'hub|' included, goes to handlePlayer, whose own hub| branch strips
            // it: 'hub|scenario_menu' becomes 'scenario_menu', which passes the Paid Service gate
            // and then opens the inbox.
            case "hub" -> HubMenus.handlePlayer(player, action);
            case "bounty_cancel" -> BountyScenarioManager.cancelForPlayer(player) > 0;
            case "npc_scenario_accept" -> NpcSponsorManager.acceptScenario(player) > 0;
            case "npc_scenario_decline" -> NpcSponsorManager.declineScenario(player) > 0;
            case "npc_scenario_cancel" -> NpcSponsorManager.cancelScenarioByPlayer(player) > 0;
            case "scenario_accept" -> parts.length > 1 && ScenarioManager.accept(player, parts[1]) > 0;
            case "scenario_decline" -> parts.length > 1 && ScenarioManager.decline(player, parts[1]) > 0;
            default -> false;
        };
    }

    /**
     * Info rows use 'noop', which both handlers answer with true and no action.
     */
    private static TensuraListMenu.Entry info(String label, String detail) {
        return new TensuraListMenu.Entry(label, detail, "noop", "minecraft:paper");
    }
}
