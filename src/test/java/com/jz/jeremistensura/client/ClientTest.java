/*
 * Client-side checks, run only in the surefire run that sets jeremis.client, so Booted loaded the
 * mod as the client. Screens print as "[screen Name]" lines, with numbered entries that "click
 * Name n" selects, and render output is read back line by line. formHeights turns the form
 * texture's draw positions into heights in sixteenths.
 */
package com.jz.jeremistensura.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import host.Console;
import java.nio.file.Path;
import java.util.List;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's client, booted as the client in a surefire run of its own. */
class ClientTest {
    private static final String FORM = "jeremis_tensura:demon_king_transformation";
    private static final String AWAKENING = "jeremis_tensura:awakening";

    @TempDir
    Path run;

    @Test
    void theClientStartsWithoutErrors() {
        // This reads only the boot output from Booted's static block, so no console is needed.
        assertTrue(Booted.STARTS.stream().noneMatch(line -> line.startsWith("[error]")), Booted.STARTS.toString());
        // This confirms the system property really made the load run as the client dist.
        assertEquals(Dist.CLIENT, FMLEnvironment.dist);
    }

    @Test
    void theHubScreenShowsTheEntriesAndAClickGoesThroughItsButton() {
        Console console = Booted.paid(run, "Steve");
        List<String> hub = Booted.run(console, "@Steve /jeremistensura");
        // Title, subtitle, and then entry 0 are the first three lines of the hub screen.
        assertEquals(List.of("[screen Steve] JEREMI'S TENSURA", "[screen Steve] Player Menu", "[screen Steve] 0. [SCENARIOS]"), hub.subList(0, 3));
        assertTrue(hub.contains("[screen Steve] 4. [NPC SPONSORS]"), hub.toString());
        assertEquals("[screen Steve] NPC SPONSORS", Booted.run(console, "click Steve 4").get(0));
    }

