package unnamed;

import com.jcraft.jzlib.Inflater;
import com.jcraft.jzlib.JZlib;

/**
 * Inflates zlib (RFC 1950) and gzip (RFC 1952) data. Bad data throws IllegalArgumentException.
 */
public final class GzipCodec {

    public GzipCodec() {
    }

    /**
     * Inflates one gzip member. Without an output buffer one is made from the size in the trailer.
     */
    public final byte[] decompress(byte[] gz, byte[] out) {
        if (gz == null || gz.length < 18) {
            throw new IllegalArgumentException("gzip: data too short");
        }
        if (out == null) {
            int n = gz.length;
            // ISIZE: the inflated length, little-endian, in the last 4 bytes
            int size = (gz[n - 4] & 0xFF) | ((gz[n - 3] & 0xFF) << 8)
                    | ((gz[n - 2] & 0xFF) << 16) | ((gz[n - 1] & 0xFF) << 24);
            if (size < 0) {
                throw new IllegalArgumentException("gzip: invalid size");
            }
            out = new byte[size];
        }
        int len = run(gz, out, JZlib.W_GZIP);
        if (len == out.length) {
            return out;
        }
        byte[] result = new byte[len];
        System.arraycopy(out, 0, result, 0, len);
        return result;
    }

    /**
     * Inflates a zlib stream into out and returns out.
     */
    public final byte[] inflate(byte[] zlib, byte[] out) {
        run(zlib, out, JZlib.W_ZLIB);
        return out;
    }

    private static int run(byte[] in, byte[] out, JZlib.WrapperType wrapper) {
        Inflater inflater = new Inflater();
        if (inflater.init(wrapper) != JZlib.Z_OK) {
            throw new IllegalArgumentException("inflate: init failed");
        }
        try {
            inflater.setInput(in);
            inflater.setOutput(out);
            for (;;) {
                int err = inflater.inflate(JZlib.Z_NO_FLUSH);
                if (err == JZlib.Z_STREAM_END) {
                    return (int) inflater.getTotalOut();
                }
                if (err != JZlib.Z_OK) {
                    throw new IllegalArgumentException("inflate: "
                            + (inflater.msg != null ? inflater.msg : "error " + err));
                }
            }
        } finally {
            inflater.end();
        }
    }
}
