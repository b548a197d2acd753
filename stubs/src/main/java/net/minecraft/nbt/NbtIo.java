// Stand-in for Minecraft's NbtIo (host): reads and writes the standard binary NBT format, plain or gzipped.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A read expects a root compound whose name is read and dropped, then readPayload recurses by tag
 * id; a write emits the compound id, an empty name and the payload, optionally through gzip.
 */
public class NbtIo {
    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            return read(dis, accounter);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            write(tag, dos);
        }
    }

    public static void write(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
            write(tag, dos);
        }
    }

    public static CompoundTag read(Path path) throws IOException {
        if (!Files.exists(path)) return null;
        try (DataInputStream dis = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            return read(dis, NbtAccounter.unlimitedHeap());
        }
    }

    public static CompoundTag read(DataInput in) throws IOException {
        return read(in, NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(in, type, 0, accounter);
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        out.writeUTF("");
        tag.write(out);
    }

    /**
     * Only depth is checked against the accounter here; the game's reader also charges bytes read
     * against the quota and fails once it is exceeded, so oversized input the game would reject is
     * read in full.
     */
    private static Tag readPayload(DataInput in, byte type, int depth, NbtAccounter accounter) throws IOException {
        if (depth > accounter.maxDepth()) throw new IOException("Tried to read NBT tag with too high complexity, depth > " + accounter.maxDepth());
        switch (type) {
            case Tag.TAG_BYTE:
                return new NumberTag(type, in.readByte());
            case Tag.TAG_SHORT:
                return new NumberTag(type, in.readShort());
            case Tag.TAG_INT:
                return new NumberTag(type, in.readInt());
            case Tag.TAG_LONG:
                return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT:
                return new NumberTag(type, in.readFloat());
            case Tag.TAG_DOUBLE:
                return new NumberTag(type, in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return new ArrayTag(type, b);
            }
            case Tag.TAG_STRING:
                return StringTag.valueOf(in.readUTF());
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int size = in.readInt();
                if (elementType == Tag.TAG_END && size > 0) throw new IOException("Missing type on ListTag");
                List<Tag> list = new ArrayList<>(Math.max(0, size));
                for (int i = 0; i < size; i++) list.add(readPayload(in, elementType, depth + 1, accounter));
                return new ListTag(list, elementType);
            }
            case Tag.TAG_COMPOUND: {
                Map<String, Tag> map = new LinkedHashMap<>();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    map.put(key, readPayload(in, t, depth + 1, accounter));
                }
                return new CompoundTag(map);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new ArrayTag(type, a);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] l = new long[in.readInt()];
                for (int i = 0; i < l.length; i++) l[i] = in.readLong();
                return new ArrayTag(type, l);
            }
            default:
                throw new IOException("Invalid tag id: " + type);
        }
    }
}
