/*
 * World saved data that pairs two portal endpoints under a pair id, tracking which nebula and
 * purchaser each pair belongs to. A single instance lives in the overworld's data storage, so
 * lookups span all dimensions. Callers create a link first, then register its headquarters and
 * outside endpoints one at a time, and look up the opposite side by position. Every mutating
 * method marks the data dirty so the game writes it through save.
 */
package com.jz.jeremistensura.nebula;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class NebulaPortalSavedData extends SavedData {
    private static final String FILE = "jeremis_tensura_nebula_portals";
    private static final SavedData.Factory<NebulaPortalSavedData> FACTORY =
            new SavedData.Factory<>(NebulaPortalSavedData::new, NebulaPortalSavedData::load);

    /**
     * The headquarters flag picks which side of a Link this endpoint fills.
     */
    public record Endpoint(ResourceKey<Level> dimension, BlockPos pos, boolean headquarters) {
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Dimension", dimension.location().toString());
            // The position is packed into a single long and unpacked with BlockPos.of on load.
            tag.putLong("Position", pos.asLong());
            tag.putBoolean("Headquarters", headquarters);
            return tag;
        }

        static Endpoint load(CompoundTag tag) {
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("Dimension"));
            // A dimension string that does not parse yields no endpoint, so that side of the link
            // loads empty.
            if (id == null) return null;
            return new Endpoint(ResourceKey.create(Registries.DIMENSION, id),
                    BlockPos.of(tag.getLong("Position")),
                    tag.getBoolean("Headquarters"));
        }
    }

    /**
     * Holds at most one headquarters endpoint and one outside endpoint. Either side may be null
     * until it is registered.
     */
    public static final class Link {
        private final UUID pairId;
        private final UUID nebulaId;
        private final UUID purchaserId;
        private Endpoint headquarters;
        private Endpoint outside;

        Link(UUID pairId, UUID nebulaId, UUID purchaserId) {
            this.pairId = pairId;
            this.nebulaId = nebulaId;
            this.purchaserId = purchaserId;
        }

        public UUID pairId() {
            return pairId;
        }

        public UUID nebulaId() {
            return nebulaId;
        }

        public UUID purchaserId() {
            return purchaserId;
        }

        public Endpoint headquarters() {
            return headquarters;
        }

        public Endpoint outside() {
            return outside;
        }

        /**
         * Given one endpoint's location, returns the opposite endpoint, which can be null if it is
         * not registered yet. Returns null when neither side is at that location.
         */
        public Endpoint other(ResourceKey<Level> dimension, BlockPos pos) {
            if (matches(headquarters, dimension, pos)) return outside;
            if (matches(outside, dimension, pos)) return headquarters;
            return null;
        }

        private static boolean matches(Endpoint endpoint, ResourceKey<Level> dimension, BlockPos pos) {
            return endpoint != null && endpoint.dimension().equals(dimension) && endpoint.pos().equals(pos);
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Pair", pairId);
            tag.putUUID("Nebula", nebulaId);
            tag.putUUID("Purchaser", purchaserId);
            if (headquarters != null) tag.put("Headquarters", headquarters.save());
            if (outside != null) tag.put("Outside", outside.save());
            return tag;
        }

        static Link load(CompoundTag tag) {
            if (!tag.hasUUID("Pair") || !tag.hasUUID("Nebula") || !tag.hasUUID("Purchaser")) return null;
            Link link = new Link(tag.getUUID("Pair"), tag.getUUID("Nebula"), tag.getUUID("Purchaser"));
            if (tag.contains("Headquarters", Tag.TAG_COMPOUND)) {
                link.headquarters = Endpoint.load(tag.getCompound("Headquarters"));
            }
            if (tag.contains("Outside", Tag.TAG_COMPOUND)) {
                link.outside = Endpoint.load(tag.getCompound("Outside"));
            }
            return link;
        }
    }

    /**
     * Insertion order decides which link at() finds first and the order in which links are saved.
     */
    private final Map<UUID, Link> links = new LinkedHashMap<>();

    public static NebulaPortalSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public Link create(UUID pairId, UUID nebulaId, UUID purchaserId) {
        Link link = new Link(pairId, nebulaId, purchaserId);
        // A pair id that already exists is replaced by a new link with no endpoints.
        links.put(pairId, link);
        setDirty();
        return link;
    }

    public Link link(UUID pairId) {
        return pairId == null ? null : links.get(pairId);
    }

    /**
     * Linear scan over all links, matching either side by dimension and exact position.
     */
    public Link at(ResourceKey<Level> dimension, BlockPos pos) {
        for (Link link : links.values()) {
            if (Link.matches(link.headquarters, dimension, pos) || Link.matches(link.outside, dimension, pos)) {
                return link;
            }
        }
        return null;
    }

    public List<Link> linksForNebula(UUID nebulaId) {
        return links.values().stream().filter(link -> link.nebulaId().equals(nebulaId)).toList();
    }

    public void remove(UUID pairId) {
        // Marks dirty only when a link was actually removed.
        if (pairId != null && links.remove(pairId) != null) setDirty();
    }

    public boolean register(UUID pairId, Endpoint endpoint) {
        Link link = link(pairId);
        if (link == null || endpoint == null) return false;
        if (endpoint.headquarters()) {
            // An already-filled side is refused, so moving an endpoint requires clearing it first.
            if (link.headquarters != null) return false;
            link.headquarters = endpoint;
        } else {
            if (link.outside != null) return false;
            link.outside = endpoint;
        }
        setDirty();
        return true;
    }

    public void clearEndpoints(UUID pairId) {
        Link link = link(pairId);
        if (link == null) return;
        link.headquarters = null;
        link.outside = null;
        setDirty();
    }

    public void clearEndpoint(ResourceKey<Level> dimension, BlockPos pos) {
        Link link = at(dimension, pos);
        if (link == null) return;
        // Both sides are checked, so if both endpoints share this location, both are cleared.
        if (Link.matches(link.headquarters, dimension, pos)) link.headquarters = null;
        if (Link.matches(link.outside, dimension, pos)) link.outside = null;
        setDirty();
    }

    private static NebulaPortalSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        NebulaPortalSavedData data = new NebulaPortalSavedData();
        ListTag list = tag.getList("Links", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            Link link = Link.load(list.getCompound(i));
            // Entries lacking any of the three UUIDs are skipped.
            if (link != null) data.links.put(link.pairId(), link);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        links.values().forEach(link -> list.add(link.save()));
        tag.put("Links", list);
        return tag;
    }

    /**
     * Drops every portal link bought by the given player.
     */
    public void forgetDeletedPlayer(UUID id) {
        if (id == null) return;
        // Marks dirty even when no link matched.
        links.values().removeIf(link -> id.equals(link.purchaserId()));
        setDirty();
    }
}
