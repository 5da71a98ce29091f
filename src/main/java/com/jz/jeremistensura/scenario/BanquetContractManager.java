/*
 * Runs the Banquet's NPC-Constellation contracts for each player: it counts the player's kills of
 * constellation scenario bosses, leads them through a dialogue route, offers and settles a sponsor
 * contract, schedules a delayed bounty after a failed hostile quiz, and holds a Coin tithe flag
 * cleared by Character Resets. All state sits in one compound under the player's persistent data,
 * keyed per constellation id where needed. The usual order is interact → openDialogue, which
 * records the pending constellation → handleDialogue for each answer → acceptContract. The last
 * two accept only the pending constellation. tickRetaliations later turns failed hostile quizzes
 * into bounties.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.starstream.BountyScenarioManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "jeremis_tensura")
public final class BanquetContractManager {
    /**
     * Entity persistent-data flag marking a Banquet NPC; such NPCs capture right-clicks and never
     * count as scenario kills.
     */
    public static final String NPC_TAG = "JeremisBanquetNpc";
    public static final String ID_TAG = "JeremisBanquetNpcId";
    public static final String HOST_TAG = "JeremisBanquetHost";
    /**
     * Key of the compound, inside the player's persistent data, that holds every other key below.
     */
    private static final String ROOT = "PlayerPersisted";
    /**
     * Compound mapping constellation id to the number of times the player killed that
     * constellation's scenario boss, capped at 1000.
     */
    private static final String KILLS = "JeremisBanquetScenarioConstellationKills";
    private static final String DEBT = "JeremisBanquetCoinDebt";
    private static final String RESETS = "JeremisBanquetDebtResetScrolls";
    /**
     * Id of the constellation whose dialogue was opened last; answers and contract requests for
     * any other id are rejected.
     */
    private static final String PENDING = "JeremisBanquetPendingOffer";
    /**
     * Compound of per-constellation dialogue state: Route, Progress, Mistakes, Failed, Completed
     * and AnswerOrder0..2.
     */
    private static final String DIALOGUES = "JeremisBanquetConstellationDialogues";
    /**
     * List of compounds, each with a Sponsor id and, once the player has left, a LeaveTick game
     * time.
     */
    private static final String RETALIATIONS = "JeremisBanquetPendingRetaliations";
    private static final long CONTRACT_COIN_COST = 100_000;
    private static final double CONTRACT_PROBABILITY_COST = 100_000;
    private static final int DIALOGUE_QUESTIONS = 3;
    /**
     * 12,000 ticks, which is the ten minutes named in the retaliation message at the standard 20
     * ticks per second.
     */
    private static final long RETALIATION_DELAY = 12_000;

    private BanquetContractManager() {
    }

    /**
     * Creates the root compound on first use so that writes through the returned tag land in
     * stored data. A missing key read with getCompound gives a detached empty tag.
     */
    private static CompoundTag data(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains(ROOT, Tag.TAG_COMPOUND)) root.put(ROOT, new CompoundTag());
        return root.getCompound(ROOT);
    }

    /**
     * Returns 0 when the player never killed this constellation's boss.
     */
    public static int scenarioKills(ServerPlayer player, String constellationId) {
        return data(player).getCompound(KILLS).getInt(constellationId);
    }

    public static void recordScenarioKill(ServerPlayer player, String constellationId) {
        // Unknown constellation ids are ignored, so stray boss tags cannot create entries.
        if (player == null || NpcConstellation.byIdOrName(constellationId).isEmpty()) return;
        CompoundTag root = data(player);
        CompoundTag kills = root.getCompound(KILLS);
        // Caps the count at 1000. Because getCompound may return a detached tag when KILLS is
        // absent, the map is put back into the root afterwards.
        kills.putInt(constellationId, Math.min(1000, kills.getInt(constellationId) + 1));
        root.put(KILLS, kills);
    }

    @SubscribeEvent
    public static void onScenarioKill(LivingDeathEvent event) {
        // Only deaths credited to a server player count. Environmental or mob kills are ignored.
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer)) return;
        LivingEntity victim = event.getEntity();
        CompoundTag tag = victim.getPersistentData();
        // The victim must carry the scenario-boss flag and must not be a Banquet NPC.
        if (!tag.getBoolean("JeremisConstellationScenarioBoss") || tag.getBoolean(NPC_TAG)) return;
        recordScenarioKill(killer, tag.getString("JeremisManifestationConstellation"));
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        var tag = event.getTarget().getPersistentData();
        // Only Banquet NPCs clicked by a player currently inside the Banquet session are handled.
        // Everything else falls through to normal interaction.
        if (!tag.getBoolean(NPC_TAG) || !BanquetSessionController.isInside(player)) return;
        // Cancelling stops the entity's default interaction from also running.
        event.setCanceled(true);
        if (tag.getBoolean(HOST_TAG)) BanquetSessionController.openHostDialogue(player);
        else NpcConstellation.byIdOrName(tag.getString(ID_TAG))
                .ifPresent(npc -> openDialogue(player, npc));
    }

    /**
     * Chooses which menu to show. With kills recorded, the hostile quiz path runs whatever the
     * route. With no kills, a route rolled once on the first meeting decides between refusal, a
     * friendly quiz or a direct offer.
     */
    public static void openDialogue(ServerPlayer player, NpcConstellation npc) {
        if (!BanquetSessionController.isInside(player) || npc == null) return;
        BanquetDialogueScript script = BanquetDialogueScript.forConstellation(npc);
        int kills = scenarioKills(player, npc.id());
        CompoundTag root = data(player);
        // The pending id is written before any menu opens, so it always names the constellation
        // the player is actually looking at.
        root.putString(PENDING, npc.id());
        CompoundTag state = dialogueState(player, npc.id());
        // Routes are rolled once and kept. A roll of 0–19 refuses (20%), 20–69 is friendly (50%)
        // and 70–99 is direct (30%).
        if (kills == 0 && !state.contains("Route")) {
            int roll = player.getRandom().nextInt(100);
            state.putString("Route", roll < 20 ? "REFUSED" : roll < 70 ? "FRIENDLY" : "DIRECT");
            saveDialogueState(player, npc.id(), state);
        }
        if (kills > 0) {
            // Progress is clamped to the last question, 2, in case the stored value runs past it.
            if (state.getBoolean("Failed")) openFailedDialogue(player, npc);
            else if (state.getBoolean("Completed")) openContractOffer(player, npc);
            else openDialogueQuestion(player, npc, Math.min(DIALOGUE_QUESTIONS - 1, state.getInt("Progress")));
            return;
        }
        String route = state.getString("Route");
        if ("REFUSED".equals(route)) {
            openFriendlyRefusal(player, npc);
            return;
        }
        if ("FRIENDLY".equals(route)) {
            if (state.getBoolean("Failed")) openFriendlyRefusal(player, npc);
            else if (state.getBoolean("Completed")) openContractOffer(player, npc);
            else openFriendlyQuestion(player, npc, Math.min(DIALOGUE_QUESTIONS - 1, state.getInt("Progress")));
            return;
        }
        if ("DIRECT".equals(route)) {
            openContractOffer(player, npc);
            return;
        }
        // Reached only when the stored Route holds none of the three known values. It shows the
        // greeting with just a leave option.
        String words = npc.displayName() + ": " + script.greeting() + "\n"
                + script.reflection() + "\nThe Constellation is considering your words.";
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(new TensuraListMenu.Entry("Leave Conversation", "", "banquet|dismiss",
                "minecraft:barrier"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.DIALOGUE, npc.displayName(),
                words, dialogueContext(npc), entries);
    }

    /**
     * May return a detached empty compound. Callers that change it must write it back through
     * saveDialogueState.
     */
    private static CompoundTag dialogueState(ServerPlayer player, String npcId) {
        return data(player).getCompound(DIALOGUES).getCompound(npcId);
    }

    private static void saveDialogueState(ServerPlayer player, String npcId, CompoundTag state) {
        CompoundTag root = data(player);
        CompoundTag dialogues = root.getCompound(DIALOGUES);
        // Re-puts both levels so a newly created DIALOGUES compound or npc entry is actually
        // stored.
        dialogues.put(npcId, state);
        root.put(DIALOGUES, dialogues);
    }

    /**
     * Hostile quiz page shown to players who have killed this constellation's boss. It uses the
     * enemy greeting on every step.
     */
    private static void openDialogueQuestion(ServerPlayer player, NpcConstellation npc, int step) {
        BanquetDialogueScript script = BanquetDialogueScript.forConstellation(npc);
        String opening = npc.displayName() + ": " + script.enemyGreeting() + "\n" + script.reflection();
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        List<String> options = shuffledAnswers(player, npc, dialogueState(player, npc.id()), step);
        for (int i = 0; i < options.size(); i++) {
            // The trailing index is the displayed position, not the script index. handleDialogue
            // maps it back through the stored answer order.
            entries.add(new TensuraListMenu.Entry(options.get(i), "", "banquet|dialogue|" + npc.id()
                    + "|" + i, "minecraft:paper"));
        }
        entries.add(new TensuraListMenu.Entry("Leave Conversation", "", "banquet|dismiss",
                "minecraft:barrier"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.DIALOGUE, npc.displayName(), opening + "\nQuestion "
                + (step + 1) + " of 3: " + script.questions().get(step), dialogueContext(npc), entries);
    }

    /**
     * Friendly quiz page. It uses the same questions and shuffled answers as the hostile one, but
     * the intro text changes with the step.
     */
    private static void openFriendlyQuestion(ServerPlayer player, NpcConstellation npc, int step) {
        BanquetDialogueScript script = BanquetDialogueScript.forConstellation(npc);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        List<String> options = shuffledAnswers(player, npc, dialogueState(player, npc.id()), step);
        for (int i = 0; i < options.size(); i++) entries.add(new TensuraListMenu.Entry(options.get(i), "",
                "banquet|dialogue|" + npc.id() + "|" + i, "minecraft:paper"));
        entries.add(new TensuraListMenu.Entry("Leave Conversation", "", "banquet|dismiss", "minecraft:barrier"));
        String greeting = switch (step) {
            case 0 -> npc.displayName() + ": " + script.greeting() + "\n" + script.reflection()
                    + "\nNo battle brought you here. Let us speak plainly.";
            case 1 -> npc.displayName() + ": Your answer gives me something to consider.";
            default -> npc.displayName() + ": One last question before I decide whether to offer a contract.";
        };
        TensuraListMenu.open(player, TensuraListMenu.Kind.DIALOGUE, npc.displayName(),
                greeting + "\nQuestion " + (step + 1) + " of 3: " + script.questions().get(step),
                dialogueContext(npc), entries);
    }

    private static void openFriendlyRefusal(ServerPlayer player, NpcConstellation npc) {
        String refusal = BanquetDialogueScript.forConstellation(npc).refusal();
        TensuraListMenu.open(player, TensuraListMenu.Kind.DIALOGUE, npc.displayName(),
                npc.displayName() + ": I am not interested in speaking with you tonight. " + refusal,
                dialogueContext(npc), List.of(new TensuraListMenu.Entry("Leave Conversation", "",
                "banquet|dismiss", "minecraft:barrier")));
    }

    /**
     * Builds the displayed answer list by reading the script answers in the persisted shuffled
     * order. Script answer 0 is the one handleDialogue grades as correct. The list of answers must
     * have at least three entries.
     */
    private static List<String> shuffledAnswers(ServerPlayer player, NpcConstellation npc,
                                                CompoundTag state, int step) {
        List<String> choices = BanquetDialogueScript.forConstellation(npc).answers(step);
        List<Integer> order = answerOrder(player, npc, state, step);
        return order.stream().map(choices::get).toList();
    }

    /**
     * Returns the shuffle for this step, creating and saving it the first time. The menu and the
     * grading then see the same order across reopenings.
     */
    private static List<Integer> answerOrder(ServerPlayer player, NpcConstellation npc,
                                             CompoundTag state, int step) {
        String key = "AnswerOrder" + step;
        List<Integer> order = parseAnswerOrder(state.getString(key));
        if (!order.isEmpty()) return order;
        order = new ArrayList<>(List.of(0, 1, 2));
        // Fisher–Yates shuffle. For example, starting from [0,1,2], other=0 at i=2 gives [2,1,0],
        // and other=1 at i=1 leaves it unchanged. The result is stored as "2;1;0", so the correct
        // answer shows in position 2.
        for (int i = order.size() - 1; i > 0; i--) {
            int other = player.getRandom().nextInt(i + 1);
            int value = order.get(i);
            order.set(i, order.get(other));
            order.set(other, value);
        }
        state.putString(key, order.stream().map(String::valueOf)
                .reduce((a, b) -> a + ";" + b).orElse(""));
        // Saving here also writes back any other unsaved changes the caller made to the same state
        // tag.
        saveDialogueState(player, npc.id(), state);
        return order;
    }

    /**
     * Accepts only a three-item permutation of 0, 1 and 2. For example, "0;0;1" or a non-numeric
     * part yields an empty list, which makes answerOrder reshuffle.
     */
    private static List<Integer> parseAnswerOrder(String raw) {
        if (raw == null || raw.isBlank()) return List.of();
        List<Integer> order = new ArrayList<>();
        try {
            for (String value : raw.split(";")) order.add(Integer.parseInt(value));
        } catch (NumberFormatException exception) {
            return List.of();
        }
        return order.size() == 3 && new HashSet<>(order).equals(Set.of(0, 1, 2))
                ? order : List.of();
    }

    private static void openContractOffer(ServerPlayer player, NpcConstellation npc) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        int kills = scenarioKills(player, npc.id());
        Optional<NpcConstellation> currentSponsor = NpcSponsorManager.sponsor(player);
        boolean replacing = currentSponsor.isPresent();
        // A proposal is offered unless this constellation is already the sponsor. When replacing a
        // sponsor without kills, current Favor must also be below 200.
        boolean canPropose = currentSponsor.map(current -> current != npc).orElse(true)
                && (!replacing || kills != 0 || NpcSponsorManager.favor(player) < 200);
        if (canPropose) {
            // Payment is shown whenever a sponsor is replaced or kills exist. Only a first sponsor
            // won through the no-kill routes is free.
            String cost = (replacing || kills > 0)
                    ? "Cost: 100,000 Coins + 100,000 Probability"
                    : "No payment required for your first NPC Sponsor";
            entries.add(new TensuraListMenu.Entry("Propose Contract", cost,
                    "banquet|contract|" + npc.id(), "minecraft:nether_star"));
        }
        entries.add(new TensuraListMenu.Entry("Leave Conversation", "", "banquet|dismiss",
                "minecraft:barrier"));
        String proposal = BanquetDialogueScript.forConstellation(npc).proposal();
        // Mirrors the canPropose rule. For example, a sponsor with 250 Favor and 0 kills gets no
        // Propose entry and this explanation instead.
        String terms = replacing && kills == 0 && NpcSponsorManager.favor(player) >= 200
                ? " Your current Sponsor's Favor is too high to switch through this route."
                : (replacing || kills > 0)
                ? " A contract requires 100,000 Coins and 100,000 Probability."
                : " Your first NPC Sponsor contract is free.";
        TensuraListMenu.open(player, TensuraListMenu.Kind.DIALOGUE, npc.displayName(),
                npc.displayName() + ": " + proposal + terms, dialogueContext(npc), entries);
    }

    /**
     * Dead-end page after a failed quiz, with only the leave option.
     */
    private static void openFailedDialogue(ServerPlayer player, NpcConstellation npc) {
        TensuraListMenu.open(player, TensuraListMenu.Kind.DIALOGUE, npc.displayName(),
                npc.displayName() + ": "
                        + BanquetDialogueScript.forConstellation(npc).refusal(),
                dialogueContext(npc), List.of(new TensuraListMenu.Entry("Leave Conversation", "",
                        "banquet|dismiss", "minecraft:barrier")));
    }

    /**
     * Context key passed to the menu, tagging the dialogue with this constellation's id.
     */
    private static String dialogueContext(NpcConstellation npc) {
        return "banquet_constellation|" + npc.id();
    }

    /** Handles an answer chosen in an NPC-Constellation question dialogue. */
    public static boolean handleDialogue(ServerPlayer player, String action) {
        // Returns false without side effects for anything not a dialogue action from a player
        // inside the Banquet. True means the answer was consumed.
        if (player == null || action == null || !action.startsWith("banquet|dialogue|")
                || !BanquetSessionController.isInside(player)) return false;
        // The -1 limit keeps trailing empty fields, so "banquet|dialogue|x|" splits into four
        // parts and then fails the integer parse.
        String[] parts = action.split("\\|", -1);
        if (parts.length != 4) return false;
        NpcConstellation npc = NpcConstellation.byIdOrName(parts[2]).orElse(null);
        int answer;
        try {
            answer = Integer.parseInt(parts[3]);
        } catch (NumberFormatException exception) {
            return false;
        }
        if (npc == null || answer < 0 || answer > 2
                || !npc.id().equals(data(player).getString(PENDING))) return false;
        CompoundTag state = dialogueState(player, npc.id());
        // No-kill players may answer only on the FRIENDLY route, and players with kills only on
        // the hostile quiz. Direct and refused routes never reach grading.
        boolean friendlyRoute = scenarioKills(player, npc.id()) == 0
                && "FRIENDLY".equals(state.getString("Route"));
        if (!friendlyRoute && scenarioKills(player, npc.id()) < 1) return false;
        int step = state.getInt("Progress");
        if (state.getBoolean("Failed") || state.getBoolean("Completed")
                || step < 0 || step >= DIALOGUE_QUESTIONS) return false;
        BanquetDialogueScript script = BanquetDialogueScript.forConstellation(npc);
        // The correct position is wherever script answer 0 was shuffled to.
        int correctAnswer = answerOrder(player, npc, state, step).indexOf(0);
        player.closeContainer();
        if (answer != correctAnswer) {
            // On the hostile route, a single wrong answer fails the dialogue for good and
            // schedules a bounty.
            if (!friendlyRoute) {
                state.putBoolean("Failed", true);
                saveDialogueState(player, npc.id(), state);
                scheduleRetaliation(player, npc);
                player.sendSystemMessage(Component.literal(npc.displayName() + ": "
                        + script.refusal()).withStyle(ChatFormatting.RED));
                openFailedDialogue(player, npc);
                return true;
            }
            // The friendly route tolerates one mistake and moves on to the next question. A second
            // mistake fails it.
            int mistakes = state.getInt("Mistakes") + 1;
            state.putInt("Mistakes", mistakes);
            if (mistakes > 1) {
                state.putBoolean("Failed", true);
                saveDialogueState(player, npc.id(), state);
                openFriendlyRefusal(player, npc);
                return true;
            }
        }
        // For example, a correct answer at step 2 makes step 3, which marks the dialogue
        // Completed, sends the proposal line and opens the contract offer.
        step++;
        state.putInt("Progress", step);
        if (step == DIALOGUE_QUESTIONS) state.putBoolean("Completed", true);
        saveDialogueState(player, npc.id(), state);
        player.sendSystemMessage(Component.literal(step == DIALOGUE_QUESTIONS
                ? npc.displayName() + ": " + script.proposal()
                : answer != correctAnswer
                ? npc.displayName() + ": That is not quite what I hoped to hear, but I will listen to the rest."
                : npc.displayName() + ": " + script.reflection())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        if (step == DIALOGUE_QUESTIONS) openContractOffer(player, npc);
        else if (friendlyRoute) openFriendlyQuestion(player, npc, step);
        else openDialogueQuestion(player, npc, step);
        return true;
    }

    /**
     * Adds at most one pending retaliation per constellation id. A repeat failure against the same
     * constellation is ignored without a second message.
     */
    private static void scheduleRetaliation(ServerPlayer player, NpcConstellation npc) {
        CompoundTag root = data(player);
        ListTag pending = root.getList(RETALIATIONS, Tag.TAG_COMPOUND);
        for (int i = 0; i < pending.size(); i++) {
            if (npc.id().equals(pending.getCompound(i).getString("Sponsor"))) return;
        }
        CompoundTag retaliation = new CompoundTag();
        retaliation.putString("Sponsor", npc.id());
        pending.add(retaliation);
        root.put(RETALIATIONS, pending);
        player.sendSystemMessage(Component.literal("After you and this Constellation's sponsored guests leave the Banquet, a bounty will be issued in ten minutes.")
                .withStyle(ChatFormatting.DARK_RED));
    }

    @SubscribeEvent
    public static void tickRetaliations(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long now = server.overworld().getGameTime();
        if (now % 20L != 0) return;
        for (ServerPlayer target : server.getPlayerList().getPlayers()) {
            CompoundTag root = data(target);
            ListTag pending = root.getList(RETALIATIONS, Tag.TAG_COMPOUND);
            boolean changed = false;
            // Iterating backwards lets entries be removed without skipping the next one.
            for (int i = pending.size() - 1; i >= 0; i--) {
                CompoundTag retaliation = pending.getCompound(i);
                String sponsorId = retaliation.getString("Sponsor");
                boolean sponsorInside = server.getPlayerList().getPlayers().stream()
                        .filter(candidate -> !candidate.getUUID().equals(target.getUUID()))
                        .filter(candidate -> NpcSponsorManager.sponsor(candidate)
                                .map(sponsor -> sponsor.id().equals(sponsorId)).orElse(false))
                        .anyMatch(BanquetSessionController::isInside);
                // Anyone relevant being back inside clears LeaveTick, so the ten-minute wait
                // restarts from the next exit.
                if (BanquetSessionController.isInside(target) || sponsorInside) {
                    retaliation.remove("LeaveTick");
                    continue;
                }
                // The first check made outside the Banquet only stamps the leave time.
                if (!retaliation.contains("LeaveTick", Tag.TAG_LONG)) {
                    retaliation.putLong("LeaveTick", now);
                    continue;
                }
                if (now - retaliation.getLong("LeaveTick") < RETALIATION_DELAY
                        || BountyScenarioManager.isActive(target)) continue;
                // An entry is removed only once its bounty actually starts. A refused start is
                // retried every second.
                if (BountyScenarioManager.startConstellationBounty(target, sponsorId)) {
                    pending.remove(i);
                    changed = true;
                }
            }
            // Puts the list back because getList can return a detached list when the key was
            // absent.
            if (changed || !pending.isEmpty()) root.put(RETALIATIONS, pending);
        }
    }

    /**
     * Settles a Propose Contract action. It returns false when nothing was charged and no contract
     * was made, and true once a contract is made or a paid attempt fails its roll.
     */
    public static boolean acceptContract(ServerPlayer player, String npcId) {
        NpcConstellation npc = NpcConstellation.byIdOrName(npcId).orElse(null);
        if (npc == null || !BanquetSessionController.isInside(player)
                || !npcId.equals(data(player).getString(PENDING))) {
            return false;
        }
        int kills = scenarioKills(player, npcId);
        CompoundTag state = dialogueState(player, npcId);
        // Kill route: the quiz must be completed.
        if (kills > 0 && !state.getBoolean("Completed")) return false;
        // No-kill route: DIRECT passes, or FRIENDLY completed with at most one mistake. REFUSED
        // never passes.
        if (kills == 0 && !"DIRECT".equals(state.getString("Route"))
                && (!"FRIENDLY".equals(state.getString("Route")) || !state.getBoolean("Completed")
                || state.getInt("Mistakes") > 1)) return false;
        Optional<NpcConstellation> currentSponsor = NpcSponsorManager.sponsor(player);
        boolean replacing = currentSponsor.isPresent();
        if (replacing && currentSponsor.get() == npc) return false;
        // Same Favor rule as the offer menu: a no-kill switch needs current Favor below 200.
        if (replacing && kills == 0 && NpcSponsorManager.favor(player) >= 200) return false;
        if (!NpcSponsorManager.canAcceptBanquetContract(player, npc, replacing)) {
            player.sendSystemMessage(Component.literal("The contract proposal cannot be completed.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        // Cost is charged when replacing a sponsor or when kills exist, matching the offer text.
        boolean paymentRequired = replacing || kills > 0;
        double probability = ConstellationData.probability(player);
        if (paymentRequired && (CoinManager.balance(player) < CONTRACT_COIN_COST
                || probability < CONTRACT_PROBABILITY_COST)) {
            player.sendSystemMessage(Component.literal("The contract proposal cannot be completed.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        // Read before any switch, since the success chance depends on the old sponsor's Favor.
        int favorBeforeContract = replacing ? NpcSponsorManager.favor(player) : 0;
        if (paymentRequired) {
            // Coins are taken first. Probability is only reduced after the coin deduction
            // succeeds.
            if (!CoinManager.take(player, CONTRACT_COIN_COST)) return false;
            ConstellationData.setProbability(player, probability - CONTRACT_PROBABILITY_COST);
        }
        if (kills > 0) {
            // For example, with no sponsor the chance is 50%, with Favor 100 it is 30%, from Favor
            // 250 up it is 0%, and Favor −100 gives 70%. A failed roll keeps the payment and the
            // pending offer, and still returns true.
            double successChance = Math.max(0, Math.min(100, 50 - favorBeforeContract * 0.2));
            if (player.getRandom().nextDouble() * 100 >= successChance) {
                player.sendSystemMessage(Component.literal("The contract proposal was unsuccessful.")
                        .withStyle(ChatFormatting.RED));
                return true;
            }
        }
        // Clears the pending offer before the sponsor change, so the same offer cannot be settled
        // twice.
        data(player).remove(PENDING);
        // Each kill costs 100 starting Favor. For example, 3 kills start the new contract at −300.
        int startingFavor = kills > 0 ? -100 * kills : 0;
        boolean accepted = replacing ? NpcSponsorManager.switchBanquetContract(player, npc, startingFavor)
                : NpcSponsorManager.acceptBanquetContract(player, npc, startingFavor);
        if (!accepted) {
            player.sendSystemMessage(Component.literal("The contract proposal cannot be completed.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        // Only a first sponsor gained without kills gets the +400 Favor bonus.
        if (kills == 0 && !replacing) {
            NpcSponsorManager.addFavor(player, 400, true);
        }
        return true;
    }

    /**
     * While the tithe flag is set, a fifth of each positive gain is withheld, rounded down. For
     * example, 99 gained gives 80 and 4 gained stays 4. Zero, negative or null-player calls pass
     * through unchanged.
     */
    public static long taxCoinIncrease(ServerPlayer player, long gained) {
        if (player == null || gained <= 0 || !data(player).getBoolean(DEBT)) return gained;
        long tax = gained / 5;
        return gained - tax;
    }

    /**
     * Two Character Resets release the tithe. The first stores a count of 1 and warns. The second
     * reaches 2 and clears both keys.
     */
    public static void onCharacterReset(ServerPlayer player) {
        CompoundTag tag = data(player);
        if (!tag.getBoolean(DEBT)) return;
        int used = tag.getInt(RESETS) + 1;
        if (used >= 2) {
            tag.remove(DEBT);
            tag.remove(RESETS);
            player.sendSystemMessage(Component.literal(
                            "Your Banquet Constellation's 20% Coin tithe has been released.")
                    .withStyle(ChatFormatting.GREEN));
        } else {
            tag.putInt(RESETS, used);
            player.sendSystemMessage(Component.literal(
                            "One more Character Reset Scroll will release your Banquet Coin tithe.")
                    .withStyle(ChatFormatting.YELLOW));
        }
    }
}
