/*
 * Drives a booted test server through console commands to check the Coin Bag shop, the Player
 * Shop, resistance training and the shop's admin and config commands. Each test calls shop() to
 * get a fresh server inside its own temporary run folder. It then sends commands through
 * Booted.run and compares the returned chat and menu lines with the expected text. Balances are
 * read straight from CoinManager. The button helper turns a rendered menu line back into the
 * number that a later "click" command needs.
 */
package com.jz.jeremistensura.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.nebula.CoinManager;
import host.Console;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.config.ReincarnationConfig;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScenarioShopTest {
    @TempDir
    Path run;

    /** A server past the Paid Service whose Bag rules are this run's fresh file, with Steve online. */
    private Console shop() {
        Console console = Booted.start(run);
        // The Paid Service has to be started before the shop commands respond, and "shop reload"
        // makes the Bag read this run's rules file.
        Booted.run(console, "join Steve", "/jeremistensura admin StartPaidService", "/jeremistensura shop reload");
        return console;
    }

    /**
     * Finds the line whose text ends with ". entry" and returns the number in front of it. For
     * example, "[menu Steve] 4. minecraft:diamond - 100 Coins" gives 4. It throws when nothing
     * matches, so a missing item fails the test with the whole menu in the message.
     */
    private static int button(List<String> menu, String entry) {
        // The regex keeps only the digits between "] " and the first dot. The tag must be one word
        // of letters, digits or underscores, so a player name containing a space would not match.
        for (String line : menu) if (line.endsWith(". " + entry)) return Integer.parseInt(line.replaceAll("^\\[menu \\w+] (\\d+)\\..*$", "$1"));
        throw new AssertionError(entry + " is not in " + menu);
    }

    @Test
    void aCoinItemIsBoughtForItsPriceAndRefusedWithTooFewCoins() {
        Console console = shop();
        // Page 0 of the opened shop is the Bag listing, and the diamond's button is read from it
        // instead of being hard-coded.
        Booted.run(console, "/jeremistensura admin coins give Steve 1000", "@Steve /jeremistensura shop");
        int diamond = button(Booted.run(console, "click Steve 0"), "minecraft:diamond - 100 Coins");
        assertEquals("[to Steve] Bought minecraft:diamond for 100 Coins.", Booted.run(console, "click Steve " + diamond).get(0));
        // 1000 given minus the 100-Coin price leaves 900.
        assertEquals(900L, CoinManager.balance(console.player("Steve")));
        // 99 is one Coin short of the price, so the same button must refuse and leave the balance
        // at 99.
        Booted.run(console, "/jeremistensura admin coins set Steve 99");
        assertEquals("[to Steve] Not enough Coins: minecraft:diamond costs 100, you have 99.",
                Booted.run(console, "click Steve " + diamond).get(0));
        assertEquals(99L, CoinManager.balance(console.player("Steve")));
        // Slot 1 holds a single diamond, which shows that the refused click added nothing.
        assertTrue(Booted.run(console, "show Steve").contains("[show Steve] inventory [0: 1 jeremis_tensura:guidebook, 1: 1 minecraft:diamond]"));
    }

    @Test
    void aPlayerShopListingMovesTheHeldStackToTheBuyerAndPaysTheSeller() {
        Console console = shop();
        Booted.run(console, "join Alex", "/jeremistensura admin coins give Alex 1000");
        // With slot 1 selected the main hand is empty, so listing is refused before anything else
        // is checked.
        assertEquals(List.of("[to Steve] Hold the stack you want to sell in your main hand."),
                Booted.run(console, "use Steve 1", "@Steve /jeremistensura shop player sell coins 300"));
        Booted.run(console, "use Steve minecraft:diamond 2");
        assertEquals(List.of("[to Steve] Listed 2 minecraft:diamond in the Player Shop for 300 Coins."),
                Booted.run(console, "@Steve /jeremistensura shop player sell coins 300"));
        // Button 3 of Alex's shop opens the Player Shop, and its entry 0 is Steve's only listing.
        Booted.run(console, "@Alex /jeremistensura shop", "click Alex 3");
        // Only the first three lines are compared: the buyer's receipt, the seller's notice and
        // the seller's payout.
        assertEquals(List.of("[to Alex] Bought 2 minecraft:diamond from Steve for 300 Coins.",
                        "[to Steve] Alex bought your 2 minecraft:diamond for 300 Coins.", "[to Steve] Player Shop proceeds: 300 Coins."),
                Booted.run(console, "click Alex 0").subList(0, 3));
        assertEquals(700L, CoinManager.balance(console.player("Alex")));
        // Alex 1000 − 300 = 700, and Steve goes from 0 to 300.
        assertEquals(300L, CoinManager.balance(console.player("Steve")));
        assertTrue(Booted.run(console, "show Alex").contains("[show Alex] inventory [0: 1 jeremis_tensura:guidebook, 1: 2 minecraft:diamond]"));
        // Steve keeps only the guidebook, so the listed diamonds left his inventory.
        assertTrue(Booted.run(console, "show Steve").contains("[show Steve] inventory [0: 1 jeremis_tensura:guidebook]"));
    }

    @Test
    void anItemPricedListingIsPaidWithTheBuyersItemsOnlyWhenTheyCarryEnough() {
        Console console = shop();
        // Steve lists his five apples for three diamonds, and Alex starts with only two diamonds.
        Booted.run(console, "join Alex", "use Steve minecraft:apple 5", "@Steve /jeremistensura shop player sell item minecraft:diamond 3",
                "use Alex minecraft:diamond 2", "@Alex /jeremistensura shop", "click Alex 3");
        assertEquals("[to Alex] You do not carry 3 minecraft:diamond.", Booted.run(console, "click Alex 0").get(0));
        // The stack is added straight to Alex's inventory, bringing the count to exactly 3.
        console.player("Alex").getInventory().add(new ItemStack(Items.DIAMOND, 1));
        assertEquals("[to Steve] Player Shop proceeds: 3 minecraft:diamond.", Booted.run(console, "click Alex 0").get(2));
        // Alex ends with only the apples, so all three diamonds were taken as payment.
        assertTrue(Booted.run(console, "show Alex").contains("[show Alex] inventory [0: 5 minecraft:apple]"));
        assertTrue(Booted.run(console, "show Steve").contains("[show Steve] inventory [0: 3 minecraft:diamond]"));
    }

    @Test
    void aRefusedBuyerKeepsEverythingAndAnOfflineSellerIsPaidThroughTheDepositWithTheBanquetTithe() {
        Console console = shop();
        Booted.run(console, "join Alex", "/jeremistensura admin coins give Alex 50", "use Steve minecraft:apple 5",
                "@Steve /jeremistensura shop player sell coins 100");
        ServerPlayer steve = console.player("Steve");
        // CompoundTag.getCompound hands back an empty tag when the key is absent, so the tag is
        // put back to make sure the debt flag is stored.
        CompoundTag persisted = steve.getPersistentData().getCompound("PlayerPersisted");
        persisted.putBoolean("JeremisBanquetCoinDebt", true);
        steve.getPersistentData().put("PlayerPersisted", persisted);
        // Steve is offline from here on, so his sale must be paid later through the deposit.
        Booted.run(console, "leave Steve", "@Alex /jeremistensura shop", "click Alex 3");
        // 50 Coins is below the 100 price, and the balance check leaves Alex's 50 untouched.
        assertEquals("[to Alex] Not enough Coins for 100 Coins.", Booted.run(console, "click Alex 0").get(0));
        assertEquals(50L, CoinManager.balance(console.player("Alex")));
        Booted.run(console, "/jeremistensura admin coins give Alex 50");
        assertEquals("[to Alex] Bought 5 minecraft:apple from Steve for 100 Coins.", Booted.run(console, "click Alex 0").get(0));
        Booted.run(console, "join Steve", "@Steve /jeremistensura shop");
        // The deposit shows the full 100 Coins paid by Alex.
        assertTrue(Booted.run(console, "click Steve 3").contains("[menu Steve] 0. Collect deposit - 100 Coins"));
        // Collecting pays 80 instead of the 100 shown, because the banquet debt flag set above
        // takes 20 Coins.
        assertEquals("[to Steve] Player Shop proceeds: 80 Coins.", Booted.run(console, "click Steve 0").get(0));
        assertEquals(80L, CoinManager.balance(console.player("Steve")));
        assertEquals(0L, CoinManager.balance(console.player("Alex")));
    }

    @Test
    void resistanceTrainingAddsFiftyMasteryForItsPriceUntilTheResistanceIsMastered() {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", "shop_test_resistance");
        // The registry outlives a single test, so the id is only registered when it is not already
        // there.
        if (!SkillAPI.getSkillRegistry().containsKey(id)) {
            // An anonymous COMMON resist skill that reports RESISTANCE, which gives the training
            // menu something to offer.
            Registry.register(SkillAPI.getSkillRegistry(), id, new ResistSkill(Skill.SkillType.COMMON) {
                @Override
                public ResistType getResistType() {
                    return ResistType.RESISTANCE;
                }
            });
        }
        Console console = shop();
        // Button 1 of the shop opens the training menu, and entry 0 trains the learned resistance.
        Booted.run(console, "skill Steve learn " + id, "/jeremistensura admin coins give Steve 12000", "@Steve /jeremistensura shop", "click Steve 1");
        // Each purchase adds 50 mastery, so two clicks go from 0 to the 100 cap.
        assertEquals("[to Steve] Trained " + id + ": 50/100 mastery.", Booted.run(console, "click Steve 0").get(0));
        assertEquals("[to Steve] Trained " + id + ": 100/100 mastery.", Booted.run(console, "click Steve 0").get(0));
        // 12000 − 2000 means the two trainings cost 10000 together, 5000 each.
        assertEquals(2000L, CoinManager.balance(console.player("Steve")));
        assertEquals(List.of("[menu Steve] 0. Back"), Booted.run(console, "@Steve /jeremistensura shop", "click Steve 1").subList(6, 7));
    }

    @Test
    void aPriceAndTheBlacklistChangeWhatTheBagShows() {
        Console console = shop();
        assertEquals(List.of("[console] Set the Bag price of minecraft:apple to 7 Coins."),
                Booted.run(console, "/jeremistensura shop price minecraft:apple coins 7"));
        Booted.run(console, "@Steve /jeremistensura shop");
        assertTrue(Booted.run(console, "click Steve 0").stream().anyMatch(line -> line.endsWith(". minecraft:apple - 7 Coins")));
        Booted.run(console, "/jeremistensura shop blacklist add minecraft:apple", "@Steve /jeremistensura shop");
        // A blacklisted item disappears from the Bag even though it still has a price.
        assertTrue(Booted.run(console, "click Steve 0").stream().noneMatch(line -> line.contains("minecraft:apple")));
        Booted.run(console, "/jeremistensura shop blacklist remove minecraft:apple", "@Steve /jeremistensura shop");
        // Removing the item from the blacklist brings back the same 7-Coin price, so blacklisting
        // did not delete the price.
        assertTrue(Booted.run(console, "click Steve 0").stream().anyMatch(line -> line.endsWith(". minecraft:apple - 7 Coins")));
        // Item IDs are checked against the item registry before the blacklist is changed.
        assertEquals(List.of("[console] Unknown item ID: not:an_item"), Booted.run(console, "/jeremistensura shop blacklist add not:an_item"));
        assertEquals(List.of("[console] Bag prices are set in coins, not gems."),
                Booted.run(console, "/jeremistensura shop price minecraft:apple gems 7"));
    }

    @Test
    void theConfigReloadUsesEditedShopAndHostingValuesWithoutARestart() throws IOException {
        Console console = shop();
        // A reload before any edit means the later reload compares the edited files against a
        // server already running on reloaded config.
        Booted.run(console, "/jeremistensura admin config reload", "@Steve /jeremistensura shop");
        Path shopFile = run.resolve("config/jeremis_tensura-shop-items.toml"), hosting = run.resolve("config/jeremis_tensura-hosting.toml"),
                returner = run.resolve("config/jeremistensura/returner.toml");
        String shopRules = Files.readString(shopFile), hostingRules = Files.readString(hosting), returnerRules = Files.readString(returner);
        // The diamond showed 100 earlier, so a listing at 42 proves the Bag reads default_price
        // again.
        Files.writeString(shopFile, shopRules.replace("default_price = 100", "default_price = 42"));
        // Appends a custom hosting scenario named trial with grade f, which the custom list must
        // then show.
        Files.writeString(hosting, hostingRules + "\n[custom.trial]\n\tgrade = \"f\"\n");
        // Turning off starter_pool should take the returner skill out of ReincarnationConfig's
        // starting skills.
        Files.writeString(returner, returnerRules.replace("starter_pool = true", "starter_pool = false"));
        try {
            // The first reply names the hosting file, which shows the reload reached it.
            assertTrue(Booted.run(console, "/jeremistensura admin config reload").get(0).startsWith("[console] Reloaded jeremis_tensura-hosting.toml"));
            assertFalse(ConfigRegistry.getConfig(ReincarnationConfig.class).Skills.startingSkills.contains("jeremis_tensura:returner"));
            assertTrue(Booted.run(console, "/jeremistensura admin scenario custom list").contains("[console] - trial"));
            Booted.run(console, "@Steve /jeremistensura shop");
            assertTrue(Booted.run(console, "click Steve 0").stream().anyMatch(line -> line.endsWith(". minecraft:diamond - 42 Coins")));
        } finally {
            Files.writeString(shopFile, shopRules);
            Files.writeString(hosting, hostingRules);
            Files.writeString(returner, returnerRules);
            Booted.run(console, "/jeremistensura admin config reload");
        }
    }
}
