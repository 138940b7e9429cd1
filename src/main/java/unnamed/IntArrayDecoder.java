/*
 * Decodes an integer array from a bit stream in three steps: a Golomb-coded length, then a frame
 * header that chooses the element encoding and its parameter, then up to two running-sum filters
 * applied one after the other. decodeIntArray is static and keeps no state between calls.
 */
package unnamed;

public class IntArrayDecoder
{
    public final byte version = 1;
    private SegmentIterator decoderStream;
    private int remainingBlocks;
    
    public static final int[] decodeIntArray(final BitReader bitReader, final int n) {
        // The length is read with Golomb parameter 8; a length of zero returns null, not an empty
        // array, so callers must check for null.
        final int unsignedGolomb = bitReader.readUnsignedGolomb(8);
        if (unsignedGolomb == 0) {
            return null;
        }
        // A negative length is rejected before the array is allocated.
        if (unsignedGolomb < 0) {
            throw new IllegalArgumentException("Invalid array length");
        }
        final int[] array = new int[unsignedGolomb];
        final FrameHeader frameHeader = new FrameHeader(bitReader);
        // The header's first value is the Golomb parameter in modes 0, 1 and 6 and the fixed bit
        // width in modes 2 and 3.
        final byte firstValue = frameHeader.getFirstValue();
        switch (frameHeader.getMode()) {
            case 0: {
                for (int i = 0; i < unsignedGolomb; ++i) {
                    array[i] = bitReader.readSignedGolomb(firstValue);
                }
                break;
            }
            case 1: {
                for (int j = 0; j < unsignedGolomb; ++j) {
                    array[j] = bitReader.readUnsignedGolomb(firstValue);
                }
                break;
            }
            case 2: {
                for (int k = 0; k < unsignedGolomb; ++k) {
                    array[k] = bitReader.readSignedBits(firstValue);
                }
                break;
            }
            case 3: {
                for (int l = 0; l < unsignedGolomb; ++l) {
                    array[l] = bitReader.readUnsignedBits(firstValue);
                }
                break;
            }
            case 5: {
                // Mode 5 carries a zlib stream. Its byte count is Golomb coded with parameter 3,
                // and the reader skips its current bit offset unless that offset is already 0 or
                // 32.
                final int unsignedGolomb2 = bitReader.readUnsignedGolomb(3);
                final BitReader2 bitReader2 = bitReader.bits;
                if (bitReader2.bitOffset != 0 && bitReader2.bitOffset != 32) {
                    bitReader2.skip(bitReader2.bitOffset);
                }
                // The byte count may not exceed four bytes for each int word left in the backing
                // array.
                if (unsignedGolomb2 < 0 || bitReader2.index < 0 || (long)unsignedGolomb2 > 4L * (bitReader2.data.length - bitReader2.index)) {
                    throw new IllegalArgumentException("inflate: Invalid data length");
                }
                final byte[] bytes = new byte[unsignedGolomb2];
                for (int n2 = 0; n2 < unsignedGolomb2; ++n2) {
                    // Bytes are unpacked little-endian from each 32-bit word: byte 5 is bits 8 to
                    // 15 of the word at index + 1.
                    switch (n2 % 4) {
                        case 0: {
                            bytes[n2] = (byte)bitReader2.data[bitReader2.index + n2 / 4];
                            break;
                        }
                        case 1: {
                            bytes[n2] = (byte)(bitReader2.data[bitReader2.index + n2 / 4] >>> 8);
                            break;
                        }
                        case 2: {
                            bytes[n2] = (byte)(bitReader2.data[bitReader2.index + n2 / 4] >>> 16);
                            break;
                        }
                        case 3: {
                            bytes[n2] = (byte)(bitReader2.data[bitReader2.index + n2 / 4] >> 24);
                            break;
                        }
                    }
                }
                // The index advances by whole words, rounding up, so 5 bytes consume 2 words.
                bitReader2.index += (unsignedGolomb2 + 3) / 4;
                // n is the element width in bits, so each element takes n/8 inflated bytes; 100
                // elements of 16 bits need 200 bytes.
                final byte[] data = new byte[unsignedGolomb * (n / 8)];
                Preconditions.checkNotNull(bytes, "inData");
                Preconditions.checkNotNull(data, "outData");
                boolean b;
                // Inflation requires the two-byte zlib header 0x78 0xDA.
                if (bytes.length < 2 || bytes[0] != 120 || bytes[1] != -38) {
                    b = false;
                }
                else {
                    b = true;
                }
                Preconditions.checkArgument(b, "Invalid zlib format");
                // inflate must return the very output array passed in; any other result counts as
                // failure.
                if (new GzipCodec().inflate(bytes, data) != data) {
                    throw new IllegalArgumentException("inflate: Could not decompress");
                }
                final int n3 = n / 8;
                // Elements are built little-endian from the inflated bytes and zero-extended; with
                // n = 16 the bytes 0x34 0x12 give 0x1234.
                if (n3 > 2) {
                    for (int n4 = 0; n4 < unsignedGolomb; ++n4) {
                        array[n4] = ((data[n4 * n3] & 0xFF) | ((data[n4 * n3 + 1] << 8) & 0xFF00) | ((data[n4 * n3 + 2] << 16) & 0xFF0000) | ((data[n4 * n3 + 3] << 24) & 0xFF000000));
                    }
                    break;
                }
                if (n3 > 1) {
                    for (int n5 = 0; n5 < unsignedGolomb; ++n5) {
                        array[n5] = ((data[n5 * n3] & 0xFF) | ((data[n5 * n3 + 1] << 8) & 0xFF00));
                    }
                    break;
                }
                for (int n6 = 0; n6 < unsignedGolomb; ++n6) {
                    array[n6] = (data[n6 * n3] & 0xFF);
                }
                break;
            }
            case 6: {
                // Mode 6 stores the first element as a raw 32-bit signed value and the rest as
                // signed Golomb codes.
                array[0] = bitReader.readSignedBits(32);
                for (int n7 = 1; n7 < unsignedGolomb; ++n7) {
                    array[n7] = bitReader.readSignedGolomb(firstValue);
                }
                break;
            }
            default: {
                throw new Error("Unsupported encoding");
            }
        }
        // Each filter set to 1 applies a running sum, so with both set the sum runs twice: [1, 1,
        // 1] becomes [1, 2, 3] and then [1, 3, 6].
        switch (frameHeader.getSecondary()) {
            case 0: {
                break;
            }
            case 1: {
                undoDeltas(array);
                break;
            }
            default: {
                throw new Error("Unsupported filter0 in encoding");
            }
        }
        switch (frameHeader.getTertiary()) {
            case 0: {
                break;
            }
            case 1: {
                undoDeltas(array);
                break;
            }
            default: {
                throw new Error("Unsupported filter1 in encoding");
            }
        }
        return array;
    }
    
    private static void undoDeltas(final int[] array) {
        // In-place prefix sum: each element adds the already-summed element before it, so [3, 1,
        // 2] becomes [3, 4, 6].
        for (int i = 1; i < array.length; ++i) {
            array[i] += array[i - 1];
        }
    }
    
    public final boolean isBusy() {
        while (this.decoderStream.isBusy()) {
            if (this.remainingBlocks <= 1) {
                return true;
            }
            --this.remainingBlocks;
            this.decoderStream = new SegmentIterator(null, ((SegmentRange) null).start, Integer.MAX_VALUE);
        }
        return false;
    }
}
