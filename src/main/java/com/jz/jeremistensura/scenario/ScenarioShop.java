/*
 * Builds the Dokkaebi Bag chest-style menus and carries out their actions. Each menu entry holds
 * an action string; handleGuiAction splits it on "|", performs the purchase, training, reroll or
 * listing trade, and then reopens the matching page so balances are fresh. Coins move through
 * CoinManager, Probability through ConstellationData and EP through the Tensura existence storage.
 * Player Shop listings and offline sellers' deposits live in PlayerShopSavedData: a listing is
 * escrowed there when created, removed once bought or withdrawn, and its proceeds either paid at
 * once or held until the seller collects them.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.config.ConstellationItemWhitelist;
import com.jz.jeremistensura.config.ScenarioShopItemRules;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.registry.ModGameRules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.config.ReincarnationConfig;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The Dokkaebi Bag (menu kind SHOP): Coin items, Resistance training, Probability services and
 * the Player Shop. Menu actions: home, items|page, buy|item|page, training, train|skill,
 * probability, reroll, player, listing|id and collect.
 */
public final class ScenarioShop {
    /**
     * Catalog entries per page of the Coin items menu, before the Previous, Next and Back entries
     * are appended.
     */
    private static final int PAGE_SIZE = 24;
    /**
     * Mastery added per Resistance training purchase; the result is capped at the skill's maximum
     * mastery.
     */
    private static final double TRAINING_MASTERY = 50.0D;

    private ScenarioShop() {
    }

    /**
     * The listing count shown on the Player Shop entry is read when the menu opens, so it can go
     * stale while the menu stays open.
     */
    public static int open(ServerPlayer player) {
        TensuraListMenu.open(player, TensuraListMenu.Kind.SHOP, "Dokkaebi Bag", balances(player), List.of(
                new TensuraListMenu.Entry("Coin items", "Items priced in Coins", "items|0"),
                new TensuraListMenu.Entry("Resistance training",
                        "+50 mastery for " + ScenarioShopItemRules.resistanceTrainingPrice() + " Coins", "training"),
                new TensuraListMenu.Entry("Probability services", "Star Stream services paid in Probability", "probability"),
                new TensuraListMenu.Entry("Player Shop", PlayerShopSavedData.get(player.getServer()).listings().size()
                        + " listing(s)", "player")));
        // Returns 1 so the method can serve directly as a command result.
        return 1;
    }

    /**
     * Escrows the stack in the main hand as a Player Shop listing priced in Coins, EP or a count
     * of an exact item.
     */
    public static int createPlayerListing(ServerPlayer player, String kind, double amount, String itemId) {
        ItemStack held = player.getMainHandItem();
        // Every refusal returns 0 and leaves the hand and the shop data untouched.
        if (held.isEmpty()) return refuse(player, "Hold the stack you want to sell in your main hand.");
        // Only the whitelist check gates the goods; the menu catalog rules are not consulted for
        // Player Shop items.
        if (!ConstellationItemWhitelist.isAllowed(BuiltInRegistries.ITEM.getKey(held.getItem()))) {
            return refuse(player, "That item may not be listed.");
        }
        CompoundTag listing = new CompoundTag();
        // Only the "item" currency needs a price item, and item() returns null for a null id as
        // well as for air, so the stored id is always a real item.
        if (kind.equals("item")) {
            ResourceLocation id = ResourceLocation.tryParse(itemId);
            if (item(id) == null) return refuse(player, "Unknown item ID: " + itemId);
            listing.putString("PriceItem", id.toString());
        }
        // The seller UUID is what buyListing compares against to decide between a sale and a
        // withdrawal, and the name is kept for display while the seller is offline.
        listing.putUUID("Seller", player.getUUID());
        listing.putString("SellerName", player.getGameProfile().getName());
        // The stack is serialised into the listing before the hand is cleared, so the goods live
        // only in the saved data from here on.
        listing.put("Goods", held.save(player.getServer().registryAccess()));
        listing.putString("Currency", kind);
        // Fractions are dropped when stored, e.g. 12.7 becomes 12; price() rounds only for
        // display.
        listing.putDouble("Price", Math.floor(amount));
        PlayerShopSavedData.get(player.getServer()).add(listing);
        // The hand is emptied after the listing is stored; held still refers to the removed stack
        // and is used only for the message.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.sendSystemMessage(Component.literal("Listed " + held + " in the Player Shop for "
                + price(listing) + ".").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    public static void reloadCatalog() {
        ScenarioShopItemRules.reload();
    }

