/*
 * Stand-in for the forked 2.7-era media-player API (com.google.android.exoplayer2.*); no registry
 * serves it. A plain engine: it decodes and draws nothing.
 */
package com.google.android.exoplayer2.extractor.mp4;

import java.nio.ByteBuffer;
import java.util.UUID;

/** Reads a PSSH box: size, "pssh", version/flags, system id, [key ids if version 1], data size, data. */
public final class PsshAtomUtil {
    private static final int TYPE_PSSH = 0x70737368;

    private PsshAtomUtil() {}

    /** The scheme-specific data of a PSSH box for the given system, or null if it is not one. */
    public static byte[] parseSchemeSpecificData(byte[] atom, UUID uuid) {
        ByteBuffer box = parse(atom);
        if (box == null || !uuid.equals(new UUID(box.getLong(12), box.getLong(20)))) return null;
        int position = 28;
        if ((box.getInt(8) >>> 24) > 0) {
            position += 4 + 16 * box.getInt(28);
        }
        int dataSize = box.getInt(position);
        if (dataSize < 0 || position + 4 + dataSize != atom.length) return null;
        byte[] data = new byte[dataSize];
        box.position(position + 4);
        box.get(data);
        return data;
    }

    private static ByteBuffer parse(byte[] atom) {
        if (atom == null || atom.length < 32) return null;
        ByteBuffer box = ByteBuffer.wrap(atom);
        if (box.getInt(0) != atom.length || box.getInt(4) != TYPE_PSSH) return null;
        int version = box.getInt(8) >>> 24;
        if (version > 1) return null;
        if (version == 1 && (atom.length < 36 || 32 + 16L * box.getInt(28) + 4 > atom.length)) return null;
        return box;
    }
}
