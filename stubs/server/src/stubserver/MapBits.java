/*
 * Stand-in server, not the real map service: the bit-level writer of the binary formats that the
 * program reads with BitReader, IntArrayDecoder and DataBlock (map datasets and route replies).
 *
 * A chunk is what one InputProvider.read(reader, n) loads: its bits are consumed MSB-first from
 * 32-bit words; every word but the last is stored little-endian, the last one (1 to 4 bytes)
 * big-endian in its top bytes. An integer array is an unsigned exp-Golomb(8) length, a 7-bit
 * header [tertiary:2][secondary:2][mode:3], for modes 0, 2, 3 an exp-Golomb(3) width k, then the
 * values; secondary 1 means the values are deltas (the reader sums them up).
 */
package stubserver;

import java.io.ByteArrayOutputStream;

final class MapBits {

    private int[] words = new int[16];
    private int bitCount;

    /** Writes the low n bits of value, highest first (1 <= n <= 32). */
    void write(int value, int n) {
        for (int i = n - 1; i >= 0; i--) {
            int bit = (value >>> i) & 1;
            int w = bitCount >>> 5;
            if (w >= words.length) {
                int[] grown = new int[words.length * 2];
                System.arraycopy(words, 0, grown, 0, words.length);
                words = grown;
            }
            if (bit != 0) {
                words[w] |= 1 << (31 - (bitCount & 31));
            }
            bitCount++;
        }
    }

    int bitLength() {
        return bitCount;
    }

    /** Unsigned exp-Golomb of order k (k >= 1), as BitReader.readUnsignedGolomb reads it. */
    void writeUnsignedGolomb(int v, int k) {
        if (v < 0) {
            throw new IllegalArgumentException("negative value " + v);
        }
        if (v < (1 << k)) {
            write(0, 1);
            write(v, k);
            return;
        }
        int m = 1;
        while ((long) v >= (1L << (k + m))) {
            m++;
        }
        int payload = k + m - 1;
        checkFits(m + 1 + payload);
        write(-1, m);
        write(0, 1);
        write(v, payload);
    }

    /** Signed exp-Golomb of order k (k >= 1), as BitReader.readSignedGolomb reads it. */
    void writeSignedGolomb(int v, int k) {
        int m = signedGolombPrefix(v, k);
        if (m == 0) {
            write(0, 1);
            write(v, k);
            return;
        }
        int payload = k + m - 1;
        checkFits(m + 1 + payload);
        write(-1, m);
        write(0, 1);
        write(v, payload);
    }

    /**
     * The number of leading ones: 0 for -2^(k-1) <= v < 2^(k-1), else the m whose p = k+m-1
     * payload bits hold v: 2^(p-1) <= v < 2^p, or -2^p <= v < -2^(p-1) (the reader takes the
     * sign from the inverse of the first payload bit).
     */
    static int signedGolombPrefix(int v, int k) {
        long x = v;
        if (x >= -(1L << (k - 1)) && x < (1L << (k - 1))) {
            return 0;
        }
        for (int m = 1; m < 32; m++) {
            int p = k + m - 1;
            boolean positive = x >= (1L << (p - 1)) && x < (1L << p);
            boolean negative = x >= -(1L << p) && x <= -(1L << (p - 1)) - 1;
            if (positive || negative) {
                return m;
            }
        }
        throw new IllegalArgumentException("value out of range " + v);
    }

    static int signedGolombBits(int v, int k) {
        int m = signedGolombPrefix(v, k);
        return m == 0 ? 1 + k : m + 1 + (k + m - 1);
    }

    private static void checkFits(int bits) {
        if (bits > 32) {
            throw new IllegalArgumentException("code longer than 32 bits");
        }
    }

    /** The chunk bytes: at least one byte, all words little-endian except the last group. */
    byte[] toChunk() {
        int n = Math.max(1, (bitCount + 7) / 8);
        byte[] out = new byte[n];
        int groups = (n + 3) / 4;
        for (int g = 0; g < groups - 1; g++) {
            int w = words[g];
            out[4 * g] = (byte) w;
            out[4 * g + 1] = (byte) (w >>> 8);
            out[4 * g + 2] = (byte) (w >>> 16);
            out[4 * g + 3] = (byte) (w >>> 24);
        }
        int last = words[groups - 1];
        for (int i = 4 * (groups - 1), shift = 24; i < n; i++, shift -= 8) {
            out[i] = (byte) (last >>> shift);
        }
        return out;
    }

