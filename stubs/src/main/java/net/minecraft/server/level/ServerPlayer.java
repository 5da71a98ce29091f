// Stand-in for the host's server-side player, written from this project's callers.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public ServerStatsCounter getStats() { return stats; }

    /** Counts a custom statistic, such as the distance walked. */
    public void awardStat(ResourceLocation stat, int amount) { stats.increment(Stats.CUSTOM, stat, amount); }

    @Override
    public void tick() {
        super.tick();
        awardStat(Stats.PLAY_TIME, 1);
    }

    public void setPermissionLevel(int level) { this.permissionLevel = level; }

    /** Closes the menu here and the screen on the player's client, when the console plays it. */
    @Override
    public void closeContainer() {
        super.closeContainer();
        Minecraft client = Minecraft.getInstance();
        if (client.player != null && client.player.getUUID().equals(getUUID())) client.setScreen(null);
    }

    /**
     * Reads the level set through setPermissionLevel, where the game looks the player up in the
     * server's operator list instead.
     */
    @Override
    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    /**
     * Prints to the console instead of sending a chat packet to the client.
     */
    @Override
    public void sendSystemMessage(Component message) {
        host.Console.print("[to " + getGameProfile().getName() + "] " + message.getString());
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) host.Console.print("[actionbar " + getGameProfile().getName() + "] " + message.getString());
        else sendSystemMessage(message);
    }

    /**
     * Prints only the sound's id and ignores source, volume and pitch, where the game sends a
     * sound packet.
     */
    @Override
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        host.Console.print("[sound " + getGameProfile().getName() + "] " + sound.getLocation());
    }

    @Override
    public void onUpdateAbilities() {
        host.Console.print("[packet " + getGameProfile().getName() + "] abilities mayfly=" + getAbilities().mayfly
                + " flying=" + getAbilities().flying);
    }

    /**
     * Takes over what the host carries from the player entity this one replaces: the permission level, the
     * attachments and the "PlayerPersisted" data; everything when the old one did not die.
     */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        permissionLevel = old.permissionLevel;
        if (keepEverything) {
            load(old.saveWithoutId(new CompoundTag()));
            return;
        }
        // Unlike the game, a death carries no inventory or experience over here, even under the
        // keepInventory rule.
        hostAttachments().merge(old.hostAttachments().copy());
        if (old.getPersistentData().contains("PlayerPersisted")) {
            getPersistentData().put("PlayerPersisted", old.getPersistentData().getCompound("PlayerPersisted").copy());
        }
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), serverLevel(), permissionLevel, getGameProfile().getName(), server, this);
    }
}
