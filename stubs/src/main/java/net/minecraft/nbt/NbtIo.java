// Stand-in for the host's NBT file reader and writer, written from this project's callers.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(Path file) throws IOException {
        return readCompressed(file, NbtAccounter.create(Long.MAX_VALUE));
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        return readCompressed(Files.newInputStream(file), accounter);
    }

    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        InputStream counted = new FilterInputStream(new GZIPInputStream(stream)) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b >= 0) accounter.accountBytes(1);
                return b;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int n = super.read(buffer, offset, length);
                if (n > 0) accounter.accountBytes(n);
                return n;
            }
        };
        try (DataInputStream in = new DataInputStream(counted)) {
            if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound");
            in.readUTF();
            return CompoundTag.readPayload(in);
        }
    }

    /**
     * Creates missing parent folders and writes through a sibling .tmp file moved into place; the
     * host's write opens the target path directly.
     */
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(temp)))) {
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeUTF("");
            tag.write(out);
        }
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
    }
}