    // ---- integer arrays (IntArrayDecoder.decodeIntArray) ----

    /** Writes one column in the smallest of the plain and delta forms. */
    void writeIntArray(int[] values) {
        writeIntArray(values, false);
    }

    /**
     * fixedWidth writes unsigned 32-bit values (mode 3, k = 32), whose size does not depend on
     * the values: used for file positions that are known only after the sizes.
     */
    void writeIntArray(int[] values, boolean fixedWidth) {
        int len = values == null ? 0 : values.length;
        writeUnsignedGolomb(len, 8);
        if (len == 0) {
            return;
        }
        if (fixedWidth) {
            writeArrayBody(values, 3, 32, 0);
            return;
        }
        int[] deltas = new int[len];
        boolean deltaFits = true;
        deltas[0] = values[0];
        for (int i = 1; i < len; i++) {
            long d = (long) values[i] - values[i - 1];
            if (d < Integer.MIN_VALUE || d > Integer.MAX_VALUE) {
                deltaFits = false;
            }
            deltas[i] = (int) d;
        }
        long[] best = choose(values);
        int secondary = 0;
        int[] chosen = values;
        if (deltaFits && len > 1) {
            long[] d = choose(deltas);
            if (d[0] < best[0]) {
                best = d;
                secondary = 1;
                chosen = deltas;
            }
        }
        writeArrayBody(chosen, (int) best[1], (int) best[2], secondary);
    }

    private void writeArrayBody(int[] values, int mode, int k, int secondary) {
        write(mode | (secondary << 3), 7);
        writeUnsignedGolomb(k, 3);
        for (int v : values) {
            if (mode == 0) {
                writeSignedGolomb(v, k);
            } else {
                write(v, k);
            }
        }
    }

    /** {bits, mode, k} of the cheapest of mode 2 (signed k bits), 3 (unsigned) and 0 (Golomb). */
    private static long[] choose(int[] values) {
        int signedWidth = 1;
        boolean nonNegative = true;
        for (int v : values) {
            signedWidth = Math.max(signedWidth, signedWidth(v));
            nonNegative &= v >= 0;
        }
        long[] best = {(long) values.length * signedWidth, 2, signedWidth};
        if (nonNegative) {
            int unsignedWidth = Math.max(1, signedWidth - 1);
            long bits = (long) values.length * unsignedWidth;
            if (bits < best[0]) {
                best = new long[] {bits, 3, unsignedWidth};
            }
        }
        for (int k = 1; k <= Math.min(signedWidth, 24); k++) {
            long bits = 0;
            for (int v : values) {
                int b = signedGolombBits(v, k);
                if (b > 32) {
                    bits = Long.MAX_VALUE;
                    break;
                }
                bits += b;
            }
            if (bits < best[0]) {
                best = new long[] {bits, 0, k};
            }
        }
        return best;
    }

    private static int signedWidth(int v) {
        for (int k = 1; k < 32; k++) {
            if (v >= -(1 << (k - 1)) && v < (1 << (k - 1))) {
                return k;
            }
        }
        return 32;
    }

    // ---- DataBlock ----

    /** One DataBlock: the (ignored) row count, then one array per flattened field in order. */
    static byte[] block(int rows, int[][] columns) {
        MapBits w = new MapBits();
        w.writeUnsignedGolomb(rows, 1);
        for (int[] c : columns) {
            w.writeIntArray(c);
        }
        return w.toChunk();
    }

    // ---- helpers for columns ----

    /** Running end offsets of the strings, and their UTF-16 units: the two columns of a string. */
    static int[][] strings(String[] values) {
        int[] ends = new int[values.length];
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            all.append(values[i]);
            ends[i] = all.length();
        }
        int[] chars = new int[all.length()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = all.charAt(i);
        }
        return new int[][] {ends, chars};
    }

    /** The 10-byte record header of a remote reply: 3 bytes, 3 bytes, 4 bytes, little-endian. */
    static byte[] rlibHeader(int first, int second, int third) {
        return new byte[] {
            (byte) first, (byte) (first >>> 8), (byte) (first >>> 16),
            (byte) second, (byte) (second >>> 8), (byte) (second >>> 16),
            (byte) third, (byte) (third >>> 8), (byte) (third >>> 16), (byte) (third >>> 24)
        };
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
