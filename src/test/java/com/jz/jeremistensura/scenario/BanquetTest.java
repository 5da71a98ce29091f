package com.jz.jeremistensura.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import host.Console;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BanquetTest {
    private static final String STATUS = "/jeremistensura admin scenario banquet status";
    private static final String START = "/jeremistensura admin scenario banquet start";
    private static final String BANQUET = "jeremis_tensura:constellation_banquet";

    @TempDir
    Path run;

    /** A started server with the Paid Service begun, the venue placed and Steve eligible: 250,000 EP and three scenarios completed since he first joined. */
    private Console eligible(String... names) {
        Console console = Booted.start(run);
        for (String name : names) {
            Booted.run(console, "join " + name, "ep " + name + " 250000");
        }
        Booted.run(console, "/jeremistensura admin startpaidservice", "/jeremistensura admin sponsor count " + names[0] + " total add 3", "tick 200");
        return console;
    }

    /** Steve started, accepted, arrived and walked up to the host. */
    private Console attending(String name) {
        Console console = eligible(name);
        Booted.run(console, START, "tick", "@" + name + " /jeremistensura scenario accept", "tick 2400", "close " + name,
                "tp " + name + " 357 28 -260 " + BANQUET, "tick", "close " + name);
        return console;
    }

    private static ServerLevel hall(Console console) {
        return console.server().getLevel(BanquetSessionController.DIMENSION);
    }

    private static List<Entity> npcs(Console console, boolean host) {
        return hall(console).entities().stream().filter(e -> e.getPersistentData().getBoolean("JeremisBanquetNpc")
                && e.getPersistentData().getBoolean("JeremisBanquetHost") == host).toList();
    }

    private static CompoundTag persisted(ServerPlayer player) {
        return player.getPersistentData().getCompound("PlayerPersisted");
    }

    /** A seated Constellation whose dialogue route is set as a roll would set it. */
    private static NpcConstellation seated(Console console, ServerPlayer player, int index, String route) {
        NpcConstellation npc = NpcConstellation.byIdOrName(npcs(console, false).get(index).getPersistentData().getString("JeremisBanquetNpcId")).orElseThrow();
        CompoundTag state = new CompoundTag();
        state.putString("Route", route);
        CompoundTag dialogues = persisted(player).getCompound("JeremisBanquetConstellationDialogues");
        dialogues.put(npc.id(), state);
        persisted(player).put("JeremisBanquetConstellationDialogues", dialogues);
        return npc;
    }

    private static String uuidOf(Console console, NpcConstellation npc) {
        return npcs(console, false).stream().filter(e -> e.getPersistentData().getString("JeremisBanquetNpcId").equals(npc.id()))
                .findFirst().orElseThrow().getUUID().toString();
    }

    /** The button that holds the worthy answer of the current question. */
    private static int worthyButton(ServerPlayer player, NpcConstellation npc) {
        CompoundTag state = persisted(player).getCompound("JeremisBanquetConstellationDialogues").getCompound(npc.id());
        return List.of(state.getString("AnswerOrder" + state.getInt("Progress")).split(";")).indexOf("0");
    }

    @Test
    void theAdminStartInvitesOnlyTheEligibleAndAForcedInvitationIsSentOnce() {
        Console console = eligible("Steve", "Alex");
        Booted.run(console, "@Steve /jeremistensura scenario");
        int chat = Booted.run(console, "@Steve /jeremistensura scenario").stream().filter(l -> l.contains("Chat notifications")).findFirst()
                .map(l -> Integer.parseInt(l.replaceAll("\\[menu Steve\\] (\\d+)\\..*", "$1"))).orElseThrow();
        Booted.run(console, "click Steve " + chat, "close Steve");
        assertEquals(List.of("[to Steve] [SECRET SCENARIO] Constellation Banquet — 10,000 Coins for attending. /jeremistensura scenario accept or /jeremistensura scenario decline",
                "[console] Banquet started. The 172×94×267 hall is being placed; 1 guests invited. The venue must finish loading before arrival."),
                Booted.run(console, START));
        assertEquals(List.of("[console] Constellation Banquet: ACTIVE | invitations 1 | waiting 0 | attending 0 | structure 187/187 sections | placed blocks 45924 | NPCs pending"),
                Booted.run(console, STATUS));
        assertEquals(List.of("[console] Administrator-forced Banquet invitation sent to Alex."), Booted.run(console, "/jeremistensura admin scenario banquet invite Alex"));
        assertEquals(List.of("[console] Alex is already invited or attending."), Booted.run(console, "/jeremistensura admin scenario banquet invite Alex"));
        assertEquals(List.of("[console] The Constellation Banquet is already running."), Booted.run(console, START));
        List<String> menu = Booted.run(console, "tick");
        assertTrue(menu.contains("[menu Alex] SCENARIO \"SECRET SCENARIO: CONSTELLATION BANQUET\""), menu.toString());
        assertFalse(menu.stream().anyMatch(l -> l.startsWith("[menu Steve]")), "Steve takes the invitation in chat");
        assertEquals(List.of(), Booted.run(console, "click Alex 5"));
        assertTrue(Booted.run(console, STATUS).get(0).contains("invitations 1 | waiting 0"), "Alex declined by the menu");
    }

    @Test
    void eligibilityNeedsTheMaxEpAndThreeScenariosAndIsCheckedAgainOnLoginAndAcceptance() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "join Alex", "ep Steve 199999", "ep Alex 250000", "/jeremistensura admin startpaidservice",
                "/jeremistensura admin sponsor count Steve total add 3", "/jeremistensura admin sponsor count Alex total add 2");
        assertTrue(Booted.run(console, START).contains("[console] Banquet started. The 172×94×267 hall is being placed; 0 guests invited. The venue must finish loading before arrival."));
        Booted.run(console, "/jeremistensura admin sponsor count Alex total add 1", "leave Alex", "join Alex", "tick", "close Alex");
        assertTrue(Booted.run(console, STATUS).get(0).contains("invitations 1 | waiting 0"), "Alex is invited when he joins during the session");
        Booted.run(console, "/jeremistensura admin sponsor count Alex total set 0");
        assertEquals(List.of("[to Alex] You no longer meet the Banquet invitation requirements."), Booted.run(console, "@Alex /jeremistensura scenario accept"));
        assertTrue(Booted.run(console, STATUS).get(0).contains("invitations 0 | waiting 0"));
    }

    @Test
    void anAcceptedGuestArrivesAtTheEntryTwoMinutesLaterAndIsGreetedByTheOneHost() {
        Console console = eligible("Steve", "Alex");
        Booted.run(console, START, "/jeremistensura admin scenario banquet invite Alex", "tick", "@Steve /jeremistensura scenario accept");
        Booted.run(console, "tick 2399");
        assertEquals("minecraft:overworld", console.player("Steve").level().dimension().location().toString());
        List<String> arrival = Booted.run(console, "tick", "close Steve", "tick");
        assertTrue(arrival.contains("[menu Steve] 3. RETURN TO YOUR WORLD - Complete attendance and claim the reward"), arrival.toString());
        ServerPlayer steve = console.player("Steve");
        assertEquals(BANQUET + " (357.5, 28.0, -479.5)", steve.level().dimension().location() + " " + steve.position());
        assertEquals(Blocks.STONE, hall(console).getBlockState(BanquetVenueLoader.ENTRY.below()).getBlock(), "the guests arrive on the floor");
        assertEquals(List.of("[console] Constellation Banquet: ACTIVE | invitations 1 | waiting 0 | attending 1 | structure 187/187 sections | placed blocks 45924 | NPCs ready"),
                Booted.run(console, STATUS));
        assertEquals(List.of(), Booted.run(console, "@Alex /jeremistensura scenario decline"));
        assertTrue(Booted.run(console, STATUS).get(0).contains("invitations 0 | waiting 0 | attending 1"));

        assertEquals(List.of("[to Steve] [Dokkaebi Host] Welcome to the Constellation Banquet! Speak with the gathered Constellations, and choose your contracts wisely."),
                Booted.run(console, "tp Steve 357 28 -260 " + BANQUET, "tick"));
        assertEquals(List.of(), Booted.run(console, "tick 40"), "the host greets once");
        List<Entity> hosts = npcs(console, true);
        assertEquals(1, hosts.size());
        assertEquals("(357.5, 28.1, -247.5)", hosts.get(0).position().toString());
        assertTrue(npcs(console, false).size() >= 5, "two Myth seats and three gold seats are taken");
    }
}