    /**
     * Only "coins" is accepted and the item must exist; the price is clamped to
     * CoinManager.MAX_COINS and truncated, e.g. 12.9 becomes 12.
     */
    public static int setPrice(CommandSourceStack source, ResourceLocation itemId, String currency, double amount) {
        if (!currency.equals("coins")) {
            source.sendFailure(Component.literal("Bag prices are set in coins, not " + currency + "."));
            return 0;
        }
        if (item(itemId) == null) {
            source.sendFailure(Component.literal("Unknown item ID: " + itemId));
            return 0;
        }
        long coins = (long) Math.min(CoinManager.MAX_COINS, amount);
        // A failed write to the item rules reports failure with return 0; the success message and
        // return 1 follow only a completed save.
        try {
            ScenarioShopItemRules.setPrice(itemId, coins);
        } catch (IOException exception) {
            source.sendFailure(Component.literal("Could not save the Bag price; no change was applied."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Set the Bag price of " + itemId + " to " + coins + " Coins."), true);
        return 1;
    }

    public static boolean handleGuiAction(ServerPlayer player, String action) {
        // The -1 limit keeps trailing empty fields, so "buy|id|" still has three parts and its
        // empty page parses to 0.
        String[] p = action.split("\\|", -1);
        // Any unknown first field, including an empty action, falls to the default and returns
        // false; every known action returns true even when the purchase inside it was refused.
        switch (p[0]) {
            case "home" -> open(player);
            case "items" -> openItems(player, p.length > 1 ? parse(p[1]) : 0);
            case "buy" -> {
                if (p.length < 3) return false;
                // An unparseable id gives null, which buy refuses; the same page is reopened
                // either way.
                buy(player, ResourceLocation.tryParse(p[1]));
                openItems(player, parse(p[2]));
            }
            case "training" -> openTraining(player);
            case "train" -> {
                if (p.length < 2) return false;
                train(player, p[1]);
                openTraining(player);
            }
            case "probability" -> openProbability(player);
            case "reroll" -> {
                reroll(player);
                openProbability(player);
            }
            case "player" -> openPlayerShop(player);
            case "listing" -> {
                if (p.length < 2) return false;
                buyListing(player, p[1]);
                openPlayerShop(player);
            }
            case "collect" -> {
                // takeDeposit returns the stored proceeds, or null when there are none, so
                // collecting with nothing waiting only refreshes the menu.
                CompoundTag deposit = PlayerShopSavedData.get(player.getServer()).takeDeposit(player.getUUID());
                if (deposit != null) pay(player, deposit);
                openPlayerShop(player);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * The catalog is every registered item except air that ScenarioShopItemRules allows, sorted by
     * id string so page contents stay stable.
     */
    private static void openItems(ServerPlayer player, int page) {
        List<ResourceLocation> catalog = new ArrayList<>();
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
            if (item(id) != null && ScenarioShopItemRules.isAllowed(id)) catalog.add(id);
        }
        catalog.sort(Comparator.comparing(ResourceLocation::toString));
        // Ceiling division with at least one page: 50 items give (50 + 23) / 24 = 3 pages; an
        // empty catalog still shows page 1 with only Back.
        int pages = Math.max(1, (catalog.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamps the requested page into range: page 5 of 3 shows the third page, and a negative
        // page shows the first.
        int shown = Math.max(0, Math.min(page, pages - 1));
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // On the third of three pages with 50 items this lists indices 48 and 49; each buy action
        // carries the page so the same page reopens afterwards.
        for (ResourceLocation id : catalog.subList(shown * PAGE_SIZE, Math.min(catalog.size(), (shown + 1) * PAGE_SIZE))) {
            entries.add(new TensuraListMenu.Entry(id.toString(), ScenarioShopItemRules.price(id) + " Coins",
                    "buy|" + id + "|" + shown, id.toString()));
        }
        if (shown > 0) entries.add(new TensuraListMenu.Entry("Previous", "", "items|" + (shown - 1)));
        if (shown < pages - 1) entries.add(new TensuraListMenu.Entry("Next", "", "items|" + (shown + 1)));
        entries.add(new TensuraListMenu.Entry("Back", "", "home"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.SHOP, "Coin items",
                balances(player) + " | Page " + (shown + 1) + "/" + pages, entries);
    }

    private static void buy(ServerPlayer player, ResourceLocation id) {
        // The catalog rule is re-checked here because an action string could name an item the menu
        // never offered.
        if (item(id) == null || !ScenarioShopItemRules.isAllowed(id)) {
            refuse(player, "That item is not sold in the Bag.");
            return;
        }
        long price = ScenarioShopItemRules.price(id);
        // Coins are taken before the item is created, so a refused payment gives nothing; the item
        // comes as one piece.
        if (!CoinManager.take(player, price)) {
            refuse(player, "Not enough Coins: " + id + " costs " + price + ", you have " + CoinManager.balance(player) + ".");
            return;
        }
        // give drops anything that does not fit in the inventory at the player's feet.
        give(player, new ItemStack(item(id)));
        player.sendSystemMessage(Component.literal("Bought " + id + " for " + price + " Coins.").withStyle(ChatFormatting.GOLD));
    }

    private static void openTraining(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // Only learned Resistance-type resist skills that are not yet mastered are listed;
        // mastered ones disappear from the menu.
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (!trainable(player, instance)) continue;
            entries.add(new TensuraListMenu.Entry(instance.getDisplayName().getString(), Math.round(instance.getMastery())
                    + "/" + instance.getMaxMastery() + " mastery", "train|" + instance.getSkillId()));
        }
        entries.add(new TensuraListMenu.Entry("Back", "", "home"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.SHOP, "Resistance training", balances(player) + " | +"
                + Math.round(TRAINING_MASTERY) + " mastery for " + ScenarioShopItemRules.resistanceTrainingPrice() + " Coins", entries);
    }

    private static boolean trainable(ServerPlayer player, ManasSkillInstance instance) {
        return instance.getSkill() instanceof ResistSkill resist
                && resist.getResistType() == ResistSkill.ResistType.RESISTANCE && !instance.isMastered(player);
    }

    /**
     * Takes the training price and adds TRAINING_MASTERY to the named skill, capped at its
     * maximum.
     */
    private static void train(ServerPlayer player, String skillId) {
        ResourceLocation id = ResourceLocation.tryParse(skillId);
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // A malformed skill id becomes an empty Optional so it shares the refusal with an unknown
        // or untrainable skill.
        Optional<ManasSkillInstance> instance = id == null ? Optional.empty() : storage.getSkill(id);
        if (instance.isEmpty() || !trainable(player, instance.get())) {
            refuse(player, "You have no unmastered Resistance of that name.");
            return;
        }
        // Coins are taken only after the skill passes the check, so a refused training costs
        // nothing.
        long price = ScenarioShopItemRules.resistanceTrainingPrice();
        if (!CoinManager.take(player, price)) {
            refuse(player, "Not enough Coins: training costs " + price + ", you have " + CoinManager.balance(player) + ".");
            return;
        }
        ManasSkillInstance trained = instance.get();
        // Capped at the maximum: mastery 80 of 100 becomes min(100, 130) = 100.
        trained.setMastery(Math.min(trained.getMaxMastery(), trained.getMastery() + TRAINING_MASTERY));
        // Both the instance and its storage are marked dirty so the new mastery is saved and
        // synced.
        trained.markDirty();
        storage.markDirty();
        player.sendSystemMessage(Component.literal("Trained " + trained.getDisplayName().getString() + ": "
                + Math.round(trained.getMastery()) + "/" + trained.getMaxMastery() + " mastery.").withStyle(ChatFormatting.GOLD));
    }

    private static void openProbability(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // The reroll entry appears only while the game rule is on; reroll checks the rule again
        // because the action can arrive without this menu.
        if (player.getServer().getGameRules().getBoolean(ModGameRules.DOKKAEBI_BAG_UNIQUE_REROLLS)) {
            entries.add(new TensuraListMenu.Entry("Unique Skill reroll", "Replace your starter Unique Skill for "
                    + Math.round(ScenarioShopItemRules.uniqueRerollProbability()) + " Probability", "reroll"));
        }
        entries.add(new TensuraListMenu.Entry("Back", "", "home"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.SHOP, "Probability services", balances(player), entries);
    }

    /**
     * Swaps one Unique Skill of the reincarnation starter pool for another of that pool that the
     * player does not hold.
     */
    private static void reroll(ServerPlayer player) {
        if (!player.getServer().getGameRules().getBoolean(ModGameRules.DOKKAEBI_BAG_UNIQUE_REROLLS)) {
            refuse(player, "Unique Skill rerolls are disabled on this server.");
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // Owned collects pool Unique Skills the player has, choices those they lack, so a reroll
        // never gives back a skill already held.
        List<ManasSkill> owned = new ArrayList<>(), choices = new ArrayList<>();
        for (String raw : ConfigRegistry.getConfig(ReincarnationConfig.class).Skills.startingSkills) {
            ResourceLocation id = ResourceLocation.tryParse(raw);
            ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
            // Pool entries that fail to parse, are not registered, or are not of UNIQUE type are
            // skipped.
            if (!(skill instanceof Skill unique) || unique.getType() != Skill.SkillType.UNIQUE) continue;
            (storage.getSkill(id).isPresent() ? owned : choices).add(skill);
        }
        double cost = ScenarioShopItemRules.uniqueRerollProbability();
        // Both lists must be non-empty, and Probability must cover the cost, before anything
        // changes.
        if (owned.isEmpty() || choices.isEmpty()) {
            refuse(player, owned.isEmpty() ? "You hold no starter Unique Skill to reroll." : "No other Unique Skill is available.");
        } else if (ConstellationData.probability(player) < cost) {
            refuse(player, "Not enough Probability: a reroll costs " + Math.round(cost) + ".");
        } else {
            // The first owned pool skill in config order is replaced, and the new one is drawn
            // uniformly from choices.
            ManasSkill old = owned.get(0), next = choices.get(player.getRandom().nextInt(choices.size()));
            storage.forgetSkill(old.getRegistryName(), Component.literal("Dokkaebi Bag reroll"));
            storage.learnSkill(next.createDefaultInstance(), Component.literal("Dokkaebi Bag reroll"));
            // Probability is deducted after the swap, as a negative addition.
            ConstellationData.addProbability(player, -cost);
            player.sendSystemMessage(Component.literal("Rerolled " + old.getRegistryName() + " into "
                    + next.getRegistryName() + ".").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    private static void openPlayerShop(ServerPlayer player) {
        PlayerShopSavedData data = PlayerShopSavedData.get(player.getServer());
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // A pending deposit is shown first so the seller can collect proceeds of sales made while
        // offline.
        CompoundTag deposit = data.deposit(player.getUUID());
        if (deposit != null) entries.add(new TensuraListMenu.Entry("Collect deposit", describe(player, deposit), "collect"));
        for (Map.Entry<UUID, CompoundTag> listing : data.listings().entrySet()) {
            CompoundTag tag = listing.getValue();
            // The seller's own listings also route to buyListing, where the UUID match turns the
            // click into a withdrawal.
            boolean own = tag.getUUID("Seller").equals(player.getUUID());
            entries.add(new TensuraListMenu.Entry(goods(player, tag).toString(), "Price: " + price(tag) + " | Seller: "
                    + tag.getString("SellerName") + (own ? " (yours: click to withdraw)" : ""), "listing|" + listing.getKey()));
        }
        entries.add(new TensuraListMenu.Entry("Back", "", "home"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.SHOP, "Player Shop", balances(player), entries);
    }

    /**
     * The buyer pays the price and gets the goods; an online seller is paid at once, an offline
     * one through the deposit. A seller buying their own listing withdraws it.
     */
    private static void buyListing(ServerPlayer player, String rawId) {
        PlayerShopSavedData data = PlayerShopSavedData.get(player.getServer());
        UUID id;
        try {
            // A malformed id returns silently, with no message.
            id = UUID.fromString(rawId);
        } catch (IllegalArgumentException exception) {
            return;
        }
        // Listings are looked up by id at click time, so one already bought or withdrawn is
        // refused instead of sold again.
        CompoundTag listing = data.listings().get(id);
        if (listing == null) {
            refuse(player, "That listing is no longer available.");
            return;
        }
        ItemStack goods = goods(player, listing);
        UUID sellerId = listing.getUUID("Seller");
        String sold = goods.toString();
        // Withdrawal returns the goods without charging anything.
        if (sellerId.equals(player.getUUID())) {
            data.remove(id);
            give(player, goods);
            player.sendSystemMessage(Component.literal("Withdrew your listing of " + sold + ".").withStyle(ChatFormatting.GOLD));
            return;
        }
        // The proceeds tag gets only the currency paid; pay and describe read the absent keys as
        // zero.
        double price = listing.getDouble("Price");
        CompoundTag proceeds = new CompoundTag();
        switch (listing.getString("Currency")) {
            case "coins" -> {
                // Coins are truncated to a whole number; a failed take changes nothing and the
                // listing stays.
                if (!CoinManager.take(player, (long) price)) {
                    refuse(player, "Not enough Coins for " + price(listing) + ".");
                    return;
                }
                proceeds.putLong("Coins", (long) price);
            }
            case "ep" -> {
                IExistence existence = TensuraStorages.getExistenceFrom(player);
                // EP must cover the price in full before it is taken.
                if (existence.getEP() < price) {
                    refuse(player, "Not enough EP for " + price(listing) + ".");
                    return;
                }
                existence.setEP(existence.getEP() - price);
                existence.markDirty();
                proceeds.putDouble("EP", price);
            }
            // Any currency other than coins or ep is paid in items; the count comes from the
            // stored price cast to int.
            default -> {
                Item item = item(ResourceLocation.tryParse(listing.getString("PriceItem")));
                // takeItems removes nothing unless the whole count is carried, so a refusal leaves
                // the inventory unchanged.
                if (item == null || !takeItems(player.getInventory(), item, (int) price)) {
                    refuse(player, "You do not carry " + price(listing) + ".");
                    return;
                }
                ListTag items = new ListTag();
                items.add(new ItemStack(item, (int) price).save(player.getServer().registryAccess()));
                proceeds.put("Items", items);
            }
        }
        // The listing is removed only once payment has succeeded, and before the goods are handed
        // over.
        data.remove(id);
        give(player, goods);
        player.sendSystemMessage(Component.literal("Bought " + sold + " from " + listing.getString("SellerName")
                + " for " + price(listing) + ".").withStyle(ChatFormatting.GOLD));
        // An offline seller's proceeds are stored as a deposit, collected later through the
        // "collect" action; an online seller is paid at once.
        ServerPlayer seller = player.getServer().getPlayerList().getPlayer(sellerId);
        if (seller == null) {
            data.deposit(sellerId, proceeds);
            return;
        }
        seller.sendSystemMessage(Component.literal(player.getGameProfile().getName() + " bought your " + sold + " for "
                + price(listing) + ".").withStyle(ChatFormatting.GOLD));
        pay(seller, proceeds);
    }

    /**
     * Coins go through CoinManager, so a Banquet tithe applies to them.
     */
    private static void pay(ServerPlayer player, CompoundTag proceeds) {
        // Works on a copy so the Coins entry can be replaced with what the return of
        // CoinManager.add, less the earlier balance, shows actually arrived.
        CompoundTag received = proceeds.copy();
        long before = CoinManager.balance(player);
        received.putLong("Coins", CoinManager.add(player, proceeds.getLong("Coins")) - before);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // The EP is added unconditionally; a proceeds tag without EP adds zero.
        existence.setEP(existence.getEP() + proceeds.getDouble("EP"));
        existence.markDirty();
        player.sendSystemMessage(Component.literal("Player Shop proceeds: " + describe(player, received) + ".")
                .withStyle(ChatFormatting.GOLD));
        // Items are given after the message, and any that do not fit are dropped at the seller's
        // feet.
        ListTag items = proceeds.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) give(player, ItemStack.parseOptional(player.getServer().registryAccess(), items.getCompound(i)));
    }

    /**
     * Coins and EP of zero are left out, so proceeds paid only in items list just the stacks, and
     * empty proceeds give an empty string.
     */
    private static String describe(ServerPlayer player, CompoundTag proceeds) {
        List<String> parts = new ArrayList<>();
        if (proceeds.getLong("Coins") > 0L) parts.add(proceeds.getLong("Coins") + " Coins");
        if (proceeds.getDouble("EP") > 0.0D) parts.add(Math.round(proceeds.getDouble("EP")) + " EP");
        ListTag items = proceeds.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) parts.add(ItemStack.parseOptional(player.getServer().registryAccess(), items.getCompound(i)).toString());
        return String.join(", ", parts);
    }

    private static String price(CompoundTag listing) {
        // Rounds only for display; an unknown currency falls through to the item form, showing the
        // amount followed by the PriceItem id.
        long amount = Math.round(listing.getDouble("Price"));
        return switch (listing.getString("Currency")) {
            case "coins" -> amount + " Coins";
            case "ep" -> amount + " EP";
            default -> amount + " " + listing.getString("PriceItem");
        };
    }

    private static ItemStack goods(ServerPlayer player, CompoundTag listing) {
        return ItemStack.parseOptional(player.getServer().registryAccess(), listing.getCompound("Goods"));
    }

    private static boolean takeItems(Inventory inventory, Item item, int count) {
        int held = 0;
        // First pass counts every matching stack, so the second pass only runs when the whole
        // price is present.
        for (int i = 0; i < inventory.getContainerSize(); i++) if (inventory.getItem(i).is(item)) held += inventory.getItem(i).getCount();
        if (held < count) return false;
        // Takes from the lowest slots first: a price of 10 against stacks of 4 and 8 empties the
        // first and leaves 2 in the second.
        for (int i = 0, left = count; i < inventory.getContainerSize() && left > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.is(item)) continue;
            int taken = Math.min(left, stack.getCount());
            stack.shrink(taken);
            left -= taken;
            // Slots that run out are set to EMPTY explicitly before the inventory is marked
            // changed.
            if (stack.isEmpty()) inventory.setItem(i, ItemStack.EMPTY);
        }
        inventory.setChanged();
        return true;
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // Inventory.add reports false when the stack could not be fully stored, and the remainder
        // is then dropped at the player's feet.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    /**
     * The registered item under the id, or null for an unknown id or air.
     */
    private static Item item(ResourceLocation id) {
        // The built-in item registry returns air for keys it lacks, so the air test below is what
        // rejects unknown ids.
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        return item == null || item == Items.AIR ? null : item;
    }

    /**
     * Probability is rounded to a whole number for the menu subtitle.
     */
    private static String balances(ServerPlayer player) {
        return "Coins: " + CoinManager.balance(player) + " | Probability: " + Math.round(ConstellationData.probability(player));
    }

    /**
     * Any non-numeric page falls back to 0, the first page; out-of-range numbers are clamped later
     * by openItems.
     */
    private static int parse(String page) {
        try {
            return Integer.parseInt(page);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    /**
     * Returns 0 so command paths can return a refusal directly.
     */
    private static int refuse(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }
}
