// Stand-in for the host's player, written from this project's callers.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        this.inventoryMenu = new InventoryMenu(inventory, true, this);
        this.containerMenu = inventoryMenu;
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.1D);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1.0D);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    public abstract boolean hasPermissions(int level);

    public boolean isCreative() { return abilities.instabuild; }

    /** Sends the abilities to the player's client. */
    public void onUpdateAbilities() {
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.getItem(Inventory.OFFHAND_SLOT);
            default -> inventory.getItem(Inventory.ARMOR_START + slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setItem(switch (slot) {
            case MAINHAND -> inventory.selected;
            case OFFHAND -> Inventory.OFFHAND_SLOT;
            default -> Inventory.ARMOR_START + slot.getIndex();
        }, stack);
    }

    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    /** Throws the stack into the level in front of the player. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        // includeThrowerName is ignored here; Minecraft uses it to record the thrower.
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3D, getZ(), stack);
        item.setDeltaMovement(getLookAngle().scale(0.3D));
        level().addFreshEntity(item);
        return item;
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    @Override
    public void tick() {
        super.tick();
        // NeoForge also posts PlayerTickEvent.Pre before the tick; only Post is posted here.
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        abilities.addSaveData(tag);
        tag.putInt("SelectedItemSlot", inventory.selected);
        ListTag items = new ListTag();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (inventory.getItem(i).isEmpty()) continue;
            CompoundTag item = (CompoundTag) inventory.getItem(i).save(level().registryAccess());
            // Armor and offhand go under slots 36 to 40 here, while Minecraft writes 100 to 103
            // and 150.
            item.putByte("Slot", (byte) i);
            items.add(item);
        }
        tag.put("Inventory", items);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        abilities.loadSaveData(tag);
        inventory.selected = tag.getInt("SelectedItemSlot");
        ListTag items = tag.getList("Inventory", Tag.TAG_COMPOUND);
        // Slots absent from the tag keep their stack, unlike Minecraft, which clears the inventory
        // first.
        for (int i = 0; i < items.size(); i++) {
            inventory.setItem(items.getCompound(i).getByte("Slot"), ItemStack.parseOptional(level().registryAccess(), items.getCompound(i)));
        }
    }
}
