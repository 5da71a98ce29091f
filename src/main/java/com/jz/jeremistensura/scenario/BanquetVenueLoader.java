/*
 * Loads an embedded, compressed venue structure, decodes its block palette and 16×16×16 section
 * patterns, and returns a Placement that writes the blocks into the level a bounded number of
 * cells per tick call. Raw iron, raw gold and structure void palette entries are not placed. They
 * are cleared to air and recorded as markers at their world positions. After placement finishes,
 * spawnGuests turns the collected markers into named, invulnerable NPCs and a host, and ensureHost
 * keeps that host at its fixed spot. Markers accumulate during ticking, so the list is only
 * complete once finished() returns true.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class BanquetVenueLoader {
    /**
     * World position that structure-local (0,0,0) maps to; every placed block is ORIGIN offset by
     * its local coordinates, and spawnGuests' cleanup box starts here.
     */
    public static final BlockPos ORIGIN = new BlockPos(271, -21, -501);
    public static final BlockPos ENTRY = new BlockPos(357, 28, -480);
    /**
     * Works out to world (357, 30, -248); ensureHost searches around it, and the host itself
     * stands two blocks lower.
     */
    public static final BlockPos HOST_MARKER = ORIGIN.offset(86, 51, 253);

    private static final String RESOURCE = "/assets/jeremis_tensura/structures/constellationbanquet.ustruct";
    /**
     * Captures key:"value" pairs, with the key made of letters and underscores. For example,
     * Name:"minecraft:stone" yields group 1 Name and group 2 minecraft:stone. A value containing a
     * double quote cannot match.
     */
    private static final Pattern STRING_FIELD = Pattern.compile("([A-Za-z_]+):\\\"([^\\\"]*)\\\"");
    /**
     * Marker codes stored per palette id in markerTypes; zero there means an ordinary block.
     */
    private static final int MARK_MYTH = 178;
    private static final int MARK_GOLD = 243;
    private static final int MARK_DOKKAEBI = 284;

    private BanquetVenueLoader() {}

    /**
     * World position plus one of the MARK_ codes.
     */
    public record Marker(BlockPos pos, int type) {}

    /**
     * Coordinates are in 16-block section units; blocks holds 4096 palette ids in the cell order
     * decoded by Placement.tick.
     */
    private record Section(int x, int y, int z, short[] blocks) {}

    /**
     * Resumable cursor over all sections and cells, so a large structure can be spread across many
     * tick calls.
     */
    public static final class Placement {
        private final ServerLevel level;
        private final BlockState[] palette;
        private final int[] markerTypes;
        private final List<Section> sections;
        private final int width;
        private final int height;
        private final int length;
        private final List<Marker> markers = new ArrayList<>();
        /**
         * sectionIndex and cellIndex together are the resume point; cellIndex runs 0 to 4095
         * within the current section.
         */
        private int sectionIndex;
        private int cellIndex;
        private int placed;
        private boolean finished;

        private Placement(ServerLevel level, BlockState[] palette, int[] markerTypes, List<Section> sections,
                          int width, int height, int length) {
            this.level = level;
            this.palette = palette;
            this.markerTypes = markerTypes;
            this.sections = sections;
            this.width = width;
            this.height = height;
            this.length = length;
            // With no sections there is nothing to place, so tick returns at once.
            this.finished = sections.isEmpty();
        }

        public boolean finished() {
            return finished;
        }

        public int sectionsDone() {
            return sectionIndex;
        }

        public int totalSections() {
            return sections.size();
        }

        public int blocksPlaced() {
            return placed;
        }

        public List<Marker> markers() {
            // List.copyOf returns an unmodifiable snapshot, so callers cannot alter the internal
            // list.
            return List.copyOf(markers);
        }

        /**
         * Visits up to maxCells cells, at least one even for zero or negative input. Every visited
         * cell uses budget, including air, markers and out-of-bounds cells, so the budget limits
         * cells visited, not blocks written.
         */
        public void tick(int maxCells) {
            if (finished) return;
            int budget = Math.max(1, maxCells);
            while (budget-- > 0 && sectionIndex < sections.size()) {
                Section section = sections.get(sectionIndex);
                // Ids are stored as shorts; the unsigned conversion restores ids up to 65535,
                // which a 65536-entry palette can need.
                int paletteId = Short.toUnsignedInt(section.blocks()[cellIndex]);
                // Id 0 is always air (load enforces this) and is skipped without any lookup.
                if (paletteId > 0 && paletteId < palette.length) {
                    // The low 4 bits are x, the next 4 are z, and the next 4 are y. For example,
                    // cellIndex 300 gives x=12, z=2, y=1.
                    int localX = cellIndex & 0xF;
                    int localZ = (cellIndex >> 4) & 0xF;
                    int localY = (cellIndex >> 8) & 0xF;
                    int x = section.x() * 16 + localX;
                    int y = section.y() * 16 + localY;
                    int z = section.z() * 16 + localZ;
                    // Edge sections extend past the structure. For example, 11 sections cover 176
                    // columns but the width is 172, so the extra cells are skipped.
                    if (x < width && y < height && z < length) {
                        BlockPos pos = ORIGIN.offset(x, y, z);
                        // A marker cell is cleared to air instead of receiving its marker block.
                        // Flag 2 sends the change to clients without neighbour updates.
                        if (markerTypes[paletteId] != 0) {
                            markers.add(new Marker(pos, markerTypes[paletteId]));
                            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
                        } else if (!palette[paletteId].isAir()) {
                            level.setBlock(pos, palette[paletteId], 2);
                            placed++;
                        }
                    }
                }
                cellIndex++;
                // After all 4096 cells of a section are visited, the cursor moves on to the next
                // section.
                if (cellIndex == 4096) {
                    cellIndex = 0;
                    sectionIndex++;
                }
            }
            if (sectionIndex >= sections.size()) finished = true;
        }
    }

    /**
     * Gives a finished Placement with the venue's fixed dimensions, no sections and no markers, so
     * blocksPlaced is 0 and markers() is empty.
     */
    public static Placement completed(ServerLevel level) {
        return new Placement(level, new BlockState[0], new int[0], List.of(), 172, 94, 267);
    }

    /**
     * Reads an uncompressed header of a magic int and a version, then inflates the rest in a fixed
     * order: dimensions, source offset, palette, section patterns and section mappings. After
     * those come block entity data, entity data (version 2 only) and namespaces, which are read
     * only to advance past them. Any format violation becomes an IOException.
     */
    public static Placement load(ServerLevel level) throws IOException {
        InputStream rawStream = BanquetVenueLoader.class.getResourceAsStream(RESOURCE);
        if (rawStream == null) throw new IOException("Missing embedded banquet structure: " + RESOURCE);
        try (DataInputStream raw = new DataInputStream(new BufferedInputStream(rawStream))) {
            // The first int must equal this fixed constant; version 2 differs from 1 only by the
            // extra entity block read below.
            if (raw.readInt() != 0x55535452) throw new IOException("Invalid USTRUCT magic");
            int version = raw.readInt();
            if (version != 1 && version != 2) throw new IOException("Invalid banquet structure header");
            // Everything after the 8-byte header is zlib-inflated; closing this stream also closes
            // the underlying resource stream.
            try (DataInputStream input = new DataInputStream(new BufferedInputStream(new InflaterInputStream(raw)))) {
                int width = readVarInt(input);
                int height = readVarInt(input);
                int length = readVarInt(input);
                // Only one fixed size is accepted, the same one completed() uses and spawnGuests'
                // cleanup box spans.
                if (width != 172 || height != 94 || length != 267) {
                    throw new IOException("Unexpected banquet structure dimensions: " + width + "," + height + "," + length);
                }
                // Source offset, not used for placement
                readSignedVarInt(input);
                readSignedVarInt(input);
                readSignedVarInt(input);
                int paletteSize = readVarInt(input);
                // An upper bound of 65536 keeps every id representable as an unsigned short in
                // Section.blocks.
                if (paletteSize <= 0 || paletteSize > 65536) {
                    throw new IOException("Invalid block palette size: " + paletteSize);
                }
                BlockState[] palette = new BlockState[paletteSize];
                int[] markerTypes = new int[paletteSize];
                // Each entry is text of key:"value" pairs. Name becomes the block id and every
                // other key becomes a property, and the result is rebuilt as the NBT form that
                // NbtUtils.readBlockState expects.
                for (int i = 0; i < paletteSize; i++) {
                    String encoded = readString(input, 16_384, "block palette entry");
                    CompoundTag stateTag = new CompoundTag();
                    CompoundTag propertiesTag = new CompoundTag();
                    Matcher matcher = STRING_FIELD.matcher(encoded);
                    while (matcher.find()) {
                        if (matcher.group(1).equals("Name")) {
                            stateTag.putString("Name", matcher.group(2));
                        } else {
                            propertiesTag.putString(matcher.group(1), matcher.group(2));
                        }
                    }
                    String blockId = stateTag.getString("Name");
                    // Marker entries are still parsed into real block states; only markerTypes
                    // marks them for special handling in tick.
                    if (blockId.equals("minecraft:raw_iron_block")) markerTypes[i] = MARK_MYTH;
                    else if (blockId.equals("minecraft:raw_gold_block")) markerTypes[i] = MARK_GOLD;
                    else if (blockId.equals("minecraft:structure_void")) markerTypes[i] = MARK_DOKKAEBI;
                    if (!propertiesTag.isEmpty()) stateTag.put("Properties", propertiesTag);
                    // Parse failures from the registry lookup are rethrown as IOException naming
                    // the index and the raw entry text.
                    try {
                        palette[i] = NbtUtils.readBlockState(level.registryAccess().lookupOrThrow(Registries.BLOCK), stateTag);
                    } catch (RuntimeException error) {
                        throw new IOException("Invalid block state in palette " + i + ": " + encoded, error);
                    }
                }
                // tick treats id 0 as empty without checking the palette, so that entry must
                // really be air.
                if (!palette[0].isAir()) throw new IOException("USTRUCT palette entry 0 must be air");

                // Patterns are shared 4096-cell templates; several sections can reference the same
                // one.
                int patternCount = readVarInt(input);
                if (patternCount > 100_000) throw new IOException("Invalid section pattern count: " + patternCount);
                int[][] patterns = new int[patternCount][];
                for (int pattern = 0; pattern < patternCount; pattern++) {
                    byte[] encoded = readBytes(input, 65_536, "section pattern");
                    patterns[pattern] = decodePattern(encoded, paletteSize);
                }

                int sectionCount = readVarInt(input);
                // The maximum is ceil(172/16)·ceil(94/16)·ceil(267/16) = 11·6·17 = 1122 sections.
                int maxSections = ((width + 15) / 16) * ((height + 15) / 16) * ((length + 15) / 16);
                if (sectionCount < 0 || sectionCount > maxSections) {
                    throw new IOException("Invalid section mapping count: " + sectionCount);
                }
                List<Section> sections = new ArrayList<>(sectionCount);
                for (int i = 0; i < sectionCount; i++) {
                    // Coordinates are zigzag-signed on the wire but must fall inside the section
                    // grid computed from the dimensions.
                    int sx = readSignedVarInt(input);
                    int sy = readSignedVarInt(input);
                    int sz = readSignedVarInt(input);
                    int patternIndex = readVarInt(input);
                    if (sx < 0 || sx >= ((width + 15) / 16)
                            || sy < 0 || sy >= ((height + 15) / 16)
                            || sz < 0 || sz >= ((length + 15) / 16)) {
                        throw new IOException("Out of range section coordinates: " + sx + "," + sy + "," + sz);
                    }
                    if (patternIndex < 0 || patternIndex >= patterns.length) {
                        throw new IOException("Invalid section pattern index: " + patternIndex);
                    }
                    // Each section gets its own short copy; the narrowing cast keeps the low 16
                    // bits, which tick widens back as unsigned.
                    short[] blocks = new short[4096];
                    for (int cell = 0; cell < blocks.length; cell++) {
                        blocks[cell] = (short) patterns[patternIndex][cell];
                    }
                    sections.add(new Section(sx, sy, sz, blocks));
                }

                // Nothing from these remaining blocks is used, but they are consumed so that
                // malformed counts or lengths still fail the load.
                skipByteArrays(input, "block entity NBT");
                skipBlockEntityReferences(input);
                if (version >= 2) {
                    skipByteArrays(input, "entity NBT");
                    skipEntityReferences(input);
                }
                skipStrings(input, "required namespace");
                return new Placement(level, palette, markerTypes, sections, width, height, length);
            }
        }
    }

    /**
     * Expands one pattern into 4096 palette ids using a leading mode byte. Mode 0 is a single id,
     * mode 1 is a single id with sparse overrides, mode 2 is run-length encoding, and mode 3 is
     * bit-packed indices into a local palette. Every id is checked against paletteSize, and
     * leftover bytes are rejected.
     */
    private static int[] decodePattern(byte[] encoded, int paletteSize) throws IOException {
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(encoded))) {
            int mode = input.readUnsignedByte();
            int[] blocks = new int[4096];
            switch (mode) {
                case 0 -> Arrays.fill(blocks, readStateId(input, paletteSize));
                case 1 -> {
                    Arrays.fill(blocks, readStateId(input, paletteSize));
                    int exceptions = readVarInt(input);
                    // At most one override per cell is allowed; a repeated index simply overwrites
                    // the earlier value.
                    if (exceptions > blocks.length) throw new IOException("Too many sparse section exceptions");
                    for (int i = 0; i < exceptions; i++) {
                        int index = readVarInt(input);
                        if (index >= blocks.length) throw new IOException("Sparse section index out of range");
                        blocks[index] = readStateId(input, paletteSize);
                    }
                }
                case 2 -> {
                    // The runs must tile all 4096 cells exactly, for example 4000 cells of id 5
                    // followed by 96 of id 0.
                    int runs = readVarInt(input);
                    if (runs <= 0 || runs > blocks.length) throw new IOException("Invalid section run count");
                    int cursor = 0;
                    for (int i = 0; i < runs; i++) {
                        int runLength = readVarInt(input);
                        int value = readStateId(input, paletteSize);
                        if (runLength <= 0 || runLength > blocks.length - cursor) {
                            throw new IOException("Invalid section run length");
                        }
                        Arrays.fill(blocks, cursor, cursor + runLength, value);
                        cursor += runLength;
                    }
                    if (cursor != blocks.length) throw new IOException("Section RLE does not cover 4096 cells");
                }
                case 3 -> {
                    int localCount = readVarInt(input);
                    if (localCount <= 0 || localCount > paletteSize) throw new IOException("Invalid local palette size");
                    int[] localPalette = new int[localCount];
                    for (int i = 0; i < localCount; i++) localPalette[i] = readStateId(input, paletteSize);
                    int bits = input.readUnsignedByte();
                    // Uses the bits needed for the largest local index, at least 1. For example, 5
                    // entries need indices up to 4, so 3 bits; 1 entry still uses 1 bit.
                    int expectedBits = Math.max(1, 32 - Integer.numberOfLeadingZeros(localCount - 1));
                    if (bits != expectedBits) throw new IOException("Invalid bits-per-value in section");
                    // Values never straddle two longs. With 3 bits, 21 values fit per long, which
                    // gives ceil(4096/21) = 196 longs, and the top bit of each long is unused.
                    int valuesPerLong = 64 / bits;
                    int expectedLongs = (blocks.length + valuesPerLong - 1) / valuesPerLong;
                    int longCount = readVarInt(input);
                    if (longCount != expectedLongs) throw new IOException("Invalid packed section length");
                    long[] data = new long[longCount];
                    for (int i = 0; i < longCount; i++) data[i] = input.readLong();
                    for (int i = 0; i < blocks.length; i++) {
                        int longIndex = i / valuesPerLong;
                        int shift = (i % valuesPerLong) * bits;
                        // Cell i sits in long i / valuesPerLong, with the lowest bits holding the
                        // first value of that long.
                        int localIndex = (int) ((data[longIndex] >>> shift) & ((1L << bits) - 1));
                        // A non-power-of-two palette leaves unused codes, for example 5 entries
                        // with 3 bits allow indices 5 to 7, so these are rejected.
                        if (localIndex >= localPalette.length) throw new IOException("Packed section palette index out of range");
                        blocks[i] = localPalette[localIndex];
                    }
                }
                default -> throw new IOException("Unknown section encoding mode: " + mode);
            }
            // For a ByteArrayInputStream, available() is exactly the number of unread bytes.
            if (input.available() != 0) throw new IOException("Trailing data in section pattern");
            return blocks;
        }
    }

    private static int readStateId(DataInputStream input, int paletteSize) throws IOException {
        int id = readVarInt(input);
        if (id >= paletteSize) throw new IOException("Unknown palette ID " + id);
        return id;
    }

    /**
     * Reads a little-endian base-128 value with 7 bits per byte and the high bit as a continuation
     * flag, up to 5 bytes. For example, 0xAC 0x02 gives 44 + (2 << 7) = 300. The fifth byte may
     * only set its low 3 bits, which keeps the result non-negative.
     */
    private static int readVarInt(DataInputStream input) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int current = input.readUnsignedByte();
            if (shift == 28 && (current & 0xF8) != 0) throw new IOException("VarInt exceeds 32 bits");
            value |= (current & 0x7F) << shift;
            if ((current & 0x80) == 0) {
                if (value < 0) throw new IOException("VarInt exceeds supported range");
                return value;
            }
        }
        throw new IOException("Malformed VarInt");
    }

    /**
     * Zigzag decoding maps 0→0, 1→-1, 2→1, 3→-2, so small magnitudes of either sign stay short.
     */
    private static int readSignedVarInt(DataInputStream input) throws IOException {
        int encoded = readUnsignedVarInt(input);
        return (encoded >>> 1) ^ -(encoded & 1);
    }

    /**
     * Unlike readVarInt, the fifth byte may use 4 bits, so all 32 bits including the sign bit are
     * reachable, as zigzag values for large negatives require.
     */
    private static int readUnsignedVarInt(DataInputStream input) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int current = input.readUnsignedByte();
            if (shift == 28 && (current & 0xF0) != 0) throw new IOException("VarInt exceeds 32 bits");
            value |= (current & 0x7F) << shift;
            if ((current & 0x80) == 0) return value;
        }
        throw new IOException("Malformed VarInt");
    }

    private static String readString(DataInputStream input, int limit, String name) throws IOException {
        return new String(readBytes(input, limit, name), StandardCharsets.UTF_8);
    }

    /**
     * A varint length prefix comes first; readNBytes returns fewer bytes at end of stream, which
     * is reported as truncation.
     */
    private static byte[] readBytes(DataInputStream input, int limit, String name) throws IOException {
        int length = readVarInt(input);
        if (length > limit) throw new IOException("Oversized " + name + ": " + length);
        byte[] bytes = input.readNBytes(length);
        if (bytes.length != length) throw new IOException("Truncated " + name);
        return bytes;
    }

    private static void skipByteArrays(DataInputStream input, String name) throws IOException {
        int count = readVarInt(input);
        if (count > 1_000_000) throw new IOException("Invalid " + name + " count");
        // The limits are up to 1,000,000 arrays of up to 16 MiB each.
        for (int i = 0; i < count; i++) readBytes(input, 16 * 1024 * 1024, name);
    }

    /**
     * Each reference is four varints, read and discarded.
     */
    private static void skipBlockEntityReferences(DataInputStream input) throws IOException {
        int count = readVarInt(input);
        if (count > 1_000_000) throw new IOException("Invalid block entity count");
        for (int i = 0; i < count; i++) {
            readVarInt(input);
            readVarInt(input);
            readVarInt(input);
            readVarInt(input);
        }
    }

    /**
     * Each entity reference is three doubles followed by a varint, all discarded.
     */
    private static void skipEntityReferences(DataInputStream input) throws IOException {
        int count = readVarInt(input);
        if (count > 1_000_000) throw new IOException("Invalid entity count");
        for (int i = 0; i < count; i++) {
            input.readDouble();
            input.readDouble();
            input.readDouble();
            readVarInt(input);
        }
    }

    private static void skipStrings(DataInputStream input, String name) throws IOException {
        int count = readVarInt(input);
        if (count > 65_536) throw new IOException("Invalid " + name + " count");
        // Each string may be at most 1024 bytes.
        for (int i = 0; i < count; i++) readString(input, 1024, name);
    }

    /**
     * First discards any tagged banquet NPCs inside the venue box, which includes an old host
     * because setup tags it too. It then walks the markers in list order. The random generator is
     * seeded from the world seed, so the same world and marker list reproduce the same choices.
     * Each constellation is spawned at most once per call, tracked in spawned.
     */
    public static void spawnGuests(ServerLevel level, List<Marker> markers) {
        AABB volume = new AABB(
                ORIGIN.getX(), ORIGIN.getY(), ORIGIN.getZ(),
                ORIGIN.getX() + 172, ORIGIN.getY() + 94, ORIGIN.getZ() + 267);
        for (LivingEntity stale : level.getEntitiesOfClass(LivingEntity.class, volume,
                entity -> entity.getPersistentData().getBoolean("JeremisBanquetNpc"))) {
            stale.discard();
        }

        Random random = new Random(level.getSeed() ^ 0x5A11A77EL);
        EnumSet<NpcConstellation> spawned = EnumSet.noneOf(NpcConstellation.class);
        for (Marker marker : markers) {
            if (marker.type() == MARK_DOKKAEBI) {
                spawnHost(level, marker.pos());
            } else if (marker.type() == MARK_MYTH || random.nextBoolean()) {
                NpcConstellation.Grade grade = marker.type() == MARK_MYTH
                        ? NpcConstellation.Grade.MYTH : NpcConstellation.Grade.NARRATIVE;
                NpcConstellation selected = chooseUnused(random, grade, spawned);
                if (selected != null) {
                    spawned.add(selected);
                    spawnConstellation(level, marker.pos(), selected);
                }
            } else {
                NpcConstellation left = chooseUnused(random, NpcConstellation.Grade.HISTORICAL, spawned);
                if (left == null) {
                    // Skipped only when every constellation has already been used.
                    continue;
                }
                spawned.add(left);
                // The pair stands one block toward negative x and one toward positive x of the
                // marker.
                spawnConstellation(level, marker.pos().offset(-1, 0, 0), left);
                NpcConstellation right = chooseUnused(random, NpcConstellation.Grade.HISTORICAL, spawned);
                if (right != null) {
                    spawned.add(right);
                    spawnConstellation(level, marker.pos().offset(1, 0, 0), right);
                }
            }
        }
    }

    /**
     * Does nothing when the marker's chunk is not loaded, so it never forces loading. Otherwise it
     * spawns a host when none tagged is within 3 blocks, or refreezes existing hosts.
     */
    public static void ensureHost(ServerLevel level) {
        BlockPos marker = HOST_MARKER;
        if (!level.hasChunkAt(marker)) return;
        // The one-block box around the marker, inflated by 3, becomes a 7×7×7 search volume.
        AABB volume = new AABB(marker).inflate(3.0);
        List<NpcDokkaebiEntity> hosts = level.getEntitiesOfClass(NpcDokkaebiEntity.class, volume,
                entity -> entity.getPersistentData().getBoolean("JeremisBanquetHost"));
        if (hosts.isEmpty()) {
            spawnHost(level, marker);
            return;
        }
        for (NpcDokkaebiEntity host : hosts) {
            host.setNoAi(true);
            host.setNoGravity(true);
            // Matches the height used by spawnHost: two blocks below the marker plus 0.1
            double exactY = marker.getY() - 1.9D;
            // Only vertical drift triggers a teleport. For example, with marker y 30, exactY is
            // 28.1, so a host at 28.3 is off by 0.2 and gets moved back.
            if (Math.abs(host.getY() - exactY) > 0.1D) {
                host.teleportTo(marker.getX() + 0.5D, exactY, marker.getZ() + 0.5D);
            }
        }
    }

    /**
     * Positions the host two blocks below the marker. setNoAi(true) must come after setup, because
     * setup turns AI back on for every Mob.
     */
    private static void spawnHost(ServerLevel level, BlockPos marker) {
        NpcDokkaebiEntity host = ModEntities.NPC_DOKKAEBI.get().create(level);
        if (host == null) return;
        setup(host, marker.below(2), "The Banquet Host");
        host.setNoAi(true);
        host.setNoGravity(true);
        host.getPersistentData().putBoolean("JeremisBanquetHost", true);
        host.getPersistentData().putString("JeremisBanquetNpcId", "banquet_host");
        level.addFreshEntity(host);
    }

    /**
     * Picks uniformly among unused constellations of the requested grade. If none of that grade
     * remains, it falls back to any unused constellation of any grade, and it returns null only
     * when all are used. After the fallback, spawnConstellation chooses the entity type from the
     * constellation's own grade.
     */
    private static NpcConstellation chooseUnused(Random random, NpcConstellation.Grade grade,
                                                 EnumSet<NpcConstellation> spawned) {
        List<NpcConstellation> options = new ArrayList<>();
        for (NpcConstellation value : NpcConstellation.values()) {
            if (!spawned.contains(value) && value.grade() == grade) options.add(value);
        }
        if (options.isEmpty()) {
            for (NpcConstellation value : NpcConstellation.values()) {
                if (!spawned.contains(value)) options.add(value);
            }
        }
        return options.isEmpty() ? null : options.get(random.nextInt(options.size()));
    }

    /**
     * Historical constellations become a plain level-1 villager with no profession; every other
     * grade becomes a manifestation entity carrying the constellation id. The wander home is set
     * before the entity is added to the level.
     */
    private static void spawnConstellation(ServerLevel level, BlockPos at, NpcConstellation npc) {
        Mob entity;
        if (npc.grade() == NpcConstellation.Grade.HISTORICAL) {
            Villager villager = EntityType.VILLAGER.create(level);
            if (villager == null) return;
            villager.setVillagerData(villager.getVillagerData()
                    .setProfession(VillagerProfession.NONE).setLevel(1));
            entity = villager;
        } else {
            entity = ModEntities.CONSTELLATION_MANIFESTATION.get().create(level);
        }
        if (entity == null) return;
        if (entity instanceof ConstellationManifestationEntity manifestation) {
            manifestation.setConstellationId(npc.id());
        }
        setup(entity, at, npc.displayName());
        entity.getPersistentData().putBoolean("JeremisBanquetNpc", true);
        entity.getPersistentData().putString("JeremisBanquetNpcId", npc.id());
        BanquetNpcWanderManager.setHome(entity, at);
        level.addFreshEntity(entity);
    }

    private static void setup(LivingEntity entity, BlockPos at, String name) {
        // Centres the entity on the block, 0.1 above its floor, facing yaw 0 and pitch 0.
        entity.moveTo(at.getX() + 0.5D, at.getY() + 0.1D, at.getZ() + 0.5D, 0.0F, 0.0F);
        entity.setInvulnerable(true);
        entity.setCustomName(Component.literal(name));
        entity.setCustomNameVisible(true);
        // Mobs get AI enabled and are made persistent so they do not despawn.
        if (entity instanceof Mob mob) {
            mob.setNoAi(false);
            mob.setPersistenceRequired();
        }
        entity.getPersistentData().putBoolean("JeremisBanquetNpc", true);
    }
}