    @Test
    void aRuleScreenReversesARuleWithTheButtonsAfterTheEntries() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "skill Steve learn jeremis_tensura:rulebook");
        // Entry 5 is the reverse button listed after the rule entries. Clicking entry 0 first
        // picks the rule that the button then reverses.
        assertTrue(Booted.run(console, "skill Steve press jeremis_tensura:rulebook").contains("[screen Steve] 5. [Reverse No Attacks]"));
        Booted.run(console, "click Steve 0");
        assertEquals("[to Steve] Rule reversed: No Attacks.", Booted.run(console, "click Steve 5").get(0));
    }

    @Test
    void aFirstJoinGivesOneGuidebookWhosePagesAreChosenFromTheContents() {
        Console console = Booted.start(run);
        // Steve joins twice and Alex once, and each ends with exactly one guidebook in slot 0, so
        // joining again gives no second book.
        Booted.run(console, "join Steve", "leave Steve", "join Steve", "join Alex");
        assertTrue(Booted.run(console, "show Steve").contains("[show Steve] inventory [0: 1 jeremis_tensura:guidebook]"));
        assertTrue(Booted.run(console, "show Alex").contains("[show Alex] inventory [0: 1 jeremis_tensura:guidebook]"));
        List<String> book = Booted.run(console, "use Steve jeremis_tensura:guidebook");
        assertEquals("[screen Steve] I Unique Mechanics", book.get(0));
        assertTrue(book.contains("[screen Steve] 2. [I.1.1 Scenario Types]"), book.toString());
        List<String> page = Booted.run(console, "click Steve 2");
        // A page prints its heading line first and its text line second.
        assertEquals(List.of("[screen Steve] I.1.1 Scenario Types", "[screen Steve] Personal scenarios are issued directly to one Incarnation "
                + "by their Sponsor and can't be joined by other players or NPC Incarnations."), page.subList(0, 2));
    }

    @Test
    void theJKeyOpensTheHubThroughTheServer() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve");
        // The key press produces the same opening lines as the /jeremistensura hub.
        assertEquals(List.of("[screen Steve] JEREMI'S TENSURA", "[screen Steve] Player Menu"), Booted.run(console, "key Steve J").subList(0, 2));
    }

    @Test
    void theDemonKingFormDrawsHornsAndWingsInTheCurrentAnimation() {
        Console console = Booted.start(run);
        // The large MP pool lets the form activate.
        Booted.run(console, "join Steve", "mp Steve 1000000", "skill Steve learn " + FORM);
        // The placeholder geometry raises the horns one sixteenth per animation (appear 1, disappear 2, drawn 5
        // below the head pivot) and the wings likewise (unfold 1, fold 2, folded_idle 3, flap 6, glide 7, idle 8).
        assertEquals(List.of(-4L, 1L), formHeights(Booted.run(console, "skill Steve press " + FORM, "render Steve"), 0.0D));
        // After 25 ticks the horns stay at −4 while the wings have moved on to idle, 8.
        assertEquals(List.of(-4L, 8L), formHeights(Booted.run(console, "tick 25", "render Steve"), 0.0D));
        // Walking up 2 blocks lifts the feet to y 2, so heights are measured from 2.0 and the
        // wings show flap, 6.
        assertEquals(List.of(-4L, 6L), formHeights(Booted.run(console, "walk Steve 0 2 0", "render Steve"), 2.0D));
        // Moving sideways while still up gives glide, 7.
        assertEquals(List.of(-4L, 7L), formHeights(Booted.run(console, "tick", "walk Steve 3 2 0", "render Steve"), 2.0D));
        // A second press starts the reversal: horns disappear at 2 − 5 = −3, and wings fold at 2.
        assertEquals(List.of(-3L, 2L), formHeights(Booted.run(console, "skill Steve press " + FORM, "render Steve"), 2.0D));
        assertEquals(List.of(-3L, 3L), formHeights(Booted.run(console, "tick 20", "render Steve"), 2.0D));
        // Once the reversal has run its course, the texture is no longer drawn at all.
        assertEquals(List.of(), formHeights(Booted.run(console, "tick 21", "render Steve"), 2.0D));
    }

    /** In sixteenths of a block above the feet: where the horns, then the wings, were drawn. */
    private static List<Long> formHeights(List<String> out, double feet) {
        return out.stream().filter(line -> line.contains("demon_king_form.png")).map(line -> {
            // Adding 7 skips the seven characters of " from (". Field 1 of the split is the y
            // coordinate. For example, y −0.25 with feet at 0 gives round(−0.25 × 16) = −4.
            String from = line.substring(line.indexOf(" from (") + 7);
            return Math.round((Double.parseDouble(from.split(", ")[1]) - feet) * 16.0D);
        }).toList();
    }

    @Test
    void theAwakeningAuraShowsInTheDesignColourWhileAwakened() {
        Console console = Booted.start(run);
        // The mode 1 menu clicks set the design whose colour the aura is drawn in once awakened.
        Booted.run(console, "join Steve", "ep Steve 300000", "mp Steve 100000", "skill Steve learn " + AWAKENING,
                "skill Steve learn jeremis_tensura:deadly_sentencing", "skill Steve press " + AWAKENING + " 1", "click Steve 0", "click Steve 3",
                "close Steve");
        assertTrue(Booted.run(console, "render Steve").stream().noneMatch(line -> line.contains("lightning")));
        Booted.run(console, "skill Steve press " + AWAKENING + " 0");
        // After mode 0 awakens Steve, the aura is a 1×2×1 box of lightning from his feet up, in
        // #FF5555.
        assertTrue(Booted.run(console, "render Steve").contains("[render Steve]   lightning: 16 vertices #FF5555 from (-0.5, 0.0, -0.5) to (0.5, 2.0, 0.5)"));
        // After 1200 more ticks the aura is no longer drawn.
        assertTrue(Booted.run(console, "tick 1200", "render Steve").stream().noneMatch(line -> line.contains("lightning")));
    }

    @Test
    void theAuraKeepsTheColourTheServerSentWhenTheDesignChangesWhileAwakened() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "ep Steve 300000", "mp Steve 100000", "skill Steve learn " + AWAKENING,
                "skill Steve learn jeremis_tensura:deadly_sentencing", "skill Steve press " + AWAKENING + " 1", "click Steve 0", "click Steve 3",
                "close Steve", "skill Steve press " + AWAKENING + " 0", "skill Steve press " + AWAKENING + " 1", "click Steve 4", "close Steve");
        assertTrue(Booted.run(console, "render Steve").stream().anyMatch(line -> line.contains("lightning: 16 vertices #FF5555")));
    }

    @Test
    void eachModEntityIsDrawnByItsRenderer() {
        Console console = Booted.start(run);
        // One of each mod entity is spawned near Steve, so a single frame lists every renderer.
        Booted.run(console, "join Steve", "spawn jeremis_tensura:avatar 2 0 2", "spawn jeremis_tensura:npc_incarnation 3 0 3",
                "spawn jeremis_tensura:npc_dokkaebi 4 0 4", "spawn jeremis_tensura:constellation_manifestation 5 0 5");
        List<String> frame = Booted.run(console, "render Steve");
        assertTrue(frame.containsAll(List.of("[render Steve] jeremis_tensura:avatar avatar by HumanoidMobRenderer",
                "[render Steve] jeremis_tensura:npc_incarnation npc_incarnation by HumanoidMobRenderer",
                "[render Steve] jeremis_tensura:npc_dokkaebi npc_dokkaebi by HumanoidMobRenderer",
                "[render Steve] jeremis_tensura:constellation_manifestation constellation_manifestation by IronGolemRenderer",
                "[render Steve]   entity_cutout_no_cull minecraft:textures/entity/iron_golem/iron_golem.png")), frame.toString());
    }
}
