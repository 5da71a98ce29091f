/*
 * Provides one slotless, list-style container menu shared by many features. The server gives it a
 * kind, a title, a subtitle, a context string and entries, and open sends the same values through
 * the extended-menu buffer so the client rebuilds the menu. Clicks arrive as button ids:
 * clickMenuButton maps each id to an entry's action string and routes it by kind. Routing also
 * depends on the context prefix for HUB and on a banquet prefix for three kinds. Each string and
 * the entry count have limits that write and the buffer constructor apply alike.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.avatar.AvatarMenus;
import com.jz.jeremistensura.nebula.NebulaMenus;
import com.jz.jeremistensura.registry.ModMenus;
import com.jz.jeremistensura.returner.ReturnerManager;
import com.jz.jeremistensura.scenario.BanquetSessionController;
import com.jz.jeremistensura.scenario.ScenarioShop;
import com.jz.jeremistensura.skill.AdaptorSkill;
import com.jz.jeremistensura.skill.AwakeningManager;
import com.jz.jeremistensura.skill.DawnOfCreationManager;
import com.jz.jeremistensura.skill.DeadlySentencingManager;
import com.jz.jeremistensura.skill.DivineBlessingMenus;
import com.jz.jeremistensura.skill.LimiterManager;
import com.jz.jeremistensura.skill.OneForAllManager;
import com.jz.jeremistensura.skill.PatronageManager;
import com.jz.jeremistensura.skill.RegressorSkill;
import com.jz.jeremistensura.skill.SalesmanManager;

import dev.architectury.registry.menu.MenuRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class TensuraListMenu extends AbstractContainerMenu {
    /**
     * Upper bound on entries written to and accepted from the network buffer.
     */
    private static final int MAX_ENTRIES = 8192;

    /**
     * The action string is what gets routed on click; the three-argument form leaves the icon
     * empty.
     */
    public record Entry(String label, String detail, String action, String icon) {
        public Entry(String label, String detail, String action) {
            this(label, detail, action, "");
        }
    }

    /**
     * The ordinal is the wire id, read back by position in values().
     */
    public enum Kind {SHOP, ADAPTOR, REGRESSOR, RULE, SCENARIO, ADMIN, STORY, RETURNER, BLESSING, NEBULA, HUB, ADMIN_HUB, SCENARIO_POPUP, DIALOGUE, AVATAR, ONE_FOR_ALL, COURT, SALESMAN, PATRONAGE}

    private final Kind kind;
    private final String title;
    private final String subtitle;
    /**
     * Extra routing hint; HUB menus check its prefix.
     */
    private final String context;
    private final List<Entry> entries;

    /**
     * Client-side constructor: Java evaluates arguments left to right, so the reads follow the
     * write order of kind, title, subtitle, context, entries.
     */
    public TensuraListMenu(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        this(containerId, readKind(buf), buf.readUtf(256), buf.readUtf(2048), buf.readUtf(2048), readEntries(buf));
    }

    public TensuraListMenu(int containerId, Kind kind, String title, String subtitle, List<Entry> entries) {
        this(containerId, kind, title, subtitle, "", entries);
    }

    public TensuraListMenu(int containerId, Kind kind, String title, String subtitle, String context, List<Entry> entries) {
        super(ModMenus.TENSURA_LIST_MENU.get(), containerId);
        // Nulls become SHOP, empty strings or an empty list, so accessors never return null; the
        // entries are copied into a new list.
        this.kind = kind == null ? Kind.SHOP : kind;
        this.title = title == null ? "" : title;
        this.subtitle = subtitle == null ? "" : subtitle;
        this.context = context == null ? "" : context;
        this.entries = new ArrayList<>(entries == null ? List.of() : entries);
    }

    private static Kind readKind(FriendlyByteBuf buf) {
        int id = buf.readInt();
        Kind[] values = Kind.values();
        // Unknown ids fall back to SHOP rather than throwing.
        return id >= 0 && id < values.length ? values[id] : Kind.SHOP;
    }

    private static List<Entry> readEntries(FriendlyByteBuf buf) {
        // A negative count becomes 0 and a larger one is cut to 8192.
        int size = Math.max(0, Math.min(MAX_ENTRIES, buf.readInt()));
        List<Entry> out = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Per-field limits 1024, 4096, 1024, 256 match the ones in write.
            out.add(new Entry(buf.readUtf(1024), buf.readUtf(4096), buf.readUtf(1024), buf.readUtf(256)));
        }
        return out;
    }

    private static void write(FriendlyByteBuf buf, Kind kind, String title, String subtitle, String context, List<Entry> entries) {
        buf.writeInt((kind == null ? Kind.SHOP : kind).ordinal());
        buf.writeUtf(fit(title, 256), 256);
        buf.writeUtf(fit(subtitle, 2048), 2048);
        buf.writeUtf(fit(context, 2048), 2048);

        // Only the first MAX_ENTRIES entries are written, with null fields sent as empty strings
        // via fit.
        int size = Math.min(MAX_ENTRIES, entries == null ? 0 : entries.size());
        buf.writeInt(size);
        for (int i = 0; i < size; i++) {
            Entry e = entries.get(i);
            buf.writeUtf(fit(e.label(), 1024), 1024);
            buf.writeUtf(fit(e.detail(), 4096), 4096);
            buf.writeUtf(fit(e.action(), 1024), 1024);
            buf.writeUtf(fit(e.icon(), 256), 256);
        }
    }

    /**
     * writeUtf rejects strings longer than its maximum, so values are cut first; a 300-character
     * title keeps its first 256 characters.
     */
    private static String fit(String value, int maximum) {
        if (value == null) return "";
        return value.length() <= maximum ? value : value.substring(0, maximum);
    }

    public static void open(ServerPlayer player, Kind kind, String title, String subtitle, List<Entry> entries) {
        open(player, kind, title, subtitle, "", entries);
    }

    public static void open(ServerPlayer player, Kind kind, String title, String subtitle, String context, List<Entry> entries) {
        MenuProvider provider = new MenuProvider() {
            @Override
            public Component getDisplayName() {
                // A null title falls back to a fixed mod name.
                return Component.literal(title == null ? "Jeremi's Tensura" : title);
            }

            @Override
            public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
                // The server-side menu gets the untruncated values given to open.
                return new TensuraListMenu(containerId, kind, title, subtitle, context, entries);
            }
        };
        // The buffer writer fills the data that the client's buffer constructor reads back.
        MenuRegistry.openExtendedMenu(player, provider, buf -> write(buf, kind, title, subtitle, context, entries));
    }

    public Kind kind() {
        return kind;
    }

    public String titleText() {
        return title;
    }

    public String subtitleText() {
        return subtitle;
    }

    public String context() {
        return context;
    }

    public List<Entry> entries() {
        return entries;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // With no slots, shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu never closes for distance or block checks.
        return true;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only the server acts on clicks.
        if (!(player instanceof ServerPlayer serverPlayer)) return false;
        // Button ids past the entry list address the same entries in reverse mode
        boolean reverse = id >= entries.size();
        // Example: with 5 entries, id 7 is entry 2 in reverse mode; ids 10 and above are rejected
        // below.
        int entryId = reverse ? id - entries.size() : id;
        if (entryId < 0 || entryId >= entries.size()) return false;
        String action = entries.get(entryId).action();
        // Entries with blank actions act as inert labels.
        if (action == null || action.isBlank()) return false;
        // Only RULE menus see the reverse flag; for other kinds a reverse id acts like the forward
        // one.
        if (reverse && kind == Kind.RULE) {
            action = action + "|__reverse";
        }

        if (kind == Kind.SHOP) {
            return ScenarioShop.handleGuiAction(serverPlayer, action);
        }
        if (kind == Kind.ADAPTOR) {
            return handleAdaptor(serverPlayer, action);
        }
        if (kind == Kind.REGRESSOR) {
            return handleRegressor(serverPlayer, action);
        }
        if (kind == Kind.RULE) {
            return RuleTensuraMenus.handle(serverPlayer, action);
        }
        // The banquet prefix is checked before the general SCENARIO handler, since the first
        // matching branch wins.
        if (kind == Kind.SCENARIO && action.startsWith("banquet|")) {
            return BanquetSessionController.handleGui(serverPlayer, action);
        }
        if (kind == Kind.SCENARIO) {
            return ScenarioTensuraMenus.handle(serverPlayer, action);
        }
        if (kind == Kind.ADMIN) {
            return DawnOfCreationManager.handleGuiAction(serverPlayer, action);
        }
        if (kind == Kind.STORY) {
            return StoryArchiveMenus.handle(serverPlayer, action);
        }
        if (kind == Kind.RETURNER) {
            return ReturnerManager.handleGuiAction(serverPlayer, action);
        }
        if (kind == Kind.BLESSING) {
            return DivineBlessingMenus.handle(serverPlayer, action);
        }
        if (kind == Kind.NEBULA) {
            return NebulaMenus.handle(serverPlayer, action);
        }
        // HUB context prefixes divert to awakening or limiter handling before the generic player
        // hub.
        if (kind == Kind.HUB && context.startsWith("awakening")) {
            return AwakeningManager.handle(serverPlayer, action);
        }
        if (kind == Kind.HUB && context.startsWith("limiter")) {
            return LimiterManager.handle(serverPlayer, action);
        }
        if (kind == Kind.HUB) {
            return HubMenus.handlePlayer(serverPlayer, action);
        }
        if (kind == Kind.ADMIN_HUB) {
            return HubMenus.handleAdmin(serverPlayer, action);
        }
        if (kind == Kind.SCENARIO_POPUP && action.startsWith("banquet|")) {
            return BanquetSessionController.handleGui(serverPlayer, action);
        }
        if (kind == Kind.SCENARIO_POPUP) {
            return ScenarioTensuraMenus.handlePopup(serverPlayer, action);
        }
        // DIALOGUE handles only banquet actions; anything else falls through to false.
        if (kind == Kind.DIALOGUE && action.startsWith("banquet|")) {
            return BanquetSessionController.handleGui(serverPlayer, action);
        }
        if (kind == Kind.AVATAR) {
            return AvatarMenus.handle(serverPlayer, action);
        }
        if (kind == Kind.ONE_FOR_ALL) {
            return OneForAllManager.handleGuiAction(serverPlayer, action);
        }
        if (kind == Kind.SALESMAN) {
            return SalesmanManager.handle(serverPlayer, action);
        }
        if (kind == Kind.PATRONAGE) {
            return PatronageManager.handle(serverPlayer, action);
        }
        if (kind == Kind.COURT) {
            return DeadlySentencingManager.handleGui(serverPlayer, action);
        }
        // Kinds with no matching branch report the click as unhandled.
        return false;
    }

    /**
     * Actions look like verb|id with an optional third slot field; fewer than two parts is
     * rejected.
     */
    private static boolean handleAdaptor(ServerPlayer player, String action) {
        String[] parts = action.split("\\|", -1);
        if (parts.length < 2) return false;
        switch (parts[0]) {
            case "archive" -> AdaptorSkill.openArchiveSlotMenu(player, parts[1]);
            case "slot" -> {
                // A slot action without a third part does nothing yet still returns true; a
                // non-numeric slot returns false.
                if (parts.length >= 3) {
                    try {
                        AdaptorSkill.commandArchiveToSlot(player, parts[1], Integer.parseInt(parts[2]));
                    } catch (NumberFormatException ignored) {
                        return false;
                    }
                }
            }
            case "defend" -> AdaptorSkill.commandDefend(player, parts[1]);
            case "delete" -> AdaptorSkill.commandDelete(player, parts[1]);
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * The first segment selects the command; commands missing their arguments are skipped but
     * still count as handled.
     */
    private static boolean handleRegressor(ServerPlayer player, String action) {
        String[] parts = action.split("\\|", -1);
        if (parts.length == 0) return false;
        switch (parts[0]) {
            case "open_initial" -> RegressorSkill.openInitialArchive(player);
            case "open_category" -> {
                if (parts.length >= 2) RegressorTensuraMenus.openInitialCategory(player, parts[1]);
            }
            case "open_worldlines" -> RegressorSkill.openWorldlineArchive(player);
            case "toggle" -> {
                if (parts.length >= 3) RegressorSkill.toggleArchiveSelection(player, parts[1], parts[2]);
            }
            // Always cycles the race category.
            case "cycle_race" -> RegressorSkill.cycleArchiveCategory(player, "race");
            case "confirm" -> RegressorSkill.confirmArchive(player);
            case "open_transmission" -> RegressorSkill.openTransmissionMenu(player);
            case "priority" -> {
                if (parts.length >= 2) RegressorSkill.prioritizeTransmission(player, parts[1]);
            }
            default -> {
                return false;
            }
        }
        return true;
    }
}
