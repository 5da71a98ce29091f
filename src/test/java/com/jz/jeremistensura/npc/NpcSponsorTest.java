/*
 * Exercises the NPC Sponsor system end to end on booted test servers: EP-gated sponsor hands and
 * their offers, accepting and declining, sponsor scenarios with completion, failure and
 * cancellation, Favor thresholds and gifts, manifestations and their requirements, admin tools,
 * the Severance Seal, and a hostile constellation entity. Every test starts through paid, then
 * drives the server with console commands and ticks and reads state back through
 * NpcSponsorManager, ConstellationData, skills and the PlayerPersisted compound. Ticks run at
 * twenty per second, so 1200 ticks is one minute.
 */
package com.jz.jeremistensura.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.constellation.ConstellationData;
import host.Console;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NpcSponsorTest {
    @TempDir
    Path run;

    /**
     * Joins every named player first and only then starts the paid service, so all players are
     * online when it starts.
     */
    private Console paid(String... players) {
        Console console = Booted.start(run);
        for (String player : players) Booted.run(console, "join " + player);
        Booted.run(console, "/jeremistensura admin StartPaidService");
        return console;
    }

    /**
     * Mod data lives under the PlayerPersisted sub-compound of the persistent data, which is where
     * the seen-offer and authorized-stigma keys are read.
     */
    private static CompoundTag data(ServerPlayer player) {
        return player.getPersistentData().getCompound("PlayerPersisted");
    }

    /**
     * Reports whether the skill with the given namespaced id is among the player's skills; the id
     * must parse as a ResourceLocation.
     */
    private static boolean learned(ServerPlayer player, String id) {
        return SkillAPI.getSkillsFrom(player).getSkill(ResourceLocation.parse(id)).isPresent();
    }

    @Test
    void aHandIsOfferedViewedAcceptedOrDeclined() {
        Console console = paid("Steve", "Alex");
        // At 99,999 EP nothing is sent over 40 ticks, while 150,000 EP gives each player a hand
        // within 20 ticks, placing the threshold at 100,000.
        assertEquals(List.of(), Booted.run(console, "ep Steve 99999", "tick 40"), "no hand below 100,000 EP");
        assertEquals(List.of("[to Steve] A new Sponsor hand has appeared. Open Sponsors & Constellations to view it.",
                "[to Alex] A new Sponsor hand has appeared. Open Sponsors & Constellations to view it."),
                Booted.run(console, "ep Steve 150000", "ep Alex 150000", "tick 20"));
        List<NpcConstellation> offers = NpcSponsorManager.pendingOffers(console.player("Steve"));
        assertEquals(5, offers.size(), "five offers within the first fifteen active minutes");
        NpcConstellation chosen = offers.get(0);
        List<String> listed = Booted.run(console, "@Steve /jeremistensura sponsor offers");
        // Index 2 of the listing is the first offer, after two leading lines, and both the list
        // and the hub show the grade's display text.
        assertEquals("[menu Steve] 0. " + chosen.displayName() + " - " + chosen.grade().display(), listed.get(2));
        assertEquals("[menu Steve] HUB \"" + chosen.displayName() + "\" - " + chosen.grade().display() + " constellation",
                Booted.run(console, "@Steve /jeremistensura sponsor view " + chosen.id()).get(1));
        // Closing the menu first makes the bad accept's refusal the only output expected.
        assertEquals(List.of("[to Steve] That constellation is not in your current sponsor hand."),
                Booted.run(console, "close Steve", "@Steve /jeremistensura sponsor accept not_a_constellation"));
        List<String> accepted = Booted.run(console, "@Steve /jeremistensura sponsor accept " + chosen.id());
        assertTrue(accepted.contains("[to Steve] Your permanent contract with the " + chosen.grade().display() + " constellation '"
                + chosen.displayName() + "' has been established."), accepted.toString());
        ServerPlayer steve = console.player("Steve");
        // Accepting grants the constellation's first initial ability at once, and the status
        // command then names the sponsor.
        assertTrue(learned(steve, chosen.initialAbilities().get(0)));
        assertEquals("[to Steve] NPC Sponsor: " + chosen.displayName(), Booted.run(console, "@Steve /jeremistensura sponsor status").get(0));

        ServerPlayer alex = console.player("Alex");
        NpcConstellation declined = NpcSponsorManager.pendingOffers(alex).get(0);
        assertEquals(List.of("[to Alex] You declined " + declined.displayName() + "'s offer."),
                Booted.run(console, "@Alex /jeremistensura sponsor decline " + declined.id()));
        // A decline removes the offer from the hand and records its id in
        // JeremisNpcSponsorSeenOffers.
        assertFalse(NpcSponsorManager.pendingOffers(alex).contains(declined));
        assertTrue(data(alex).getString("JeremisNpcSponsorSeenOffers").contains(declined.id()));
    }

    @Test
    void anEmptiedHandWaitsForTheNextThresholdAndNeverRepeatsAConstellation() {
        Console console = paid("Steve");
        Booted.run(console, "ep Steve 150000", "tick 20");
        ServerPlayer steve = console.player("Steve");
        List<NpcConstellation> first = NpcSponsorManager.pendingOffers(steve);
        List<String> last = List.of();
        // Only the reply to the last decline is kept; emptying the hand announces the next
        // threshold of 200000 EP.
        for (NpcConstellation offer : first) last = Booted.run(console, "@Steve /jeremistensura sponsor decline " + offer.id());
        assertTrue(last.contains("[to Steve] A new sponsor hand may appear when you reach 200000 EP. Reaching it within 15 active minutes gives the maximum five offers."));
        assertTrue(NpcSponsorManager.pendingOffers(steve).isEmpty());
        // 18,100 ticks is just over 15 minutes at 20 ticks per second (15 × 60 × 20 = 18,000), so
        // reaching 250,000 EP afterwards yields four offers instead of five.
        Booted.run(console, "tick 18100", "ep Steve 250000", "tick 20");
        List<NpcConstellation> second = NpcSponsorManager.pendingOffers(steve);
        assertEquals(4, second.size(), "four offers when the threshold took over fifteen active minutes");
        assertTrue(second.stream().noneMatch(first::contains));
        assertTrue(second.stream().allMatch(offer -> offer.weight() > 0.0D), "special constellations stay out of the normal hands");
    }

    @Test
    void aSponsorScenarioCompletesOnItsKillOrFailsAtItsDeadline() throws IOException {
        Console console = paid("Steve");
        Booted.run(console, "/jeremistensura admin config reload");
        // The hosting rules are narrowed in place to kill-only objectives with a count of 1 and a
        // 1-minute limit, so one zombie completes a scenario and 1300 ticks outlast the limit.
        Path hosting = run.resolve("config/jeremis_tensura-hosting.toml");
        String rules = Files.readString(hosting);
        Files.writeString(hosting, rules.replace("objectives = [\"KILL\", \"BOSS\", \"GAIN_EP\", \"SURVIVE\", \"LOW_HP\", \"TRAVEL\"]",
                "objectives = [\"KILL\"]").replace("kill = [10, 25, 50]", "kill = [1, 25, 50]")
                .replace("time_limit_minutes = [20, 30, 40]", "time_limit_minutes = [1, 30, 40]"));
        // The finally block writes the original text back and reloads, so later tests see the
        // rules as they were even if an assertion fails.
        try {
            Booted.run(console, "/jeremistensura admin config reload");
            // Assigning the sponsor directly skips the hand, and with the scenario cooldown set to
            // 5 the popup is expected within the next 120 ticks.
            Booted.run(console, "ep Steve 150000", "/jeremistensura admin sponsor assign Steve defense_master",
                    "/jeremistensura admin sponsor cooldown scenario 5");
            assertEquals("[menu Steve] SCENARIO_POPUP \"Trial of Conquest - Historical Scenario\"", Booted.run(console, "tick 120").get(0));
            Booted.run(console, "click Steve 7", "close Steve");
            ServerPlayer steve = console.player("Steve");
            // The spawn reply's third word is the new entity's id, which the kill command then
            // uses with Steve as the killer.
            String zombie = Booted.run(console, "spawn minecraft:zombie 1 0 1").get(0).split(" ")[2];
            Booted.run(console, "kill " + zombie + " Steve");
            // One completed kill scenario gives 2000 Probability and a Favor between 40 and 60, so
            // the exact Favor is read back before the next step.
            assertEquals(1, NpcSponsorManager.completedScenarios(steve));
            assertEquals(2000.0D, ConstellationData.probability(steve));
            assertTrue(NpcSponsorManager.favor(steve) >= 40 && NpcSponsorManager.favor(steve) <= 60);

            int favor = NpcSponsorManager.favor(steve);
            Booted.run(console, "close Steve", "tick 120", "@Steve /jeremistensura sponsor scenario accept", "close Steve");
            assertTrue(NpcSponsorManager.isActiveScenario(steve));
            // 1300 ticks is 65 seconds, past the 1-minute limit, so the scenario fails: Favor
            // drops by at least 10, one effect is applied, and the completed count stays 1.
            List<String> failed = Booted.run(console, "tick 1300");
            assertTrue(failed.stream().anyMatch(line -> line.startsWith("[to Steve] Sponsor Favor: " + favor + " -> ")), failed.toString());
            assertTrue(NpcSponsorManager.favor(steve) <= favor - 10);
            assertEquals(1, steve.getActiveEffects().size(), "Weakness for a Historical failure");
            assertEquals(1, NpcSponsorManager.completedScenarios(steve));

            // A fresh offer after another 120 ticks can be cancelled with no reward or penalty,
            // leaving no scenario at all.
            Booted.run(console, "close Steve", "tick 120");
            assertEquals(List.of("[to Steve] Your Sponsor scenario was cancelled. No reward or penalty was granted."),
                    Booted.run(console, "@Steve /jeremistensura sponsor scenario cancel"));
            assertFalse(NpcSponsorManager.hasScenario(steve));
        } finally {
            Files.writeString(hosting, rules);
            Booted.run(console, "/jeremistensura admin config reload");
        }
    }

    @Test
    void aRequestedScenarioKeepsItsItemAndHonoursTheSponsorsGrade() {
        Console console = paid("Steve");
        Booted.run(console, "/jeremistensura admin sponsor assign Steve defense_master");
        // Narrative is refused for this sponsor at Steve's EP, while a Historical request with a
        // mixed-case item id still produces a card rewarding 2x minecraft:diamond.
        assertEquals(List.of("[to Steve] Narrative Scenario is not available for your Sponsor grade or current EP."),
                Booted.run(console, "@Steve /jeremistensura sponsor scenario request narrative ep"));
        List<String> card = Booted.run(console, "@Steve /jeremistensura sponsor scenario request historical item:Minecraft:Diamond", "tick 20");
        assertTrue(card.contains("[menu Steve] 4. Reward - 2x minecraft:diamond"), card.toString());
        assertEquals(List.of("[to Steve] You already have an offered or active Sponsor scenario."),
                Booted.run(console, "@Steve /jeremistensura sponsor scenario request historical ep"));
    }

    @Test
    void favorIsClampedUnlocksRewardsAndPaysForGifts() {
        Console console = paid("Steve");
        Booted.run(console, "ep Steve 150000", "/jeremistensura admin sponsor assign Steve defense_master");
        ServerPlayer steve = console.player("Steve");
        // With 0 Favor a gift is refused; setting 760 crosses the 500 and 750 thresholds in one
        // step, granting adaptor and announcing interventions.
        assertEquals(List.of("[to Steve] A gift request requires 250 Favor."), Booted.run(console, "@Steve /jeremistensura sponsor request gift"));
        List<String> raised = Booted.run(console, "/jeremistensura admin sponsor favor set Steve 760");
        assertTrue(raised.contains("[to Steve] Your Favor reached 750. Sponsor intervention requests are now available."), raised.toString());
        assertTrue(learned(steve, "jeremis_tensura:adaptor"), "the first later reward at 500");
        assertTrue(Booted.run(console, "@Steve /jeremistensura sponsor favor gift").get(1)
                .matches("\\[to Steve] Your Sponsor gifted you tensura:\\w+\\. The request consumed 250 Favor\\."));
        // The gift spends 250 Favor: 760 − 250 = 510, and the item lands in inventory slot 0.
        assertEquals(510, NpcSponsorManager.favor(steve));
        assertFalse(steve.getInventory().getItem(0).isEmpty());
        // Admin set values are clamped: 5000 is stored as 1000, which also grants the Stigma
        // unlocked at 1000, and −200000 becomes MIN_FAVOR.
        Booted.run(console, "/jeremistensura admin sponsor favor set Steve 5000");
        assertEquals(1000, NpcSponsorManager.favor(steve));
        assertTrue(learned(steve, "jeremis_tensura:stigma_armed_zone"), "the Stigma at 1000");
        Booted.run(console, "/jeremistensura admin sponsor favor set Steve -200000");
        assertEquals(NpcSponsorManager.MIN_FAVOR, NpcSponsorManager.favor(steve));
    }

    @Test
    void theEmperorBestowsHisSwordOnce() {
        Console console = paid("Steve", "Alex");
        Booted.run(console, "ep Steve 150000", "/jeremistensura admin sponsor assign Steve emperor_of_heroes");
        // Reaching 1000 Favor with this sponsor bestows the sword; after slot 1 is handed to Alex
        // and 40 more ticks pass, nothing is sent and slot 1 stays empty, so the sword is not
        // given again.
        assertTrue(Booted.run(console, "/jeremistensura admin sponsor favor set Steve 1000").contains("[to Steve] The Emperor of Heroes bestowed His Sword."));
        assertEquals(List.of(), Booted.run(console, "give Steve 1 Alex", "tick 40"));
        assertTrue(console.player("Steve").getInventory().getItem(1).isEmpty());
    }

    @Test
    void aManifestationNeedsItsGradesRequirementsAndFightsForItsIncarnation() {
        Console console = paid("Steve");
        Booted.run(console, "ep Steve 150000", "/jeremistensura admin sponsor assign Steve defense_master");
        // The refusal lists each unmet requirement together with the player's current value.
        assertEquals(List.of("[to Steve] Your Sponsor cannot manifest yet. Missing: 300 Favor (you have 0), 10000 Probability (you have 0), "
                + "5 completed scenarios (you have 0)."), Booted.run(console, "@Steve /jeremistensura sponsor manifest"));
        Booted.run(console, "/jeremistensura admin sponsor favor set Steve 300", "/jeremistensura admin sponsor count Steve total set 5",
                "/jeremistensura admin probability Steve set 12000");
        // The manifest reply carries the entity id in parentheses, which is cut out and resolved
        // through the console.
        String line = Booted.run(console, "@Steve /jeremistensura sponsor manifest").get(0);
        ServerPlayer steve = console.player("Steve");
        LivingEntity body = (LivingEntity) console.target(line.substring(line.indexOf('(') + 1, line.indexOf(')')));
        assertEquals("defense_master", ((ConstellationManifestationEntity) body).getConstellationId());
        // Probability drops from 12000 to 2000, so manifesting spends 10000 of it.
        assertEquals(2000.0D, ConstellationData.probability(steve));
        assertEquals(List.of("[to Steve] Your Sponsor is already manifested."), Booted.run(console, "@Steve /jeremistensura sponsor manifest"));

        String zombie = Booted.run(console, "spawn minecraft:zombie 3 0 0").get(0).split(" ")[2];
        // A zombie that hurts Steve is expected to be gone within 40 ticks, killed by the
        // manifestation.
        Booted.run(console, "hurt Steve 2 " + zombie, "tick 40");
        assertEquals(null, steve.level().getEntity(UUID.fromString(zombie)), "struck down by the manifestation");
        float health = body.getHealth();
        Booted.run(console, "hurt " + body.getUUID() + " 100 Steve");
        // 100 damage removes only 75 health, and 20 ticks later the body has regained 1% of its
        // max health on top.
        assertEquals(health - 75.0F, body.getHealth(), 0.01F, "Historical defence takes a quarter off");
        Booted.run(console, "tick 20");
        assertEquals(health - 75.0F + body.getMaxHealth() * 0.01F, body.getHealth(), 0.01F);

        Booted.run(console, "/jeremistensura admin sponsor reset Steve");
        assertFalse(body.isAlive(), "a reset dismisses the manifestation");
    }

    @Test
    void higherGradesNeedTheirScenarioGradesAndEp() {
        Console console = paid("Steve", "Alex");
        Booted.run(console, "/jeremistensura admin sponsor assign Steve mass_production_maker", "/jeremistensura admin sponsor favor set Steve 600",
                "/jeremistensura admin sponsor count Steve total set 10", "/jeremistensura admin probability Steve set 50000",
                "/jeremistensura admin sponsor assign Alex scribe_of_heaven", "/jeremistensura admin sponsor favor set Alex 1000",
                "/jeremistensura admin sponsor count Alex total set 20", "/jeremistensura admin sponsor count Alex mythical set 1",
                "/jeremistensura admin probability Alex set 250000");
        // Steve meets every requirement except one Narrative scenario, and Alex every one except
        // EP, since no EP was set for Alex.
        assertEquals(List.of("[to Steve] Your Sponsor cannot manifest yet. Missing: 1 Narrative scenario."),
                Booted.run(console, "@Steve /jeremistensura sponsor manifest"));
        assertEquals(List.of("[to Alex] Your Sponsor cannot manifest yet. Missing: 10000000 EP."),
                Booted.run(console, "@Alex /jeremistensura sponsor manifest"));
    }

    @Test
    void adminToolsAssignKitResetAndRefuseToTheAdmin() {
        Console console = paid("Steve", "Alex");
        assertEquals(List.of("[console] Unknown NPC Constellation: nobody"),
                Booted.run(console, "/jeremistensura admin sponsor assign Steve nobody"));
        // The constellation can be named by its display name with a space as well as by id; both
        // resolve to DEFENSE_MASTER.
        Booted.run(console, "/jeremistensura admin sponsor assign Steve Defense Master");
        ServerPlayer steve = console.player("Steve");
        assertEquals(NpcConstellation.DEFENSE_MASTER, NpcSponsorManager.sponsor(steve).orElseThrow());
        // An admin offer is refused while the player has a sponsor, and the kit is refused until
        // the Constellation awakening is set.
        assertEquals(List.of("[console] That player already has a Sponsor."),
                Booted.run(console, "/jeremistensura admin offer satella_return_by_death Steve"));
        assertEquals(List.of("[console] ConstellationKit requires an awakened Constellation or Demon King."),
                Booted.run(console, "/jeremistensura admin sponsor kit Steve defense_master"));
        Booted.run(console, "/tensura edit awakening Steve constellation awakened true", "/jeremistensura admin sponsor kit Steve defense_master");
        assertTrue(learned(steve, "jeremis_tensura:stigma_armed_zone"));
        // The kit both teaches the Stigma and marks it as true under JeremisAuthorizedStigmas.
        assertTrue(data(steve).getCompound("JeremisAuthorizedStigmas").getBoolean("jeremis_tensura:stigma_armed_zone"));
        Booted.run(console, "/jeremistensura admin sponsor reset Steve");
        // A reset clears the sponsor but keeps abilities already granted, such as awakener.
        assertTrue(NpcSponsorManager.sponsor(steve).isEmpty());
        assertTrue(learned(steve, "jeremis_tensura:awakener"), "a reset keeps granted abilities");

        // Offering satella_return_by_death to a player without a sponsor leaves exactly
        // WITCH_WHO_CONSUMED_HALF_THE_WORLD as the hand.
        Booted.run(console, "/jeremistensura admin offer satella_return_by_death Alex");
        assertEquals(List.of(NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD), NpcSponsorManager.pendingOffers(console.player("Alex")));
    }

    @Test
    void theKitAndFullFavorBestowEverySponsorsStigmas() {
        Console console = paid("Steve", "Alex");
        Booted.run(console, "/jeremistensura admin sponsor assign Steve scribe_of_heaven", "/jeremistensura admin sponsor assign Alex goryeos_first_sword",
                "/tensura edit awakening Alex constellation awakened true", "/jeremistensura admin sponsor kit Alex goryeos_first_sword",
                "/jeremistensura admin sponsor favor set Steve 1000");
        // The kit path and the 1000-Favor path are checked on different sponsors; once Steve holds
        // every Stigma his sponsor can give, a stigma request is refused.
        assertTrue(Booted.run(console, "show Alex").contains("[show Alex] skill jeremis_tensura:stigma_combat_record"));
        List<String> steve = Booted.run(console, "show Steve");
        assertTrue(steve.contains("[show Steve] skill jeremis_tensura:stigma_celestial_annotation")
                && steve.contains("[show Steve] skill jeremis_tensura:stigma_recorded_weakness"), steve.toString());
        assertEquals(List.of("[to Steve] You already possess every Stigma your Sponsor can bestow."),
                Booted.run(console, "@Steve /jeremistensura sponsor request stigma"));
    }

    @Test
    void theSeveranceSealEndsTheBondForAFreshHandOfThree() {
        Console console = paid("Steve");
        assertEquals(List.of("[to Steve] You have no NPC Sponsor contract or exhausted Sponsor selection to reset."),
                Booted.run(console, "use Steve jeremis_tensura:sponsor_severance_seal"));
        Booted.run(console, "ep Steve 200000", "/jeremistensura admin sponsor assign Steve defense_master");
        // With a contract and 200000 EP, the Seal ends the bond, revokes the sponsor's abilities,
        // deals a hand of three and is used up.
        List<String> sealed = Booted.run(console, "use Steve jeremis_tensura:sponsor_severance_seal");
        assertTrue(sealed.get(0).startsWith("[to Steve] The Sponsor Severance Seal ended your NPC Sponsor bond"), sealed.toString());
        ServerPlayer steve = console.player("Steve");
        assertFalse(learned(steve, "jeremis_tensura:awakener"), "the Sponsor's abilities are revoked");
        assertEquals(3, NpcSponsorManager.pendingOffers(steve).size());
        assertTrue(steve.getMainHandItem().isEmpty(), "the Seal is used up");
    }

    @Test
    void aConstellationBossStrikesWithItsAuthorityAndRegenerates() {
        Console console = paid("Steve");
        Booted.run(console, "tp Steve 2 0 0");
        // The boss is spawned two blocks from Steve and given a constellation id plus the
        // JeremisCreativeConstellation flag before any tick runs.
        String id = Booted.run(console, "spawn jeremis_tensura:constellation_manifestation 0 0 0").get(0).split(" ")[2];
        ConstellationManifestationEntity boss = (ConstellationManifestationEntity) console.target(id);
        boss.setConstellationId("scribe_of_heaven");
        boss.getPersistentData().putBoolean("JeremisCreativeConstellation", true);
        ServerPlayer steve = console.player("Steve");
        float before = steve.getHealth();
        List<String> fought = Booted.run(console, "tick");
        assertTrue(fought.contains("[to Steve] The constellation 'Scribe of Heaven' unleashes its authority upon you."), fought.toString());
        // One tick is enough for the authority strike; Steve may die from it, so either lost
        // health or death passes.
        assertTrue(steve.getHealth() < before || !steve.isAlive());
        Booted.run(console, "hurt " + id + " 10");
        float hurt = boss.getHealth();
        Booted.run(console, "tick 20");
        // After taking 10 damage, the boss must have regained some health 20 ticks later.
        assertTrue(boss.getHealth() > hurt);
    }
}
